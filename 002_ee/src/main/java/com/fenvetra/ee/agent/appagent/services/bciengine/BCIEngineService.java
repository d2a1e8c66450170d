/*
 * Connects the JVM Instrumentation to a TransformationRuleEngine and to a ByteCodeTransformer
 * built over that engine, and retransforms classes that are already loaded. The constructor reads
 * most settings once from system properties. start() must then be called to register the
 * transformer with the JVM. After that, rule changes pass through retransformClassesForRule to
 * retransformClass, which keeps only modifiable classes and calls
 * Instrumentation.retransformClasses in batches. Loader exclusion decisions (the agent's own
 * loader, and loaders named by properties) drive both the choice of candidates and whether
 * annotations may be read. Several getters read their property on every call, so a property
 * changed at runtime takes effect on the next call.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoadListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.ByteCodeTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassTransformationCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BCIEngineConstants;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineInfoProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The BCI engine: owns the Instrumentation, the rule engine and the class transformer, and
 * retransforms loaded classes when rules change. Settings are the BCIEngineConstants names, read
 * as system properties.
 */
public class BCIEngineService implements IBCIEngineService
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.BCIEngineService");

    private final Instrumentation instrumentation;
    private final TransformationRuleEngine ruleEngine;
    private final ByteCodeTransformer transformer;
    private final BCIEngineInfoProvider infoProvider;
    private final UnreachableThrowableTestAction unreachableThrowTest;
    private final IJava9Util java9Util;
    /**
     * Starts from the enable property and can later be changed through
     * setAgentClassesTransformationEnabled. It is volatile so that a change made on one thread is
     * seen by threads that check loaders in isExcludedAgentLoader.
     */
    private volatile boolean agentClassesTransformationEnabled =
            Boolean.getBoolean(BCIEngineConstants.ENABLE_AGENT_CLASSES_TRANSFORM_ENABLED);

    /**
     * @param dynamicRulesManager where the classes the identification rules pick out are registered;
     *                            null for none
     * @param java9Util gives the modules of the hidden classes LambdaSupport passes to the transformer;
     *                  null leaves lambda support out
     */
    public BCIEngineService(Instrumentation instrumentation, DynamicRulesManager dynamicRulesManager, IJava9Util java9Util)
    {
        this.instrumentation = instrumentation;
        this.java9Util = java9Util;
        // The rule engine is created first because the transformer is built over it. The
        // transformer, the engine and getTransformationRuleEngine all share this one instance.
        ruleEngine = new TransformationRuleEngine(dynamicRulesManager);
        transformer = new ByteCodeTransformer(this, ruleEngine);
        // The info provider gets a metric holder whose every increment does nothing. Metrics
        // therefore cost nothing unless a different holder is supplied.
        infoProvider = new BCIEngineInfoProvider(this, new NullBCIEngineMetricHolder(), logger);
        // These three flags are read only once, here. Later changes go through
        // setDetailCollection, enableBCIMetric or setTransformationDisabled, not through the
        // properties.
        infoProvider.setDetailCollection(Boolean.getBoolean(BCIEngineConstants.INFO_PROVIDER_DETAIL));
        infoProvider.enableBCIMetric(Boolean.getBoolean(BCIEngineConstants.ENABLE_BCI_METRICS));
        ruleEngine.setTransformerDisabled(Boolean.getBoolean(BCIEngineConstants.DISABLE_TRANSFORMER));
        // IGNORE is the fallback both when the property is absent and when its value names no
        // constant. The value is upper-cased first, so any letter case of a constant's name is
        // accepted.
        UnreachableThrowableTestAction action = UnreachableThrowableTestAction.IGNORE;
        try
        {
            action = UnreachableThrowableTestAction.valueOf(
                    System.getProperty(BCIEngineConstants.ENABLE_UNREACHABLE_THROW_PROP_NAME, "IGNORE").toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            logger.warn("Unknown " + BCIEngineConstants.ENABLE_UNREACHABLE_THROW_PROP_NAME + ", IGNORE is used");
        }
        unreachableThrowTest = action;
    }

    /**
     * Registers the transformer with the JVM, adds the lambda rules and, unless disabled, the info
     * provider as an MBean.
     */
    public void start()
    {
        // The second argument tells the JVM whether this transformer takes part in
        // retransformation. It follows isRetransformClassesSupported, so setting the
        // disable-retransformation property before start keeps the transformer out of retransform
        // passes for good.
        instrumentation.addTransformer(transformer, isRetransformClassesSupported());
        if (java9Util != null)
        {
            // Lambda support is only prepared when a module helper was given. The result of a
            // vendor check on java.vm.vendor is passed to LambdaSupport; a missing property
            // becomes an empty string, so contains never sees null.
            new LambdaSupport(this, System.getProperty("java.vm.vendor", "").contains("IBM")).prepareBCIEngine(java9Util);
        }
        if (!Boolean.getBoolean(BCIEngineConstants.DISABLE_INFO_PROVIDER_MBEAN_PROPERTY))
        {
            // Registration is skipped only when the disable property is true. Otherwise the info
            // provider becomes reachable over JMX from this point on.
            infoProvider.registerMBean();
        }
        logger.info("BCI engine started, retransformation " + (isRetransformClassesSupported() ? "on" : "off"));
    }

    public IByteCodeTransformer getClassFileTransformer()
    {
        return transformer;
    }

    public boolean retransformClassesForAgentMain()
    {
        try
        {
            // Every current rule is treated as newly added, with nothing removed, so each loaded
            // candidate class that any rule may match is retransformed. A failure is logged and
            // reported as false rather than thrown.
            return retransformClassesForRule(ruleEngine.getRules(), Collections.<AClassTransformationRule>emptySet(), false);
        }
        catch (UnableToRetransformException e)
        {
            e.sendError(logger, "retransformClassesForAgentMain()");
            return false;
        }
    }

    public boolean retransformClass(Class<?>... classes) throws UnableToRetransformException
    {
        return retransformClass(null, classes);
    }

    public boolean retransformClass(ClassTransformationCallback callback, Class<?>... classes)
            throws UnableToRetransformException
    {
        // This check runs before the class list is looked at. When retransformation is unavailable
        // or disabled, even an empty list throws.
        if (!isRetransformClassesSupported())
        {
            throw new UnableToRetransformException("Retransformation is not available", null);
        }
        List<Class<?>> modifiable = new ArrayList<Class<?>>();
        for (Class<?> clazz : classes)
        {
            // Classes the JVM reports as unmodifiable are dropped without notice instead of making
            // the whole request fail.
            if (instrumentation.isModifiableClass(clazz))
            {
                modifiable.add(clazz);
            }
        }
        // Without batching, the whole list is one batch. Math.max(1, …) keeps the step positive,
        // because a zero step would never advance and an empty list would otherwise give a size of
        // zero. For example, 250 classes with batching on and a size of 100 give the batches 0–99,
        // 100–199 and 200–249.
        int batchSize = isEnableBatchRetransformation() ? Math.max(1, getRetransformBatchSize()) : Math.max(1, modifiable.size());
        for (int from = 0; from < modifiable.size(); from += batchSize)
        {
            // subList is a view over the list; toArray copies it into the array the JVM call
            // needs.
            List<Class<?>> batch = modifiable.subList(from, Math.min(modifiable.size(), from + batchSize));
            try
            {
                instrumentation.retransformClasses(batch.toArray(new Class<?>[0]));
            }
            catch (Throwable t)
            {
                // A failure stops the remaining batches. Earlier batches stay retransformed and
                // their callbacks have already run. The failed-request counter rises by one per
                // failed batch, not per class.
                infoProvider.incrementFailedRetransformRequest(1);
                throw new UnableToRetransformException("Could not retransform " + batch, t);
            }
            if (callback != null)
            {
                // The callback is told about a class only after its batch has succeeded.
                batch.forEach(callback::classTransformed);
            }
        }
        // Returns true even when no class was modifiable and nothing was retransformed.
        return true;
    }

    public boolean retransformClassNames(String... classNames) throws UnableToRetransformException
    {
        return retransformClassNames(null, classNames);
    }

    /**
     * @return false when no class of these names is loaded
     */
    public boolean retransformClassNames(ClassTransformationCallback callback, String... classNames)
            throws UnableToRetransformException
    {
        // The set removes duplicate names. One name can still match several classes loaded by
        // different loaders, and all of them are retransformed.
        Set<String> names = new HashSet<String>(Arrays.asList(classNames));
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> clazz : instrumentation.getAllLoadedClasses())
        {
            if (names.contains(clazz.getName()))
            {
                classes.add(clazz);
            }
        }
        // The short-circuit returns false when no class of these names is loaded. In that case
        // retransformClass is never called, so its support check cannot throw.
        return !classes.isEmpty() && retransformClass(callback, classes.toArray(new Class<?>[0]));
    }

    public boolean retransformClassesForRule(Set<AClassTransformationRule> addedRules,
            Set<AClassTransformationRule> removedRules, boolean forceRetransform) throws UnableToRetransformException
    {
        return retransformClassesForRule(null, addedRules, removedRules, forceRetransform);
    }

    /**
     * Retransforms the loaded classes the added rules may match and those the removed rules
     * instrumented; forceRetransform takes in the classes shouldSuppressClassRetransform holds back.
     */
    public boolean retransformClassesForRule(ClassTransformationCallback callback, Set<AClassTransformationRule> addedRules,
            Set<AClassTransformationRule> removedRules, boolean forceRetransform) throws UnableToRetransformException
    {
        // Classes named by the removed rules are collected first, so that their instrumentation is
        // stripped even when no added rule matches them.
        Set<String> instrumentedByRemoved = new HashSet<String>();
        for (AClassTransformationRule rule : removedRules)
        {
            instrumentedByRemoved.addAll(InstrumentationTracker.getInstrumentedClasses(rule));
        }
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> clazz : instrumentation.getAllLoadedClasses())
        {
            // isCandidate is checked first. It rules out unmodifiable and runtime-excluded
            // classes, and suppressed ones unless forceRetransform is set, before any rule filter
            // runs.
            if (isCandidate(clazz, forceRetransform)
                    && (instrumentedByRemoved.contains(clazz.getName()) || mayMatch(clazz, addedRules)))
            {
                classes.add(clazz);
            }
        }
        if (classes.isEmpty())
        {
            // When nothing was selected, the call counts as success and the support check in
            // retransformClass is skipped.
            return true;
        }
        logger.info("Retransforming " + classes.size() + " loaded classes for changed rules");
        return retransformClass(callback, classes.toArray(new Class<?>[0]));
    }

    private boolean mayMatch(Class<?> clazz, Set<AClassTransformationRule> rules)
    {
        // Worked out once per class rather than once per rule. It tells each filter whether it may
        // read the class's annotations without loading types through an excluded loader.
        boolean annotationsReadable = isSafeToCallHasAnnotation(clazz);
        for (AClassTransformationRule rule : rules)
        {
            if (rule.getFilter().mayMatchLoadedClass(clazz, annotationsReadable))
            {
                return true;
            }
        }
        return false;
    }

    public ITransformationRuleEngine getTransformationRuleEngine()
    {
        return ruleEngine;
    }

    public boolean isJSONRulesDisabled()
    {
        // Disabled unless the property is set to true, so JSON rules are off by default; the same
        // holds for XML below.
        return !Boolean.getBoolean(BCIEngineConstants.ENABLE_JSON);
    }

    public boolean isXMLRulesDisabled()
    {
        return !Boolean.getBoolean(BCIEngineConstants.ENABLE_XML);
    }

    public boolean isEnableBatchRetransformation()
    {
        return Boolean.getBoolean(BCIEngineConstants.ENABLE_BATCH_RETRANSFORMATION);
    }

    public int getRetransformBatchSize()
    {
        // Integer.getInteger falls back to the default both when the property is absent and when
        // it does not parse as an integer.
        return Integer.getInteger(BCIEngineConstants.RETRANSFORMATION_BATCH_SIZE,
                BCIEngineConstants.DEFAULT_RETRANSFORMATION_BATCH_SIZE);
    }

    public boolean isRetransformClassesSupported()
    {
        // Both conditions must hold: the JVM must support retransformation, and the disable
        // property must not be true.
        return instrumentation.isRetransformClassesSupported()
                && !Boolean.getBoolean(BCIEngineConstants.DISABLE_RETRANSFORMATION);
    }

    public boolean isRedefineClassesSupported()
    {
        return instrumentation.isRedefineClassesSupported();
    }

    /**
     * A name can be loaded by several loaders, hence a set. Each call scans every loaded class.
     */
    public Set<Class> getClassesByName(String className)
    {
        Set<Class> classes = new HashSet<Class>();
        for (Class<?> clazz : instrumentation.getAllLoadedClasses())
        {
            if (clazz.getName().equals(className))
            {
                classes.add(clazz);
            }
        }
        return classes;
    }

    public void getClassObjects(Map<String, Class> classNameToClassObject)
    {
        for (Class<?> clazz : instrumentation.getAllLoadedClasses())
        {
            // Classes of the same name from different loaders overwrite one another, so the map
            // keeps whichever one getAllLoadedClasses lists last.
            classNameToClassObject.put(clazz.getName(), clazz);
        }
    }

    public int getMaxLimitOnNoOfClassesReported()
    {
        return Integer.getInteger(BCIEngineConstants.MAX_CLASSES_LIMIT_ON_CLASSMETHOD_SERVICE_PROPERTY_NAME,
                BCIEngineConstants.MAX_CLASSES_LIMIT_ON_CLASSMETHOD_SERVICE_DEFAULT);
    }

    public int getMaxLimitOnNoOfMethodsReported()
    {
        return Integer.getInteger(BCIEngineConstants.MAX_METHODS_LIMIT_ON_CLASSMETHOD_SERVICE_PROPERTY_NAME,
                BCIEngineConstants.MAX_METHODS_LIMIT_ON_CLASSMETHOD_SERVICE_DEFAULT);
    }

    /**
     * @return whether the class is one of those the class look-ahead property lists
     */
    public boolean isClassLookAheadEnabledForClass(String className)
    {
        // The property is parsed again on every call, so a runtime change is seen by the next
        // lookup.
        return StringOperations.parseCommaSeparatedStringAsSet(
                System.getProperty(BCIEngineConstants.BCI_CLASS_LOOKAHEAD_PROPERTY)).contains(className);
    }

    public RetransformSupressionStatus shouldSuppressClassRetransform(Class<?> clazz)
    {
        // The agent-loader check comes first, so a class from the agent's own loader reports
        // SUPPRESS_APPD_CLASS even if a property also excludes that loader.
        if (isExcludedAgentLoader(clazz.getClassLoader()))
        {
            return RetransformSupressionStatus.SUPPRESS_APPD_CLASS;
        }
        return shouldClassesFromClassLoaderBeExcluded(clazz.getClassLoader())
                ? RetransformSupressionStatus.SUPPRESS_NON_APPD_CLASS : RetransformSupressionStatus.DO_NOT_SUPPRESS;
    }

    public Instrumentation getInstrumentation()
    {
        return instrumentation;
    }

    public void replaceTransformationRules(Class<?> clazz, List<AClassTransformationRule[]> changedTypeRules)
    {
        List<AClassTransformationRule> classRules = new ArrayList<AClassTransformationRule>();
        for (AClassTransformationRule[] typeRules : changedTypeRules)
        {
            // The per-type arrays are flattened into one list. From then on, this class's name is
            // matched against only these rules rather than the global set.
            classRules.addAll(Arrays.asList(typeRules));
        }
        ruleEngine.replaceRules(clazz.getName(), classRules);
    }

    /**
     * Reading a class's annotations loads their types through its loader, which must not happen
     * to a loader the engine keeps out.
     */
    public boolean isSafeToCallHasAnnotation(Class<?> clazz)
    {
        // A class from the bootstrap loader (a null loader) is never excluded, so its annotations
        // count as readable.
        return !shouldClassesFromClassLoaderBeExcluded(clazz.getClassLoader());
    }

    /**
     * @return whether the application server that sets com.sun.aas.installRoot runs this JVM
     */
    public boolean isGlassfish()
    {
        return System.getProperty("com.sun.aas.installRoot") != null;
    }

    public void setTransformationDisabled(boolean transformationDisabled)
    {
        ruleEngine.setTransformerDisabled(transformationDisabled);
    }

    /**
     * @return null: this engine transforms every class at load, with no deferred (async) BCI
     */
    public IDeferredClassBCIHandler getDeferredClassBCIHandler()
    {
        return null;
    }

    public void timeoutAsyncBCIForClass(String className)
    {
        // Only counts and logs the timeout; nothing is retried here.
        infoProvider.incrementNumTimedOutTransformations(1);
        logger.warn("BCI of class " + className + " timed out");
    }

    public IBCIEngineInfoProvider getInfoProvider()
    {
        return infoProvider;
    }

    /**
     * @return true for the agent's own loader (unless agent classes may be transformed) and for the
     *         loaders whose class is named by an exclude.classes.from.class.loader.* property set to true
     */
    public boolean shouldClassesFromClassLoaderBeExcluded(ClassLoader cl)
    {
        // The property name is the prefix followed by the loader's own class name, so the setting
        // applies to every loader of that class. A null loader is never excluded.
        return isExcludedAgentLoader(cl) || (cl != null && Boolean.getBoolean(
                BCIEngineConstants.EXCLUDE_CLASSES_LOADED_FROM_CLASSLOADER_PROP_NAME_PREFIX + cl.getClass().getName()));
    }

    private boolean isExcludedAgentLoader(ClassLoader cl)
    {
        // Compares by identity with the loader that loaded this service. Turning on agent-class
        // transformation lifts this exclusion at once, because the flag is volatile.
        return cl != null && cl == BCIEngineService.class.getClassLoader() && !agentClassesTransformationEnabled;
    }

    /**
     * @return null: there is no jar of transformed bootstrap classes
     */
    public IBootstrapClassManager getBootstrapClassManager()
    {
        return null;
    }

    public Set<String> getURLClassLoaderClassNamesToUseGetResourceAsStream()
    {
        return StringOperations.parseCommaSeparatedStringAsSet(
                System.getProperty(BCIEngineConstants.FORCE_USE_GETRESOURCEASSTREAM_PROP_NAME));
    }

    public Set<String> getURLClassLoaderClassNamesToAvoidGetResourceAsStream()
    {
        return StringOperations.parseCommaSeparatedStringAsSet(
                System.getProperty(BCIEngineConstants.AVOID_USE_GETRESOURCEASSTREAM_PROP_NAME));
    }

    /**
     * @return null: a class that fails to transform is left as it is, with nothing to abandon
     */
    public IAbandonedClassBCIManager getAbandonedClassBCIManager()
    {
        return null;
    }

    public UnreachableThrowableTestAction isEnableUnreachableThrowTest()
    {
        return unreachableThrowTest;
    }

    /**
     * @return null: no class metadata is kept
     */
    public IClassMetaDataManager getClassMetaDataManager()
    {
        return null;
    }

    public boolean isRetransformCandidate(Class clazz)
    {
        // The public form never forces, so suppressed classes are not candidates.
        return isCandidate(clazz, false);
    }

    private boolean isCandidate(Class<?> clazz, boolean evenIfSuppressed)
    {
        // The JVM's modifiability check comes first, then the runtime excludes, and only then the
        // loader-based suppression, unless evenIfSuppressed skips that last step.
        return instrumentation.isModifiableClass(clazz) && !RuntimeExcludeManager.excludeClass(clazz) && (evenIfSuppressed
                || shouldSuppressClassRetransform(clazz) == RetransformSupressionStatus.DO_NOT_SUPPRESS);
    }

    public void addClassLoadListener(IClassLoadListener classLoadListener)
    {
        // Listeners are kept by the transformer, which is the code that sees class loads.
        transformer.addClassLoadListener(classLoadListener);
    }

    public boolean isAgentClassesTransformationEnabled()
    {
        return agentClassesTransformationEnabled;
    }

    public void setAgentClassesTransformationEnabled(boolean agentClassesTransformationEnabled)
    {
        this.agentClassesTransformationEnabled = agentClassesTransformationEnabled;
    }

    public boolean isClassLoaderReaderDisabled()
    {
        return Boolean.getBoolean(BCIEngineConstants.DISABLE_CLASSLOADER_READER_SYSTEM_PROPERTY_NAME);
    }

    /**
     * Retransforms one of the engine's own classes, so that a JVM whose retransformation fails
     * shows it at start rather than at the first rule.
     */
    public void pingForRetransformInPremain()
    {
        try
        {
            if (isRetransformClassesSupported())
            {
                // retransformClass does not consult the suppression rules, so this loaded class is
                // retransformed regardless of its loader.
                retransformClass(TimeoutWaitingForLockException.class);
            }
        }
        catch (UnableToRetransformException e)
        {
            // A failure is logged and swallowed, so premain goes on and the problem shows in the
            // log at startup.
            e.sendError(logger, "pingForRetransformInPremain()");
        }
    }
}
