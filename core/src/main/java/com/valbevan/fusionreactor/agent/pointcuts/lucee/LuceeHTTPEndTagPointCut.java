/*
 * Turns each doEndTag call on a Lucee Http tag into a CFHTTP transaction that describes the
 * outgoing request. At start, the tag's URL is parsed into a URI, which supplies the query string,
 * host, scheme and method. The remaining tag attributes go into the transaction extras. If the new
 * transaction is the factory's current one, it and the current trace context are stored on the tag
 * so LuceeExecutor4PointCut can pass them to the HTTP client context, and finish clears them. If
 * finish itself throws, the URL becomes the transaction description.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.AHttpClientTrackingUtil;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.lucee.LuceeHTTPMixin;
import java.net.URI;
import java.util.TreeMap;

public class LuceeHTTPEndTagPointCut extends TransactionPointCut {
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return "lucee/runtime/tag/Http".equals(className) || "lucee/runtime/tag/Http41".equals(className) || "lucee/runtime/tag/Http4".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		return "doEndTag".equals(name);
	}

	@Override
	public TransactionAdvice getAdvice(Object[] args) {
		return new TransactionAdvice(args) {
			@Override
			public void start(Object[] args) {
				try {
					super.start(args);

					BaseTransaction txn = getTransaction();
					// No transaction means nothing was started, so no properties are recorded and
					// nothing is stored on the tag.
					if (txn == null) {
						return;
					}

					Object luceeHttp = PointCutUtil.getTarget(args);
					if (!(luceeHttp instanceof LuceeHTTPMixin.$fr$ILuceeHTTPMixin)) {
						return;
					}

					LuceeHTTPMixin.$fr$ILuceeHTTPMixin mixin = (LuceeHTTPMixin.$fr$ILuceeHTTPMixin) luceeHttp;

					TreeMap<String, Object> props = new TreeMap<>();

					URI uri;
					String url = mixin.$fr$getUrl();
					if (url.regionMatches(true, 0, "http", 0, 4)) {
						uri = new URI(url);
					} else {
						uri = new URI("http://" + url);
					}

					// Only URLs that have a query part get a QueryString property.
					if (uri.getQuery() != null) {
						transaction.setProperty("QueryString", uri.getQuery());
					}

					transaction.setInternalProperty("__txn_data_source", uri.getHost());
					String method = translateMethod(mixin.$fr$getMethod());
					transaction.setSubFlavour(method);
					transaction.setProperty("method", method.toUpperCase());

					// The host, scheme, full URI and method are passed together with the
					// transaction to the shared HTTP-client tracking helper.
					AHttpClientTrackingUtil.deconstructURI(uri.getHost(), uri.getScheme(), uri, method, transaction);

					PropertyUtil.addPropIfNotNull(props, "method", translateMethod(mixin.$fr$getMethod()));
					PropertyUtil.addPropIfNotNull(props, "charset", mixin.$fr$getCharset());
					PropertyUtil.addPropIfNotNull(props, "compression", mixin.$fr$getCompression());
					PropertyUtil.addPropIfNotNull(props, "port", mixin.$fr$getPort());
					PropertyUtil.addPropIfNotNull(props, "proxy server", mixin.$fr$getProxyServer());
					PropertyUtil.addPropIfNotNull(props, "proxy port", mixin.$fr$getProxyPort());
					PropertyUtil.addPropIfNotNull(props, "redirect", mixin.$fr$getRedirect());
					PropertyUtil.addPropIfNotNull(props, "resolve url", mixin.$fr$getResolveUrl());
					PropertyUtil.addPropIfNotNull(props, "throw on error", mixin.$fr$getThrowOnError());
					Object timeout = mixin.$fr$getTimeout();
					// A numeric timeout keeps its type, any other non-null value is stored in
					// string form, and null adds nothing.
					if(timeout instanceof Number){
						PropertyUtil.addPropIfNotNull(props, "timeout", timeout);
					}else if(timeout != null){
						PropertyUtil.addPropIfNotNull(props, "timeout", String.valueOf(timeout));
					}
					PropertyUtil.addPropIfNotNull(props, "user agent", mixin.$fr$getUseragent());
					PropertyUtil.addPropIfNotNull(props, "username", mixin.$fr$getUsername());
					PropertyUtil.addPropIfNotNull(props, "result", mixin.$fr$getResult());
					PropertyUtil.addPropIfNotNull(props, "get as binary", translateGetAsBinary(mixin.$fr$getAsBinary()));

					// The TreeMap keeps the extras sorted by key, from "charset" to "username".
					PropertyUtil.addTxnExtras(transaction, props);

					ITransactionFactory txnFactory = Management.getTransactionFactory();
					// Without a transaction factory the properties are still recorded, but nothing
					// is handed to the executor.
					if (txnFactory == null) {
						return;
					}

					ITransaction ctxn = txnFactory.currentTransaction();
					// Comparing ids confirms that the transaction just started is the thread's
					// current one; if another one is current, the tag's transaction is not set
					// here.
					if (ctxn == null || ctxn.getTransactionId() != txn.getTransactionId()) {
						return;
					}

					mixin.$fr$setTransaction(ctxn);
					// Without a traces API (tracing off) there is no context to hand on.
					if (Management.getTracesAPIWrapper() != null) {
						mixin.$fr$setParentContext(Management.getTracesAPIWrapper().getCurrentContext());
					}
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
			}

			@Override
			public void finish(Object[] args) {
				try {
					super.finish(args);

					Object luceeHttp = PointCutUtil.getTarget(args);
					if (!(luceeHttp instanceof LuceeHTTPMixin.$fr$ILuceeHTTPMixin)) {
						return;
					}

					LuceeHTTPMixin.$fr$ILuceeHTTPMixin mixin = (LuceeHTTPMixin.$fr$ILuceeHTTPMixin) luceeHttp;
					// Clearing at finish keeps the tag from holding this transaction once the tag
					// call is over.
					mixin.$fr$setTransaction(null);
					mixin.$fr$setParentContext(null);

				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
					// On the error path the transaction gets the tag's URL as its description,
					// provided a transaction exists.
					if(transaction != null){
						Object luceeHttp = PointCutUtil.getTarget(args);

						if(luceeHttp instanceof LuceeHTTPMixin.$fr$ILuceeHTTPMixin){
							LuceeHTTPMixin.$fr$ILuceeHTTPMixin mixin = (LuceeHTTPMixin.$fr$ILuceeHTTPMixin)luceeHttp;

							transaction.setDescription(mixin.$fr$getUrl());
						}
					}
				}
			}

			// Maps the tag's numeric method code to a name: 0 gives GET, 7 gives PATCH, and any
			// code outside 0 to 7 gives UNKNOWN.
			private String translateMethod(short methodNum) {
				switch (methodNum) {
					case 0:
						return "GET";
					case 1:
						return "POST";
					case 2:
						return "HEAD";
					case 3:
						return "PUT";
					case 4:
						return "DELETE";
					case 5:
						return "OPTIONS";
					case 6:
						return "TRACE";
					case 7:
						return "PATCH";
					default:
						return "UNKNOWN";
				}
			}

			// Codes 0, 1 and 2 map to NO, YES and AUTO, and any other code maps to UNKNOWN.
			private String translateGetAsBinary(short getAsBinaryNum) {
				switch (getAsBinaryNum) {
					case 0:
						return "NO";
					case 1:
						return "YES";
					case 2:
						return "AUTO";
					default:
						return "UNKNOWN";
				}
			}

			@Override
			public String getFlavor(Object[] args) {
				return "CFHTTP";
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return false;
			}
		};
	}
}
