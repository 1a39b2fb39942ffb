/*
 * Holds shared JMS settings for the JMS pointcuts, chosen once when the class is initialised from
 * system properties. These are the JMS API type names in javax or jakarta form, the package
 * prefixes that may be instrumented, and whether extra message attributes are recorded. wrapArg
 * wraps a JMS message in a decorator class loaded per application class loader. The decorator's
 * constructor is cached in messageDecoratorConstructors under a write lock. That map must be
 * created elsewhere before wrapArg is first used.
 */
package com.valbevan.fusionreactor.agent.pointcuts.jms;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.classloader.TracingClassesClassLoader;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.toolkit.AccessExpirationMap;

import java.lang.reflect.Constructor;
import java.mixins.fusionreactor.api.jms.IFRJmsMessage;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class JmsCommon {

    public static final boolean SET_EXTRA_ATTRIBUTES =
            Boolean.parseBoolean(System.getProperty("fr.observability.trace.jms.extra_attributes.enabled", "true"));

    private static Set<String> PACKAGES;


    public static String MESSAGE_CONSUMER_CLASS_NAME;
    public static String MESSAGE_LISTENER_CLASS_NAME;
    public static String MESSAGE_PRODUCER_CLASS_NAME;
    public static String MESSAGE_CLASS_NAME;
    public static String DESTINATION_CLASS_NAME;

    static {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case; anything else selects javax.
        boolean isJakarta = Boolean.getBoolean("fr.observability.trace.jms.jakarta");
        if (isJakarta) {
            // User hints that we are using jakarta
            MESSAGE_CONSUMER_CLASS_NAME = "jakarta/jms/MessageConsumer";
            MESSAGE_LISTENER_CLASS_NAME = "jakarta/jms/MessageListener";
            MESSAGE_PRODUCER_CLASS_NAME = "jakarta/jms/MessageProducer";
            MESSAGE_CLASS_NAME = "jakarta/jms/Message";
            DESTINATION_CLASS_NAME = "jakarta/jms/Destination";
            // FR_MESSAGE_CLASS_NAME is declared further down, but assigning it here is legal. It
            // has no initializer of its own, so the value set here stays; giving it one would
            // overwrite this choice.
            FR_MESSAGE_CLASS_NAME = "com.valbevan.fusionreactor.tracingclasses.jms.FRJmsJakartaMessage";
        } else {
            MESSAGE_CONSUMER_CLASS_NAME = "javax/jms/MessageConsumer";
            MESSAGE_LISTENER_CLASS_NAME = "javax/jms/MessageListener";
            MESSAGE_PRODUCER_CLASS_NAME = "javax/jms/MessageProducer";
            MESSAGE_CLASS_NAME = "javax/jms/Message";
            DESTINATION_CLASS_NAME = "javax/jms/Destination";
            FR_MESSAGE_CLASS_NAME = "com.valbevan.fusionreactor.tracingclasses.jms.FRJmsJavaxMessage";
        }


        String property = System.getProperty("fr.pointcut.jms.packages");
        // The value "all" leaves PACKAGES null, which matchesPackages reads as "every class";
        // without the property only "org/apache/activemq/" prefixes match.
        if (property != null && property.equals("all")) {
            PACKAGES = null;
        } else {
            PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.jms.packages", "org/apache/activemq/");
        }
    }

    public static boolean matchesPackages(String className) {
        if (PACKAGES == null)
            return true;
        // Prefix test against internal names, e.g. "org/apache/activemq/ActiveMQMessageConsumer"
        // matches the default set.
        return PointCutUtil.startsWith(PACKAGES, className);
    }

    public static String FR_MESSAGE_CLASS_NAME;
    public static AccessExpirationMap<ClassLoader, Constructor<?>> messageDecoratorConstructors;
    public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public static Object wrapArg(Object message, Object destination, String txnSubFlavour) {
        try {

            // Null and already-decorated messages come back as they are, so a message is never
            // wrapped twice.
            if (message == null || message instanceof IFRJmsMessage) {
                return message;
            }

            BaseTransaction activeTransaction = AgentImplementationHook.getTransit().getActiveTransaction();
            // While a JMS transaction with the same sub-flavour is active on this thread, the
            // message is returned unwrapped.
            if (activeTransaction != null && activeTransaction.getFlavor().equals("JMS") && activeTransaction.getSubFlavour().equals(txnSubFlavour)) {
                return message;
            }

            ClassLoader classLoader = message.getClass().getClassLoader();
            // Messages from the bootstrap loader have no class loader to host the decorator, so
            // they stay unwrapped.
            if (classLoader == null) {
                return message;
            }

            Constructor<?> messageDecoratorConstructor = JmsCommon.messageDecoratorConstructors.get(classLoader);
            if (messageDecoratorConstructor == null) {
                try {
                    lock.writeLock().lock();
                    // Checked again under the write lock so that two threads missing the cache at
                    // once load and store only one constructor per class loader.
                    messageDecoratorConstructor = JmsCommon.messageDecoratorConstructors.get(classLoader);

                    if (messageDecoratorConstructor == null) {
                        // The decorator and its interface are loaded through a loader whose parent
                        // is the message's loader, so the decorator can see that loader's JMS
                        // types. Its constructor takes the message and the destination.
                        messageDecoratorConstructor = new TracingClassesClassLoader(classLoader, Arrays.asList(FR_MESSAGE_CLASS_NAME, "java.mixins.fusionreactor.api.jms.IFRJmsMessage")).loadClass(FR_MESSAGE_CLASS_NAME).getConstructor(Object.class, Object.class);
                        JmsCommon.messageDecoratorConstructors.put(classLoader, messageDecoratorConstructor);
                    }
                } finally {
                    lock.writeLock().unlock();
                }
            }

            if (messageDecoratorConstructor != null) {
                message = messageDecoratorConstructor.newInstance(message, destination);
            }
        } catch (Throwable t) {
            // Any failure, including class loading, is logged, and the original message is
            // returned.
            PointCutUtil.logException("Error getting " + JmsCommon.FR_MESSAGE_CLASS_NAME + " constructor.", t);
        }

        return message;
    }
}
