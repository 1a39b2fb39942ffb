package java.mixins.fusionreactor.api.cassandra.client;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * Added to the DataStax driver 3 {@code com.datastax.driver.core.DefaultPreparedStatement}, whose public
 * getQueryString() and getQueryKeyspace() implement the first two methods; the {@code $fr$} methods are
 * default methods of this interface, so nothing is copied into the class.
 */
@ClassMatcher(value = {"com/datastax/driver/core/DefaultPreparedStatement"},
        interfaceType = DefaultPreparedStatement.class)
public interface DefaultPreparedStatement {
    String getQueryString();

    String getQueryKeyspace();

    default String $fr$getQueryString() {
        return getQueryString();
    }

    default String $fr$getQueryKeyspace() {
        return getQueryKeyspace();
    }
}
