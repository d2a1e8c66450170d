package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;

/**
 * Sits after MethodTransformer for a method with mid-method interceptors. The rule engine has no
 * such rules yet (hasMidMethodInterceptors is false), so it is never placed and passes code on as it is.
 */
class MidMethodTransformer extends MethodVisitor
{
    MidMethodTransformer(ClassTransformer classTransformer, MethodVisitor mv, int access, String name, String desc,
            String[] exceptions, String signature, String className, TransformationRuleEngine ruleEngine,
            boolean forceCompute, boolean traceEnabled)
    {
        super(Opcodes.ASM9, mv);
    }
}
