/*
 * Checks three ways that lines reach the shipped-logs log inside the agent's JVM: submissions
 * through the plugin's ILogAPI OSGi service, scraping of files that match log.scrape.targets, and
 * the agent's own logs grouped by type. Each test sets AgentConfiguration values at run time and
 * then polls shipped-logs.log with awaitShipped. Each entry begins after three space-separated
 * leading fields and holds tab-separated fields: path, type, level, trace id and text. Settings a
 * test turns on are set back in finally blocks, because the configuration is shared by every test
 * in the JVM.
 */
package com.valbevan.fusionreactor.it;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.osgi.PluginHost;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.config.AgentConfiguration;
import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;
import io.opentelemetry.extension.annotations.WithSpan;
import org.junit.Test;
import org.osgi.framework.BundleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs in a JVM started with -javaagent: the packaged agent jar: lines submitted to the log plugin's API, the new
 * lines of the files its scraper's targets match and the lines of the agent's own logs are shipped by the plugin's
 * shipper to the agent's shipped-logs log, which is read here.
 */
public class LogObservabilityIT {

    /** Its call is a span (otel annotations are on for the tests): the entries carry its trace id. */
    public static class Request {
        @WithSpan("log-request")
        public void submit(ILogAPI api, String path) {
            // Submits at WARNING, the level the test sets as the send threshold, with a throwable
            // that ships as its own entry after the message.
            api.submitLog(path, "request", "GET /x 200", Level.WARNING, new IllegalStateException("boom"), false, null, 1234L);
        }
    }

    @Test
    public void aSubmittedLineAndItsThrowableAreShippedWithTheSampledTraceId() throws Exception {
        BundleContext context = PluginHost.getFramework().getBundleContext();
        // Waits up to about 10 s for the ILogAPI service to be registered before using its
        // reference.
        for (int i = 0; i < 100 && context.getServiceReference(ILogAPI.class) == null; i++) {
            Thread.sleep(100);
        }
        ILogAPI api = context.getService(context.getServiceReference(ILogAPI.class));
        String path = new File(System.getProperty("it.log.dir"), "request.log").getAbsolutePath();
        // Turns on TRANSACTION entries and sets the threshold to WARNING's int value, 900, so the
        // WARNING submission passes.
        AgentConfiguration.getInstance().setValue("log.shipping.transaction", "true");
        AgentConfiguration.getInstance().setValue("log.send.level", String.valueOf(Level.WARNING.intValue()));

        new Request().submit(api, path);
        // The start every entry must have: path, TRANSACTION, WARNING, and the trace id of the
        // log-request span, separated by tabs.
        String prefix = path + "\tTRANSACTION\tWARNING\t" + WithSpanIT.span("log-request").get("trace") + "\t";

        // Two entries: the message, then the throwable.
        List<String> shipped = awaitShipped(prefix, 2);
        assertEquals(prefix + "GET /x 200", shipped.get(0));
        // The stack trace's newlines are written as the two characters \n so the whole trace stays
        // on one line, while tabs are kept.
        assertTrue(shipped.get(1), shipped.get(1).startsWith(prefix + "java.lang.IllegalStateException: boom\\n\tat "));
    }

