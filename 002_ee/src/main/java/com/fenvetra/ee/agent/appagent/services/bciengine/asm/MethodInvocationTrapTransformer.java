/*
 * Rewrites a class's bytecode with ASM tree nodes in two passes driven by the matched rules. The
 * first pass keeps only the trap rules that pass the bytecode check and applies the first one. In
 * each matching method it inserts, before every call to the trapped method, a static call that
 * swaps the class-bytes argument for new bytes. The second pass does the same filtering for
 * argument-replacement rules, working on the first pass's output when there is any. It inserts at
 * the start of each matching method a static call whose result overwrites a byte[] local. The
 * result is the new class bytes, or null when neither pass changed the class.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationTracker;
import com.fenvetra.ee.agent.appagent.services.bciengine.ModifiedMethods;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodArgumentReplacementRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodInvocationTrapRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class MethodInvocationTrapTransformer extends AbstractCustomTransformer {

    /**
     * Messages from this transformer are logged under the category string given here, so log
     * configuration must target that exact name.
     */
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.AnonymousClassDefTransformer");
    /**
     * Descriptor of the trapped call: (Class, byte[], Object[]) returning Class. A call site is
     * trapped only if it has exactly this descriptor, and a rule whose signature differs is
     * refused outright.
     */
    private static final String INTERCEPTED_METHOD_DESCRIPTOR = "(Ljava/lang/Class;[B[Ljava/lang/Object;)Ljava/lang/Class;";
    /**
     * The intercepting static method takes the same three arguments but returns the replacement
     * byte[]; the stack shuffle in createInterceptingTrapCall depends on this exact shape.
     */
    private static final String INTERCEPTING_METHOD_DESCRIPTOR = "(Ljava/lang/Class;[B[Ljava/lang/Object;)[B";

    MethodInvocationTrapTransformer(TransformationRuleEngine ruleEngine) {
        super(ruleEngine);
    }

    byte[] transform(ModifiedMethods modifiedMethods, AClassTransformationRule[] matchedRules,
                     RuntimeClassInfo runtimeClassInfo, BasicClassInfo basicClassInfo,
                     byte[] oldByteCode) {
        // Both passes run in transformClass; this entry point only forwards its arguments.
        return transformClass(modifiedMethods, matchedRules, runtimeClassInfo, basicClassInfo, oldByteCode);
    }

    private byte[] transformClass(ModifiedMethods modifiedMethods,
                                  AClassTransformationRule[] matchedRules,
                                  RuntimeClassInfo runtimeClassInfo, BasicClassInfo basicClassInfo,
                                  byte[] oldByteCode) {

        // Stays null unless a pass actually generates new bytes, and callers treat null as "class
        // unchanged".
        byte[] returnClassBytes = null;
        // The array length is only an upper bound on capacity; rules of any other type are skipped
        // here.
        List<MethodInvocationTrapRule> listOfTrapRules = new ArrayList<MethodInvocationTrapRule>(matchedRules.length);
        for (AClassTransformationRule nextRule : matchedRules) {
            if (nextRule instanceof MethodInvocationTrapRule) {
                listOfTrapRules.add((MethodInvocationTrapRule) nextRule);
            }
        }
        if (!listOfTrapRules.isEmpty()) {
            String className = basicClassInfo.getClassName();
            ClassBytecode classBytecode = new ClassBytecode(oldByteCode);
            // The list is replaced by the result of checking the rules against the parsed class,
            // and an empty result skips the trap pass entirely.
            listOfTrapRules = checkByteCodeRules(classBytecode, listOfTrapRules, runtimeClassInfo, basicClassInfo);
            if (!listOfTrapRules.isEmpty()) {
                // Only the first surviving rule is applied; any further trap rules that matched
                // have no effect on this class.
                MethodInvocationTrapRule theRule = listOfTrapRules.get(0);  // take the first rule for now
                logger.debugParams("Matched {} for class {}", theRule.getClass().getSimpleName(), className);
                // This can return null when no method was changed, and the second pass below then
                // starts from the original bytes.
                returnClassBytes = transformAccordingToTrapRule(modifiedMethods, classBytecode, className, theRule);
            }
        }
        // argument replacement rules
        List<MethodArgumentReplacementRule> listOfArgRules = new ArrayList<MethodArgumentReplacementRule>(matchedRules.length);
        for (AClassTransformationRule nextRule : matchedRules) {
            if (nextRule instanceof MethodArgumentReplacementRule) {
                listOfArgRules.add((MethodArgumentReplacementRule) nextRule);
            }
        }
        if (!listOfArgRules.isEmpty()) {
            String className = basicClassInfo.getClassName();
            // build on the trap-transformed bytes if the trap rules changed the class
            ClassBytecode classBytecode = new ClassBytecode(returnClassBytes == null ? oldByteCode : returnClassBytes);
            // When the trap pass changed the class, the argument rules are checked against that
            // rewritten class.
            listOfArgRules = checkByteCodeRules(classBytecode, listOfArgRules, runtimeClassInfo, basicClassInfo);
            if (!listOfArgRules.isEmpty()) {
                MethodArgumentReplacementRule theRule = listOfArgRules.get(0);  // take the first rule for now
                logger.debugParams("Matched {} for class {}", theRule.getClass().getSimpleName(), className);
                byte[] argRuleClassBytes = transformAccordingToArgRule(modifiedMethods, classBytecode, className, theRule);
                // A null result from the argument pass keeps the trap pass's bytes, so the first
                // pass's work is not lost when the second changes nothing.
                returnClassBytes = argRuleClassBytes != null ? argRuleClassBytes : returnClassBytes;
            }
        }

        // This is null only when neither pass generated new bytes.
        return returnClassBytes;
    }

    /**
     * Applies the trap rule to every matching method of the class.
     *
     * @param classBytecode
     * @param theRule
     * @return the new class bytes, or null if nothing was instrumented
     */
    private byte[] transformAccordingToTrapRule(ModifiedMethods modifiedMethods, ClassBytecode classBytecode,
                                                String className, MethodInvocationTrapRule theRule) {
        boolean instrumented = false;
        byte[] result = null;
        // Every method is tried, so one rule can change several methods in the same class.
        for (MethodNode methodNode : classBytecode.getMethods()) {
            if (isMethodMatch(theRule, methodNode, className)) {
                logger.debugParams("Method {}{} matched", methodNode.name, methodNode.desc);
                boolean success = transformMethodAccordingToTrapRule(methodNode, theRule);
                if (success) {
                    logger.debug("Matched method transformed successfully");
                    instrumented = true;
                    // Each changed method is recorded by name and descriptor in modifiedMethods,
                    // which is shared with the caller.
                    classBytecode.markMethodModified();
                    modifiedMethods.indicateMethodModified(methodNode.name, methodNode.desc);
                } else {
                    logger.info("Failed to transform "+methodNode.name+methodNode.desc);
                }
            }
        }
        if (instrumented) {
            // Tracking happens once per class and rule, not once per method, and only after at
            // least one method has been changed.
            InstrumentationTracker.trackInstrumentationForClass(className, theRule);
            classBytecode.markMethodModified();
            // The bytes are regenerated only when something changed; otherwise the method returns
            // null without serializing the class.
            result = classBytecode.generateAndGetBytes();
        }
        return result;
    }

    private boolean transformMethodAccordingToTrapRule(MethodNode methodNode, MethodInvocationTrapRule theRule) {
        boolean result = false;
        MethodInvocationTrapRule.Context context = (MethodInvocationTrapRule.Context)theRule.getTransformationRuleContext();
        // is this the expected signature
        if (!INTERCEPTED_METHOD_DESCRIPTOR.equals(context.internalSignature)) {
            // The check runs before any instruction is touched, so a mismatched rule leaves the
            // method unchanged, and the caller logs it as a failed transformation.
            logger.warn("Unable to handle signature " + context.internalSignature);
            return false;
        }
        // Inserted instructions land before the node just returned, behind the iterator, so the
        // scan goes on with the original next instruction and never revisits the inserted code.
        ListIterator<AbstractInsnNode> iterator = methodNode.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode instruction = iterator.next();
            if (instruction instanceof MethodInsnNode) {
                MethodInsnNode methodInsn = (MethodInsnNode)instruction;
                // Matches on opcode, name and descriptor only, not on the owner class. Any class's
                // method with that name and exact descriptor is trapped, including several call
                // sites in one method.
                if (isMethodInvocation(methodInsn.getOpcode()) &&
                        context.internalMethodName.equals(methodInsn.name) &&
                        INTERCEPTED_METHOD_DESCRIPTOR.equals(methodInsn.desc)) {
                    InsnList interceptingCall = createInterceptingTrapCall(context);
                    methodNode.instructions.insertBefore(instruction, interceptingCall);
                    // A method containing no matching call returns false and is reported as a
                    // failure by the caller.
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * INVOKEINTERFACE and INVOKEDYNAMIC are not counted, so calls made through them are never
     * trapped.
     */
    private static boolean isMethodInvocation(int opcode) {
        return Opcodes.INVOKESTATIC == opcode ||
                Opcodes.INVOKESPECIAL == opcode ||
                Opcodes.INVOKEVIRTUAL == opcode;
    }

    /**
     * The shuffle works because the three arguments are all references of one slot each, so DUP2
     * and POP2 move ClassBytes and Args together as one unit.
     */
    private InsnList createInterceptingTrapCall(MethodInvocationTrapRule.Context context) {
        // Inserted before the trapped call.
        // Start:            [ ..., DefiningClass, ClassBytes, Args ]
        // DUP2_X1        -> [ ..., ClassBytes, Args, DefiningClass, ClassBytes, Args ]
        // POP2           -> [ ..., ClassBytes, Args, DefiningClass ]
        // DUP2_X1        -> [ ..., Args, DefiningClass, ClassBytes, Args, DefiningClass ]
        // DUP_X2         -> [ ..., Args, DefiningClass, DefiningClass, ClassBytes, Args, DefiningClass ]
        // POP            -> [ ..., Args, DefiningClass, DefiningClass, ClassBytes, Args ]
        // INVOKESTATIC   -> [ ..., Args, DefiningClass, NewClassBytes ]
        // DUP2_X1        -> [ ..., DefiningClass, NewClassBytes, Args, DefiningClass, NewClassBytes ]
        // POP2           -> [ ..., DefiningClass, NewClassBytes, Args ]
        // The trapped call then runs with the class bytes replaced.
        InsnList list = new InsnList();
        list.add(new InsnNode(Opcodes.DUP2_X1));
        list.add(new InsnNode(Opcodes.POP2));
        list.add(new InsnNode(Opcodes.DUP2_X1));
        list.add(new InsnNode(Opcodes.DUP_X2));
        list.add(new InsnNode(Opcodes.POP));
        // The owner name comes from the rule's Class object; for example, a class a.b.C becomes
        // the internal name a/b/C.
        list.add(new MethodInsnNode(Opcodes.INVOKESTATIC, Type.getInternalName(context.interceptingClass),
                context.interceptingMethodName, INTERCEPTING_METHOD_DESCRIPTOR));
        // The last two instructions bring the stack back to the trapped call's own argument order.
        // DefiningClass and Args are unchanged, and only ClassBytes has been replaced.
        list.add(new InsnNode(Opcodes.DUP2_X1));
        list.add(new InsnNode(Opcodes.POP2));
        return list;
    }

    private byte[] transformAccordingToArgRule(ModifiedMethods modifiedMethods,
                                               ClassBytecode classBytecode, // the bytecode we are transforming
                                               String className,
                                               MethodArgumentReplacementRule theRule) {
        // Follows the same loop, tracking and regeneration steps as the trap pass, but uses the
        // argument-insertion transformation.
        boolean instrumented = false;
        byte[] result = null;
        for (MethodNode methodNode : classBytecode.getMethods()) {
            if (isMethodMatch(theRule, methodNode, className)) {
                logger.debugParams("Method {}{} matched", methodNode.name, methodNode.desc);
                boolean success = transformMethodAccordingToArgRule(methodNode, theRule);
                if (success) {
                    logger.debug("Matched method transformed successfully");
                    instrumented = true;
                    classBytecode.markMethodModified();
                    modifiedMethods.indicateMethodModified(methodNode.name, methodNode.desc);
                } else {
                    logger.info("Failed to transform "+methodNode.name+methodNode.desc);
                }
            }
        }
        if (instrumented) {
            InstrumentationTracker.trackInstrumentationForClass(className, theRule);
            classBytecode.markMethodModified();
            result = classBytecode.generateAndGetBytes();
        }
        return result;
    }

    /**
     * This always returns true, so every method that matches the rule counts as changed and the
     * class is always regenerated when any method matches.
     */
    private boolean transformMethodAccordingToArgRule(MethodNode methodNode, MethodArgumentReplacementRule theRule) {
        MethodArgumentReplacementRule.Context context = (MethodArgumentReplacementRule.Context)theRule.getTransformationRuleContext();
        InsnList insertedCall = createCallAndReplaceArgument(context);
        // InsnList.insert with no anchor puts the call before the method's first original
        // instruction, so the whole body already sees the replaced bytes.
        methodNode.instructions.insert(insertedCall);
        return true;
    }

    /**
     * The local slot indices come from the rule context and are loaded in the descriptor's order.
     * If a slot does not hold the expected type, the class will fail verification.
     */
    private InsnList createCallAndReplaceArgument(MethodArgumentReplacementRule.Context context) {
        /*
         * Creates a static call to the intercepting method:
         *
         *     byte[] (ClassLoader classLoader, Class lookup, String className,
         *             byte[] classBytes, ProtectionDomain protectionDomain)
         *
         * and stores its result back into the class bytes argument.
         */
        InsnList list = new InsnList();
        // 1st argument to intercepting method
        list.add(new VarInsnNode(Opcodes.ALOAD, context.argClassLoader));
        // 2nd argument to intercepting method
        list.add(new VarInsnNode(Opcodes.ALOAD, context.argLookup));
        // 3rd argument to intercepting method
        list.add(new VarInsnNode(Opcodes.ALOAD, context.argClassName));
        // 4th argument to intercepting method
        list.add(new VarInsnNode(Opcodes.ALOAD, context.argBytes));
        // 5th argument to intercepting method
        list.add(new VarInsnNode(Opcodes.ALOAD, context.argProtectionDomain));
        // call the intercepting method
        list.add(new MethodInsnNode(Opcodes.INVOKESTATIC, Type.getInternalName(context.interceptingClass),
                context.interceptingMethodName,
                "(Ljava/lang/ClassLoader;Ljava/lang/Class;Ljava/lang/String;[BLjava/security/ProtectionDomain;)[B"));
        // now replace the bytecode argument
        list.add(new VarInsnNode(Opcodes.ASTORE, context.argBytes));
        // The net stack effect is zero: the call consumes the five loaded values and ASTORE
        // consumes its result.
        return list;
    }
}
