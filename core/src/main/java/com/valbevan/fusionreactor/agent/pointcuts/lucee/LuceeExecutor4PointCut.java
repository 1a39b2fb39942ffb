/*
 * Hands the transaction and parent trace context held by a Lucee HTTP tag to the HTTP context
 * passed into the executor's execute method, and removes them when execute finishes. The tag is
 * read from the executor's http field by reflection. LuceeHTTPEndTagPointCut sets these values on
 * the tag at doEndTag start. Setting them on start and clearing them on finish confines the values
 * to one execute call.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.apache.http.BasicHTTPContextMixin;
import java.mixins.fusionreactor.api.lucee.LuceeHTTPMixin;

public class LuceeExecutor4PointCut extends AbstractPointCut {
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return "lucee/runtime/tag/Executor4".equals(className) || "lucee/runtime/tag/Executor41".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		// Every method named execute matches; the advice only acts when argument 0 implements the
		// HTTP context mixin.
		return name.equals("execute");
	}

	@Override
	public IAdvice getAdvice(Object[] args) {
		return new AbstractAdvice(args) {
			@Override
			public void start(Object[] args) {
				try {
					super.start(args);

					Object context = PointCutUtil.getMethodArgument(args, 0);
					Object target = PointCutUtil.getTarget(args);

					// A missing http field, or one without the mixin, leaves the context
					// untouched.
					Object http = Reflection.castGetField("http", target);
					if (http instanceof LuceeHTTPMixin.$fr$ILuceeHTTPMixin) {
						LuceeHTTPMixin.$fr$ILuceeHTTPMixin httpMixin = (LuceeHTTPMixin.$fr$ILuceeHTTPMixin) http;
						ITransaction txn = httpMixin.$fr$getTransaction();
						if (context instanceof BasicHTTPContextMixin.$fr$IBasicHTTPContext) {
							BasicHTTPContextMixin.$fr$IBasicHTTPContext basicHTTPContext = (BasicHTTPContextMixin.$fr$IBasicHTTPContext) context;
							basicHTTPContext.$fr$setTransaction(txn);
							basicHTTPContext.$fr$setParentContext(httpMixin.$fr$getParentContext());
						}
					}
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
			}

			@Override
			public void finish(Object[] args) {
				try {
					super.finish(args);
					Object context = PointCutUtil.getMethodArgument(args, 0);
					if (context instanceof BasicHTTPContextMixin.$fr$IBasicHTTPContext) {
						BasicHTTPContextMixin.$fr$IBasicHTTPContext basicHTTPContext = (BasicHTTPContextMixin.$fr$IBasicHTTPContext) context;
						// Both values are cleared after execute so that they do not outlive this
						// call on the context object.
						basicHTTPContext.$fr$setTransaction(null);
						basicHTTPContext.$fr$setParentContext(null);
					}
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
			}
		};
	}
}
