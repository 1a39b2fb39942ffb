package com.valbevan.fusionreactor.agent.pointcuts.okhttp;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.AHttpClientTrackingUtil;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.io.File;
import java.io.IOException;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.mixins.fusionreactor.api.okhttp.OkHttpCall;
import java.mixins.fusionreactor.api.okhttp.OkHttpRequest;
import java.mixins.fusionreactor.api.okhttp.OkHttpResponse;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

/**
 * Traces execute (sync) and enqueue (async) on okhttp3.Call implementations. Sync calls get a
 * transaction here with the request and response recorded. Async calls only stash the parent
 * transaction, the trace context and an async flag on the call. OkHttpAsyncResponsePointCut then
 * builds the transaction on the thread that runs the call.
 */
public class OkHttpCallPointCut extends TransactionPointCut {

	/**
	 * Each of these limits can be overridden by a system property. The defaults are 128 characters
	 * per header value and 15 headers each for the request and the response.
	 */
	private static final int HEADER_VALUE_LIMIT = Integer.getInteger("fr.transaction.okhttp.header.value.limit", 128);
	private static final int RESPONSE_HEADER_COUNT_LIMIT = Integer.getInteger("fr.transaction.okhttp.response.header.limit", 15);
	private static final int REQUEST_HEADER_COUNT_LIMIT = Integer.getInteger("fr.transaction.okhttp.request.header.limit", 15);
	
