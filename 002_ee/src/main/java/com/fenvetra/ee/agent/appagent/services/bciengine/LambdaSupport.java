/*
 * Installs bytecode rules that redirect the JVM's internal lambda class-definition calls to
 * classDefTrap on AnonymousClassDefTransformerBoot, then registers an AnonymousClassDefTransformer
 * there. generateLambdaRules picks one rule family by runtime version: on 17 or later, one
 * defineClass rule for each loaded JavaLangAccess implementation; on 9 to 16, one rule on
 * Unsafe.defineAnonymousClass; on 8, a rule on InnerClassLambdaMetafactory.spinInnerClass, but
 * only when forced by the system property or on an IBM JVM. prepareBCIEngine applies the chosen
 * rules as one set, then registers the transformer.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AnonymousClassDefTransformerBoot;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodArgumentReplacementRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodInvocationTrapRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.transformation.AnonymousClassDefTransformer;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to add bci rules necessary to generically support instrumentation of lambdas
 * and allow anonymous class definitions.
 */
class LambdaSupport {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.LambdaSupport");

    /**
     * Boolean.getBoolean is true only when this system property is set to "true" (any letter
     * case); if it is absent or holds any other value, the result is false.
     */
    private static final String FORCE_LAMBDA_CLASSES_PROPERTY = "appdynamics.agent.force.instrument.lambda.classes";

    /**
     * Only consulted in the Java 8 branch of generateLambdaRules; on 9 or later the rules are
     * produced regardless of this flag.
     */
    private final boolean forceAnonClassDefs;
    private final boolean isIbmJvm;

    private final BCIEngineService bciEngine;

    /**
     * The property is read once, here, so changing it after construction has no effect on later
     * calls to prepareBCIEngine.
     */
    public LambdaSupport(BCIEngineService bciEngine, boolean isIbmJvm) {
        this.bciEngine = bciEngine;
        this.isIbmJvm = isIbmJvm;

        this.forceAnonClassDefs = Boolean.getBoolean(FORCE_LAMBDA_CLASSES_PROPERTY);
        if (forceAnonClassDefs) {
            logger.info("Forcing instrumentation of lambda classes for Java 8");
        }
    }

    /**
     * Must be called with an engine whose instrumentation already reports loaded classes, because
     * the Java 17 rules are derived from getAllLoadedClasses at this moment.
     */
    void prepareBCIEngine(IJava9Util java9Util) {
        List<AClassTransformationRule> rules = generateLambdaRules();

        // The rules are passed between startApplyingNewSet and finishApplyingNewSet so they are
        // applied as a single set; with an empty list, for example on Java 8 without the flag, the
        // set is opened and closed with nothing in it.
        BCIRuleApplier ruleApplier = new BCIRuleApplier(logger, bciEngine, true);
        try {
            ruleApplier.startApplyingNewSet();
            for (AClassTransformationRule rule : rules) {
                logger.info("Adding lambda rule: " + rule);
                ruleApplier.applyInterceptor(rule);
            }
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            // A retransform failure is only reported; execution continues and the transformer
            // below is still registered.
            e.sendError(logger, getClass().getSimpleName() + ".prepareBCIEngine()");
        }

        // install support for defining anonymous classes in the BCI
        AnonymousClassDefTransformer anonClassTransformer = new AnonymousClassDefTransformer(
                bciEngine.getClassFileTransformer(), java9Util);
        // Registration happens on every call, even when no rule was generated or applying them
        // failed.
        AnonymousClassDefTransformerBoot.register(anonClassTransformer);
    }

    /**
     * The checks run from newest version down, and the order matters because isJava9orHigher is
     * also true on 17. On Java 17 only the JavaLangAccess rules are added; on 11 only the Unsafe
     * rule; on 8 without the flag or an IBM JVM the list stays empty.
     */
    private List<AClassTransformationRule> generateLambdaRules() {
        List<AClassTransformationRule> rules = new ArrayList<AClassTransformationRule>();

        if (JavaVersionUtil.isJava17orHigher()) {
            rules.addAll(createJavaLangAccessDefineClassRules());
        } else if (JavaVersionUtil.isJava9orHigher()) {
            rules.add(createUnsafeAnonymousClassDefRule());
        } else if ((forceAnonClassDefs || isIbmJvm) && JavaVersionUtil.isJava8()) {
            rules.add(createInnerClassLambdaMetafactoryAnonymousClassDefRule());
        }

        return rules;
    }