    @Test
    public void appendedLinesAreShippedOnceMaskedAndJoinedByTheirRulesButNotThoseOfExcludedFiles() throws Exception {
        File dir = Files.createTempDirectory("fr-scrape").toFile();
        File log = new File(dir, "app.log");
        File excluded = new File(dir, "excluded.log");
        // This is written before the targets are set but is still expected, so content already in
        // the file is shipped, with the password masked and é kept intact.
        append(log, "caf\u00e9 opened with password=hunter2\n");
        append(excluded, "not shipped\n");
        AgentConfiguration config = AgentConfiguration.getInstance();
        // Multiline rule 0 covers every *.log in the directory: lines that match the pattern (an
        // exception line or an indented at line) join a block.
        config.setValue("log.multiline.0.files", dir + File.separator + "*.log");
        config.setValue("log.multiline.0.pattern", ".*Exception.*|\\s+at .*");
        config.setValue("log.multiline.0.lookahead", "true");
        // Masking applies only to app.log's path.
        config.setValue("log.obfuscation.0.files", log.getAbsolutePath());
        config.setValue("log.obfuscation.0.pattern", "password=\\S+");
        config.setValue("log.obfuscation.0.replacement", "password=***");
        config.setValue("log.exclusion.targets", excluded.getAbsolutePath());
        // The targets go in last, so the rules and the exclusion are in place before scraping of
        // these files starts.
        config.setValue("log.scrape.targets", dir + File.separator + "*.log");
        try {
            // The expected texts in order; the half-written line must ship once and whole.
            List<String> expected = new ArrayList<>(Arrays.asList("caf\u00e9 opened with password=***", "half written"));
            append(log, "half ");
            Thread.sleep(1200); // scrape runs while the line has no end yet
            append(log, "written\n");
            // appended line by line across several scrape runs (every 500 ms here): each line is read once
            for (int i = 0; i < 1500; i++) {
                append(log, "line " + i + "\n");
                expected.add("line " + i);
                Thread.sleep(i % 10 == 0 ? 20 : 0);
            }
            // a line that does not continue the block ends it; the last block ends when it idles for 5 s
            append(log, "java.lang.IllegalStateException: boom\n\tat a.B.c(B.java:1)\n\tat a.B.main(B.java:2)\nafter the trace\n"
                    + "java.lang.RuntimeException: last\n\tat a.B.d(B.java:3)\n");
            // Joined blocks write their newlines as \n and keep their tabs; "after the trace"
            // matches no pattern, so it ships alone.
            expected.addAll(Arrays.asList("java.lang.IllegalStateException: boom\\n\tat a.B.c(B.java:1)\\n\tat a.B.main(B.java:2)",
                    "after the trace", "java.lang.RuntimeException: last\\n\tat a.B.d(B.java:3)"));
            // First waits, for up to 30 s, until every expected entry is there; the last block
            // needs its 5 s idle before it ships.
            awaitShipped(log.getAbsolutePath() + "\t", expected.size());
            Thread.sleep(3000); // more scrape runs add nothing

            List<String> texts = new ArrayList<>();
            // The count is already met, so this returns after one pass with every matching entry;
            // any line shipped twice would make the list longer than expected.
            for (String line : awaitShipped(log.getAbsolutePath() + "\t", expected.size())) {
                // Scraped entries carry type DEFAULT with null level and null trace id; 19 is the
                // length of that tab-delimited marker, and the text follows it.
                texts.add(line.substring(line.indexOf("\tDEFAULT\tnull\tnull\t") + 19));
            }
            assertEquals(expected, texts);
            // A count of 0 makes awaitShipped collect for the full 3 s, so this checks that
            // nothing from excluded.log shipped in that time.
            assertEquals(0, awaitShipped(excluded.getAbsolutePath() + "\t", 0).size());
            String offsets = config.getStringValue("log.scrape.offsets");
            // The saved read position for app.log must equal the file's full length once
            // everything has been read.
            assertTrue(offsets, offsets.contains("\"" + log.getAbsolutePath() + "\":" + log.length()));
        } finally {
            // Leaves the targets as a blank value so no directory is scraped after this test.
            config.setValue("log.scrape.targets", " ");
            log.delete();
            excluded.delete();
            dir.delete();
        }
    }

