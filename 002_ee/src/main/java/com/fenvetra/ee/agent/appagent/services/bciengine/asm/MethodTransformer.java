/*
 * Adds interceptor calls to a method at the ASM visitor level. MethodAnalyzer calls methodAnalyzed
 * first, which asks the rule engine for the interceptors of this method. When that list is
 * non-empty, the entry code boxes the arguments once and stores each interceptor's begin state in
 * its own local. Every value or void return then passes the return value to onMethodEnd. visitMaxs
 * closes the body with a catch-all handler, which passes the throwable on and rethrows it. The
 * locals made at entry are shared by all exit paths.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

/**
 * Injects the interceptors of the rules that match a method: at entry (after the super call in a
 * constructor) FastInterceptorClassRegistry.onMethodBegin, at each return and, through a handler
 * around the whole body, at each throw FastInterceptorClassRegistry.onMethodEnd, in reverse order.
 * The method still returns or throws what it did.
 */
class MethodTransformer extends AdviceAdapter
{
    private static final Type REGISTRY = Type.getType(FastInterceptorClassRegistry.class);
    private static final Type OBJECT = Type.getType(Object.class);
    private static final Type THROWABLE = Type.getType(Throwable.class);
    /**
     * Arguments: transformation id, invoked object, class name, method name and argument array;
     * the result is the interceptor's state.
     */
    private static final Method ON_BEGIN = Method.getMethod("Object onMethodBegin(int, Object, String, String, Object[])");
    /**
     * Arguments: transformation id, the state from onMethodBegin, invoked object, class name,
     * method name, argument array, throwable, and return value.
     */
    private static final Method ON_END =
            Method.getMethod("void onMethodEnd(int, Object, Object, String, String, Object[], Throwable, Object)");

    private final ClassTransformer classTransformer;
    private final String className;
    private final TransformationRuleEngine ruleEngine;
    private final TransformationRule[] matchedRules;
    private final boolean traceEnabled;
    private final IBCIEngineService.UnreachableThrowableTestAction unreachableThrowableTest;
    /**
     * Marks the end of the entry code, so the catch-all handler covers only the original body and
     * the exit calls.
     */
    private final Label bodyStart = new Label();
    /**
     * Stays empty unless methodAnalyzed finds interceptors, in which case the method passes
     * through unchanged.
     */
    private TransformationInfo[] infos = new TransformationInfo[0];
    private int paramsLocal;
    /**
     * Stays null until the entry code is emitted; the exit code uses this as its flag.
     */
    private int[] stateLocals;
    /**
     * Created at the first value or void return, then reused by every later return.
     */
    private int returnLocal = -1;

    MethodTransformer(ClassTransformer classTransformer, MethodVisitor mv, int access, String name, String desc,
            String[] exceptions, String signature, String className, TransformationRuleEngine ruleEngine,
            TransformationRule[] matchedRules, boolean forceCompute, boolean traceEnabled,
            IBCIEngineService.UnreachableThrowableTestAction unreachableThrowableTest)
    {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.classTransformer = classTransformer;
        this.className = className;
        this.ruleEngine = ruleEngine;
        this.matchedRules = matchedRules;
        this.traceEnabled = traceEnabled;
        this.unreachableThrowableTest = unreachableThrowableTest;
    }

    /**
     * Called by MethodAnalyzer before the method is replayed: picks the interceptors to inject.
     */
    void methodAnalyzed(AnnotationInfo[] methodAnnotations, boolean hasUnreachableInstructions)
    {
        // IGNORE skips the check; any other action reports the method to the class transformer.
        if (hasUnreachableInstructions && unreachableThrowableTest != IBCIEngineService.UnreachableThrowableTestAction.IGNORE)
        {
            classTransformer.methodHasUnreachableInstructions(getName(), methodDesc);
            if (unreachableThrowableTest == IBCIEngineService.UnreachableThrowableTestAction.EXCEPTION)
            {
                // Left as it is; CORRECT instruments it, the dead code being replaced when frames are computed.
                return;
            }
        }
        // Signature and exceptions are passed as null, so the filters here see only access, the
        // static flag, name, descriptor and annotations.
        MethodInfo method = new MethodInfo(methodAccess, (methodAccess & ACC_STATIC) != 0, getName(), methodDesc, null,
                null, methodAnnotations);
        infos = ruleEngine.getTransformationInfos(className, method, matchedRules);
    }

