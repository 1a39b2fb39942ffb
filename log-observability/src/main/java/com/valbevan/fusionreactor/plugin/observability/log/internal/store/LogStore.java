/*
 * Buffers log entries in a bounded, synchronized first-in-first-out ring; store appends and
 * collect drains it. activate must run before any other method, because it creates the queue.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.store;

import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FusionReactorLogEntry;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.collections4.QueueUtils;
import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(
        immediate = true,
        policy = ConfigurationPolicy.IGNORE
)

@Service(value = {ILogStore.class})
public class LogStore implements ILogStore {
    // Capacity is read from the system property fr.observability.log.store.size, defaulting to
    // 2048; it also caps how many entries one collect returns.
    private static final Integer QUEUE_SIZE = Integer.getInteger("fr.observability.log.store.size", 2048);

    private Queue<FusionReactorLogEntry> backingQueue;

    @SuppressWarnings("unchecked")
    protected void activate(final ComponentContext context) {
        // The circular queue drops its oldest entry when full, so offer never rejects. The wrapper
        // synchronizes each single call.
        this.backingQueue = QueueUtils.synchronizedQueue(new CircularFifoQueue(QUEUE_SIZE));
    }

    @Override
    public void store(FusionReactorLogEntry log) {
        this.backingQueue.offer(log);
    }

    @Override
    public List<FusionReactorLogEntry> collect() {
        List<FusionReactorLogEntry> entries = new LinkedList<>();
        FusionReactorLogEntry entry;
        while ((entry = this.backingQueue.poll()) != null) {
            entries.add(entry);
            // Stops at capacity, so one drain returns at most QUEUE_SIZE entries while other
            // threads keep storing.
            if (entries.size() >= QUEUE_SIZE) break;
        }
        return entries;
    }


    @Override
    public boolean isEmpty() {
        return backingQueue.isEmpty();
    }
}
