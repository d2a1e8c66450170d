package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the transformers that edit a class's ASM tree (ClassBytecode) outside the visitor chain,
 * for rules already matched by class name.
 */
abstract class AbstractCustomTransformer
{
    /**
     * The checks here need only the rules' filters, so the rule engine is not kept.
     */
    AbstractCustomTransformer(TransformationRuleEngine ruleEngine)
    {
    }

    /**
     * @return the rules whose class filter the class's bytecode passes; never null
     */
    <T extends AClassTransformationRule> List<T> checkByteCodeRules(ClassBytecode classBytecode, List<T> rules,
            RuntimeClassInfo runtimeClassInfo, BasicClassInfo basicClassInfo)
    {
        ByteCodeClassInfo classInfo = classBytecode.getClassInfo(runtimeClassInfo);
        List<T> passed = new ArrayList<T>();
        for (T rule : rules)
        {
            if (rule.getFilter().matchesClass(classInfo))
            {
                passed.add(rule);
            }
        }
        return passed;
    }

    boolean isMethodMatch(AClassTransformationRule rule, MethodNode method, String className)
    {
        return rule.getFilter().matchesMethod(new MethodInfo(method.access, (method.access & Opcodes.ACC_STATIC) != 0,
                method.name, method.desc, method.signature, method.exceptions.toArray(new String[0]),
                ClassBytecode.annotationInfos(method.visibleAnnotations, method.invisibleAnnotations)));
    }
}