    @Override
    protected void onMethodEnter()
    {
        if (infos.length == 0)
        {
            return;
        }
        classTransformer.setClassModified(true);
        classTransformer.setMethodModified(getName(), methodDesc);
        classTransformer.setMethodModifiedByTransformationInfos(getName(), methodDesc, infos);
        // Arguments are boxed once into a single Object[]; for a static m(int, String), this is an
        // Integer and a String.
        loadArgArray();
        // newLocal gives a slot that does not clash with the method's own locals.
        paramsLocal = newLocal(Type.getType(Object[].class));
        storeLocal(paramsLocal);
        stateLocals = new int[infos.length];
        // Calls onMethodBegin once per interceptor, in list order, and keeps each result for the
        // matching onMethodEnd call.
        for (int i = 0; i < infos.length; i++)
        {
            if (traceEnabled)
            {
                BCTLoggerUtil.println(String.format("Method %s.%s%s gets interceptor %s (transformation %d)", className,
                        getName(), methodDesc, infos[i].getInterceptor().getName(), infos[i].getTransformationId()));
            }
            push(infos[i].getTransformationId());
            loadInvokedObject();
            push(className);
            push(getName());
            if (infos[i].getInterceptor().shouldPassParamsToOnMethodBegin())
            {
                loadLocal(paramsLocal);
            }
            else
            {
                // A null goes in place of the arguments when the interceptor does not ask for
                // them.
                push((String) null);
            }
            invokeStatic(REGISTRY, ON_BEGIN);
            stateLocals[i] = newLocal(OBJECT);
            storeLocal(stateLocals[i]);
        }
        mark(bodyStart);
    }

    @Override
    protected void onMethodExit(int opcode)
    {
        // A throw reaches the handler added in visitMaxs. stateLocals is set once the entry code is in.
        if (stateLocals == null || opcode == ATHROW)
        {
            return;
        }
        if (opcode == RETURN)
        {
            // A void method reports null as its return value.
            push((String) null);
        }
        else
        {
            // Long and double values take two stack slots; the copy leaves the original on the
            // stack for the return instruction.
            if (opcode == LRETURN || opcode == DRETURN)
            {
                dup2();
            }
            else
            {
                dup();
            }
            // Boxes primitives and leaves references as they are; an IRETURN of 5 stores
            // Integer.valueOf(5).
            valueOf(Type.getReturnType(methodDesc));
        }
        if (returnLocal < 0)
        {
            returnLocal = newLocal(OBJECT);
        }
        storeLocal(returnLocal);
        // -1 stands for no throwable, so null is passed in that place.
        callOnMethodEnd(-1, returnLocal);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
        if (stateLocals != null)
        {
            // Marked after all the original code, so the handler spans from bodyStart to here.
            Label bodyEnd = mark();
            // Adds a Throwable handler for the range and places its code here, where the thrown
            // object is on the stack.
            catchException(bodyStart, bodyEnd, THROWABLE);
            int thrownLocal = newLocal(THROWABLE);
            storeLocal(thrownLocal);
            callOnMethodEnd(thrownLocal, -1);
            loadLocal(thrownLocal);
            // Rethrows the same object, so callers see the original exception.
            throwException();
        }
        super.visitMaxs(maxStack, maxLocals);
    }

    private void callOnMethodEnd(int thrownLocal, int returnValueLocal)
    {
        // Runs in reverse: with interceptors A and B, entry calls A then B, and exit calls B then
        // A.
        for (int i = infos.length - 1; i >= 0; i--)
        {
            push(infos[i].getTransformationId());
            loadLocal(stateLocals[i]);
            loadInvokedObject();
            push(className);
            push(getName());
            // The same argument array that was built at entry.
            loadLocal(paramsLocal);
            loadLocalOrNull(thrownLocal);
            loadLocalOrNull(returnValueLocal);
            invokeStatic(REGISTRY, ON_END);
        }
    }

    private void loadLocalOrNull(int local)
    {
        if (local < 0)
        {
            push((String) null);
        }
        else
        {
            loadLocal(local);
        }
    }

    private void loadInvokedObject()
    {
        if ((methodAccess & ACC_STATIC) != 0)
        {
            // A static method has no this, so null goes in as the invoked object.
            push((String) null);
        }
        else
        {
            loadThis();
        }
    }
}
