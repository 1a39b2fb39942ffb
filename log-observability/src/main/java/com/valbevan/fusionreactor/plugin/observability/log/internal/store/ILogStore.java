/*
 * Contract for buffering log entries: callers store entries, and collect later hands back what has
 * accumulated.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.store;

import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FusionReactorLogEntry;

import java.util.List;

public interface ILogStore {
    void store(FusionReactorLogEntry log);

    List<FusionReactorLogEntry> collect();

    boolean isEmpty();
}
