package java.management.fusionreactor;

/**
 * A transaction as boot-loaded code sees it: a wrapper over the agent's transaction, sharing its stores.
 */
public interface ITransaction {
    long getTransactionId();

    void link(long transactionId);

    void link(ITransaction transaction);

    /** The innermost still-open descendant, or this transaction; never null. */
    ITransaction getDeepestActiveChild();

    /** The agent's transaction behind this wrapper. */
    Object unwrap();

    void setDescription(String description);

    String getDescription();

    void setProperty(String key, Object value);

    void setPropertyUnsafe(String key, Object value);

    Object getPropertyUnsafe(String key);

    void setInternalProperty(String key, Object value);

    Object getInternalProperty(String key);

    void setTrappedThrowable(Throwable throwable);

    /** Ends the transaction once; a second call does nothing. */
    void close();

    /** Closes with the timings given when the transaction was created. */
    void closeAndRespectSyntheticTimings();
}
