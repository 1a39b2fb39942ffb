/*
 * Runs at entry to one Lucee child-thread constructor and copies the transaction data staged on
 * the page onto the new thread object. The page's parent transaction, propagated context,
 * description, sub-flavour and properties move to the thread. They are then cleared from the page,
 * so the next thread registered on that page starts fresh. LuceeChildThreadImplPointCut reads
 * these values back from the thread when it runs. Any failure is swallowed, so the constructor
 * always proceeds.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.OnMethodEnterAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

import java.mixins.fusionreactor.api.lucee.LuceeChildThreadImplMixin;
import java.mixins.fusionreactor.api.lucee.LuceePageMixin;

public class LuceeChildThreadImplConstructorPointCut extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return "lucee/runtime/thread/ChildThreadImpl".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		// Only this exact constructor descriptor is matched; other ChildThreadImpl constructors
		// are left unwoven.
		return "<init>".equals(name) && desc.equals("(Llucee/runtime/PageContextImpl;Llucee/runtime/Page;Ljava/lang/String;ILlucee/runtime/type/Struct;Z)V");
	}

	@Override
	public IAdvice getAdvice(Object[] args) {
		return new AbstractAdvice(args) {

			@Override
			public void start(Object[] args) {
				try {

					Object thread = PointCutUtil.getTarget(args);

					if(!(thread instanceof LuceeChildThreadImplMixin.IFRLuceeChildThreadImpl)) {
						return;
					}

					// Index 1 is the Page parameter in the matched descriptor; index 0 is the
					// PageContextImpl.
					Object page = PointCutUtil.getMethodArgument(args, 1);
					if(!(page instanceof LuceePageMixin.IFRLuceePage)) {
						return;
					}

					LuceeChildThreadImplMixin.IFRLuceeChildThreadImpl threadMixin = (LuceeChildThreadImplMixin.IFRLuceeChildThreadImpl)thread;
					LuceePageMixin.IFRLuceePage pageMixin = (LuceePageMixin.IFRLuceePage)page;

					threadMixin.$fr$setParentTxn(pageMixin.$fr$getParentTxn());
					threadMixin.$fr$setPropagatedContext(pageMixin.$fr$getPropagatedContext());
					threadMixin.$fr$setTxnDescription(pageMixin.$fr$getTxnDescription());
					threadMixin.$fr$setTxnSubFlavour(pageMixin.$fr$getTxnSubFlavour());
					threadMixin.$fr$setTxnProperties(pageMixin.$fr$getTxnProperties());

					// Clearing after the copy stops the same staged values from being handed to
					// another thread.
					pageMixin.$fr$clearVariables();

				} catch (Throwable e) {
					// Safely ignore
				}
			}


		};
	}

	@Override
	public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
		// The on-enter adapter is what makes start run at constructor entry.
		return new OnMethodEnterAdviceAdapter(cn, Opcodes.ASM9, methodVisitor, className, access, name, desc, this) {
		};
	}

}
