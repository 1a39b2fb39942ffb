package java.mixins.fusionreactor.api.cassandra.client;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Woven into the DataStax driver 3 {@code com.datastax.driver.core.BoundStatement}: the query string of the
 * statement it was bound from (a bound statement has none of its own).
 */
@ClassMatcher(value = {"com/datastax/driver/core/BoundStatement"},
        interfaceType = BoundStatement.IBoundStatement.class)
public class BoundStatement {
    public interface IBoundStatement {
        String $fr$getQueryString();
    }

    /** preparedStatement().getQueryString(), or null. */
    @MixinMethod
    public String $fr$getQueryString() {
        try {
            Object prepared = getClass().getMethod("preparedStatement").invoke(this);
            if (prepared instanceof DefaultPreparedStatement) {
                return ((DefaultPreparedStatement) prepared).$fr$getQueryString();
            }
            return (String) prepared.getClass().getMethod("getQueryString").invoke(prepared);
        } catch (Throwable t) {
            return null;
        }
    }
}
