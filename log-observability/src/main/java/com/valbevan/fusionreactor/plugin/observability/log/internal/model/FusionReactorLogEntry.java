/*
 * Holds one log line, or a joined multiline block, with the metadata that LogAPI attaches. Every
 * field is final, so appending a line means building a new entry.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.model;

import java.util.logging.Level;

public class FusionReactorLogEntry {
    private final String filepath;
    private final String filename;
    private final Level level;
    private final String text;
    private final String app;
    private final String traceID;
    /**
     * Null for scraped lines, which have no source thread in this process.
     */
    private final Thread sourceThread;
    /**
     * Null when a scraped line is submitted without a positive timestamp.
     */
    private final Long timestamp;
    /**
     * True when the line was read from a file rather than logged directly.
     */
    private final boolean scraped;
    private final FrLogDataType frDataType;

    public FusionReactorLogEntry(String filepath, String filename, String text, Level level, String app, String traceID, Thread sourceThread, Long timestamp, boolean scraped, FrLogDataType frDataType) {
        this.filepath = filepath;
        this.filename = filename;
        this.level = level;
        this.text = text;
        this.app = app;
        this.traceID = traceID;
        this.sourceThread = sourceThread;
        this.timestamp = timestamp;
        this.scraped = scraped;
        this.frDataType = frDataType;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getFilename() {
        return filename;
    }

    public Level getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }

    public String getApp() {
        return app;
    }

    public String getTraceID() {
        return traceID;
    }

    public Thread getSourceThread() {
        return sourceThread;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public boolean isScraped() {
        return scraped;
    }

    public FrLogDataType getFrDataType() {
        return frDataType;
    }
}
