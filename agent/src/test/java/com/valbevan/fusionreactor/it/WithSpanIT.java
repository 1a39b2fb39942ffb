/*
 * Calls methods of Shop carrying @WithSpan and then reads the spans log to check each call's span
 * name, kind, attributes and nesting. The span helper scans spans.log in the directory given by
 * the it.log.dir system property and splits the matching line into its tab-separated key=value
 * fields.
 */
package com.valbevan.fusionreactor.it;

import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.extension.annotations.SpanAttribute;
import io.opentelemetry.extension.annotations.WithSpan;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Methods with OpenTelemetry's {@code @WithSpan}, run with {@code -Dfr.observability.trace.otelannotations.enabled=true}
 * (and compiled with {@code -parameters}): each call is a span in the agent's spans log.
 */
public class WithSpanIT {

    public static class Shop {
        @WithSpan
        public String buy(@SpanAttribute("item") String item, @SpanAttribute int quantity) {
            // The long multiplier makes the cents argument a long; buy("tea", 2) charges 2 * 150 =
            // 300.
            return charge(item, quantity * 150L);
        }

        @WithSpan(value = "charge", kind = SpanKind.CLIENT)
        public String charge(@SpanAttribute("item") String item, @SpanAttribute("cents") long cents) {
            return item + ":" + cents;
        }

        @WithSpan("refuse")
        public void refuse(@SpanAttribute("reason") String reason) {
            check(reason);
        }

        /** Throws from a callee of the @WithSpan method. */
        private static void check(String reason) {
            // Throws from a plain callee, so the exception passes through refuse's woven exit code
            // rather than starting in it.
            throw new IllegalStateException(reason);
        }
    }

    @Test
    public void eachCallIsASpanNamedByItsAnnotationAndNestedInItsCaller() throws Exception {
        assertEquals("tea:300", new Shop().buy("tea", 2));

        Map<String, String> buy = span("WithSpanIT$Shop.buy");
        Map<String, String> charge = span("charge");
        assertEquals("INTERNAL", buy.get("kind"));
        assertEquals("a value-less @SpanAttribute takes the parameter's name", "{item=tea, quantity=2}", buy.get("attributes"));
        assertEquals("CLIENT", charge.get("kind"));
        assertEquals("{cents=300, item=tea}", charge.get("attributes"));
        // Same trace, and charge's parent is buy's id: the inner call is nested in the outer one.
        assertEquals(buy.get("trace"), charge.get("trace"));
        assertEquals(buy.get("id"), charge.get("parent"));
    }

    @Test
    public void aMethodThatAThrowPassesThroughEndsItsSpan() throws Exception {
        try {
            new Shop().refuse("closed");
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("closed", expected.getMessage());
        }

        assertEquals("{reason=closed}", span("refuse").get("attributes"));
        // Management is looked up by name and its static getCurrentSpan invoked with a null
        // target.
        assertNull("no span is left current", Class.forName("java.management.fusionreactor.Management").getMethod("getCurrentSpan").invoke(null));
    }

    /** The fields of the last line of the spans log for a span of that name. */
    static Map<String, String> span(String name) throws Exception {
        List<String> lines = Files.readAllLines(new File(System.getProperty("it.log.dir"), "spans.log").toPath(), StandardCharsets.UTF_8);
        // Scanned from the end so the latest span of that name wins when earlier calls logged one
        // too.
        for (int i = lines.size() - 1; i >= 0; i--) {
            // Tabs on both sides keep a name from matching a longer name that contains it.
            if (lines.get(i).contains("\tname=" + name + "\t")) {
                Map<String, String> fields = new HashMap<>();
                for (String field : lines.get(i).split("\t")) {
                    int eq = field.indexOf('=');
                    // The key ends at the first '=', so values such as "{item=tea, quantity=2}"
                    // stay whole; a field with no '=' or an empty key is skipped.
                    if (eq > 0) {
                        fields.put(field.substring(0, eq), field.substring(eq + 1));
                    }
                }
                return fields;
            }
        }
        throw new AssertionError("no span " + name + " in " + lines);
    }
}
