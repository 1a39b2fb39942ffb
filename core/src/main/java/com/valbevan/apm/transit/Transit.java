package com.valbevan.apm.transit;

import com.valbevan.apm.transit.api.ApplicationNamingService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The agent's transit: keeps each thread's active transaction and writes every closed transaction
 * as one line to the "transaction" log, and a further line for each value added to it after that.
 */
public class Transit implements ITransit {
    public static final String TRANSACTIONS_LOG = "transaction";

    private static final Transit INSTANCE = new Transit();

    private final ThreadLocal<BaseTransaction> active = new ThreadLocal<>();
    private final ApplicationNamingService applicationNamingService = new ApplicationNamingService();

    public static Transit getInstance() {
        return INSTANCE;
    }

    @Override
    public BaseTransaction getActiveTransaction() {
        return active.get();
    }

    @Override
    public BaseTransaction getActiveMasterTransaction() {
        BaseTransaction txn = active.get();
        if (txn == null) {
            return null;
        }
        BaseTransaction master = txn.getMasterTransaction();
        return master == null ? txn : master;
    }

    @Override
    public ApplicationNamingService getApplicationNamingService() {
        return applicationNamingService;
    }

    public void activate(BaseTransaction transaction) {
        active.set(transaction);
    }

    /** Reactivates the nearest open ancestor when the closed transaction was active here, then records it. */
    public void closed(BaseTransaction transaction) {
        if (active.get() == transaction) {
            BaseTransaction parent = transaction.getParent();
            while (parent != null && parent.isClosed()) {
                parent = parent.getParent();
            }
            if (parent == null) {
                active.remove();
            } else {
                active.set(parent);
            }
        }
        FusionLoggerServiceHook.getLogger().log(TRANSACTIONS_LOG, Level.INFO, format(transaction));
    }

    /** A value added to a transaction whose line is written: a further line with its id and that field. */
    public void changed(BaseTransaction transaction, String key, Object added) {
        StringBuilder line = new StringBuilder("txn");
        field(line, "id", transaction.getTransactionId());
        field(line, key, added);
        FusionLoggerServiceHook.getLogger().log(TRANSACTIONS_LOG, Level.INFO, line.toString());
    }

    /** One tab-separated line of key=value fields. */
    static String format(BaseTransaction txn) {
        Throwable thrown = txn.getTrappedThrowable();
        BaseTransaction parent = txn.getParent();
        StringBuilder line = new StringBuilder("txn");
        field(line, "id", txn.getTransactionId());
        field(line, "parent", parent == null ? 0 : parent.getTransactionId());
        field(line, "flavour", txn.getFlavor());
        field(line, "subflavour", txn.getSubFlavour());
        field(line, "name", txn.getTransactionName().getName());
        field(line, "description", txn.getDescription());
        field(line, "duration", txn.getDuration());
        field(line, "error", txn.isError());
        field(line, "throwable", thrown == null ? "" : thrown.toString());
        field(line, "properties", copy(txn.getProperties()));
        field(line, "internal", copy(txn.getInternalProperties()));
        field(line, "aggregates", copy(txn.getAggregates()));
        field(line, "series", new ArrayList<>(txn.getCustomMetricSeries()));
        field(line, "links", new ArrayList<>(txn.getLinks()));
        return line.toString();
    }

    private static <V> LinkedHashMap<String, V> copy(Map<String, V> map) {
        synchronized (map) {
            return new LinkedHashMap<>(map);
        }
    }

    /** An array becomes the list of its elements, also as a value of a map, so that a line shows them. */
    private static Object elements(Object value) {
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(elements(Array.get(value, i)));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), elements(entry.getValue()));
            }
            return map;
        }
        return value;
    }

    private static void field(StringBuilder line, String key, Object value) {
        line.append('\t').append(key).append('=').append(String.valueOf(elements(value)).replace('\n', ' ').replace('\t', ' '));
    }
}
