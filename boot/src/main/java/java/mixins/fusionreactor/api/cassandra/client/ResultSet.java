package java.mixins.fusionreactor.api.cassandra.client;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Woven into the DataStax driver 3 result sets ({@code com.datastax.driver.core.ArrayBackedResultSet}, the base
 * of its single- and multi-page results): the host that answered and the server's warnings, from
 * getExecutionInfo(), read by reflection from inside the driver's package.
 */
@ClassMatcher(value = {"com/datastax/driver/core/ArrayBackedResultSet"},
        interfaceType = ResultSet.IResultSet.class)
public abstract class ResultSet {
    public interface IResultSet {
        Map<String, String> $fr$getQueriedHost();

        List<String> $fr$getWarnings();
    }

    /** The queried host as "host" (address:port), "datacenter" and "rack"; empty when unknown. */
    @MixinMethod
    public Map<String, String> $fr$getQueriedHost() {
        Map<String, String> queried = new LinkedHashMap<String, String>();
        try {
            Object info = getClass().getMethod("getExecutionInfo").invoke(this);
            Object host = info.getClass().getMethod("getQueriedHost").invoke(info);
            InetSocketAddress address = (InetSocketAddress) host.getClass().getMethod("getSocketAddress").invoke(host);
            queried.put("host", address.getHostString() + ":" + address.getPort());
            queried.put("datacenter", String.valueOf(host.getClass().getMethod("getDatacenter").invoke(host)));
            queried.put("rack", String.valueOf(host.getClass().getMethod("getRack").invoke(host)));
        } catch (Throwable ignored) {
            // what was read so far
        }
        return queried;
    }

    /** The warnings the server sent with the result; empty when none. */
    @MixinMethod
    @SuppressWarnings("unchecked")
    public List<String> $fr$getWarnings() {
        try {
            Object info = getClass().getMethod("getExecutionInfo").invoke(this);
            List<String> warnings = (List<String>) info.getClass().getMethod("getWarnings").invoke(info);
            return warnings == null ? Collections.<String>emptyList() : warnings;
        } catch (Throwable t) {
            return Collections.<String>emptyList();
        }
    }
}
