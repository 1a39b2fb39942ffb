package com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation;

import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FrLogDataType;
import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FusionReactorLogEntry;
import com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation.config.ILogObfuscationConfig;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class LogObfuscatorTest {

    @Test
    public void masksTextOnlyInFilesItsRuleNames() {
        LogObfuscator obfuscator = new LogObfuscator();
        obfuscator.bindLogService(new SilentLogService());
        obfuscator.bindLogObfuscationConfig(new ILogObfuscationConfig() {
            public int getRulesCount() { return 1; }
            // There is a space after the comma, and the matching glob comes second. The test
            // therefore passes only if every pattern in the list is tried and leading spaces do
            // not stop a match.
            public String getLogFilenames(int index) { return "/other/*.log, /var/app/*.log"; }
            // The Java literal "card=\\d+" is the regex card=\d+, which matches "card=" followed
            // by the whole run of digits.
            public String getPatternsToObfuscate(int index) { return "card=\\d+"; }
            public String getReplacementText(int index) { return "card=****"; }
        });
        FusionReactorLogEntry paid = entry("/var/app/pay.log", "paid card=4111111111111111 ok");
        FusionReactorLogEntry elsewhere = entry("/var/web/pay.log", "paid card=4111111111111111 ok");

        // All sixteen digits are replaced at once, turning "card=4111111111111111" into
        // "card=****", while "paid " and " ok" stay as they were.
        assertEquals("paid card=**** ok", obfuscator.obfuscate(paid).getText());
        // Masking changes only the text and keeps the file path the entry had.
        assertEquals("/var/app/pay.log", obfuscator.obfuscate(paid).getFilepath());
        // assertSame requires the very same object back for a path that no glob matches, not an
        // equal copy.
        assertSame(elsewhere, obfuscator.obfuscate(elsewhere));
    }

    private static FusionReactorLogEntry entry(String path, String text) {
        // The two test entries differ only in path and text; all other arguments are the same for
        // both.
        return new FusionReactorLogEntry(path, "pay.log", text, null, "app", null, null, null, true, FrLogDataType.DEFAULT);
    }

    @SuppressWarnings("deprecation")
    static class SilentLogService implements LogService {
        public void log(int level, String message) { }
        public void log(int level, String message, Throwable exception) { }
        public void log(ServiceReference sr, int level, String message) { }
        public void log(ServiceReference sr, int level, String message, Throwable exception) { }
        public org.osgi.service.log.Logger getLogger(String name) { return null; }
        public org.osgi.service.log.Logger getLogger(Class<?> clazz) { return null; }
        public <L extends org.osgi.service.log.Logger> L getLogger(String name, Class<L> loggerType) { return null; }
        public <L extends org.osgi.service.log.Logger> L getLogger(Class<?> clazz, Class<L> loggerType) { return null; }
        public <L extends org.osgi.service.log.Logger> L getLogger(org.osgi.framework.Bundle bundle, String name, Class<L> loggerType) { return null; }
    }
}
