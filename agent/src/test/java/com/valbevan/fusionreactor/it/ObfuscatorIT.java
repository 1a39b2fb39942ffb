package com.valbevan.fusionreactor.it;

import com.valbevan.fusionreactor.agent.osgi.PluginHost;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.osgi.obfuscator.ObfuscatorHook;
import org.junit.Test;
import org.osgi.framework.BundleContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Runs in a JVM started with -javaagent: the packaged agent jar: the plugin host runs the obfuscator bundle, whose
 * component sets the hook. A system property of a setting's name overrides the configuration; the component reads
 * the configuration again on the "obfuscationEvent" topic.
 */
public class ObfuscatorIT {

    @Test
    public void theObfuscatorPluginIsActiveAndReloadsItsListOnObfuscationEvent() throws Exception {
        IObfuscator obfuscator = awaitObfuscator();
        // With parameters off the name list is not used, so even password passes through
        // unchanged.
        System.setProperty("request.obfuscate.parameters", "false");
        System.setProperty("request.obfuscate.variable", "");
        postObfuscationEvent();
        // x coming back unchanged confirms the reload has happened.
        assertEquals("x", awaitObfuscated(obfuscator, "password", "x", "x"));

        System.setProperty("request.obfuscate.parameters", "true");
        // The list is comma-separated; the space after the comma is accepted, since card matches
        // below.
        System.setProperty("request.obfuscate.variable", "password, card");
        postObfuscationEvent();

        // A hidden value is replaced by ?.
        assertEquals("?", awaitObfuscated(obfuscator, "password", "x", "?"));
        assertEquals("bob", obfuscator.obfuscate("user", "bob"));
        // An array is shown as a bracketed list, and each element is hidden when the key is
        // listed.
        assertEquals("[?, ?]", obfuscator.obfuscate("card", new Object[]{"a", "b"}));
        // A null element shows as empty.
        assertEquals("[a, ]", obfuscator.obfuscate("user", new Object[]{"a", null}));
    }

    @Test
    public void ipLiteralsAndCardNumbersAreHiddenWhateverTheKey() throws Exception {
        IObfuscator obfuscator = awaitObfuscator();
        System.setProperty("request.obfuscate.parameters", "false");
        // IP and card hiding are on while the name list is off, so the results depend only on the
        // value.
        System.setProperty("request.obfuscate.ip", "true");
        System.setProperty("request.cloud.cardobfuscation", "true");
        postObfuscationEvent();

        assertEquals("0.0.0.0", awaitObfuscated(obfuscator, "host", "127.0.0.1", "0.0.0.0"));
        assertEquals("0.0.0.0", obfuscator.obfuscate("host", "::1"));
        assertEquals("127.1", obfuscator.obfuscate("host", "127.1"));
        // A 16-digit number with dashes is hidden but an 8-digit one is not; spaces work as
        // separators too, as the array case shows.
        assertEquals("?", obfuscator.obfuscate("number", "4111-1111-1111-1111"));
        assertEquals("4111-1111", obfuscator.obfuscate("number", "4111-1111"));
        assertEquals("[?, b]", obfuscator.obfuscate("number", new Object[]{"4111 1111 1111 1111", "b"}));
        // A null value gives an empty string.
        assertEquals("", obfuscator.obfuscate("number", (String) null));
    }

    @Test
    public void withAnEmptyListEveryKeyIsHiddenAndTheFileListIsRead() throws Exception {
        IObfuscator obfuscator = awaitObfuscator();
        System.setProperty("request.obfuscate.ip", "false");
        System.setProperty("request.cloud.cardobfuscation", "false");
        System.setProperty("request.obfuscate.parameters", "true");
        // An empty list with parameters on hides every key.
        System.setProperty("request.obfuscate.variable", "");
        System.setProperty("request.obfuscate.file", "");
        postObfuscationEvent();
        assertEquals("?", awaitObfuscated(obfuscator, "anything", "x", "?"));

        File list = new File(System.getProperty("it.log.dir"), "obfuscate.txt");
        // The file has CRLF endings and a blank line; only secret and token are read as names.
        Files.write(list.toPath(), "secret\r\n\r\ntoken\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("request.obfuscate.file", list.getAbsolutePath());
        postObfuscationEvent();

        // y coming back unchanged shows the file's list has replaced hiding every key.
        assertEquals("y", awaitObfuscated(obfuscator, "anything", "y", "y"));
        assertEquals("?", obfuscator.obfuscate("token", "x"));
        // Names are trimmed before comparison, so " secret " matches.
        assertEquals("?", obfuscator.obfuscate(" secret ", "x"));
    }

    private static IObfuscator awaitObfuscator() throws InterruptedException {
        // Up to 100 polls 50 ms apart; the assertion below fails if the hook is still null.
        for (int i = 0; i < 100 && ObfuscatorHook.getObfuscator() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("the obfuscator component is active", ObfuscatorHook.getObfuscator());
        return ObfuscatorHook.getObfuscator();
    }

    /** postEvent delivers asynchronously: waits until the reload shows. */
    private static String awaitObfuscated(IObfuscator obfuscator, String key, String value, String expected) throws InterruptedException {
        String result = obfuscator.obfuscate(key, value);
        // At most about 5 s; the last result is returned even if it never matched, so the caller's
        // assertEquals reports it.
        for (int i = 0; i < 100 && !expected.equals(result); i++) {
            Thread.sleep(50);
            result = obfuscator.obfuscate(key, value);
        }
        return result;
    }

    /** Posts through the framework's EventAdmin, whose API classes live in its bundle (hence by reflection). */
    private static void postObfuscationEvent() throws Exception {
        BundleContext context = PluginHost.getFramework().getBundleContext();
        // The service is looked up by class name because the test's class loader cannot see the
        // EventAdmin types.
        Object eventAdmin = context.getService(context.getServiceReference("org.osgi.service.event.EventAdmin"));
        ClassLoader loader = eventAdmin.getClass().getClassLoader();
        Class<?> eventClass = loader.loadClass("org.osgi.service.event.Event");
        // The event carries only its topic, with an empty property map.
        Object event = eventClass.getConstructor(String.class, Map.class).newInstance("obfuscationEvent", Collections.emptyMap());
        loader.loadClass("org.osgi.service.event.EventAdmin").getMethod("postEvent", eventClass).invoke(eventAdmin, event);
    }
}
