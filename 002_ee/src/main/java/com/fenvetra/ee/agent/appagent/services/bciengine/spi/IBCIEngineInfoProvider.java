/*
 * Receives the BCI engine's running statistics as increments: int for counts and long for times.
 * It also records which methods of each class were modified, answers which classes are traced, and
 * turns BCI metrics on or off.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.ModifiedMethods;

/**
 * The BCI engine's side of its info provider: counters, the record of modified classes and the
 * classes to trace.
 */
public interface IBCIEngineInfoProvider
{
    void incrementNumClassesTransformed(int incr);

    void incrementNumMethodsTransformed(int incr);

    void incrementNumClassesLoaded(int incr);

    void incrementNumClassesRetransformed(int incr);

    void incrementNumValidationFailures(int incr);

    void incrementNumTimedOutTransformations(int incr);

    void incrementAbandonedBCICount(int incr);

    void incrementFailedRetransformRequest(int incr);

    /**
     * Four counters of bootstrap class handling: lookups, refreshes, loads and load misses.
     */
    void incrementNumberOfBootstrapClassLookups(int incr);

    void incrementNumberOfBootstrapRefreshes(int incr);

    void incrementNumberOfBootstrapClassLoads(int incr);

    void incrementNumberOfBootstrapClassLoadMisses(int incr);

    void incrementTransformationTime(long incr);

    void incrementNonTransformationTime(long incr);

    void incrementBackgroundTransformationTime(long incr);

    void incrementTimeToCreateMetaData(long incr);

    void incrementTimeToPurgeMetaData(long incr);

    void incrementTimeToReadClassFiles(long incr);

    /**
     * @param className the internal ('/') class name
     */
    void defineModifiedClassAndMethods(String className, ModifiedMethods modifiedMethods);

    /**
     * isTracingEnabledForAnyClass answers for all classes at once, so a caller can skip this
     * per-class question when that answer is false.
     */
    boolean isTracingEnabledFor(String className);

    boolean isTracingEnabledForAnyClass();

    void enableBCIMetric(boolean enable);
}
