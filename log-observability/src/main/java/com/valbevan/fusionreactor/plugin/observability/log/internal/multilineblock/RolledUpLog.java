package com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock;

import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FusionReactorLogEntry;

/**
 * Mutable holder for a block in progress. internalTimestamp comes from System.nanoTime and is only
 * useful for measuring elapsed time.
 */
public class RolledUpLog {
    private FusionReactorLogEntry log;
    private Long internalTimestamp;
    private Integer linesCount;

    public RolledUpLog(FusionReactorLogEntry log, Long internalTimestamp, Integer linesCount) {
        this.log = log;
        this.internalTimestamp = internalTimestamp;
        this.linesCount = linesCount;
    }

    public FusionReactorLogEntry getLog() {
        return log;
    }

    public Long getInternalTimestamp() {
        return internalTimestamp;
    }

    public Integer getLinesCount() {
        return linesCount;
    }

    /**
     * Appends the given line to the log text on a new line.
     * <p>
     * The log entry is immutable, so a new entry with the combined text replaces it.
     */
    public void addRollupLineToText(String newLine) {
        String logText = log.getText() + "\n" + newLine;
        // The first line's level, timestamp, thread and trace ID stay for the whole block. Only
        // the text grows.
        this.log = new FusionReactorLogEntry(log.getFilepath(), log.getFilename(), logText, log.getLevel(), log.getApp(), log.getTraceID(), log.getSourceThread(), log.getTimestamp(), log.isScraped(), log.getFrDataType());
        this.linesCount++;
        internalTimestamp = System.nanoTime();
    }
}
