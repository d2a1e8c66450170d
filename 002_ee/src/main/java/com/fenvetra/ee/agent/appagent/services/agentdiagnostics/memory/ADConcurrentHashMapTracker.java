package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.memory;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scheduled task that samples ADConcurrentHashMap's instance tracker on each run, computes map and
 * entry counts, and logs them.
 */
public class ADConcurrentHashMapTracker implements IAgentRunnable
{

  /** Used to send output to a Singularity frame logger */
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.diagnostics.ADConcurrentHashMapTracker");

  //Time interval for scheduling the map tracker
  public static int SCHEDULE_INTERVAL_SEC = 60;
  public static boolean  DEFAULT_ENABLED = true;

  //Statistics observed for each run
  private int lastNMaps;
  private int lastAverageMapEntries;
  private int lastTotalEntries;
  private double nMapDelta;


  @Override
  public void run()
  {
    // Clears the per-run totals so each run counts entries from zero, while lastNMaps survives to
    // serve as the previous sample for nMapDelta.
    reset();
    //Check the weak reference list kept by ADConcurrentHashMap and calculate the results
    ConcurrentHashMap<WeakReference<ADConcurrentHashMap>, Object> instanceTracker = ADConcurrentHashMap.getInstanceTracker();
    
    // The size is read once here, but maps can still be created or collected while the loop below
    // runs, so the totals may not match this count exactly.
    int currentSize = instanceTracker.size();
    // Change in map count per second over one interval. For example, 100 maps last run and 160 now
    // with a 60 s interval gives 1.0. On the first run lastNMaps is 0, so the whole count is
    // divided by the interval.
    nMapDelta = (double)(currentSize - lastNMaps)/SCHEDULE_INTERVAL_SEC;
    lastNMaps = currentSize;
    Iterator<WeakReference<ADConcurrentHashMap>> iter = instanceTracker.keySet().iterator(); // ConcurrentHashMap to Weak Reference maps
    while (iter.hasNext()) {
      WeakReference<ADConcurrentHashMap> weakToProcess = iter.next();
      ADConcurrentHashMap toProcess = weakToProcess.get();
      //Caution: the referenced map may be null if GC'ed during this iteration
      if(toProcess!=null) {
        lastTotalEntries = lastTotalEntries + toProcess.size();
        // Integer division by the tracker's live size, which still counts references whose map was
        // collected. For example, 30 entries over 4 references gives 7.
        lastAverageMapEntries = lastTotalEntries/instanceTracker.size();
      }
    }
    logStatistics();
  }

  // lastNMaps is kept so that the next run can compute nMapDelta
  private void reset()
  {
    lastTotalEntries = 0;
    lastAverageMapEntries = 0;
  }

  public int getLastNMaps() {
    return lastNMaps;
  }

  public int getLastAverageMapEntries() {
    return lastAverageMapEntries;
  }

  public int getLastTotalEntries() {
    return lastTotalEntries;
  }

  public double getnMapDelta() {
    return nMapDelta;
  }

  private void logStatistics()
  {
    logger.info("***** ADConcurrentHashMapTracker Stats *****");
    logger.info("Total number of maps: "+lastNMaps);
    logger.info("Total number of entries: "+lastTotalEntries);
    logger.info("Average number of entries in each map: "+lastAverageMapEntries);
  }

}
