/*
 * Implements each metric callback with an empty body, so counts, timings and hot disabling cost
 * nothing and keep no state. BCIEngineService hands one to its info provider, which can then
 * report metrics without checking for a missing holder. Because nothing is stored, anything that
 * reads metrics back gets no data from this holder.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;

/**
 * A metric holder that drops everything.
 */
public class NullBCIEngineMetricHolder implements IBCIEngineMetricHolder
{
    public void incrementClassTransforms(int count) {}

    public void incrementMethodTransforms(int count) {}

    public void incrementClassLoads(int count) {}

    public void incrementClassReTransformed(int count) {}

    public void incrementValidationFailure(int count) {}

    public void incrementTransformationTimeout(int count) {}

    public void incrementAbandonedBCIs(int count) {}

    public void incrementFailedRetransformRequests(int count) {}

    public void incrementBootstrapClassLookups(int count) {}

    public void incrementBootstrapClassRefreshes(int count) {}

    public void incrementBootstrapClassLoads(int count) {}

    public void incrementBootstrapClassLoadMisses(int count) {}

    public void incrementTransformTime(long time) {}

    public void incrementNonTransformTime(long time) {}

    public void incrementNumberBackgroundTransformations(int count) {}

    public void incrementBackgroundTransformationTime(long time) {}

    public void incrementNumberOfMetaDataCreated(int count) {}

    public void incrementTimeToCreateMetaData(long time) {}

    public void incrementNumberOfPurgeMetaDataOperations(int count) {}

    public void incrementTimeToPurgeMetaData(long time) {}

    public void incrementNumberOfClassFileReads(int count) {}

    public void incrementTimeToReadClassFiles(long time) {}

    /**
     * Also a no-op, since there is nothing here to switch off.
     */
    public void hotDisable() {}
}
