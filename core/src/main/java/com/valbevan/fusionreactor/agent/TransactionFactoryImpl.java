/*
 * Bridges boot-loaded code to the transit's transactions through ITransaction wrappers. It wraps
 * the thread's active transaction, or any BaseTransaction handed over as a plain Object. It also
 * makes new tracing transactions, either live or with timings given up front. Each wrapper
 * forwards every call to its one BaseTransaction, so a property, link or close through any wrapper
 * acts on that same transaction. Wrappers compare by that transaction's identity.
 */
package com.valbevan.fusionreactor.agent;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;

/**
 * Makes and wraps the agent's transactions for boot-loaded code.
 */
public class TransactionFactoryImpl implements ITransactionFactory {

    @Override
    public ITransaction currentTransaction() {
        // Null when the thread has no active transaction, since wrapTransaction maps null to null.
        return wrapTransaction(Transit.getInstance().getActiveTransaction());
    }

    @Override
    public ITransaction wrapTransaction(Object baseTransaction) {
        // Taking Object lets callers that cannot name BaseTransaction pass one in; anything else,
        // null included, gives null.
        return baseTransaction instanceof BaseTransaction ? new WrappedTransaction((BaseTransaction) baseTransaction) : null;
    }

    @Override
    public ITransaction createTracingTransaction(String flavor, String subFlavour, boolean tracked, boolean makeActive) {
        // With makeActive false, the new transaction still joins the active one's children but
        // does not replace it as active.
        return new WrappedTransaction(new TracingTransaction(flavor, subFlavour, tracked, makeActive));
    }

    @Override
    public ITransaction createSyntheticTracingTransaction(String flavor, String subFlavour, boolean tracked, long startEpochMillis,
                                                          long endEpochMillis, long startNanos, long endNanos) {
        // Never made active; closeAndRespectSyntheticTimings ends it at the given end times rather
        // than now.
        return new WrappedTransaction(new TracingTransaction(flavor, subFlavour, tracked, startEpochMillis, endEpochMillis, startNanos, endNanos));
    }

    /** The one wrapper type: it shares the stores of its transaction. */
    public static class WrappedTransaction implements ITransaction {
        private final BaseTransaction transaction;

        public WrappedTransaction(BaseTransaction transaction) {
            this.transaction = transaction;
        }

        @Override
        public long getTransactionId() {
            return transaction.getTransactionId();
        }

        @Override
        public void link(long transactionId) {
            transaction.addLink(transactionId);
        }

        @Override
        public void link(ITransaction other) {
            // A null other is ignored rather than failing.
            if (other != null) {
                transaction.addLink(other.getTransactionId());
            }
        }

        @Override
        public ITransaction getDeepestActiveChild() {
            BaseTransaction deepest = transaction.getDeepestActiveChild();
            // Returns this wrapper when no descendant is open and a fresh wrapper otherwise, so
            // callers should compare results with equals, not ==.
            return deepest == transaction ? this : new WrappedTransaction(deepest);
        }

        @Override
        public Object unwrap() {
            return transaction;
        }

        @Override
        public void setDescription(String description) {
            transaction.setDescription(description);
        }

        @Override
        public String getDescription() {
            return transaction.getDescription();
        }

        @Override
        public void setProperty(String key, Object value) {
            transaction.setProperty(key, value);
        }

        @Override
        public void setPropertyUnsafe(String key, Object value) {
            transaction.setPropertyUnsafe(key, value);
        }

        @Override
        public Object getPropertyUnsafe(String key) {
            return transaction.getPropertyUnsafe(key);
        }

        @Override
        public void setInternalProperty(String key, Object value) {
            transaction.setInternalProperty(key, value);
        }

        @Override
        public Object getInternalProperty(String key) {
            return transaction.getInternalProperty(key);
        }

        @Override
        public void setTrappedThrowable(Throwable throwable) {
            transaction.setTrappedThrowable(throwable);
        }

        @Override
        public void close() {
            transaction.close();
        }

        @Override
        public void closeAndRespectSyntheticTimings() {
            // Only a TracingTransaction carries synthetic end times; any other transaction closes
            // at the current time.
            if (transaction instanceof TracingTransaction) {
                ((TracingTransaction) transaction).closeAndRespectSyntheticTimings();
            } else {
                transaction.close();
            }
        }

        @Override
        public boolean equals(Object o) {
            // Equal only when both wrap the very same transaction object, so wrappers from
            // separate wrapTransaction calls on one transaction match.
            return o instanceof WrappedTransaction && ((WrappedTransaction) o).transaction == transaction;
        }

        @Override
        public int hashCode() {
            // Each transaction object gets its own id, so equal wrappers give the same hash.
            return Long.hashCode(transaction.getTransactionId());
        }
    }
}
