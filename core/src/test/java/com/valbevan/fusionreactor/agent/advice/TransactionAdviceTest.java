/*
 * Tests TransactionAdvice by building the argument arrays that woven code would pass. Each test
 * creates advices as anonymous subclasses and ends them through invoke. It then checks the
 * transaction tree through Transit's active transaction and the lines written to the transactions
 * log. All tests share the Transit singleton and one log file, so every log check filters by its
 * own transaction id.
 */
package com.valbevan.fusionreactor.agent.advice;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/** Drives TransactionAdvice as woven code does: entry with Object[8], exit with invoke("finish" | "error", null, Object[10]). */
public class TransactionAdviceTest {

    /**
     * Sets the hook's transit, once before all tests, to the same singleton that the assertions
     * read through Transit.getInstance().
     */
    @BeforeClass
    public static void registerTheTransitAsThePremainDoes() {
        AgentImplementationHook.setTransit(Transit.getInstance());
    }

    static Object[] entry(Object target, String method) {
        // The target's class and the method name come out in the logged flavour; for example,
        // target "text" with "length" gives java.lang.String@length.
        return new Object[] {"TestPointCut", target, method, "()V", new Object[0], null, target.getClass(), 1};
    }

    static Object[] exit(Object[] entry, int opcode, Object valueOrThrowable) {
        // Copies the eight entry slots unchanged so the exit sees the same target and method, then
        // puts the opcode at index 8 and the value or throwable at index 9.
        Object[] args = new Object[10];
        System.arraycopy(entry, 0, args, 0, 8);
        args[8] = opcode;
        args[9] = valueOrThrowable;
        return args;
    }

    static List<String> logLines(long transactionId) throws Exception {
        // Reads the whole transactions log and keeps the lines whose tab-delimited id field
        // matches; the surrounding tabs stop id=1 from also matching id=12.
        File log = new File(FusionLoggerServiceHook.getLogFolder(), Transit.TRANSACTIONS_LOG + ".log");
        return Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).stream()
                .filter(line -> line.contains("\tid=" + transactionId + "\t")).collect(Collectors.toList());
    }

    @Test
    public void aCallInsideAnotherNestsUnderIt() throws Exception {
        Object[] outerArgs = entry(new StringBuilder(), "append");
        TransactionAdvice outer = new TransactionAdvice(outerArgs) {};
        Object[] innerArgs = entry("text", "length");
        // Created while the outer transaction is active, so it becomes the outer one's child and
        // the new active transaction.
        TransactionAdvice inner = new TransactionAdvice(innerArgs) {};

        assertSame(outer.getTransaction(), inner.getTransaction().getParent());
        assertSame(inner.getTransaction(), Transit.getInstance().getActiveTransaction());
        // Closing the inner transaction must hand activity back to its parent; IRETURN with 4
        // matches length() returning an int.
        inner.invoke("finish", null, exit(innerArgs, Opcodes.IRETURN, 4));
        assertSame("the parent is active again", outer.getTransaction(), Transit.getInstance().getActiveTransaction());
        outer.invoke("finish", null, exit(outerArgs, Opcodes.ARETURN, null));

        assertNull(Transit.getInstance().getActiveTransaction());
        // Looking the line up by the inner id and checking parent= shows that the nesting is
        // written to the log, not only held in memory.
        String line = logLines(inner.getTransaction().getTransactionId()).get(0);
        assertTrue(line, line.contains("\tparent=" + outer.getTransaction().getTransactionId() + "\t"));
        assertTrue(line, line.contains("\tflavour=java.lang.String@length\t"));
    }

    @Test
    public void anAthrowExitTrapsTheThrowableAndCloses() throws Exception {
        Object[] args = entry("text", "charAt");
        TransactionAdvice advice = new TransactionAdvice(args) {};
        IllegalStateException thrown = new IllegalStateException("boom");

        // ATHROW with the exception in slot 9 stands for a method that threw; the advice is
        // expected to close the transaction and keep that exact throwable.
        advice.invoke("error", null, exit(args, Opcodes.ATHROW, thrown));

        assertTrue(advice.getTransaction().isClosed());
        assertSame(thrown, advice.getTransaction().getTrappedThrowable());
        String line = logLines(advice.getTransaction().getTransactionId()).get(0);
        assertTrue(line, line.contains("\terror=true\tthrowable=java.lang.IllegalStateException: boom\t"));
    }

    @Test
    public void theRecursionGuardMakesNoSecondTransactionOfTheSameFlavour() {
        Object[] outerArgs = entry("text", "substring");
        Object[] innerArgs = entry("other", "substring");
        // Both advices refuse to be a recursive sub-transaction and share the flavour
        // java.lang.String@substring, so the second one gets no transaction.
        TransactionAdvice outer = new TransactionAdvice(outerArgs) {
            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }
        };
        TransactionAdvice inner = new TransactionAdvice(innerArgs) {
            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }
        };

        assertNotNull(outer.getTransaction());
        assertNull(inner.getTransaction());
        // The exit of the advice that has no transaction must do nothing, and in particular must
        // not close the outer one.
        inner.invoke("finish", null, exit(innerArgs, Opcodes.ARETURN, "x"));
        assertFalse("the inner exit leaves the outer transaction open", outer.getTransaction().isClosed());
        outer.invoke("finish", null, exit(outerArgs, Opcodes.ARETURN, "ext"));
        assertTrue(outer.getTransaction().isClosed());
    }

    @Test
    public void aTransactionClosedTwiceIsLoggedOnce() throws Exception {
        Object[] args = entry("text", "trim");
        TransactionAdvice advice = new TransactionAdvice(args) {};

        // Calls finish twice on one advice; the log check below expects only one line for its id.
        advice.invoke("finish", null, exit(args, Opcodes.ARETURN, "text"));
        advice.invoke("finish", null, exit(args, Opcodes.ARETURN, "text"));

        assertEquals(1, logLines(advice.getTransaction().getTransactionId()).size());
    }
}
