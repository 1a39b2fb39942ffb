package java.mixins.fusionreactor.api.cassandra.client;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Woven into the DataStax driver 3 session (package-private {@code com.datastax.driver.core.SessionManager}):
 * the cluster name and the keyspace its calls run in. The driver's types cannot be named here, so what is
 * typed by them is read by reflection, which the woven code does from inside the driver's package.
 */
@ClassMatcher(value = {"com/datastax/driver/core/SessionManager"},
        interfaceType = SessionManager.ISessionManager.class)
public class SessionManager {
    public interface ISessionManager {
        String $fr$getClusterName();

        String $fr$getLoggedKeyspace();
    }

    /** getCluster().getMetadata().getClusterName(), or null. */
    @MixinMethod
    public String $fr$getClusterName() {
        try {
            Object cluster = getClass().getMethod("getCluster").invoke(this);
            Object metadata = cluster.getClass().getMethod("getMetadata").invoke(cluster);
            return (String) metadata.getClass().getMethod("getClusterName").invoke(metadata);
        } catch (Throwable t) {
            return null;
        }
    }

    @MixinMethod
    public String $fr$getLoggedKeyspace() {
        return getLoggedKeyspace();
    }

    /** Stands for the driver's own method, which the woven copy above calls. */
    public String getLoggedKeyspace() {
        return null;
    }
}
