package com.valbevan.fusionreactor.agent.advice;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

/**
 * Advice holding the single transaction opened for one intercepted call. Entries 0 to 7 of args
 * are laid out as in the javadoc, and the exit call adds the exit opcode at 8 and the return value
 * or throwable at 9.
 */
public abstract class TransactionAdvice extends AbstractAdvice {

	public BaseTransaction transaction;

	public TransactionAdvice(Object[] args) {
		super(args);
	}

	/**
	 * Start the interception of this new Advice. The parameter @args hold the current intercepted
	 * method that we want to instrument, see the AgentAround Advice for example on what the arguments
	 * hold.
	 * <p>
	 * The arguments array contains:
	 * <p>
	 * clazz,target,methodName,description,arguments,propertyValues,targetClass,access
	 *
	 * @param args the arguments for the current method
	 * @see AgentAroundAdviceAdapter#onMethodEnter()
	 */
	@Override
	public void start(Object[] args) {
		try {

			String clazz = (String) args[0];
			Object target = args[1];
			String methodName = (String) args[2];
			String methodDesc = (String) args[3];
			Class targetClass = (Class) args[6];

			String flavor = getFlavor(args);

			// Same recursion guard as TracingAdvice: with the default of true, every call gets its
			// own transaction.
			if (canBeARecursiveSubTransaction()) {
				setTransaction(isTrackedTransaction(args) ? new TrackedTransaction(flavor) : new BaseTransaction(flavor));
			} else {
				BaseTransaction activeTransaction = AgentImplementationHook.getTransit().getActiveTransaction();
				if (wouldNotBeARecursiveTransaction(activeTransaction, flavor)) {
					setTransaction(isTrackedTransaction(args) ? new TrackedTransaction(flavor) : new BaseTransaction(flavor));
				}
			}
		} catch (Throwable ignored) {
			// do nothing
		}
	}

	/**
	 * Flavor is "canonicalClassName@methodName". For example, a target of class a.b.Foo and method
	 * bar gives "a.b.Foo@bar". Static calls have a null target, so the class at index 6 is used.
	 * Any failure, such as a short array, gives "Unknown".
	 */
	public String getFlavor(Object[] args) {
		try {
			Object target = args[1];
			if (target == null) {

				Class targetClass = (Class) args[6];
				return targetClass.getCanonicalName() + "@" + args[2];
			}
			return target.getClass().getCanonicalName() + "@" + args[2];
		} catch (Throwable e) {
			return "Unknown";
		}
	}

	/**
	 * Called when the current transaction should have successfully completed. The transaction or the
	 * current transactions should be closed
	 *
	 * @param args the current executing method arguments {@link AgentAroundAdviceAdapter#onMethodExit(int)}
	 */
	@Override
	public void finish(Object[] args) {
		try {
			if (getTransaction() != null) {
				getTransaction().close();
			}
		} catch (Throwable e) {

		}
	}

	/**
	 * Called if the method throws an error. The transaction or the current transactions should be
	 * closed and marked as errored.
	 *
	 * @param args the current executing method arguments {@link AgentAroundAdviceAdapter#onMethodExit(int)}
	 */
	@Override
	public void error(Object[] args) {
		try {
			if (args != null) {
				// Only an ATHROW exit records the throwable. For other exits, index 9 holds the
				// return value, or null.
				int opCode = (Integer) args[8];
				if (opCode == Opcodes.ATHROW) {
					getTransaction().setTrappedThrowable((Throwable) args[9]);
				}
			}
		} catch (Throwable ignored) {
			// do nothing
		} finally {
			// In finally, so the transaction is closed even when recording the throwable fails.
			// finish is virtual, so a subclass's finish runs.
			finish(args);
		}
	}

	public BaseTransaction getTransaction() {
		return transaction;
	}

	public void setTransaction(BaseTransaction transaction) {
		this.transaction = transaction;
	}


	public boolean canBeARecursiveSubTransaction() {
		return true;
	}

	/**
	 * Can be used by subclasses to indicate that the transaction should not be tracked.
	 *
	 * @param args the arguments for the current method
	 * @return true if this is a transaction we want to track
	 */
	public boolean isTrackedTransaction(Object[] args) { return true; }

	/**
	 * A call counts as recursive when the active transaction has the same flavor. With no active
	 * transaction, a new one is always allowed.
	 */
	protected boolean wouldNotBeARecursiveTransaction(BaseTransaction activeTransaction, String flavor) {
		return activeTransaction == null || !activeTransaction.getFlavor().equals(flavor);
	}
}
