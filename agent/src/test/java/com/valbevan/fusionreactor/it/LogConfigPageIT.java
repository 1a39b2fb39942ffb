/*
 * Drives the log plugin's configuration page over HTTP at the endpoint named in reactor.log. The
 * test waits for the page to answer 200, checks the JSON fields of its form, saves settings
 * through query parameters and reads them back, then runs the scrape test against two temporary
 * files of known size. get fails the test on any status other than 200, while status just returns
 * the code, which is what the 404 check and the wait loop need.
 */
package com.valbevan.fusionreactor.it;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs in a JVM started with -javaagent: the packaged agent jar: the log plugin's "Observability - Logs Config" page,
 * over HTTP on the agent's page endpoint (whose address the reactor log gives).
 */
public class LogConfigPageIT {

    @Test
    public void thePageShowsItsFormSavesSettingsAndTestsScrapePatterns() throws Exception {
        String page = commandUrl() + "?page=observability_log_config";
        String form = awaitPage(page);
        for (String part : new String[] {"\"title\":\"Observability - Logs Config\"", "\"name\":\"log.send.level\"",
                "\"name\":\"log.shipping.transaction\"", "\"name\":\"log.shipping.metric\"", "\"name\":\"log.shipping.support\"",
                "\"name\":\"log.scrape.targets\"", "\"name\":\"log.exclusion.targets\""}) {
            assertTrue(part, form.contains(part));
        }
        // An unknown page name gets 404 rather than an empty form.
        assertEquals(404, status(commandUrl() + "?page=no_such_page"));

        File dir = Files.createTempDirectory("fr-page").toFile();
        File small = new File(dir, "a.log");
        File large = new File(dir, "b.log");
        // 1024 and 2048 zero bytes give exactly 1.00KB and 2.00KB, so the scrape test's total is
        // 3.00KB.
        Files.write(small.toPath(), new byte[1024]);
        Files.write(large.toPath(), new byte[2048]);
        try {
            // The bare save flag followed by the settings as parameters; the target path is
            // URL-encoded because it contains path separators and a wildcard.
            String saved = get(page + "&save&log.send.level=1000&log.shipping.metric=true&log.scrape.targets="
                    + encode(dir + File.separator + "*.txt"));
            assertEquals("{\"status\":\"success\",\"message\":\"Plugin settings updated successfully\"}", saved);
            String after = get(page);
            assertTrue(after, after.contains("\"selected\":\"1000\""));
            assertTrue(after, after.contains("\"name\":\"log.shipping.metric\",\"label\":\"Metric Group Logs\","
                    + "\"help\":\"Enable/Disable shipping of metric group logs\",\"trueValue\":\"true\",\"falseValue\":\"false\",\"selected\":true"));
            // JSON escapes every backslash of a Windows path, so the expected value doubles them.
            assertTrue(after, after.contains("\"value\":\"" + (dir + File.separator + "*.txt").replace("\\", "\\\\") + "\""));

            // The scrape test uses the targets given in this request, *.log, not the saved *.txt;
            // selected names the tab that is shown.
            String scrapeTest = get(page + "&scrapeTest&selected=" + encode("Log Scraping") + "&log.scrape.targets=" + encode(dir + File.separator + "*.log"));
            // The text is cut from the Log Scraping header to the Log Exclusion header so the
            // matches checked belong to the scraping tab only.
            String scrapingTab = scrapeTest.substring(scrapeTest.indexOf("\"header\":\"Log Scraping\""), scrapeTest.indexOf("\"header\":\"Log Exclusion\""));
            assertTrue(scrapingTab, scrapingTab.contains("<li>" + small + " (1.00KB)</li>"));
            assertTrue(scrapingTab, scrapingTab.contains("<li>" + large + " (2.00KB)</li>"));
            assertTrue(scrapingTab, scrapingTab.contains("Total: 3.00KB"));

            String noMatch = get(page + "&scrapeTest&selected=" + encode("Log Scraping") + "&log.scrape.targets=" + encode(dir + File.separator + "*.none"));
            // With no match the list is empty and the total is 0.00KB.
            assertTrue(noMatch, noMatch.contains("Matches:<ul></ul><br/><br/>Total: 0.00KB"));
        } finally {
            // The files are deleted before the directory, because File.delete does not remove a
            // directory that still has entries.
            small.delete();
            large.delete();
            dir.delete();
        }
    }

    /** The endpoint's address, from the reactor log's last "page endpoint at" line. */
    private static String commandUrl() throws Exception {
        String agentLog = new String(Files.readAllBytes(new File(System.getProperty("it.log.dir"), "reactor.log").toPath()), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("page endpoint at (\\S+)").matcher(agentLog);
        String url = null;
        // The last of several matches wins, and url stays null when the log has none.
        while (matcher.find()) {
            url = matcher.group(1);
        }
        return url;
    }

    /** The page is reachable once its component is active. */
    private static String awaitPage(String url) throws Exception {
        // Up to 100 tries 100 ms apart; get below still asserts 200, so a page that never comes up
        // fails there.
        for (int i = 0; i < 100 && status(url) != 200; i++) {
            Thread.sleep(100);
        }
        return get(url);
    }

    private static int status(String url) throws Exception {
        // Reads only the status code, so 404 comes back as a number rather than as an exception
        // from reading the body.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The status is asserted before getInputStream, which would throw on an error status, with
        // the URL as the failure message.
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }
}
