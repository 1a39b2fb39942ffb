package java.mixins.fusionreactor.api.httpclient.async;

/**
 * The hand-over between an async client's single-request {@code execute}, which raises the flag on the calling
 * thread, and the request producer, whose exchange handler lowers it on that thread and starts the request's
 * transaction (see {@link HttpAsyncRequestProducer}).
 */
public class AsyncHelper {
    public static final ThreadLocal<Boolean> CREATE_ASYNC_TRANSACTION = new ThreadLocal<Boolean>();
}
