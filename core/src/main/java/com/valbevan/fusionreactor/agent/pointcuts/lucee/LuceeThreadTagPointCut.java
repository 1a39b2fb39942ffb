/*
 * Runs when a Lucee thread tag registers a page and, for the run action only, stages on that page
 * what the spawned thread's transaction will need. The current trace context and the current
 * transaction become the parent. The action, name, priority, duration and timeout make up the
 * properties, description and sub-flavour. LuceeChildThreadImplConstructorPointCut then moves
 * these values from the page onto the child thread, and LuceeChildThreadImplPointCut applies them
 * when the thread runs.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.lucee.LuceePageMixin;
import java.mixins.fusionreactor.api.lucee.LuceeThreadTagMixin;
import java.util.HashMap;
import java.util.Map;

public class LuceeThreadTagPointCut extends AbstractPointCut {
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return "lucee/runtime/tag/ThreadTag".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		// Only the register overload that takes a Page and an int is matched.
		return "register".equals(name) && "(Llucee/runtime/Page;I)V".equals(desc);
	}

	@Override
	public AbstractAdvice getAdvice(Object[] args) {
		return new AbstractAdvice(args) {
			@Override
			public void start(Object[] args) {
				try {
					Object threadTag = PointCutUtil.getTarget(args);

					if (!(threadTag instanceof LuceeThreadTagMixin.IFRLuceeThreadTag)) {
						return;
					}

					LuceeThreadTagMixin.IFRLuceeThreadTag thread = (LuceeThreadTagMixin.IFRLuceeThreadTag)threadTag;
					int action = thread.$fr$getAction();

					// only the "run" action (1) is tracked
					if (action != 1) {
						return;
					}

					Object pageArg = PointCutUtil.getMethodArgument(args, 0);
					// If the page argument lacks the mixin, nothing is staged and the child thread
					// starts without a parent.
					if (pageArg instanceof LuceePageMixin.IFRLuceePage) {
						LuceePageMixin.IFRLuceePage pageMixin = (LuceePageMixin.IFRLuceePage) pageArg;

						ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
						if(tracesAPIWrapper != null) {
							pageMixin.$fr$setPropagatedContext(tracesAPIWrapper.getCurrentContext());
						}

						// currentTransaction may return null, in which case the child thread has
						// no parent to link to.
						pageMixin.$fr$setParentTxn(Management.getTransactionFactory().currentTransaction());

						String actionString = getAction(action);
						String threadName = thread.$fr$nameAsString(false);

						Map<String, Object> properties = new HashMap<>();
						properties.put("action", actionString);
						properties.put("name", threadName);
						properties.put("priority", thread.$fr$getPriority());
						properties.put("duration", thread.$fr$getDuration());
						properties.put("timeout", thread.$fr$getTimeout());
						pageMixin.$fr$setTxnProperties(properties);
						// For a thread named worker the description reads <cfthread action='run'
						// name='worker'>.
						pageMixin.$fr$setTxnDescription("<cfthread action='" + actionString + "' name='" + threadName + "'>");
						pageMixin.$fr$setTxnSubFlavour(actionString);
					}

				} catch (Throwable t) {
					PointCutUtil.debugLogException(t.getMessage(), t);
				}
			}
		};
	}

	/**
	 * Converts the tag's action code to its name, and codes outside 0 to 3 give null. Only code 1
	 * reaches this method here, which gives run.
	 */
	private static String getAction(int actionNumber){
		switch (actionNumber) {
			case 0:
				return "join";
			case 1:
				return "run";
			case 2:
				return "sleep";
			case 3:
				return "terminate";
		}
		return null;
	}
}
