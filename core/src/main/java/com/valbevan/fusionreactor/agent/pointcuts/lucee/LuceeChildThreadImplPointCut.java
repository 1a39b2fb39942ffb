/*
 * Starts a transaction around the run method of a Lucee child thread, using the values the
 * constructor pointcut stored on the thread. The propagated context is passed to the tracing start
 * so that the new transaction joins the spawning trace. The parent transaction is then linked to
 * the new transaction's id. Description, sub-flavour and properties are applied next, and only
 * then are the thread's staged values cleared.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.lucee.LuceeChildThreadImplMixin;
import java.util.Map;

public class LuceeChildThreadImplPointCut extends TransactionPointCut {
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return "lucee/runtime/thread/ChildThreadImpl".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		// Any method named run matches, whatever its descriptor.
		return "run".equals(name);
	}

	@Override
	public TracingAdvice getAdvice(Object[] args) {
		return new TracingAdvice(args) {
			@Override
			public void start(Object[] args) {
				try {

					Object target = PointCutUtil.getTarget(args);
					LuceeChildThreadImplMixin.IFRLuceeChildThreadImpl threadMixin = null;

					Object propagatedContext = null;

					if (target instanceof LuceeChildThreadImplMixin.IFRLuceeChildThreadImpl) {
						threadMixin = (LuceeChildThreadImplMixin.IFRLuceeChildThreadImpl)target;
						propagatedContext = threadMixin.$fr$getPropagatedContext();
					}

					// When the target lacks the mixin, propagatedContext stays null and the
					// transaction starts without a carried context.
					super.start(args, propagatedContext);

					BaseTransaction transaction = getTransaction();

					if(transaction == null) {
						return;
					}

					if(threadMixin != null) {
						if(threadMixin.$fr$getParentTxn() != null) {
							// Linking the child's id into the parent lets the spawning transaction
							// refer to this thread's work.
							threadMixin.$fr$getParentTxn().link(transaction.getTransactionId());
						}

						transaction.setDescription(threadMixin.$fr$getTxnDescription());
						transaction.setSubFlavour(threadMixin.$fr$getTxnSubFlavour());

						if(threadMixin.$fr$getTxnProperties() != null) {
							for (Map.Entry<String, Object> propertyEntry : threadMixin.$fr$getTxnProperties().entrySet()) {
								transaction.setProperty(propertyEntry.getKey(), propertyEntry.getValue());
							}
						}

						// Clearing only after all values have been applied stops them from being
						// reused by a later start on the same thread object.
						threadMixin.$fr$clearVariables();
					}

				} catch (Throwable t) {
					PointCutUtil.debugLogException(t.getMessage(), t);
				}

			}

			@Override
			public String getFlavor(Object[] args) {
				return "LuceeCFThread";
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return false;
			}
		};
	}

}
