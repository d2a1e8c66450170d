/*
 * ASM class visitor that sits in a visitor chain, passes every event on to the next visitor cv,
 * and decides per method whether to insert method-level transformers. While the class header and
 * annotations go by, it records the superclass, interfaces and class annotations. At the first
 * method it narrows the matched rules with that bytecode information. If rules remain and the
 * class is not an interface, each non-synthetic method other than <clinit> is wrapped in a
 * MethodAnalyzer over a MethodTransformer, optionally with a MidMethodTransformer and a
 * JSRInlinerAdapter. It can also inject a missing EnclosingMethod entry through visitOuterClass,
 * and it collects results (modified methods, injected instruction ranges, unreachable-code
 * methods, a class-modified flag) that callers read once the class has been visited.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.JSRInlinerAdapter;
import com.fenvetra.ee.agent.appagent.services.bciengine.ModifiedMethods;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.ClassAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.EnclosingMethodAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassIdentificationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * An ClassVisitor that delegates to a real ClassVisitor but may modify bytecodes of classes.
 */
public final class ClassTransformer extends ClassVisitor
{
	private final TransformationRuleEngine ruleEngine;
    private final BasicClassInfo basicClassInfo;
    private final RuntimeClassInfo runtimeClassInfo;
    /**
     * Non-final because visitMethod replaces it once with the bytecode-filtered result; its length
     * is read there, so it must not be null.
     */
    private TransformationRule[] matchedRules;
    /**
     * Its length is read in visitMethod, so callers must pass an array, possibly empty, never
     * null.
     */
    private final ClassIdentificationRule[] matchedIdentificationRules;
    private String superClassName;
    private String[] interfaces;
    /**
     * Filled by AnnotationLister with class-level annotations. ASM visits these before any method,
     * so the list is complete when the first visitMethod builds ByteCodeClassInfo.
     */
    private final List<AnnotationInfo> annotations;
    private boolean isInterface;
    /**
     * Guards the one-time bytecode filter check, so it runs on the first method only and the
     * outcome applies to every later method.
     */
    private boolean checkedForBytecodeAndRuntimeClassFilters;
    private boolean classMatched;
    private boolean classModified;
    private final ModifiedMethods modifiedMethods;
    /**
     * When true, each method visitor passed back is wrapped in a JSRInlinerAdapter.
     */
    private final boolean forceCompute;
    
    // When the EnclosingMethod attribute is missing, visitOuterClass is forced
    // before the first attribute, inner class, field, annotation or method is visited.
    private boolean forceVisitOuterClassMethodRequired;
    /**
     * Together with the inner-class name test and a known runtime class, this decides whether a
     * missing EnclosingMethod entry may be injected.
     */
    private final boolean enclosingMethodAttributeRequired;
    private EnclosingMethodAttribute enclosingMethodAttribute;
    
    
    private boolean traceEnabledForClass;

    /**
     * The action the caller has requested for unreachable instructions
    */
    private final IBCIEngineService.UnreachableThrowableTestAction unReachableThrowableTest;
    
    /** used to track all methods that has unreachable code*/
    private Set<MethodContainingUnreachableInstructions> setOfUnreachableThrowMethods;