    @Test
    public void agentLogsAreShippedByTheirGroupAndThePluginsErrorsGoToTheOsgiLog() throws Exception {
        File osgi = new File(System.getProperty("it.log.dir"), "osgi.log");
        String reactor = new File(System.getProperty("it.log.dir"), "reactor.log").getAbsolutePath();
        String transactions = new File(System.getProperty("it.log.dir"), "transaction.log").getAbsolutePath();
        AgentConfiguration config = AgentConfiguration.getInstance();
        // INFO's value, 800, becomes the threshold, so the FINE line sent later falls below it.
        config.setValue("log.send.level", String.valueOf(Level.INFO.intValue()));
        // Both groups are off for the first support line and transaction, which therefore must
        // never ship.
        config.setValue("log.shipping.support", "false");
        config.setValue("log.shipping.transaction", "false");
        FusionLoggerServiceHook.getLogger().log("osgi", Level.INFO, "support line, group off");
        transaction("transaction group off");
        // Gives those lines time to be handled while the groups are still off.
        Thread.sleep(2500);
        config.setValue("log.shipping.support", "true");
        config.setValue("log.shipping.transaction", "true");
        FusionLoggerServiceHook.getLogger().log("osgi", Level.FINE, "support line below the send level");
        FusionLoggerServiceHook.getLogger().log("reactor", Level.INFO, "agent line, group on");
        long on = transaction("transaction group on");
        // A folder that does not exist makes scraping fail; the failure goes to osgi.log, which is
        // itself shipped as SUPPORT.
        config.setValue("log.scrape.targets", "/no/such/folder/*.log");
        try {
            assertFalse(awaitShipped(reactor + "\tSUPPORT\tINFO\tnull\tagent line, group on", 1).isEmpty());
            // The transaction log's entry is matched by the id of the transaction closed while the
            // group was on.
            assertFalse(awaitShipped(transactions + "\tTRANSACTION\tINFO\tnull\ttxn\tid=" + on + "\t", 1).isEmpty());
            // With a count of 0 this collects for 3 s and returns every transaction-log entry,
            // none of which may be the one closed while the group was off.
            for (String line : awaitShipped(transactions + "\t", 0)) {
                assertFalse(line, line.contains("transaction group off"));
            }
            // The error's stack trace ships as one SEVERE entry with its newlines escaped.
            String error = "SEVERE\tnull\tjava.nio.file.NoSuchFileException: /no/such/folder\\n\tat ";
            assertFalse(awaitShipped(osgi.getAbsolutePath() + "\tSUPPORT\t" + error, 1).isEmpty());
            assertTrue(new String(Files.readAllBytes(osgi.toPath()), StandardCharsets.UTF_8)
                    .contains(" SEVERE fusionreactor-log-observability: error scraping logs\njava.nio.file.NoSuchFileException: /no/such/folder\n"));
            // Neither support line may ship: one was logged with the group off and the other below
            // the send level.
            for (String line : awaitShipped(osgi.getAbsolutePath() + "\t", 0)) {
                assertFalse(line, line.contains("support line"));
            }
        } finally {
            config.setValue("log.scrape.targets", " ");
            config.setValue("log.shipping.support", "false");
            config.setValue("log.shipping.transaction", "false");
        }
    }

    /** Closes a transaction of that description: its line goes to the transaction log. Returns its id. */
    private static long transaction(String description) {
        BaseTransaction transaction = new BaseTransaction("LogShipping");
        transaction.setDescription(description);
        transaction.close();
        // The id is read after close, which is when the transaction's line is written.
        return transaction.getTransactionId();
    }

    /**
     * The lines of the shipped log (file path, data type, level, trace id, text) that begin with {@code prefix},
     * once there are {@code count} of them or 30 s have passed; after 3 s when {@code count} is 0.
     */
    private static List<String> awaitShipped(String prefix, int count) throws Exception {
        File shipped = new File(System.getProperty("it.log.dir"), "shipped-logs.log");
        // A count of 0 means collect for 3 s; otherwise stop once count lines match, or after 30
        // s.
        long end = System.currentTimeMillis() + (count == 0 ? 3000 : 30000);
        List<String> lines = new ArrayList<>();
        do {
            // The sleep comes before each read, so even a count that is already met costs 200 ms.
            Thread.sleep(200);
            // The list is rebuilt from the whole file on each pass, so the result is every
            // matching line, not only new ones.
            lines.clear();
            for (String line : shipped.exists() ? Files.readAllLines(shipped.toPath()) : new ArrayList<String>()) {
                // Drops the first three space-separated fields of each log line and compares the
                // rest against the prefix.
                if (line.split(" ", 4)[3].startsWith(prefix)) {
                    lines.add(line.split(" ", 4)[3]);
                }
            }
        } while ((count == 0 || lines.size() < count) && System.currentTimeMillis() < end);
        return lines;
    }

    private static void append(File file, String text) throws Exception {
        // Append mode; each call opens and closes the file, so the bytes are written out before
        // the next scrape run.
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
