package com.valbevan.fusionreactor.capi.log;

import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/**
 * Static access to the agent log. Never returns null: it is called inside catch blocks.
 */
public class FusionLoggerServiceHook {
    /** Names the agent's log folder; by default a "log" folder beside the agent jar. */
    public static final String LOG_DIR_PROPERTY = "fr.log.dir";

    private static volatile IFusionLoggerService logger = new FileLogger(defaultLogFolder());
    /** The log plugin's API, once it is active: each line of the agent's logs is submitted to it. */
    private static volatile ILogAPI logAPI;

    public static IFusionLoggerService getLogger() {
        return logger;
    }

    public static void setLogger(IFusionLoggerService newLogger) {
        if (newLogger != null) {
            logger = newLogger;
        }
    }

    public static void setLogAPI(ILogAPI api) {
        logAPI = api;
    }

    public static File getLogFolder() {
        IFusionLoggerService current = logger;
        return current instanceof FileLogger ? ((FileLogger) current).folder : defaultLogFolder();
    }

    static File defaultLogFolder() {
        String dir = System.getProperty(LOG_DIR_PROPERTY);
        if (dir != null && !dir.isEmpty()) {
            return new File(dir);
        }
        try {
            File jar = new File(FusionLoggerServiceHook.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return new File(jar.isFile() ? jar.getParentFile() : jar, "log");
        } catch (Throwable t) {
            return new File(System.getProperty("java.io.tmpdir"), "fusionreactor-log");
        }
    }

    /**
     * Appends each entry as a line to {@code <folder>/<logName>.log}, and submits it to the log plugin's API (but for
     * the lines of the log that the plugin ships its entries to).
     */
    static class FileLogger implements IFusionLoggerService {
        final File folder;

        FileLogger(File folder) {
            this.folder = folder;
        }

        @Override
        public void log(String logName, Level level, String message) {
            log(logName, level, message, null);
        }

        @Override
        public void log(String logName, Level level, String message, Throwable throwable) {
            File file = new File(folder, logName + ".log");
            write(file, level, message, throwable);
            ILogAPI api = logAPI;
            if (api != null && !ILogAPI.SHIPPED_LOG.equals(logName)) {
                try {
                    api.submitLog(file.getAbsolutePath(), logName, message, level, throwable, false, null, null);
                } catch (RuntimeException ignored) {
                    // as a line that cannot be written, a line that cannot be submitted must never break the program
                }
            }
        }

        synchronized void write(File file, Level level, String message, Throwable throwable) {
            try {
                folder.mkdirs();
                try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
                     PrintWriter writer = new PrintWriter(out)) {
                    writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " " + message);
                    if (throwable != null) {
                        throwable.printStackTrace(writer);
                    }
                }
            } catch (IOException ignored) {
                // a log that cannot be written must never break the instrumented program
            }
        }
    }
}
