/*
 * Keeps the live rule set and answers the transformer's matching questions in stages. Filtering by
 * name picks candidate rules, bytecode class filters narrow them, and method filters produce the
 * TransformationInfo records whose ids are injected into code. Identification rules take a side
 * path that registers matched classes with the dynamic rules manager. Rules are held in a
 * copy-on-write set and per-class overrides in a concurrent map, so readers on class-loading
 * threads iterate a consistent snapshot while updates arrive. Ids are cached per rule, class and
 * method, so retransforming a method gives it back the same ids.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassIdentificationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodArgumentReplacementRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodInvocationTrapRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the rules and matches classes against them: by name when a class is loaded, then by its
 * bytecode (supertypes, annotations) and per method. Each interceptor applied to a method gets a
 * transformation id, under which FastInterceptorClassRegistry dispatches the injected calls.
 */
public class TransformationRuleEngine implements ITransformationRuleEngine
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.TransformationRuleEngine");

    /**
     * Internal-name prefixes of the classes the injected dispatch itself runs through.
     */
    private static final String[] SYSTEM_EXCLUDES = { "java/lang/", "sun/", "jdk/internal/misc/",
            "jdk/internal/reflect/", "com/fenvetra/ee/agent/appagent/kernel/bootimpl/" };

    /**
     * Copy-on-write: iteration in rulesForClass walks a snapshot, so updateRules running during a
     * class load does not disturb it. Each write copies the whole set.
     */
    private final Set<AClassTransformationRule> rules = new CopyOnWriteArraySet<AClassTransformationRule>();
    /**
     * Per-class rule lists set by replaceRules. When a list is present, it stands in for the whole
     * rule set for that class name rather than adding to it.
     */
    private final Map<String, List<AClassTransformationRule>> replacedRules =
            new ConcurrentHashMap<String, List<AClassTransformationRule>>();
    /**
     * Maps an id to its info for getTransformationInfo. An entry is written only when a new id is
     * registered.
     */
    private final Map<Integer, TransformationInfo> transformationInfos = new ConcurrentHashMap<Integer, TransformationInfo>();
    /**
     * Keyed by a list of the rule, the class name, and the method name joined to its descriptor.
     * List.of gives value equality, so an equal key built on a later transform finds the same
     * entry.
     */
    private final Map<List<Object>, TransformationInfo> transformationInfosByMethod =
            new ConcurrentHashMap<List<Object>, TransformationInfo>();
    private volatile boolean transformerDisabled;
    private final DynamicRulesManager dynamicRulesManager;

    public TransformationRuleEngine(DynamicRulesManager dynamicRulesManager)
    {
        this.dynamicRulesManager = dynamicRulesManager;
        // The logger is handed over statically, so the engine constructed last decides which
        // logger the registry uses.
        FastInterceptorClassRegistry.setLogger(logger);
    }

    public void updateRules(Set<AClassTransformationRule> addedRules, Set<AClassTransformationRule> removedRules)
    {
        // Removal runs before addition, so a rule that is in both sets ends up present.
        rules.removeAll(removedRules);
        rules.addAll(addedRules);
    }

    Set<AClassTransformationRule> getRules()
    {
        // Returns the live set rather than a copy; iterating it walks a snapshot taken when the
        // iteration starts.
        return rules;
    }

    /**
     * From now on the class (dotted name) is matched against these rules only.
     */
    void replaceRules(String className, List<AClassTransformationRule> classRules)
    {
        replacedRules.put(className, classRules);
    }

    /**
     * @return the interceptor rules that may apply to the class (dotted name), by its name alone
     */
    public TransformationRule[] getTransformationRules(String className)
    {
        // The system excludes apply only to interceptor rules here; identification rules below are
        // still matched for such classes.
        if (isSystemExclude(className))
        {
            return new TransformationRule[0];
        }
        return rulesForClass(className, TransformationRule.class).toArray(new TransformationRule[0]);
    }

    public ClassIdentificationRule[] getClassIdentificationRules(String className)
    {
        return rulesForClass(className, ClassIdentificationRule.class).toArray(new ClassIdentificationRule[0]);
    }

    /**
     * The system excludes do not apply: these rules are written for the JDK's own classes.
     *
     * @return the trap and argument-replacement rules that may apply to the class (dotted name)
     */
    public AClassTransformationRule[] getCustomTransformationRules(String className)
    {
        List<AClassTransformationRule> matched = new ArrayList<AClassTransformationRule>(
                rulesForClass(className, MethodInvocationTrapRule.class));
        matched.addAll(rulesForClass(className, MethodArgumentReplacementRule.class));
        return matched.toArray(new AClassTransformationRule[0]);
    }

    private <T extends AClassTransformationRule> List<T> rulesForClass(String className, Class<T> type)
    {
        List<T> matched = new ArrayList<T>();
        Collection<AClassTransformationRule> candidates = replacedRules.get(className);
        // A replaced list fully hides the global rules. For example, a class given a list of two
        // trap rules gets an empty result for TransformationRule, even if global interceptor rules
        // match its name.
        for (AClassTransformationRule rule : candidates == null ? rules : candidates)
        {
            // type.isInstance both filters the rules and guarantees that the cast below succeeds.
            // The name filter is asked only of rules of the requested type.
            if (type.isInstance(rule) && rule.getFilter().matchesClassName(className))
            {
                matched.add(type.cast(rule));
            }
        }
        return matched;
    }

    /**
     * @return the rules whose class filter the bytecode passes; never null
     */
    public TransformationRule[] checkByteCodeClassFilters(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo,
            ByteCodeClassInfo byteCodeClassInfo, TransformationRule[] matchedRules)
    {
        // Only the bytecode view of the class is used; the basic and runtime infos passed in are
        // not consulted.
        List<TransformationRule> passed = new ArrayList<TransformationRule>();
        for (TransformationRule rule : matchedRules)
        {
            if (rule.getFilter().matchesClass(byteCodeClassInfo))
            {
                passed.add(rule);
            }
        }
        return passed.toArray(new TransformationRule[0]);
    }

    /**
     * Registers each class an identification rule picks out under the rule's property in the
     * dynamic rules, tells the property's listener and writes the rules file (bcirules.xml).
     */
    public void checkByteCodeClassIdentificationFilters(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo,
            ByteCodeClassInfo byteCodeClassInfo, ClassIdentificationRule[] matchedRules)
    {
        for (ClassIdentificationRule rule : matchedRules)
        {
            if (rule.getFilter().matchesClass(byteCodeClassInfo))
            {
                String className = basicClassInfo.getClassName();
                logger.info("Class " + className + " identified for property " + rule.getPropertyName());
                // The registered check makes the registration, the listener call and the file
                // write happen once per property and class, even when the class loads again or is
                // retransformed. With no manager, the match is only logged.
                if (dynamicRulesManager != null && !dynamicRulesManager.isPropertyRegisteredForClass(rule.getPropertyName(), className))
                {
                    dynamicRulesManager.registerPropertyMatch(rule.getPropertyName(), className);
                    dynamicRulesManager.notifyListener(rule.getPropertyName(), className);
                    try
                    {
                        dynamicRulesManager.writeXML();
                    }
                    catch (Exception e)
                    {
                        // A failed write is only logged. The registration and the notification
                        // already made stay in place, and the check above stops a later match from
                        // retrying the write.
                        logger.warn("Unable to write the dynamic rules", e);
                    }
                }
            }
        }
    }

    /**
     * No rule injects code inside a method body yet: interceptors run at entry and exit only.
     */
    public boolean hasMidMethodInterceptors(BasicClassInfo basicClassInfo, MethodInfo methodInfo)
    {
        return false;
    }

    /**
     * @return one TransformationInfo per rule whose method filter the method passes, in rule order
     */
    public TransformationInfo[] getTransformationInfos(String className, MethodInfo method, TransformationRule[] matchedRules)
    {
        List<TransformationInfo> infos = new ArrayList<TransformationInfo>();
        for (TransformationRule rule : matchedRules)
        {
            if (rule.getFilter().matchesMethod(method))
            {
                // A retransformed method keeps its ids.
                TransformationInfo info = transformationInfosByMethod.computeIfAbsent(
                        List.of(rule, className, method.getName() + method.getDesc()),
                        key -> newTransformationInfo(rule, className, method));
                // Null means the rule refused another transformation, so that rule's interceptor
                // is left off this method.
                if (info != null)
                {
                    infos.add(info);
                }
            }
        }
        return infos.toArray(new TransformationInfo[0]);
    }

    private TransformationInfo newTransformationInfo(TransformationRule rule, String className, MethodInfo method)
    {
        String methodName = className + "." + method.getName() + method.getDesc();
        // When the rule refuses, null is returned. computeIfAbsent stores no entry for a null
        // result, so the same method is asked about again on its next transform.
        if (!rule.countTransformation())
        {
            logger.warn("Rule " + rule + " has reached its transformation limit, " + methodName + " is left as it is");
            return null;
        }
        AInterceptor interceptor = rule.getInterceptor();
        // The id comes from registering the interceptor with FastInterceptorClassRegistry. The
        // info is stored under it before returning, so getTransformationInfo can find it as soon
        // as code carrying the id runs.
        TransformationInfo info = new TransformationInfo(FastInterceptorClassRegistry.register(interceptor), interceptor, method);
        transformationInfos.put(info.getTransformationId(), info);
        logger.debugParams("Transformation {} applies {} (id {}, {}) to {}", info.getTransformationId(),
                interceptor.getName(), interceptor.getInterceptorId(), interceptor.getDescription(), methodName);
        return info;
    }

    public TransformationInfo getTransformationInfo(int transformationId)
    {
        return transformationInfos.get(transformationId);
    }

    public boolean isSystemExclude(String className)
    {
        // Accepts both dotted and internal names, since dots become slashes. For example,
        // java.lang.String becomes java/lang/String and matches java/lang/. Prefix matching also
        // covers subpackages such as java/lang/reflect/.
        String internalName = className.replace('.', '/');
        for (String prefix : SYSTEM_EXCLUDES)
        {
            if (internalName.startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isTransformerDisabled()
    {
        return transformerDisabled;
    }

    public void setTransformerDisabled(boolean disabled)
    {
        // Volatile, so a change made through JMX or BCIEngineService is seen by threads that are
        // transforming classes.
        transformerDisabled = disabled;
    }
}
