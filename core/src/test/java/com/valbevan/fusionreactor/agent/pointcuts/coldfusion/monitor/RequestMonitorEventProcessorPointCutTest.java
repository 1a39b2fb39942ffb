/*
 * Tests the ColdFusion request-monitor pointcut against the static in-memory-monitor switch and
 * the thread-local MONITORING_ENABLED flag. The @After method resets both so that no test passes
 * its state to the next.
 */
package com.valbevan.fusionreactor.agent.pointcuts.coldfusion.monitor;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import org.junit.After;
import org.junit.Test;

import java.mixins.fusionreactor.api.coldfusion.monitor.MonitoringStateHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RequestMonitorEventProcessorPointCutTest {

    @After
    public void inMemoryMonitoringOff() {
        MonitoringStateHolder.IN_MEMORY_MONITOR_ENABLED = false;
        MonitoringStateHolder.MONITORING_ENABLED.remove();
    }

    @Test
    public void withoutInMemoryMonitoringARequestStartHasNoAdvice() {
        // With the switch off, getAdvice returns no advice and leaves the thread-local unset.
        assertNull(new RequestMonitorEventProcessorPointCut().getAdvice(new Object[8]));
        assertNull(MonitoringStateHolder.MONITORING_ENABLED.get());
    }

    @Test
    public void aRequestStartThatThrowsPutsTheFlagBack() throws Throwable {
        MonitoringStateHolder.IN_MEMORY_MONITOR_ENABLED = true;

        IAdvice advice = new RequestMonitorEventProcessorPointCut().getAdvice(new Object[8]);
        assertEquals(Boolean.TRUE, MonitoringStateHolder.MONITORING_ENABLED.get());
        // An "error" exit with an empty ten-element array stands for the monitored call throwing;
        // the flag must then return to FALSE, not stay TRUE.
        advice.invoke("error", null, new Object[10]);

        assertEquals(Boolean.FALSE, MonitoringStateHolder.MONITORING_ENABLED.get());
    }
}
