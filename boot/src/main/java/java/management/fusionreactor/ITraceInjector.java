package java.management.fusionreactor;

public interface ITraceInjector {
    /** Makes the context carried by an incoming request (or an already extracted context) current. */
    void extract(Object carrierOrContext);

    /** Makes the context carried by an incoming message current. */
    void extractMessagingContext(Object carrier);

    /** Writes the current context into an outgoing request or message. */
    void injectCurrentContext(Object carrier);
}
