/*
 * A scope whose close declares no checked exception, for try-with-resources.
 */
package java.management.fusionreactor;

public interface IScopeWrapper extends AutoCloseable {
    @Override
    void close();
}
