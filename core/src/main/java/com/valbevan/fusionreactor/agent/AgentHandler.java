package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The agent handler that {@code Management.getFusionReactorAgent()} returns.
 * <ul>
 * <li>{@code invoke(null, null, Object[8])} from woven entry code: the advice of the active
 * pointcut named by args[0] ({@code getAdvice(args)}, already started), or null.</li>
 * <li>{@code invoke("startSpan", null, {className, methodName, desc, spanName, kind})} and
 * {@code invoke("getCurrentSpan", null, null)} from {@code Management}: answered by {@link #spans}.</li>
 * </ul>
 */
public class AgentHandler implements InvocationHandler {

	/**
	 * The hook tracing fills: answers "startSpan" with an {@code ITransaction} and "getCurrentSpan"
	 * with an {@code ITrackedSpan} or null, given the same arguments. Until it is set both answer null.
	 */
	public static volatile InvocationHandler spans;

	private final Map<String, IPointCut> pointCuts = new LinkedHashMap<String, IPointCut>();

	/** Instantiates the listed pointcut classes and keeps the active ones. */
	public AgentHandler(List<String> pointCutClassNames) {
		for (IPointCut pointCut : newInstances(pointCutClassNames, IPointCut.class)) {
			if (pointCut.isActive()) {
				pointCuts.put(pointCut.getPointCutName(), pointCut);
			}
		}
	}

	public Collection<IPointCut> getPointCuts() {
		return pointCuts.values();
	}

	@Override
	public Object invoke(Object verb, Method method, Object[] args) throws Throwable {
		if (verb != null) {
			InvocationHandler tracing = spans;
			return tracing == null ? null : tracing.invoke(verb, method, args);
		}
		try {
			IPointCut pointCut = pointCuts.get((String) args[0]);
			return pointCut == null ? null : pointCut.getAdvice(args);
		} catch (Throwable t) {
			PointCutUtil.debugLogException("No advice for " + (args == null ? null : args[0]), t);
			return null;
		}
	}

	/** One instance of each listed class (public no-arg constructor); those that fail are logged and left out. */
	static <T> List<T> newInstances(List<String> classNames, Class<T> type) {
		List<T> instances = new ArrayList<T>();
		for (String className : classNames) {
			try {
				instances.add(type.cast(Class.forName(className).getConstructor().newInstance()));
			} catch (Throwable t) {
				FusionLoggerServiceHook.getLogger().log("reactor", Level.WARNING, "Could not create " + className, t);
			}
		}
		return instances;
	}
}