    private List<AClassTransformationRule> createJavaLangAccessDefineClassRules() {
        List<AClassTransformationRule> rules = new ArrayList<AClassTransformationRule>();
        // The interface is internal to the JDK, so its implementing classes are discovered among
        // the classes already loaded instead of being named directly.
        List<Class> classesToInstrument = findAllImplementationsOf("jdk.internal.access.JavaLangAccess");
        MethodInfo method = new MethodInfo("defineClass", "java.lang.Class",
                new String[] { "java.lang.ClassLoader", "java.lang.Class", "java.lang.String", "byte[]", "java.security.ProtectionDomain", "boolean", "int", "java.lang.Object" });
        // One context instance is shared by every rule built in the loop; it sends the matched
        // defineClass call to classDefTrap.
        ATransformationRuleContext context = new MethodArgumentReplacementRule.Context(1, 2, 3, 4, 5, AnonymousClassDefTransformerBoot.class, "classDefTrap");

        // Each implementing class gets its own rule matched by its exact name. If none was found,
        // the returned list is empty and no rule is added.
        for (Class toInstrument : classesToInstrument) {
            ClassMethodFilter matchFilter = new MatchClassNameFilter(toInstrument.getName(), method);
            AClassTransformationRule rule = new MethodArgumentReplacementRule(matchFilter);
            rule.setTransformationRuleContext(context);
            rules.add(rule);
        }
        return rules;
    }

    /**
     * Only interfaces listed directly by getInterfaces are compared. A class that gets the
     * interface through a superclass or a superinterface is not included in the result.
     */
    private List<Class> findAllImplementationsOf(String interfaceName) {
        List<Class> result = new ArrayList<Class>();

        try {
            // using null here to ensure the interface will be found regardless of
            // the classloader and then resolve that class from the list of loaded classes
            Class interfaceClass = Class.forName(interfaceName, false, null);
            Class[] allClasses = bciEngine.getInstrumentation().getAllLoadedClasses();
            for (Class c : allClasses) {
                Class[] implementedInterfaces = c.getInterfaces();
                for (Class implementedInterface : implementedInterfaces) {
                    // Compared by identity, so a same-named interface from another loader does not
                    // match.
                    if (interfaceClass == implementedInterface) {
                        result.add(c);
                        break; // don't process any other implemented interfaces for this class
                    }
                }
            }
        } catch (ClassNotFoundException cnfe) {
            // When the interface is missing, the result stays empty, so the warning below is
            // logged as well.
            logger.warn("Could not find class " + interfaceName);
        }

        if (result.isEmpty()) {
            logger.warn("Could not find any implementations of " + interfaceName);
        }

        return result;
    }

    /**
     * Matches Unsafe.defineAnonymousClass(Class, byte[], Object[]) and names
     * defineAnonymousClass0, with the same parameter and return types in its descriptor, as the
     * invocation routed to classDefTrap.
     */
    private static AClassTransformationRule createUnsafeAnonymousClassDefRule() {
        MethodInfo method = new MethodInfo("defineAnonymousClass", "java.lang.Class",
                new String[] { "java.lang.Class", "byte[]", "java.lang.Object[]" });
        ClassMethodFilter matchFilter = new MatchClassNameFilter("jdk.internal.misc.Unsafe", method);
        AClassTransformationRule rule = new MethodInvocationTrapRule(matchFilter);
        ATransformationRuleContext context = new MethodInvocationTrapRule.Context("defineAnonymousClass0",
                "(Ljava/lang/Class;[B[Ljava/lang/Object;)Ljava/lang/Class;", AnonymousClassDefTransformerBoot.class,
                "classDefTrap");
        rule.setTransformationRuleContext(context);
        return rule;
    }

    /**
     * Matches the no-argument spinInnerClass; the trapped invocation is defineAnonymousClass with
     * the descriptor (Class, byte[], Object[]) returning Class.
     */
    private static AClassTransformationRule createInnerClassLambdaMetafactoryAnonymousClassDefRule() {
        MethodInfo method = new MethodInfo("spinInnerClass", "java.lang.Class", new String[] {});
        ClassMethodFilter matchFilter = new MatchClassNameFilter("java.lang.invoke.InnerClassLambdaMetafactory", method);
        AClassTransformationRule rule = new MethodInvocationTrapRule(matchFilter);
        ATransformationRuleContext context = new MethodInvocationTrapRule.Context("defineAnonymousClass",
                "(Ljava/lang/Class;[B[Ljava/lang/Object;)Ljava/lang/Class;", AnonymousClassDefTransformerBoot.class,
                "classDefTrap");
        rule.setTransformationRuleContext(context);
        return rule;
    }
}
