package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoadListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.IAbandonedClassBCIManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.IBootstrapClassManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.IByteCodeTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaDataManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.IDeferredClassBCIHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.TimeoutWaitingForLockException;
import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassTransformationCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;

import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Agent service that owns class transformation and retransformation, rule lookup, and related
 * class bookkeeping.
 */
public interface IBCIEngineService extends IAgentService {


    /**
     *  Returns the loaded inbuilt byte code transformer for the BCI Engine
     */
    IByteCodeTransformer getClassFileTransformer();

    /**
     * Retransforms all loaded classes for the Agent Main that have
     * matching rules in the transformation registry.
     *
     * @return true on success
     */
    boolean retransformClassesForAgentMain();

    /**
     * Retransform a set of classes.
     *
     * @param classes
     *            the set of class objects that are to be retransformed.
     *
     * @return boolean whether the retansformation succeeded
     */
    boolean retransformClass(Class<?>... classes) throws UnableToRetransformException;

    /**
     * Retransform a set of classes.
     *
     * @param callback
     *            ClassTransformationCallback that should be notified when the Class has been successfully transformed.
     * @param classes
     *            the set of class objects that are to be retransformed.
     *
     * @return boolean whether the retansformation succeeded
     */
    boolean retransformClass(ClassTransformationCallback callback, Class<?>... classes) throws UnableToRetransformException;

    /**
     * Retransform a set of classes by name
     *
     * @param classNames
     *            Name of classes to retransform.
     * @return boolean whether the retansformation succeeded
     *
     * @throws UnableToRetransformException
     */
    boolean retransformClassNames(String... classNames) throws UnableToRetransformException;

    /**
     * Retransform a set of classes by name
     *
     * @param callback
     *            ClassTransformationCallback that should be notified when the Class has been successfully transformed.
     * @param classNames
     *            Name of classes to retransform.
     *
     * @return boolean whether the retansformation succeeded
     *
     * @throws UnableToRetransformException
     */
    boolean retransformClassNames(ClassTransformationCallback callback, String... classNames) throws UnableToRetransformException;

    /**
     * Retransform a set of classes based on the rules that have been added or removed.
     *
     * @param addedRules Set of added rules.
     * @param removedRules Set of removed rules.
     * @param forceRetransform Whether to force the retransformation
     *
     * @return whether the retransformation succeeded or not.
     *
     * @throws UnableToRetransformException
     */
    boolean retransformClassesForRule(Set<AClassTransformationRule> addedRules, Set<AClassTransformationRule> removedRules, boolean forceRetransform) throws UnableToRetransformException;

    /**
     * Retransform a set of classes based on the rules that have been added or removed.
     *
     * @param callback
     *            ClassTransformationCallback that should be notified when the Class has been successfully transformed.
     * @param addedRules Set of added rules.
     * @param removedRules Set of removed rules.
     * @param forceRetransform Whether to force the retransformation
     *
     * @return whether the retransformation succeeded or not.
     *
     * @throws UnableToRetransformException
     */
    boolean retransformClassesForRule(ClassTransformationCallback callback, Set<AClassTransformationRule> addedRules, Set<AClassTransformationRule> removedRules, boolean forceRetransform) throws UnableToRetransformException;

    /**
     * Gets the Transformation Rule Engine associated with the BCI Engine
     */
    ITransformationRuleEngine getTransformationRuleEngine();

    /**
     * Returns whether the JSON based rules are disabled
     */
    boolean isJSONRulesDisabled();

    /**
     * Returns whether the XML based rules are disabled
     */
    boolean isXMLRulesDisabled();

    /**
     * Returns whether the BCI engine Config is enabled for batch retransformation
     */
    boolean isEnableBatchRetransformation();

    /**
     * Returns the retransformBatchSize for the BatchRetransform Config.
     */
    int getRetransformBatchSize();

    /**
     * Returns whether class retransformation is supported by the JVM.
     *
     * @return boolean whether the JVM has support for the retransformation
     */
    boolean isRetransformClassesSupported();

    /**
     * Returns whether class redefinition is supported by the JVM.
     *
     * @return boolean whether the JVM has redefineclasses support or not.
     */
    boolean isRedefineClassesSupported();

    /**
     * Returns the loaded classes corresponding to the given class name.
     *
     * @param className
     *            the class name to look up.
     * @return the set of Class objects corresponding to the loaded
     *         classname.
     */
    Set<Class> getClassesByName(String className);



