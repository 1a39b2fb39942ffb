/*
 * Weaves sample.Target once through the same chain the agent uses at start-up, then drives the
 * woven copy by reflection. The pointcut class is named by string to AgentHandler, and its
 * pointcuts feed a PointCutTransformer. The rewritten bytes are defined in a child class loader,
 * and one instance is kept in a static field for both tests. The first test checks the transaction
 * opened around run when the callee throws. The second checks that explode's advice records its
 * error exactly once in the shared EXITS list.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.AgentHandler;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.management.fusionreactor.Management;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The engine as the premain joins it: registry names -> handler -> transformer -> woven class. */
public class PointCutTransformerTest {

    /**
     * Filled only by the error callback of explode's advice and never cleared, so it holds one
     * entry per failing explode call across the whole class; a second such call would break the
     * singleton assertion below.
     */
    static final List<String> EXITS = new ArrayList<>();
    /**
     * One instance of the woven class, built in weave and shared by both tests.
     */
    static Object target;

    /** Weaves sample.Target: run gets a transaction, explode an advice recording its exits. */
    public static class TargetPointCut extends AbstractPointCut {
        @Override
        public boolean classMatches(String internalName, ClassReader cr, Class<?> redefined, ClassLoader loader) {
            return internalName.equals("sample/Target");
        }

        @Override
        public boolean matches(ClassLoader loader, ClassReader cr, Class<?> clazz, String className, int access, String name, String desc,
                String signature, String[] exceptions) {
            // Only run and explode are advised; callee is left plain, so its exception reaches
            // run's advice only by propagating out of the callee.
            return name.equals("run") || name.equals("explode");
        }

        @Override
        public IAdvice getAdvice(Object[] args) {
            // The name slot of args decides the advice: run gets a transaction, and anything else
            // matched (only explode) gets the recording advice. The empty braces create an
            // anonymous subclass without changing behaviour.
            if (args[2].equals("run")) {
                return new TransactionAdvice(args) {
                };
            }
            return new AbstractAdvice(args) {
                @Override
                public void error(Object[] args) {
                    // The second test expects args[9] here to be the thrown exception, since it
                    // compares the entry with "error " plus the throwable.
                    EXITS.add("error " + args[9]);
                }
            };
        }
    }

    @BeforeClass
    public static void weave() throws Exception {
        AgentHandler handler = new AgentHandler(Collections.singletonList(TargetPointCut.class.getName()));
        // Registered as the agent before the class is woven or any woven method runs.
        Management.setFusionReactorAgent(handler);
        byte[] original;
        try (InputStream in = PointCutTransformerTest.class.getResourceAsStream("/sample/Target.class")) {
            original = in.readAllBytes();
        }
        ClassLoader loader = PointCutTransformerTest.class.getClassLoader();
        byte[] woven = new PointCutTransformer(handler.getPointCuts()).transform(loader, "sample/Target", null, null, original);
        // defineClass is protected, so an anonymous subclass exposes it; the child loader
        // delegates to the test loader for everything else, letting the woven sample.Target exist
        // beside the plain one.
        Class<?> wovenClass = new ClassLoader(loader) {
            Class<?> define() {
                return defineClass("sample.Target", woven, 0, woven.length);
            }
        }.define();
        target = wovenClass.getConstructor().newInstance();
    }

    @Test
    public void aThrowFromACalleeClosesTheTransactionAsAnErrorAndReactivatesTheParent() throws Exception {
        BaseTransaction parent = new BaseTransaction("parent");
        Throwable thrown = call("run", true);

        // The child is found under the parent by the class's dotted name and the method name
        // joined by @.
        BaseTransaction child = parent.getChildren("sample.Target@run").get(0);
        assertTrue(child.isClosed());
        assertTrue(child.isError());
        assertSame(thrown, child.getTrappedThrowable());
        // Once the child closes, the parent must again be the active transaction; closing it at
        // the end keeps it from outliving the test.
        assertSame(parent, Transit.getInstance().getActiveTransaction());
        parent.close();
    }

    @Test
    public void anExplicitThrowIsReportedOnce() throws Exception {
        Throwable thrown = call("explode", false);
        assertEquals(Collections.singletonList("error " + thrown), EXITS);
    }

    private static Throwable call(String method, boolean fail) throws Exception {
        try {
            if (method.equals("run")) {
                target.getClass().getMethod(method, boolean.class).invoke(target, fail);
            } else {
                target.getClass().getMethod(method).invoke(target);
            }
            // Thrown inside the try but not an InvocationTargetException, so it escapes and fails
            // the test when the method returns normally.
            throw new AssertionError("no throw");
        } catch (InvocationTargetException e) {
            return e.getCause();
        }
    }
}
