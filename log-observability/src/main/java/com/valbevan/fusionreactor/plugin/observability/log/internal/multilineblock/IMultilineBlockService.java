/*
 * Keeps at most one pending multiline block per file path. Callers ask shouldRollup, then either
 * append with rollupLog or flush with getRolledUpLog.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock;

import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FusionReactorLogEntry;

import java.util.List;

public interface IMultilineBlockService {
    boolean shouldRollup(FusionReactorLogEntry log);

    void rollupLog(FusionReactorLogEntry log);

    FusionReactorLogEntry getRolledUpLog(FusionReactorLogEntry log);

    List<FusionReactorLogEntry> cleanStaleLogs();
}
