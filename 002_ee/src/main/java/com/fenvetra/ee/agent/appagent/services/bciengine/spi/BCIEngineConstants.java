/*
 * Holds configuration property names for the bytecode engine along with default values for some of
 * them. It also holds the ASM API level and a per-class retransform limit. The names come in two
 * styles: hyphenated names and dotted names, and some settings have both forms.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import org.objectweb.asm.Opcodes;

public class BCIEngineConstants {

    /**
     * The hyphenated names from here down to the transform-time limits are service-style property
     * keys.
     */
    public static final String UNREGISTER_TRANSFORMER = "unregister-classfile-transformer";
    public static final String DISABLE_TRANSFORMER = "disable-classfile-transformer";
    public static final String REGISTER_FOR_RETRANSFORM = "register-for-retransform";
    public static final String ENABLE_JSON = "enable-json-bci-rules";
    public static final String ENABLE_XML = "enable-xml-bci-rules";
    public static final String EXCLUDE_INTERCEPTORS = "exclude-interceptors";
    public static final String PRINT_INSTRUCTIONS = "print-instructions";
    public static final String BCI_LOG_CONFIG = "bci-log-config";
    public static final String ENABLE_BCI_LOG_ANALYZER = "enable-bci-log-analyzer";
    public static final String ENABLE_BATCH_RETRANSFORMATION = "enable-batch-retransformation";
    public static final String RETRANSFORMATION_BATCH_SIZE = "retransformation-batch-size";
    public static final String CALL_INTERCEPTOR_WITH_PRIVILEGED_ACTION = "enable-interceptors-for-security";
    public static final String TRANSFORM_IN_BACKGROUND_THREAD = "transform-in-background-thread";
    public static final String TRANSFORM_THREAD_POOL_SIZE = "transform-thread-pool-size";
    public static final String MAX_CONCURRENT_BACKGROUND_TRANSFORMS = "max-concurrent-background-transforms";
    public static final String MAX_BACKGROUND_TRANSFORM_TIME = "background-transform-max-time";

    /**
     * The non-bootstrap counterpart of the background transform time limit; its default is set
     * separately below.
     */
    public static final String MAX_BACKGROUND_TRANSFORM_TIME_NON_BOOTSTRAP = "background-transform-max-time-non-bootstrap";
    public static final String MAX_TRANSFORMATIONS_PER_INTERCEPTOR = "max-transformation-per-interceptor";
    public static final String ENABLE_CLASS_MEMORY_CHECK_BEFORE_RETRANSFORM = "enable-class-memory-check-before-retransform";
    public static final String CLASS_MEMORY_AVAILABLE_IN_MB_BEFORE_RETRANSFORM = "class-memory-available-in-mb-before-retransform";
    public static final String DISABLE_CLASS_VERIFICATION = "disable-class-verification";
    public static final String SHOULD_INLINE_PROP_NAME = "should-inline-interceptors";
    public static final String ADDITIONAL_SERVLET_REQUEST_CLASSES = "additional-servlet-request-classes";
    public static final String DISABLE_RETRANSFORMATION = "bciengine-disable-retransformation";
    /**
     * ASM API level 9; this constant has to be at least the level needed by the class files being
     * read.
     */
    public static final int ASM_API = Opcodes.ASM9;
    public static final String MAX_TIME_FOR_BACKGROUND_TRANSFORMATIONS = "max.background.transformation.time";
    
    public static final String INFO_PROVIDER_DETAIL = "bciengine-info-provider-detail";
    
    /**
     * This is a prefix, not a full property name; complete keys are formed by appending a suffix
     * to it.
     */
    public static final String EXCLUDE_CLASSES_LOADED_FROM_CLASSLOADER_PROP_NAME_PREFIX = "exclude.classes.from.class.loader.";

    public static final String FORCE_USE_GETRESOURCEASSTREAM_PROP_NAME = "force.use.get.resource.as.stream.class.loaders";


    /**
     * Pairs with the property above: one names class loaders that must use getResourceAsStream,
     * the other names those that must avoid it.
     */
    public static final String AVOID_USE_GETRESOURCEASSTREAM_PROP_NAME= "avoid.use.get.resource.as.stream.class.loaders";
    
    public static final String ENABLE_BCI_METRICS = "enable-bci-metrics";

    public static final String DO_BACKGROUND_TRANSFORM_ON_GLASSFISH = "appdynamics.allow.background.transform.on.glassfish";
    
    /**
     * Default size of the transform thread pool, paired by name with transform-thread-pool-size.
     */
    public static final int DEFAULT_TRANSFORM_THREAD_POOL_SIZE = 5;
    /**
     * Default number of classes per retransformation batch, paired by name with
     * retransformation-batch-size.
     */
    public static final int DEFAULT_RETRANSFORMATION_BATCH_SIZE = 5;
    /**
     * Expressed in seconds: 120 means background transforms may run for two minutes.
     */
    public static final int DEFAULT_TIME_TO_RUN_BACKGROUND_TRANSFORMS_IN_SECS = 120;
    /**
     * Also in seconds: non-bootstrap background transforms get 15 seconds, much shorter than the
     * 120 above.
     */
    public static final int DEFAULT_TIME_TO_RUN_NON_BOOTSTRAP_BACKGROUND_TRANSFORMS_IN_SECS = 15;
    /**
     * Written as 5 * 1000, which is 5000 milliseconds, or five seconds. Unlike the two values
     * above, it is not in seconds.
     */
    public static final long DEFAULT_MAX_TIME_TO_WAIT_FOR_BACKGROUND_TRANSFORMS = 5 * 1000; // in ms


    /**
     * Caps how many times one class may be retransformed: five attempts per class.
     */
    public static final int RETRANSFORM_ATTEMPT_LIMIT_PER_CLASS = 5;

    public static final String ENABLE_UNREACHABLE_THROW_PROP_NAME = "enable-unreachable-throw-test";

    /**
     * From here on, most names are dotted, system-property style keys rather than the hyphenated
     * service keys above.
     */
    public static final String BCI_CLASS_LOOKAHEAD_PROPERTY = "appdynamics.bciengine.class.lookahead";
    public static final String DUMP_CALL_STACK_ON_LOAD_PROP = "appdynamics.bciengine.dump.call.stack.on.load";
    public static final String EXCLUDE_EARLY_RULE_APPLIERS_PROPERTY = "appdynamics.bciengine.disable.early.rule.appliers";
    public static final String DISABLE_INFO_PROVIDER_MBEAN_PROPERTY = "appdynamics.bciengine.disable.info.provider.mbean";
    public static final String DISABLE_GLASSFISH_CLASSLOADER_SUPPRESSION = "appdynamics.disable.glassfish.classloader.suppression";
    public static final String MAX_CLASSES_LIMIT_ON_CLASSMETHOD_SERVICE_PROPERTY_NAME = "classmethodservice.max.no.of.classes.reported";
    public static final String MAX_METHODS_LIMIT_ON_CLASSMETHOD_SERVICE_PROPERTY_NAME = "classmethodservice.max.no.of.methods.reported";
    /**
     * Defaults for the two class-method service limits named just above: at most 1000 classes and
     * 300 methods reported.
     */
    public static final int MAX_CLASSES_LIMIT_ON_CLASSMETHOD_SERVICE_DEFAULT = 1000;
    public static final int MAX_METHODS_LIMIT_ON_CLASSMETHOD_SERVICE_DEFAULT = 300;
    /**
     * Default cap of 500 transformations for each interceptor, paired by name with
     * max-transformation-per-interceptor.
     */
    public static final int MAX_TRANSFORMATIONS_PER_INTERCEPTOR_DEFAULT = 500;

    public static final String ENABLE_AGENT_CLASSES_TRANSFORM_ENABLED = "appdynamics.bciengine.enable.agent.transformation";

    /**
     * The same setting has a system-property form and a service-property form, dotted and
     * hyphenated respectively.
     */
    public static final String DISABLE_CLASSLOADER_READER_SYSTEM_PROPERTY_NAME = "disable.classloader.reader";
    public static final String DISABLE_CLASSLOADER_READER_SERVICE_PROPERTY_NAME = "disable-classloader-reader";

    /**
     * This pair follows the same pattern, dotted for the system property and hyphenated for the
     * service property.
     */
    public static final String EXCLUDE_NONCLASSTYPE_CHECK_FOR_TRANSFORMATION_SYSTEM_PROPERTY_NAME = "exclude.nonclasstype.for.transformation";
    public static final String EXCLUDE_NONCLASSTYPE_CHECK_FOR_TRANSFORMATION_SERVICE_PROPERTY_NAME = "exclude-nonclasstype-for-transformation";

}
