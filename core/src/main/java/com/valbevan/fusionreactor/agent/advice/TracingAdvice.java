package com.valbevan.fusionreactor.agent.advice;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TracingTransaction;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;

import java.management.fusionreactor.IScopeWrapper;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.Management;

/**
 * Advice that pairs a tracing transaction with a span. The scope set through setScope is closed
 * before the transaction, on both finish and error.
 */
public abstract class TracingAdvice extends TransactionAdvice {

	public static final String SPAN_KIND_CLIENT = "CLIENT";
	public static final String SPAN_KIND_PRODUCER = "PRODUCER";
	public static final String SPAN_KIND_CONSUMER = "CONSUMER";

	private IScopeWrapper scope;

	public TracingAdvice(Object[] args) {
		super(args);
	}

	/** @see #start(Object[], String, Object, boolean, boolean, String) with the span made current and transaction made active */
	public Object start(Object[] args, Object parentTraceContext) {
		return start(args, null, parentTraceContext, true, true, null);
	}

	/** @see #start(Object[], String, Object, boolean, boolean, String) with transaction made active */
	public Object start(Object[] args, Object parentTraceContext, boolean setCurrentSpan) {
		return start(args, null, parentTraceContext, setCurrentSpan, true, null);
	}

	/**
	 * @see #start(Object[], String, Object, boolean, boolean, String)
	 * @param spanKind the span kind
	 */
	public Object start(Object[] args, Object parentTraceContext, boolean setCurrentSpan, boolean makeTransactionActive, String spanKind) {
		return start(args, null, parentTraceContext, setCurrentSpan, makeTransactionActive, spanKind);
	}

	/**
	 * Start the interception of this new Advice. The parameter @args hold the current intercepted
	 * method that we want to instrument, see the AgentAround Advice for example on what the arguments
	 * hold.
	 * <p>
	 * Creates a tracing transaction and starts a new span for it on the traces api.
	 *
	 * @param args the arguments for the current method
	 * @param subFlavour the sub flavour of the new transaction
	 * @param parentTraceContext the parent trace context of the span
	 * @param setCurrentSpan whether the new span should be made current
	 * @param makeTransactionActive whether the new transaction should be made active
	 * @param spanKind a string representation of the span kind
	 * @return the started span, or null if no transaction was created, no traces api is available or starting failed
	 */
	public Object start(Object[] args, String subFlavour, Object parentTraceContext, boolean setCurrentSpan, boolean makeTransactionActive, String spanKind) {
		try {
			String flavor = getFlavor(args);
			TracingTransaction tracingTransaction = null;

			// The default is true, so a new transaction is always made. A subclass returning false
			// gets one only when the active transaction has a different flavor, so a method
			// re-entering itself does not open a nested transaction.
			if (canBeARecursiveSubTransaction()) {
				tracingTransaction = new TracingTransaction(flavor, subFlavour, isTrackedTransaction(args), makeTransactionActive);
				setTransaction(tracingTransaction);
			} else {
				BaseTransaction activeTransaction = AgentImplementationHook.getTransit().getActiveTransaction();
				if (wouldNotBeARecursiveTransaction(activeTransaction, flavor)) {
					tracingTransaction = new TracingTransaction(flavor, subFlavour, isTrackedTransaction(args), makeTransactionActive);
					setTransaction(tracingTransaction);
				}
			}

			ITraceAPIWrapper traceAPIWrapper = Management.getTracesAPIWrapper();

			// A span is started only when this call made a transaction and a traces API is
			// registered. Otherwise the method returns null and nothing is started.
			if (tracingTransaction != null && traceAPIWrapper != null) {
				return traceAPIWrapper.startSpan(tracingTransaction, parentTraceContext, setCurrentSpan, spanKind);
			}
		} catch (Throwable t) {
			PointCutUtil.debugLogException(t.getMessage(), t);
		}

		return null;
	}

	/**
	 * Called when the current transaction and span should have successfully completed. The span and
	 * the active scope should be closed
	 *
	 * @param args the current executing method arguments {@link AgentAroundAdviceAdapter#onMethodExit(int)}
	 */
	@Override
	public void finish(Object[] args) {
		try {
			// The scope is closed first, then super.finish closes the transaction.
			closeScope();
			super.finish(args);
		} catch (Throwable ignored) {
			// do nothing
		}
	}

	/**
	 * Called if the method throws an error. The span and active scope is closed and marked
	 * as errored.
	 *
	 * @param args the current executing method arguments {@link AgentAroundAdviceAdapter#onMethodExit(int)}
	 */
	@Override
	public void error(Object[] args) {
		try {
			// super.error calls finish, which dispatches back to this class's finish. closeScope
			// therefore runs twice, and the second call does nothing because the first one set
			// scope to null.
			closeScope();
			super.error(args);
		} catch (Throwable ignored) {
			// do nothing
		}
	}

	public void setScope(IScopeWrapper scope) {
		this.scope = scope;
	}

	public IScopeWrapper getScope() {
		return scope;
	}

	/**
	 * Idempotent. Clearing the field after closing means a repeated call does nothing and the
	 * scope is never closed twice.
	 */
	public void closeScope() {
		if (scope != null) {
			scope.close();
			scope = null;
		}
	}
}