    public ClassTransformer(ClassVisitor cv, 
                            TransformationRuleEngine ruleEngine, 
                            BasicClassInfo basicClassInfo, 
                            RuntimeClassInfo runtimeClassInfo, 
                            TransformationRule[] matchedRules,
                            ClassIdentificationRule[] matchedIdentificationRules,
                            boolean forceCompute,
                            boolean enclosingMethodAttributeRequired,
                            Collection<ClassAttribute> missingClassAttributes,
                            boolean traceEnabledForClass,
                            IBCIEngineService.UnreachableThrowableTestAction unReachableThrowableTest)
    {
        // Targets the ASM9 API level; the next visitor cv receives every event not handled here.
        super(Opcodes.ASM9, cv);
        this.ruleEngine = ruleEngine;
        this.basicClassInfo = basicClassInfo;
        this.runtimeClassInfo = runtimeClassInfo;
        this.matchedRules = matchedRules;
        this.matchedIdentificationRules = matchedIdentificationRules;
        this.annotations = new ArrayList<AnnotationInfo>();
        this.forceCompute = forceCompute;
        this.unReachableThrowableTest = unReachableThrowableTest;
        this.enclosingMethodAttributeRequired = enclosingMethodAttributeRequired;
        
        modifiedMethods = new ModifiedMethods(); 
        // Must run after basicClassInfo, runtimeClassInfo and enclosingMethodAttributeRequired are
        // assigned, because it reads all three.
        setEnclosingMethodAttribute(missingClassAttributes);
        
        this.traceEnabledForClass = traceEnabledForClass;
        if (traceEnabledForClass)
        {
            if (matchedRules != null && matchedRules.length > 0)
            {
                BCTLoggerUtil.println(String.format("The following matchedRules were passed to ClassTransformer for class %s", basicClassInfo.getClassName()));
                for (TransformationRule rule : matchedRules)
                {
                    BCTLoggerUtil.println(String.format("   %s", rule));
                }
            }
            if (matchedIdentificationRules != null && matchedIdentificationRules.length > 0)
            {
                BCTLoggerUtil.println(String.format("The following matchedIdentificationRules were passed to ClassTransformer for class %s", basicClassInfo.getClassName()));
                for (ClassIdentificationRule rule : matchedIdentificationRules)
                {
                    BCTLoggerUtil.println(String.format("   %s", rule));
                }
            }
        }
    }
    
    /**
     * Takes the first EnclosingMethod entry among the missing attributes and arms the forced
     * visitOuterClass. If any condition fails, the flag stays false and no outer-class event is
     * added.
     */
    private void setEnclosingMethodAttribute(Collection<ClassAttribute> missingClassAttributes)
    {
    	if (enclosingMethodAttributeRequired && 
        		ByteCodeTransformer.isInnerClass(basicClassInfo.getClassName()) &&
        		runtimeClassInfo != null && runtimeClassInfo.getRunTimeClass() != null)
    	{
        	if (missingClassAttributes != null)
        	{
        		for (ClassAttribute nextAttr : missingClassAttributes)
        		{
        			if (nextAttr.getAttributeType() == ClassAttribute.AttributeType.EnclosingMethod)
        			{
        				enclosingMethodAttribute = (EnclosingMethodAttribute) nextAttr;
        				forceVisitOuterClassMethodRequired = true;
        				return;
        			}
        		}
        	}
    	}
    }
    
    @Override
    public void visitOuterClass(String owner, String name, String desc) 
    {
    	super.visitOuterClass(owner, name, desc);
        // Clearing the flag here covers both an outer-class event from the reader and the forced
        // one, so at most one outer-class event is emitted from this class.
        forceVisitOuterClassMethodRequired = false;
    }

	/**
	 * Calls this.visitOuterClass instead of the super method so the flag is cleared and later
	 * callers do nothing.
	 */
	private void forceVisitOuterClassMethod() 
	{
		if (forceVisitOuterClassMethodRequired && enclosingMethodAttribute != null)
        {
			visitOuterClass(
					enclosingMethodAttribute.getEnclosingClass(), 
					enclosingMethodAttribute.getEnclosingMethodName(), 
					enclosingMethodAttribute.getEnclosingMethodDesc());
        }
	}
	
	@Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
    {
        superClassName = superName;
        this.interfaces = interfaces;
        // Example: a class header whose access includes ACC_INTERFACE sets isInterface, and
        // visitMethod then never marks the class as matched.
        isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
        cv.visit(version, access, name, signature, superName, interfaces);
        
        if (traceEnabledForClass)
        {
        	if (superName != null)
        	{
                BCTLoggerUtil.println(String.format("Superclass of class %s is %s", name, superName));
        	}
        	
        	if (interfaces != null && interfaces.length > 0)
        	{
                String allInterfaces = StringOperations.convertToCommaSeparateString(interfaces);
                BCTLoggerUtil.println(String.format("Interfaces implement by class %s are %s", name, allInterfaces));
        	}
        }
    }

    @Override
    public void visitAttribute(Attribute attr) 
    { 
    	// This forced check, like the ones in the following visit methods, places the outer-class
    	// event before the first attribute, inner class, field, annotation or method, whichever
    	// arrives first.
    	forceVisitOuterClassMethod();
        super.visitAttribute(attr);
    }
    
