/*
 * Takes the BCI engine's statistics as agent metrics, with each method adding its argument to one
 * metric: counts as int, times as long.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Where the BCI engine's statistics go as agent metrics.
 */
public interface IBCIEngineMetricHolder
{
    void incrementClassTransforms(int count);

    void incrementMethodTransforms(int count);

    void incrementClassLoads(int count);

    void incrementClassReTransformed(int count);

    void incrementValidationFailure(int count);

    void incrementTransformationTimeout(int count);

    void incrementAbandonedBCIs(int count);

    void incrementFailedRetransformRequests(int count);

    void incrementBootstrapClassLookups(int count);

    void incrementBootstrapClassRefreshes(int count);

    void incrementBootstrapClassLoads(int count);

    void incrementBootstrapClassLoadMisses(int count);

    void incrementTransformTime(long time);

    void incrementNonTransformTime(long time);

    /**
     * Some work is counted twice: a number of operations, and their total time in the matching
     * time method. This holds for background transformations, metadata creation, metadata purges
     * and class file reads.
     */
    void incrementNumberBackgroundTransformations(int count);

    void incrementBackgroundTransformationTime(long time);

    void incrementNumberOfMetaDataCreated(int count);

    void incrementTimeToCreateMetaData(long time);

    void incrementNumberOfPurgeMetaDataOperations(int count);

    void incrementTimeToPurgeMetaData(long time);

    void incrementNumberOfClassFileReads(int count);

    void incrementTimeToReadClassFiles(long time);

    /**
     * Unlike every other method here, hotDisable takes no value.
     */
    void hotDisable();
}
