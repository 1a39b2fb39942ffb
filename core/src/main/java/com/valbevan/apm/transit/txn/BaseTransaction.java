package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.Transit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One unit of recorded work. Creating a transaction makes it the thread's active one, nested under
 * the previously active one; {@link #close()} ends it once, reactivates the parent and records it in
 * the transaction log. A property, internal property or link added after that is recorded in a further line.
 */
public class BaseTransaction {
    private static final AtomicLong IDS = new AtomicLong();

    private final long transactionId = IDS.incrementAndGet();
    private final String flavor;
    private final BaseTransaction parent;
    private final List<BaseTransaction> children = new CopyOnWriteArrayList<>();
    private final List<Long> links = new CopyOnWriteArrayList<>();
    private final List<Runnable> closeActions = new CopyOnWriteArrayList<>();
    private final Map<String, Object> properties = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Object> internalProperties = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Long> aggregates = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> customMetricSeries = new CopyOnWriteArrayList<>();

    protected long startTimeMillis = System.currentTimeMillis();
    protected long startNanos = System.nanoTime();
    private volatile long endTimeMillis;
    private volatile long duration = -1;
    private volatile boolean closed;
    private volatile boolean recorded;

    private volatile String subFlavour = "";
    private volatile String description = "";
    private volatile TransactionName transactionName;
    private volatile Throwable trappedThrowable;
    private volatile Boolean flaggedAsError;
    private volatile StackTraceElement[] stackTrace;

    public BaseTransaction(String flavor) {
        this(flavor, true);
    }

    protected BaseTransaction(String flavor, boolean makeActive) {
        this.flavor = flavor == null ? "" : flavor;
        this.transactionName = new TransactionName(this.flavor, TransactionName.Source.API);
        this.parent = Transit.getInstance().getActiveTransaction();
        if (parent != null) {
            parent.children.add(this);
        }
        if (makeActive) {
            Transit.getInstance().activate(this);
        }
    }

    public long getTransactionId() {
        return transactionId;
    }

    public String getFlavor() {
        return flavor;
    }

    public String getSubFlavour() {
        return subFlavour;
    }

    public void setSubFlavour(String subFlavour) {
        this.subFlavour = subFlavour == null ? "" : subFlavour;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public TransactionName getTransactionName() {
        return transactionName;
    }

    public void setTransactionName(TransactionName transactionName) {
        if (transactionName != null) {
            this.transactionName = transactionName;
        }
    }

    public BaseTransaction getParent() {
        return parent;
    }

    /** The outermost transaction this one is nested in; null when this is the master itself. */
    public BaseTransaction getMasterTransaction() {
        if (parent == null) {
            return null;
        }
        BaseTransaction master = parent;
        while (master.parent != null) {
            master = master.parent;
        }
        return master;
    }

    /** The direct children of the given flavour; never null. */
    public List<BaseTransaction> getChildren(String flavour) {
        List<BaseTransaction> result = new ArrayList<>();
        for (BaseTransaction child : children) {
            if (flavour == null || flavour.equals(child.flavor)) {
                result.add(child);
            }
        }
        return result;
    }

    /** The innermost still-open descendant, or this transaction. */
    public BaseTransaction getDeepestActiveChild() {
        for (int i = children.size() - 1; i >= 0; i--) {
            BaseTransaction child = children.get(i);
            if (!child.closed) {
                return child.getDeepestActiveChild();
            }
        }
        return this;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
        if (recorded) {
            Transit.getInstance().changed(this, "properties", Collections.singletonMap(key, value));
        }
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setPropertyUnsafe(String key, Object value) {
        properties.put(key, value);
        if (recorded) {
            Transit.getInstance().changed(this, "properties", Collections.singletonMap(key, value));
        }
    }

    public Object getPropertyUnsafe(String key) {
        return properties.get(key);
    }

    public void setInternalProperty(String key, Object value) {
        internalProperties.put(key, value);
        if (recorded) {
            Transit.getInstance().changed(this, "internal", Collections.singletonMap(key, value));
        }
    }

    public Object getInternalProperty(String key) {
        return internalProperties.get(key);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Map<String, Object> getInternalProperties() {
        return internalProperties;
    }

    public void setTrappedThrowable(Throwable throwable) {
        this.trappedThrowable = throwable;
    }

    public Throwable getTrappedThrowable() {
        return trappedThrowable;
    }

    /** Overrides the error state that a trapped throwable gives. */
    public void setFlaggedAsError(boolean flaggedAsError) {
        this.flaggedAsError = flaggedAsError;
    }

    public boolean isError() {
        return flaggedAsError != null ? flaggedAsError : trappedThrowable != null;
    }

    /** A relation to a transaction of another thread or an asynchronous hand-off. */
    public void addLink(BaseTransaction linked) {
        if (linked != null) {
            addLink(linked.getTransactionId());
        }
    }

    public void addLink(long transactionId) {
        links.add(transactionId);
        if (recorded) {
            Transit.getInstance().changed(this, "links", Collections.singletonList(transactionId));
        }
    }

    public List<Long> getLinks() {
        return links;
    }

    public void addAggregate(String name, long value) {
        aggregates.merge(name, value, Long::sum);
    }

    public Map<String, Long> getAggregates() {
        return aggregates;
    }

    public void addCustomMetricSeries(String seriesPath) {
        customMetricSeries.add(seriesPath);
    }

    public List<String> getCustomMetricSeries() {
        return customMetricSeries;
    }

    public void setStackTrace(StackTraceElement[] stackTrace) {
        this.stackTrace = stackTrace;
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    /** Records the current thread's stack, keeping the frames whose class starts with one of the comma-separated patterns (all when empty). */
    public void recordStackTrace(String patternList) {
        List<StackTraceElement> kept = new ArrayList<>();
        String[] patterns = patternList == null || patternList.trim().isEmpty() ? new String[0] : patternList.split(",");
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            boolean keep = patterns.length == 0;
            for (String pattern : patterns) {
                keep |= element.getClassName().startsWith(pattern.trim());
            }
            if (keep) {
                kept.add(element);
            }
        }
        setStackTrace(kept.toArray(new StackTraceElement[0]));
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    /** Milliseconds: the recorded duration once closed, the time elapsed so far before. */
    public long getDuration() {
        return closed ? duration : (System.nanoTime() - startNanos) / 1000000L;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Runs when the transaction closes, before it is recorded (used to end its span). */
    public void addCloseAction(Runnable action) {
        closeActions.add(action);
    }

    public void close() {
        close(System.currentTimeMillis(), System.nanoTime());
    }

    protected void close(long endMillis, long endNanos) {
        synchronized (this) {
            if (closed) {
                return;
            }
            endTimeMillis = endMillis;
            duration = (endNanos - startNanos) / 1000000L;
            closed = true;
        }
        for (Runnable action : closeActions) {
            try {
                action.run();
            } catch (Throwable ignored) {
                // a failing close action must not keep the transaction open
            }
        }
        // set before the line is written, so that a value added after this goes into a further line and none is lost
        recorded = true;
        Transit.getInstance().closed(this);
    }

    public static class PathException extends RuntimeException {
        public PathException(String message) {
            super(message);
        }
    }
}
