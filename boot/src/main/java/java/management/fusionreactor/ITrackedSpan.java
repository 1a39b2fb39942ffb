/*
 * A started span whose name and attributes can still be changed.
 */
package java.management.fusionreactor;

public interface ITrackedSpan {
    void updateSpanName(String name);

    void setSpanAttribute(String key, Object value);
}