	/**
	 * Package prefixes in slash form, defaulting to "okhttp3/", that a class must start with
	 * before its interfaces are checked.
	 */
	private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.okhttp.packages", "okhttp3/");

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return className != null && PointCutUtil.startsWith(PACKAGES, className) && PointCutUtil.implementsInterface(classReader, "okhttp3/Call", loader);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		return "execute".equals(name) || "enqueue".equals(name);
	}

	@Override
	public TransactionAdvice getAdvice(Object[] args) {
		return new TransactionAdvice(args) {
			@Override
			public void start(Object[] args) {
				try {
					// Start a new transaction
					BaseTransaction transaction = null;

					// Is this an async run
					boolean isAsync = PointCutUtil.getMethodName(args).equals("enqueue");

					// No - sync - start a txn
					if (!isAsync) {
						super.start(args);

						transaction = getTransaction();
						// All hammered - get out of here
						if (transaction == null) {
							return;
						}
					} else {
						// Get the active txn for propagation
						ITransit transit = AgentImplementationHook.getTransit();
						if (transit != null) {
							// The transit can be null, so the parent transaction may stay null and
							// is stored on the call as it is.
							transaction = transit.getActiveTransaction();
						}
					}

					// Grab the real call we are tracing
					Object target = PointCutUtil.getTarget(args);
					if (!(target instanceof OkHttpCall.IFRCall)) {
						return;
					}

					// Async - blindly grab the current txn and tag the call - it will be this (the parent) method state
					if (isAsync) {
						OkHttpCall.IFRCall targetCall = (OkHttpCall.IFRCall) target;

						// Add the parent txn to the Call mixin
						targetCall.$fr$setTxn(transaction);

						// Add the parent context to the Call mixin - No point copying if we *aren't* going async; none with tracing off
						targetCall.$fr$setParentContext(Management.getTracesAPIWrapper() == null ? null : Management.getTracesAPIWrapper().getCurrentContext());

						// Let the downstream listener know this mixin is async.
						targetCall.$fr$setIsAsync(true);
					} else {
						// This is a sync call - tag the client request
						processRequest((OkHttpCall.IFRCall) target, transaction);
					}
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
			}

			@Override
			public void finish(Object[] args) {
				try {
					// Grab this txn
					BaseTransaction txn = getTransaction();

					// Pull the response
					Object response = PointCutUtil.getReturnedValue(args);

					// Check it. It should be a Response, but edge condition leads to other outcome, such as null
					if (!(response instanceof OkHttpResponse.IFRResponse)) {
						return;
					}

					// Process the respose from the Client
					if (!PointCutUtil.getMethodName(args).equals("enqueue")) {
						processResponse((OkHttpResponse.IFRResponse) response, txn);
					}
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				} finally {
					super.finish(args);
				}
			}

			@Override
			public void error(Object[] args) {
				super.error(args);
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return false;
			}

			@Override
			public String getFlavor(Object[] args) {
				return "OkHttp";
			}
		};
	}

	/**
	 * Records method, URL, headers, cookies and any JSON or Smile body onto the transaction, which
	 * must be non-null. Reads the Call's "originalRequest" field by reflection and does nothing
	 * unless it carries the request mixin. Can throw IOException when reading a file body.
	 */
	public static void processRequest(OkHttpCall.IFRCall mixin, BaseTransaction transaction) throws IOException {
		// Dig out the request from the field
		Object request = Reflection.getDeclaredFieldValue("originalRequest", mixin);

		// If its not a Request we need to get out here
		if (!(request instanceof OkHttpRequest.IFRRequest)) {
			return;
		}

		OkHttpRequest.IFRRequest requestMixin = (OkHttpRequest.IFRRequest) request;

		// Set the transaction sub flavour
		String method = requestMixin.method();

		if (method != null) {
			transaction.setSubFlavour(method);
		}

		URL url = requestMixin.$fr$getUrl();

		if (url != null) {
			String host = url.getHost();

			String description = url.getProtocol() + "://" + host;
			transaction.setInternalProperty("__txn_data_source", host);

			int port = url.getPort();
			if (port != -1) {
				description += ":" + port;
				transaction.setInternalProperty("__txn_ds_port", port);
			}

			String path = url.getPath();
			description += path;

			transaction.setDescription(description);
			transaction.setPropertyUnsafe("Url", description);

			// Add our query string if we have one
			String queryString = url.getQuery();
			if (queryString != null && !queryString.isEmpty()) {
				transaction.setPropertyUnsafe("QueryString", queryString);

				// Set the pivot for the query string
				if (path != null) {
					// Build the new querystring like ? plus keys eg ?utm=?&fbclid=?
					String[] split = queryString.split("&");
					StringBuilder builder = new StringBuilder("?");

					String parameterName;
					for (String parameter : split) {
						if (builder.length() > 1) {
							builder.append('&');
						}
						if (parameter.contains("=")) {
							String[] splits = parameter.split("=");
							parameterName = splits[0];
							builder.append(parameterName).append("=?");
						} else {
							builder.append(parameter);
						}
					}

					// Query values are masked so URLs that differ only by value pivot together.
					// For example, path "/search" with query "q=shoes" gives "/search?q=?".
					transaction.setInternalProperty("__txn_pivot", path + builder);
				}
			}
		}

		// Capture any headers on the request
		String value;
		int headerCount = 0;
		Set<String> keySet = requestMixin.$fr$headerNames();

		for (String header : keySet) {
			if (headerCount >= REQUEST_HEADER_COUNT_LIMIT) {
				// Records how many headers were skipped. For example, 20 headers with a limit of
				// 15 records 5.
				transaction.setInternalProperty("Request/Header/UntrackedHeaders", keySet.size() - REQUEST_HEADER_COUNT_LIMIT);
				break;
			}

			value = Arrays.toString(requestMixin.$fr$headerValues(header).toArray());
			if (value.length() != 0 && value.length() > HEADER_VALUE_LIMIT) {
				// Long values are cut and keep a closing bracket. For example, a 200-character
				// value with a limit of 128 becomes 128 characters plus "...]".
				value = value.substring(0, HEADER_VALUE_LIMIT) + "...]";
			}
			transaction.setPropertyUnsafe("Request/Header/" + header, value);

			headerCount++;
			if (header.equals("Cookie")) {

				StringBuilder cookieString = new StringBuilder();
				String[] cookies = requestMixin.$fr$headerValues(header).toArray(new String[0]);
				String name;

				// Cookies are only split when there is exactly one Cookie header value. For
				// example, "a=1; b" is recorded as "a=1;b=;". Otherwise an empty string is
				// recorded.
				if (cookies.length == 1) {
					String[] cookieSplit = cookies[0].split("[;]");
					for (String cookie : cookieSplit) {
						String[] split = cookie.split("=", 2);
						if (split.length >= 1) {
							name = split[0].trim();

							if (split.length >= 2) {
								value = split[1].trim();
							} else {
								value = "";
							}
							cookieString.append(name).append("=").append(value).append(";");
						}
					}
				}
				transaction.setPropertyUnsafe("Request/Cookies", cookieString.toString());
			}
		}

		transaction.setPropertyUnsafe("Request/HeaderNames/", keySet);

		Object requestBody = mixin.$fr$requestBody();
		if (requestBody != null) {
			Object mediaType = Reflection.callMethod("contentType", null, requestBody, null);
			if (mediaType != null) {
				String contentType = String.valueOf(Reflection.getDeclaredFieldValue("mediaType", mediaType));
				if (contentType.startsWith("application/json") || contentType.startsWith("application/smile")) {
					byte[] bytes = new byte[0];
					Object content;
					String bodyClassName = requestBody.getClass().getName();
					// The name of the captured content field depends on which factory built the
					// body, so the body's class name picks the field.
					if (bodyClassName.contains("toRequestBody")) {
						content = Reflection.getDeclaredFieldValue("$this_toRequestBody", requestBody);
					} else if (bodyClassName.contains("asRequestBody")) {
						content = Reflection.getDeclaredFieldValue("$this_asRequestBody", requestBody);
					} else {
						content = Reflection.getDeclaredFieldValue("val$content", requestBody);
					}
					if (content instanceof byte[]) {
						bytes = (byte[]) content;
					}
					else if (content == null || content instanceof File) {
						File contentAsFile = (File) content;
						if (contentAsFile == null) {
							contentAsFile = (File) Reflection.getDeclaredFieldValue("val$file", requestBody);
						}
						if (contentAsFile != null) {
							// the body is sent as the file's bytes, so they are read as they are
							bytes = Files.readAllBytes(contentAsFile.toPath());
						}
					}
					else {
						// Any other content object is read through its "data" field.
						bytes = (byte[]) Reflection.getDeclaredFieldValue("data", content);
					}
					JsonDataTrackerUtils.trackJsonInput(bytes, contentType, transaction);
				}
			}
		}

	}

	static void processResponse(OkHttpResponse.IFRResponse response, BaseTransaction txn) {
		String value;
		int headerCount = 0;
		txn.setInternalProperty("Response/Protocol", response.$fr$protocol().toString());

		// Start with the response headers
		Set<String> resHeaders = response.$fr$headerNames();
		for (String header : resHeaders) {
			if (headerCount >= RESPONSE_HEADER_COUNT_LIMIT) {
				txn.setInternalProperty("Response/Header/UntrackedHeaders", resHeaders.size() - RESPONSE_HEADER_COUNT_LIMIT);
				break;
			}

			value = Arrays.toString(response.$fr$headerValues(header).toArray());
			// Set-Cookie values and empty value lists are never truncated.
			if (header != null && !header.equals("Set-Cookie") && !value.equals("[]") && value.length() > HEADER_VALUE_LIMIT) {
				value = value.substring(0, HEADER_VALUE_LIMIT) + "...]";
			}
			txn.setPropertyUnsafe("Response/Header/" + header, value);
			headerCount++;
		}

		// Add all the header names for pivots
		txn.setPropertyUnsafe("Response/HeaderNames/", resHeaders);

		// Track response body
		byte[] content = response.$fr$getContent();

		// Grab the content type from the response
		Object mediaType = response.$fr$getContentType();
		// The body is only passed to the JSON tracker when the response has a content type.
		if (mediaType != null) {
			// Track it if we can
			JsonDataTrackerUtils.trackJsonOutput(content, mediaType.toString(), txn);
		}

		int code = response.code();
		txn.setPropertyUnsafe("StatusCode", code);
		AHttpClientTrackingUtil.setInError(txn, code);

	}

}
