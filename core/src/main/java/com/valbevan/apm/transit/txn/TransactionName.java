package com.valbevan.apm.transit.txn;

/**
 * The name a transaction is shown under, and where that name came from.
 */
public class TransactionName {
    public enum Source {
        /** named after the filter or handler that served it */
        FILTERNAME,
        /** named by an API call */
        API
    }

    private final String name;
    private final Source source;

    public TransactionName(String name, Source source) {
        this.name = name;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public Source getSource() {
        return source;
    }

    @Override
    public String toString() {
        return name;
    }
}
