package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * The agent's transaction tracking: the thread's active and master transactions, and the
 * application name.
 */
public interface ITransit {
    /** The thread's active transaction, or null. */
    BaseTransaction getActiveTransaction();

    /** The outermost open transaction of the thread, or null. */
    BaseTransaction getActiveMasterTransaction();

    ApplicationNamingService getApplicationNamingService();
}
