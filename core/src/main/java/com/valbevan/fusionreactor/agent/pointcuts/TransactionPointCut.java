package com.valbevan.fusionreactor.agent.pointcuts;

/**
 * A pointcut whose advice opens one transaction per call (a {@code TransactionAdvice}).
 */
public abstract class TransactionPointCut extends AbstractPointCut {
}
