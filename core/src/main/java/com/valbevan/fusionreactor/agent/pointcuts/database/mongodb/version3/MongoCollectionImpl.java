package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

/**
 * Pointcut on the 3.x synchronous and async drivers' MongoCollectionImpl: each collection call (find, count,
 * insert, update, delete, index and drop calls, ...) becomes a "MongoDB" transaction through
 * {@link MongoDBAdvice}, under which the driver's read and write operations nest. Accessors
 * (get*, with*) are left alone.
 */
public class MongoCollectionImpl extends TransactionPointCut {

    @Override
    public boolean classMatches(String internalClassName, ClassReader cr, Class<?> classBeingRedefined, ClassLoader loader) {
        // 3.0-3.6 and 3.7 on, and the async driver 3.0-3.5
        return "com/mongodb/MongoCollectionImpl".equals(internalClassName)
                || "com/mongodb/client/internal/MongoCollectionImpl".equals(internalClassName)
                || "com/mongodb/async/client/MongoCollectionImpl".equals(internalClassName);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName, int access, String methodName, String methodDescription, String signature, String[] exceptions) {
        return (access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC)) == Opcodes.ACC_PUBLIC
                && !methodName.startsWith("<") && !methodName.startsWith("get") && !methodName.startsWith("with");
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new MongoDBAdvice(args);
    }

    @Override
    public boolean isActive() {
        return MongoDBConfig.advancedMongoPointCutsActive();
    }
}
