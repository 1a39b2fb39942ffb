package com.valbevan.apm.transit.txn;

/**
 * The master transaction of a MongoDB collection call.
 */
public class MongoTransaction extends TrackedTransaction {
    public static final String FLAVOR = "MongoDB";

    public MongoTransaction() {
        super(FLAVOR);
    }
}
