package com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.config;

/**
 * What to scrape (glob patterns) and how far each file has been scraped (bytes).
 */
public interface IScrapeConfig {
    /** The scrape targets, trimmed, without blanks. */
    String[] getTargets();

    /** The targets as saved in config (comma-separated). */
    String getConfigScrapePath();

    /** The targets given by system property, which override config; null when not given. */
    String getSystemPropertyScrapePath();

    void setTargets(String targets);

    /** The number of bytes of the file already scraped; 0 for a file never scraped. */
    long getOffset(String absolutePath);

    void updateOffset(String absolutePath, Number bytesOffset);
}
