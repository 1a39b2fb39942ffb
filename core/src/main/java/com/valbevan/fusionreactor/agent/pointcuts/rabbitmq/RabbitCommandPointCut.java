/*
 * Instruments every constructor of RabbitMQ client classes that implement Command and, on
 * constructor entry, tags the current thread's active transaction with the command's protocol
 * method name. Only entry advice is inserted, through OnMethodEnterAdviceAdapter. The advice does
 * nothing when there is no transit, no active transaction, the target is not the command mixin, or
 * the mixin reports no method. All errors are swallowed so construction is never disturbed.
 */
package com.valbevan.fusionreactor.agent.pointcuts.rabbitmq;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.OnMethodEnterAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.mixins.fusionreactor.api.rabbitmq.RabbitCommand;

public class RabbitCommandPointCut extends AbstractPointCut {

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
      ClassLoader loader) {
    if (!className.startsWith("com/rabbitmq/client")) return false;

    return PointCutUtil.implementsInterface(classReader, "com/rabbitmq/client/Command", loader);
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access,
      String name, String desc, String signature, String[] exceptions) {
    // Matches all constructors regardless of their parameters.
    return "<init>".equals(name);
  }

  @Override
  public IAdvice getAdvice(Object[] args) {
    return new AbstractAdvice(args) {
      @Override
      public void start(Object[] args) {
        try {
          ITransit transit = AgentImplementationHook.getTransit();
          // No transit means tracing is not set up, so there is nothing to tag.
          if (transit == null) return;
          BaseTransaction activeTransaction = transit.getActiveTransaction();
          // Commands built outside a transaction are ignored rather than starting one.
          if (activeTransaction == null) return;
          Object target = PointCutUtil.getTarget(args);
          if (!(target instanceof RabbitCommand.FRRabbitCommand)) return;
          RabbitCommand.FRRabbitCommand commandMixin = (RabbitCommand.FRRabbitCommand) target;
          // Without a method there is no protocol name to record.
          if (commandMixin.$fr$getMethod() == null) return;
          activeTransaction.setPropertyUnsafe("command",
              commandMixin.$fr$getProtocolMethodName());
        } catch (Throwable ignored) {
        }
      }
    };
  }

  @Override
  public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name,
      String desc) {
    // Entry-only adapter, so start is the only advice hook that runs for these constructors.
    return new OnMethodEnterAdviceAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this) {
    };
  }
}
