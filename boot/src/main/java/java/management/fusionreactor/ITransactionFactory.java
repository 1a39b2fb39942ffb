/*
 * Looks up, wraps and creates transactions for boot-loaded code; the synthetic form is given its
 * start and end times in epoch milliseconds and nanoseconds rather than measuring them.
 */
package java.management.fusionreactor;

public interface ITransactionFactory {
    /** The thread's active transaction, wrapped; null if there is none. */
    ITransaction currentTransaction();

    ITransaction wrapTransaction(Object baseTransaction);

    ITransaction createTracingTransaction(String flavor, String subFlavour, boolean tracked, boolean makeActive);

    ITransaction createSyntheticTracingTransaction(String flavor, String subFlavour, boolean tracked,
                                                   long startEpochMillis, long endEpochMillis, long startNanos, long endNanos);
}