    /**
     * Adds all the classes and their entries loaded at this point in time to
     * the inputted Map classNameToClassObject.
     *
     * @param classNameToClassObject
     *            the map to be populated with the ClassName to
     *            ClassObjectReference.
     */
    void getClassObjects(Map<String, Class> classNameToClassObject);

    /**
     * Gets the max limit on no of classes to be reported in
     * ClasesLoadedsnapshotdata.
     * @return int
     */
    int getMaxLimitOnNoOfClassesReported();

    /**
     * Gets the max limit on no of methods to be reported in
     * ClasesLoadedsnapshotdata.
     * @return int
     */
    int getMaxLimitOnNoOfMethodsReported();

    /**
     * Is class look ahead enabled for a given class
     * @param className
     * @return true if class look ahead is enabeld for the class
     */
    boolean isClassLookAheadEnabledForClass(String className);

    /**
     * Decides whether retransformation of a particular class should be suppressed.
     * @param clazz
     * @return the suppression status for the class
     */
    RetransformSupressionStatus shouldSuppressClassRetransform(Class<?> clazz);

    /**
     * Returns instrumentation object
     */
    Instrumentation getInstrumentation();

    /**
     * Put the newly generated structure of transformation rules into the TransformationRuleEngine cache.
     *
     * @param clazz             - a load-time class
     * @param changedTypeRules  - a list of arrays of transformation rules to replace the rules that exist in the cache for this class.
     */
    void replaceTransformationRules(Class<?> clazz, List<AClassTransformationRule[]> changedTypeRules);

    /**
     * Undocumented. It is a per-class check that returns a boolean.
     */
    boolean isSafeToCallHasAnnotation(Class<?> clazz);

    /**
     * Are we on GlassFish?
     * @return boolean
     */
    boolean isGlassfish();

    /**
     * Enables or disables transformation.
     * @param transformationDisabled
     */
    void setTransformationDisabled(boolean transformationDisabled);

    /**
     * The Async BCI handler object
     */
    IDeferredClassBCIHandler getDeferredClassBCIHandler();

    /**
     * Times out the asynchronous BCI for the given class
     * @param className
     */
    void timeoutAsyncBCIForClass(String className);

    /**
     * Three-way result of shouldSuppressClassRetransform. The two SUPPRESS values separate which
     * kind of class caused the suppression.
     */
    public enum RetransformSupressionStatus {
        DO_NOT_SUPPRESS,
        SUPPRESS_APPD_CLASS,
        SUPPRESS_NON_APPD_CLASS
    };

    /**
     * Returns information provider for BCIEngine
     * @return information provider for BCIEngine
     */
    IBCIEngineInfoProvider getInfoProvider();
    
    /**
     * Should the classes from classloader be excluded?
     * @param cl The class loader that loaded class attempting to transform
     * @return true if classes are to be excluded
     */
    boolean shouldClassesFromClassLoaderBeExcluded(ClassLoader cl);

    /**
     * Get the bootstrap class manager (wrapper for bootstrap transformation jar)
     * @return IBootstrapClassManager
     */
    IBootstrapClassManager getBootstrapClassManager();
    

    /**
     * Both sets hold class-loader class names as strings, not Class objects.
     */
    Set<String> getURLClassLoaderClassNamesToUseGetResourceAsStream();

    Set<String> getURLClassLoaderClassNamesToAvoidGetResourceAsStream();
    
    IAbandonedClassBCIManager getAbandonedClassBCIManager();

    /**
     * Three possible actions, returned by isEnableUnreachableThrowTest.
     */
    enum UnreachableThrowableTestAction {IGNORE, EXCEPTION, CORRECT}

    /**
     * Despite the "is" prefix, this returns one of three actions rather than a boolean.
     */
    UnreachableThrowableTestAction isEnableUnreachableThrowTest();
    
    IClassMetaDataManager getClassMetaDataManager();


    /**
     * Checks whether a class can be retransformed and thus predicts whether
     * retransforming that class would result in an UnmodifiableClassException.
     *
     * @param clazz
     * @return true if the class can safely be retransformed
     */
    boolean isRetransformCandidate(Class clazz) throws TimeoutWaitingForLockException;

    /**
     * Adds a class load listener to the Class transformation interceptor
     * @param classLoadListener
     */
    void addClassLoadListener(IClassLoadListener classLoadListener);

    /**
     * Getter paired with setAgentClassesTransformationEnabled below.
     */
    boolean isAgentClassesTransformationEnabled();

    void setAgentClassesTransformationEnabled(boolean agentClassesTransformationEnabled);

    boolean isClassLoaderReaderDisabled();

    void pingForRetransformInPremain();
}
