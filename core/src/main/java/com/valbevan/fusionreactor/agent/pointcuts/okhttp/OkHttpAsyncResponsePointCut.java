package com.valbevan.fusionreactor.agent.pointcuts.okhttp;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TracingAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.okhttp.OkHttpCall;
import java.mixins.fusionreactor.api.okhttp.OkHttpRequest;
import java.mixins.fusionreactor.api.okhttp.OkHttpResponse;

/**
 * Responsible for tracking the response generated from {@code getResponseWithInterceptorChain} in the {@code OkHttpCall} class.
 *
 * <strong>This method also assists with tagging the incoming Operation and Transaction for the HTTP request being traced.</strong>
 */
public class OkHttpAsyncResponsePointCut extends TransactionPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		// Matches RealCall under either of the two okhttp3 package names it may be declared in.
		return "okhttp3/RealCall".equals(className) || "okhttp3/internal/connection/RealCall".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		// Matches both the plain method name and the form with the "$okhttp" suffix.
		return "getResponseWithInterceptorChain".equals(name) || "getResponseWithInterceptorChain$okhttp".equals(name);
	}

	@Override
	public TracingAdvice getAdvice(Object[] args) {
		return new TracingAdvice(args) {
			@Override
			public void start(Object[] args) {
				try {
					Object target = PointCutUtil.getTarget(args);

					if (!(target instanceof OkHttpCall.IFRCall)) {
						return;
					}

					OkHttpCall.IFRCall callMixin = (OkHttpCall.IFRCall) target;

					// If the call isn't async get out of here
					if (!callMixin.$fr$isAsyncCall()) {
						// Sync calls already get their transaction from OkHttpCallPointCut on
						// execute, so only calls flagged async by enqueue start one here.
						return;
					}

					// Start the new Operation as a child of the parent context.
					// Important to not allow the parent to become active, as the callback will be executed on a different thread.
					Object span = super.start(args, callMixin.$fr$getParentContext(), false, false, null);

					// Trash the parent context, we don't need it anymore
					callMixin.$fr$setParentContext(null);

					// Let the request tag the target so we can aggregate/pick up IDs/bits in the callback later
					Object request = callMixin.$fr$getRequest();
					if (request instanceof OkHttpRequest.IFRRequest) {
						((OkHttpRequest.IFRRequest) request).$fr$setInjectionContext(span);
					}
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
			}

			@Override
			public void finish(Object[] args) {
				try {
					Object target = PointCutUtil.getTarget(args);

					// Calls that don't carry the mixin were never started in start(), so finish
					// returns straight away; the finally block calls super.finish.
					if (!(target instanceof OkHttpCall.IFRCall)) {
						return;
					}

					// Grab the current txn and make sure its good
					BaseTransaction transaction = getTransaction();
					// No transaction was started, for example because the call was sync; the
					// finally block still calls super.finish.
					if (transaction == null) {
						return;
					}

					// Process our request
					OkHttpCallPointCut.processRequest((OkHttpCall.IFRCall) target, transaction);

					BaseTransaction parentTxn = (BaseTransaction) ((OkHttpCall.IFRCall) target).$fr$getTxn();
					// Links the transaction that was active when enqueue ran to this async one. A
					// null parent just skips the link.
					if (parentTxn != null) {
						parentTxn.addLink(transaction);
					}

					// We need the response - by now its async call should have returned
					Object response = PointCutUtil.getReturnedValue(args);

					// Sanity check
					if (!(response instanceof OkHttpResponse.IFRResponse)) {
						return;
					}

					// Process the response
					OkHttpCallPointCut.processResponse((OkHttpResponse.IFRResponse) response, transaction);
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				} finally {
					super.finish(args);
				}
			}

			@Override
			public String getFlavor(Object[] args) {
				return "OkHttp";
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return false;
			}
		};
	}

}
