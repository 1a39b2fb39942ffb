package com.valbevan.fusionreactor.plugin.observability.log.internal.scrape;

import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;
import com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.config.IScrapeConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.servers.LogLocation;
import com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.servers.LogLocationFactory;
import com.valbevan.fusionreactor.plugin.observability.log.internal.shipper.LogShipper;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * A implementation of {@link ILogScraper} that scrapes log lines from configured log files and log files that are
 * output to std err/out.
 *
 */
@Component(policy = ConfigurationPolicy.IGNORE, immediate = true)
@Service(ILogScraper.class)
public class LogScraper implements ILogScraper {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILogAPI logsAPI;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IScrapeConfig scrapeConfig;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LogService logService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IScheduler scheduler;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IServerLookup serverLookup;

    private LogLocation serverLogsLocation;

    // the scrape task of this activation, cancelled at deactivate
    private ScheduledFuture<?> scrapeTask;

    // Default is to scrape configured file/target paths every 5 seconds
    private static final long SCRAPE_RATE = Long.getLong("fr.observability.log.scrape.rate", 5000);

    // Default is to scrape app server std err/out log files
    private static final boolean SCRAPE_APP_SERVER_LOGS = Boolean.parseBoolean(System.getProperty("fr.observability.log.scrape.server.logs", "true"));

    public LogScraper() {
        // no-op
    }

