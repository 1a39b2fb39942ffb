package com.valbevan.apm.transit.txn;

/**
 * A transaction that the product lists among the tracked ones.
 */
public class TrackedTransaction extends BaseTransaction {
    public TrackedTransaction(String flavor) {
        super(flavor);
    }

    protected TrackedTransaction(String flavor, boolean makeActive) {
        super(flavor, makeActive);
    }
}