    @Override
	public void visitInnerClass(String name, String outerName, String innerName, int access) 
	{
    	forceVisitOuterClassMethod();
		super.visitInnerClass(name, outerName, innerName, access);
	}

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) 
    { 
    	forceVisitOuterClassMethod();
        return super.visitField(access, name, desc, signature, value); 
    }
    
    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible)
    {
    	forceVisitOuterClassMethod();
        // When the next visitor returns null, the annotation is neither forwarded nor added to the
        // annotations list.
        AnnotationVisitor av = cv.visitAnnotation(desc, visible);
        if (av != null)
        {
            return new AnnotationLister(av, desc, visible, annotations);
        }
        return av;
    }

    @Override
    public MethodVisitor visitMethod(int access,
            String name,         String desc,
            String signature,    String[] exceptions)
    {
    	forceVisitOuterClassMethod();
        // The lazy check is done here because superclass, interfaces and annotations are only all
        // known once method events begin.
        if (!checkedForBytecodeAndRuntimeClassFilters)
        {
            ByteCodeClassInfo byteCodeClassInfo = new ByteCodeClassInfo(superClassName,
                                                                        interfaces,
                                                                        annotations.toArray(new AnnotationInfo[annotations.size()]),
                                                                        runtimeClassInfo);
            if (matchedRules.length > 0 )
            {
                // Only when rules are present; the engine returns a possibly smaller array that
                // replaces matchedRules. It must return an array, because its length is read again
                // below.
                matchedRules = ruleEngine.checkByteCodeClassFilters(basicClassInfo, 
                                                                    runtimeClassInfo,
                                                                    byteCodeClassInfo,
                                                                    matchedRules);
                if (traceEnabledForClass && matchedRules != null && matchedRules.length > 0)
                {
                    BCTLoggerUtil.println(String.format("The following matchedRules were returned from checkByteCodeClassFilters() for class %s method %s %s", basicClassInfo.getClassName(), name, desc));
                    for (TransformationRule rule : matchedRules)
                    {
                        BCTLoggerUtil.println(String.format("   %s", rule));
                    }
                }
            }
            
            if (matchedIdentificationRules.length > 0)
            {
                // The return value is ignored, so this call can only affect the identification
                // rules through the array it is given or the engine's own state.
                ruleEngine.checkByteCodeClassIdentificationFilters(basicClassInfo, 
                                                                    runtimeClassInfo,
                                                                    byteCodeClassInfo,
                                                                    matchedIdentificationRules );
            }

            checkedForBytecodeAndRuntimeClassFilters = true;

            // Interfaces are never matched, so their methods pass through untouched even when
            // rules remain.
            if (matchedRules.length > 0 && !isInterface)
            {
                classMatched = true;
            }
        }
        
        if (traceEnabledForClass)
        {
            BCTLoggerUtil.println(String.format("Class %s is %s for method %s %s", 
                                    basicClassInfo.getClassName(), 
                                    classMatched ? "matched" : "not matched", name, desc));
        }
        
        if (!classMatched)
        {
            // Unmatched classes forward each method to the next visitor with no wrapping.
            return cv.visitMethod(access, name, desc, signature, exceptions);
        }
        else
        {
            boolean isSynthetic = (access & Opcodes.ACC_SYNTHETIC) != 0;
            boolean isStaticInitializer = name.equals("<clinit>");
            boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
            MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
            // Synthetic methods and the static initializer are not transformed in a matched class.
            if (!isSynthetic && !isStaticInitializer)
            {
                // The MethodInfo carries the class-level annotations collected so far; when the
                // engine reports mid-method interceptors, the MidMethodTransformer is placed right
                // in front of the downstream visitor.
                if (ruleEngine.hasMidMethodInterceptors(basicClassInfo, new MethodInfo(access, isStatic, name, desc, signature, exceptions, annotations.toArray(new AnnotationInfo[annotations.size()]))))
                {
                    mv = new MidMethodTransformer(this, mv, access, name, desc, exceptions, signature, basicClassInfo.getClassName(), ruleEngine, forceCompute, traceEnabledForClass);
                }
                MethodTransformer mt = new MethodTransformer(this, mv, access, name, desc, exceptions, signature, basicClassInfo.getClassName(), ruleEngine, matchedRules, forceCompute, traceEnabledForClass, this.unReachableThrowableTest);
                
                // The MethodAnalyzer receives the MethodTransformer both as its next visitor and
                // as a second argument. Events therefore flow through MethodAnalyzer, then
                // MethodTransformer, then the optional MidMethodTransformer, then the writer's
                // visitor.
                MethodAnalyzer methodAnalyzer = new MethodAnalyzer(mt, mt, access, name, desc, signature, exceptions);
                if (forceCompute)
                {
                    // With forceCompute, the JSRInlinerAdapter is placed in front of the
                    // MethodAnalyzer, so JSR/RET subroutines are inlined before any analysis or
                    // transformation.
                    mv = new JSRInlinerAdapter(methodAnalyzer, access, name, desc, signature, exceptions);
                    return mv;
                }
                return methodAnalyzer;
            }
            else
            {
                if (forceCompute)
                {
                    // Methods that are skipped still get subroutine inlining when forceCompute is
                    // set, so every method of a matched class is handled the same way in that
                    // respect.
                    mv = new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
                }
                return mv;
            }
        }
    }
    
    public boolean isClassMatched()
    {
        // Only meaningful after the first visitMethod, because it stays false until then.
        return classMatched;
    }

    public boolean isClassModified() 
    {
		return classModified;
	}

	public void setClassModified(boolean modified) 
	{
		classModified = modified;
	}
    
    ModifiedMethods getModifiedMethods()
    {
    	return modifiedMethods;
    }
    
    /**
     * This setter and the following ones are package-private hooks that record per-method results
     * in the shared ModifiedMethods instance.
     */
    void setMethodModified(String methodName, String methodDesc)
    {
    	modifiedMethods.indicateMethodModified(methodName, methodDesc);
    }
    
    void setInsnRangeInjected(String methodName, String methodDesc, int firstInsn, int lastInsn)
    {
    	// Records the first and last injected instruction positions for the method, keyed by name
    	// and descriptor.
    	modifiedMethods.defineInjectedInstructionRange(methodName, methodDesc, firstInsn, lastInsn);
    }

    
    void refreshRangeInjected(String methodName, String methodDesc, 
    		TreeMap<Integer, Integer> newInjectVsOffsetAmount) 
    {
    	// The TreeMap keeps its keys in ascending order as it is passed to ModifiedMethods.
    	modifiedMethods.refreshInjectedInstructionRange(methodName, 
    			methodDesc, newInjectVsOffsetAmount);
	}

	BasicClassInfo getBasicClassInfo()
    {
    	return basicClassInfo;
    }
	
	void setMethodModifiedByTransformationInfos(String methodName, String methodDesc, 
			TransformationInfo[] transformationInfos)
	{
		modifiedMethods.setMethodModifiedByTransformationInfos(methodName, methodDesc, transformationInfos);
	}

	/**
	 * Records that the given method contains unreachable instructions.
	 *
	 * @param methodName name of the method
	 * @param desc descriptor of the method
	 */
	void methodHasUnreachableInstructions(String methodName, String desc) {
		
		// track every method that has unreachable instructions
		if (null == this.setOfUnreachableThrowMethods) {
			// The set is created on the first report only, so the getter returns null for a class
			// where no method was reported.
			this.setOfUnreachableThrowMethods = new HashSet<MethodContainingUnreachableInstructions>();
		}
		
		// just add every method signature that has an unreachable instruction
		this.setOfUnreachableThrowMethods.add(new MethodContainingUnreachableInstructions(methodName, desc));
		
	}

	/**
	 * Returns the set of methods in this class that has unreachable instructions 
	 * (can be null if no methods found to have such instructions).
	 */
	Set<MethodContainingUnreachableInstructions> getSetOfUnreachableThrowMethods() {
		// Returns the live set, not a copy, so later reports also show up in a reference obtained
		// earlier.
		return this.setOfUnreachableThrowMethods;
	}

}
