package com.valbevan.apm.transit.txn;

/**
 * A transaction paired with a span. Made with {@code makeActive == false} it does not become the
 * thread's active transaction (asynchronous hand-offs).
 */
public class TracingTransaction extends TrackedTransaction {
    private final boolean tracked;
    private volatile long syntheticEndMillis = -1;
    private volatile long syntheticEndNanos;

    public TracingTransaction(String flavor, String subFlavour, boolean tracked, boolean makeActive) {
        super(flavor, makeActive);
        this.tracked = tracked;
        setSubFlavour(subFlavour);
    }

    /** A transaction for an operation already timed: it closes with the timings given here. */
    public TracingTransaction(String flavor, String subFlavour, boolean tracked,
                              long startEpochMillis, long endEpochMillis, long startNanos, long endNanos) {
        this(flavor, subFlavour, tracked, false);
        this.startTimeMillis = startEpochMillis;
        this.startNanos = startNanos;
        this.syntheticEndMillis = endEpochMillis;
        this.syntheticEndNanos = endNanos;
    }

    public boolean isTracked() {
        return tracked;
    }

    public boolean isSynthetic() {
        return syntheticEndMillis >= 0;
    }

    public void closeAndRespectSyntheticTimings() {
        if (isSynthetic()) {
            close(syntheticEndMillis, syntheticEndNanos);
        } else {
            close();
        }
    }
}
