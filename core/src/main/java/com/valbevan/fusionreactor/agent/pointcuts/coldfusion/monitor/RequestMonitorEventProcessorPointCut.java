/*
 * Turns monitoring on for the span of ColdFusion's RequestMonitorEventProcessor.onRequestStart. It
 * does this only when MonitoringStateHolder.IN_MEMORY_MONITOR_ENABLED is set; otherwise the
 * default advice from the superclass is used. The advice sets
 * MonitoringStateHolder.MONITORING_ENABLED to TRUE when the method starts and back to FALSE when
 * it finishes or throws.
 */
package com.valbevan.fusionreactor.agent.pointcuts.coldfusion.monitor;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.coldfusion.monitor.MonitoringStateHolder;

/**
 * PointCut matching RequestMonitorEventProcessor#onRequestStart to enable the PMT Services monitoring implementation.
 */
public class RequestMonitorEventProcessorPointCut extends AbstractPointCut {

    public RequestMonitorEventProcessorPointCut() {

    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
                               ClassLoader loader) {
        // The class name arrives in internal form with slashes, so the literal uses slashes rather
        // than dots.
        return "coldfusion/monitor/event/RequestMonitorEventProcessor".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access,
                           String name, String desc, String signature, String[] exceptions) {
        // Only the name is checked, so every onRequestStart in the class is matched whatever its
        // descriptor or access.
        return "onRequestStart".equals(name);

    }


    @Override
    public IAdvice getAdvice(Object[] args) {
        // Throwable is caught so that failing to read the holder, for example when its class
        // cannot be loaded, falls through to the default advice instead of breaking the
        // instrumented call.
        try {
            if (MonitoringStateHolder.IN_MEMORY_MONITOR_ENABLED) {
                return new PMTMonitoringAdvice(args);
            }
        } catch (Throwable t) {
            // ignore
        }
        return super.getAdvice(args);
    }

    /**
     * Brackets each matched call: start switches the flag on, and both finish and error switch it
     * off.
     */
    private static class PMTMonitoringAdvice extends AbstractAdvice {
        /**
         * Construct a new {@link PMTMonitoringAdvice}.
         *
         * @param args the args that started the advice
         */
        public PMTMonitoringAdvice(Object[] args) {
            super(args);
        }

        @Override
        public void start(Object[] args) {
            try {
                MonitoringStateHolder.MONITORING_ENABLED.set(Boolean.TRUE);
            } catch (Throwable t) {
                // ignore
            }

        }

        @Override
        public void finish(Object[] args) {
            try {
                MonitoringStateHolder.MONITORING_ENABLED.set(Boolean.FALSE);
            } catch (Throwable t) {
                // ignore
            }
        }

        @Override
        public void error(Object[] args) {
            try {
                // The error path also resets the flag, so a request that throws does not leave
                // monitoring switched on.
                MonitoringStateHolder.MONITORING_ENABLED.set(Boolean.FALSE);
            } catch (Throwable t) {
                // ignore
            }
        }
    }
}
