package com.valbevan.fusionreactor.agent.transformer;

import java.lang.instrument.ClassFileTransformer;

/**
 * A transformer of its own, listed in the pointcut registry and registered after the pointcut
 * transformer when active.
 */
public interface ITransformer extends ClassFileTransformer {
	boolean isActive();
}
