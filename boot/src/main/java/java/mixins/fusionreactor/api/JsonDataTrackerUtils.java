package java.mixins.fusionreactor.api;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Records the JSON body of an outgoing request ({@code Request/JSON}) or of its response
 * ({@code Response/JSON}) as a property of the client transaction. Bodies of other content types are
 * ignored; a body longer than {@code fr.json.tracking.length} characters (default 16384) is cut and
 * ends with "...".
 */
public class JsonDataTrackerUtils {
    private static final int BODY_LIMIT = Integer.getInteger("fr.json.tracking.length", 16384);

    /** True for application/json and any {@code +json} type (application/problem+json). */
    public static boolean isCorrectType(final String contentType) {
        if (contentType == null) {
            return false;
        }
        String mediaType = contentType.toLowerCase(Locale.ROOT);
        final int semicolon = mediaType.indexOf(';');
        if (semicolon != -1) {
            mediaType = mediaType.substring(0, semicolon);
        }
        mediaType = mediaType.trim();
        return mediaType.endsWith("/json") || mediaType.endsWith("+json") || mediaType.endsWith("/x-json");
    }

    /** @param transaction the agent's transaction, or an {@link ITransaction} */
    public static void trackJsonInput(final byte[] content, final String contentType, final Object transaction) {
        track("Request/JSON", content, contentType, transaction);
    }

    /** @param transaction the agent's transaction, or an {@link ITransaction} */
    public static void trackJsonOutput(final byte[] content, final String contentType, final Object transaction) {
        track("Response/JSON", content, contentType, transaction);
    }

    private static void track(final String property, final byte[] content, final String contentType, final Object transaction) {
        try {
            if (content == null || transaction == null || !isCorrectType(contentType)) {
                return;
            }
            final ITransaction txn;
            if (transaction instanceof ITransaction) {
                txn = (ITransaction) transaction;
            } else {
                final ITransactionFactory factory = Management.getTransactionFactory();
                if (factory == null) {
                    return;
                }
                txn = factory.wrapTransaction(transaction);
            }
            String body = new String(content, charset(contentType));
            if (body.length() > BODY_LIMIT) {
                body = body.substring(0, BODY_LIMIT) + "...";
            }
            txn.setProperty(property, body);
        } catch (Throwable t) {
            // tracking never breaks the call it watches
        }
    }

    /** The charset parameter of the content type; JSON is UTF-8 otherwise. */
    private static Charset charset(final String contentType) {
        for (String parameter : contentType.split(";")) {
            parameter = parameter.trim();
            if (parameter.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                try {
                    return Charset.forName(parameter.substring("charset=".length()).replace("\"", "").trim());
                } catch (Throwable t) {
                    break;
                }
            }
        }
        return Charset.forName("UTF-8");
    }
}