    /**
     * Scheduling only happens when LogShipper.LOG_ENABLED is set. Otherwise no task is created and
     * nothing is scraped while this component is active.
     */
    protected void activate(ComponentContext ctx) {
        if (!LogShipper.LOG_ENABLED) {
            return;
        }
        // The server log location is resolved once, at activation, so every run polls that same
        // location.
        serverLogsLocation = LogLocationFactory.getServerLogLocation(serverLookup.getServer());
        // The first run starts with an initial delay of 0. Later runs use a delay of SCRAPE_RATE
        // milliseconds, which is 5000 unless the system property sets it.
        scrapeTask = scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    // The field is copied to a local because unbindScrapeConfig can clear the
                    // volatile field between the null check and its use.
                    IScrapeConfig scrapeConfig = LogScraper.this.scrapeConfig;
                    if (scrapeConfig == null) {
                        return;
                    }
                    String[] targets = scrapeConfig.getTargets();

                    List<File> matches = FileUtils.pollFiles(targets);
                    if (SCRAPE_APP_SERVER_LOGS) {
                        // A file matched both by a target and by the server location is listed
                        // twice. The second scrape in the same run normally finds the stored
                        // offset equal to the file size and returns early.
                        matches.addAll(FileUtils.pollFiles(serverLogsLocation.getLocation()));
                    }

                    for (File match : matches) {
                        scrape(match);
                    }
                } catch (Throwable t) {
                    // Every Throwable is caught and only logged, so a failure never leaves run()
                    // and the next scheduled run tries again.
                    final LogService logService = LogScraper.this.logService;
                    if (logService != null) {
                        logService.log(LogService.LOG_ERROR, "error scraping logs", t);
                    }
                }
            }
        }, 0, SCRAPE_RATE);
    }

    protected void deactivate(ComponentContext ctx) {
        if (scrapeTask != null) {
            scrapeTask.cancel(false);
        }
    }

    /**
     * Submits the lines added since the stored offset. The offset is moved to the end of the last
     * whole line within the size read before opening the file, and only if every line was
     * submitted. After any failure the same range is read again on the next run.
     */
    private void scrape(File f) {
        IScrapeConfig scrapeConfig = this.scrapeConfig;
        if (scrapeConfig == null) {
            return;
        }
        ILogAPI logsAPI = this.logsAPI;
        if (logsAPI == null) {
            return;
        }

        if (!f.exists()) {
            // nothing more to do here
            return;
        }
        if (f.isDirectory()) {
            // we don't want to allow directories
            return;
        }

        final LogService log = this.logService;
        if (log != null) {
            log.log(LogService.LOG_DEBUG, String.format("caller=%s action=scrape target=%s",
                    LogScraper.class.getSimpleName(), f.getName())
            );
        }
        long size = f.length();
        // A file that has never been scraped has offset 0, so it is read from the start.
        long pos = scrapeConfig.getOffset(f.getAbsolutePath());
        if (size == pos) {
            // no change since last scrape
            return;
        } else if (pos > size) {
            // file has probably been log rolled so reset to read from beginning
            pos = 0;
        }

        try (FileInputStream in = new FileInputStream(f);
             // a last line still being written (no line end yet) is left whole to the next run
             BufferedReader br = new BufferedReader(new InputStreamReader(upTo(in, size = lastLineEnd(in, pos, size))));) {
            // The offset counts bytes (it is the file's length), so the stream is moved to it
            // before any byte is decoded: skipping characters would overshoot past multi-byte ones.
            in.getChannel().position(pos);
            String line;
            while (null != (line = br.readLine())) {
                // submit the line - if this fails it will throw and we should not mark the line as read
                logsAPI.submitLog(f.getAbsolutePath(), f.getName(), line, null, null, true, null, null);
            }
        } catch (Throwable t) {
            if (log != null) {
                log.log(LogService.LOG_ERROR, String.format("caller=%s action=%s target=%s error=%s",
                        LogScraper.class.getSimpleName(), "scrape", f.getName(), t), t);
            }
            // if we failed to read or send a line then we should not store any offset change
            return;
        }
        // all lines were submitted so store the new position to avoid re-reading them
        scrapeConfig.updateOffset(f.getAbsolutePath(), size);
    }

    /**
     * The file's bytes up to {@code end}: a scrape reads no further than the size it records as the new offset, so a
     * line appended while it reads is submitted by the next run, not twice.
     */
    private static InputStream upTo(final FileInputStream file, final long end) {
        return new FilterInputStream(file) {
            @Override
            public int read() throws IOException {
                return file.getChannel().position() < end ? super.read() : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                long left = end - file.getChannel().position();
                return left > 0 ? super.read(b, off, (int) Math.min(len, left)) : -1;
            }
        };
    }

    /**
     * The position just after the last line end ('\n') between {@code from} and {@code to}, or {@code from} when
     * there is none.
     */
    private static long lastLineEnd(FileInputStream file, long from, long to) throws IOException {
        ByteBuffer block = ByteBuffer.allocate(8192);
        for (long end = to; end > from; end -= block.limit()) {
            block.clear();
            block.limit((int) Math.min(block.capacity(), end - from));
            file.getChannel().read(block, end - block.limit());
            for (int i = block.position() - 1; i >= 0; i--) {
                if (block.get(i) == '\n') {
                    return end - block.limit() + i + 1;
                }
            }
        }
        return from;
    }

    @Override
    public List<File> queryScrapeFiles(String globDefinition) throws IOException {
        // FileUtils.pollFiles trims each entry and skips empty ones, so "a.log, b.log" polls
        // "b.log".
        String[] targets = globDefinition.split(",");
        return FileUtils.pollFiles(targets);
    }

    @Override
    public List<String> getScrapedPaths() throws IOException {
        final IScrapeConfig scrapeConfig = this.scrapeConfig;
        return FileUtils.pollFilePaths(scrapeConfig.getTargets());
    }

    protected void bindLogsAPI(ILogAPI service) {
        logsAPI = service;
    }

    /**
     * Unbind clears the field only when the departing service is the one held. A replacement that
     * was bound first is therefore not dropped. The other unbind methods follow the same rule.
     */
    protected void unbindLogsAPI(ILogAPI service) {
        if (logsAPI == service) {
            logsAPI = null;
        }
    }

    protected void bindScrapeConfig(IScrapeConfig service) {
        scrapeConfig = service;
    }

    protected void unbindScrapeConfig(IScrapeConfig service) {
        if (scrapeConfig == service) {
            scrapeConfig = null;
        }
    }

    protected void bindLogService(LogService service) {
        logService = service;
    }

    protected void unbindLogService(LogService service) {
        if (logService == service) {
            logService = null;
        }
    }

    protected void bindScheduler(IScheduler ref) {
        scheduler = ref;
    }

    protected void unbindScheduler(IScheduler scheduler) {
        if (this.scheduler == scheduler) {
            this.scheduler = null;
        }
    }

    protected void bindServerLookup(IServerLookup serverLookup) {
        this.serverLookup = serverLookup;
    }

    protected void unbindServerLookup(IServerLookup serverLookup) {
        if (this.serverLookup == serverLookup) {
            this.serverLookup = null;
        }
    }
}
