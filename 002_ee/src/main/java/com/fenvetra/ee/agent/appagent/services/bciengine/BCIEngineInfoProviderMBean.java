/*
 * Declares what JMX shows of the BCI engine. It offers read-only counters for transformations,
 * retransforms, validation failures, timeouts, abandoned attempts and bootstrap lookups. It also
 * has switches for detail collection and for turning the transformer off, per-class queries,
 * forced retransformation, trace registration and the directory that transformed classes are
 * written to. Getter and setter pairs become attributes; the other methods become operations.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * The JMX view of the BCI engine (public, as JMX requires of a standard MBean interface).
 */
public interface BCIEngineInfoProviderMBean
{
    int getNumberOfTransformedClasses();

    int getNumberOfTransformedMethods();

    int getNumberOfClassesLoaded();

    int getNumberOfClassesRetransformed();

    int getNumberOfValidationFailures();

    int getNumberOfTimedOutTransformations();

    int getNumberOfAbandonedBCIAttempts();

    int getNumberOfFailedRetransforms();

    int getNumberOfBootstrapClassLookups();

    int getNumberOfBootstrapRefreshes();

    int getNumberOfBootstrapClassLoads();

    int getNumberOfBootstrapClassLoadMisses();

    boolean isDetailCollection();

    void setDetailCollection(boolean detailCollection);

    String getTransformedClassNames();

    String getTransformedMethodsForClass(String className);

    boolean isRetransformClassesSupported();

    boolean isSystemExclude(String className);

    boolean isTransformerDisabled();

    void setTransformerDisabled(boolean disable);

    boolean forceRetransform(String className);

    void traceFor(String className);

    String getBCITraceClasses();

    void removeTraceFor(String className);

    String getBCIWriteClassDirectory();

    void setBCIWriteClassDirectory(String directory);
}
