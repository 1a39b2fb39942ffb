package com.valbevan.fusionreactor.plugin.observability.log.internal.scrape;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Reads new lines of log files into the log API.
 */
public interface ILogScraper {
    /** The files that a comma-separated list of glob patterns matches. */
    List<File> queryScrapeFiles(String globDefinition) throws IOException;

    /** The absolute paths of the files the configured scrape targets match. */
    List<String> getScrapedPaths() throws IOException;
}
