/*
 * Counts bytecode-transformation events in volatile int fields that JMX getters read, and forwards
 * every count increment to whichever metric holder is currently selected, either the agent holder
 * or a no-op one. Time increments go only to that holder. When detail collection is on, it records
 * each class's modified methods in a lazily created map and renders them as newline-separated
 * text. It also keeps a lazily created set of slash-form class names to trace. Retransform,
 * exclusion, transformer-disable and class-write-directory calls are delegated to the engine
 * service.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.AMBeanBase;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineInfoProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BCIEngineInfoProvider extends AMBeanBase implements BCIEngineInfoProviderMBean,
        IBCIEngineInfoProvider {

	private final IBCIEngineService bciEngineService;
	/**
	 * The counters are volatile so the getters can read them without a lock; all writes go through
	 * synchronized increment methods, so two concurrent += updates are not lost.
	 */
	private volatile int numClassesTransformed;
	private volatile int numMethodsTransformed;
	private volatile int numClassesLoaded;
	private volatile int numClassesRetransformed;
	private volatile int numValidationFailures;
    private volatile int numTimedOutTransformations;
    private volatile int numAbandonedBCI;
    private volatile int numFailedRetransforms;

    private volatile int numBootstrapLookups;
    private volatile int numBootstrapRefreshes;
    private volatile int numBootstrapClassLoads;
    private volatile int numBootstrapClassLoadMisses;

    /**
     * Only this object is ever stored as a value in classesToTrace, which lets isTracingEnabledFor
     * test membership with a reference comparison.
     */
    private static final Boolean TRUE = true;

    /**
     * Gates defineModifiedClassAndMethods; while false, nothing is recorded and the JMX text
     * methods return a fixed notice instead of data.
     */
    private volatile boolean detailCollection;

    // ModifiedMethods has the method name and signature and the interceptor names that modify the method
    private volatile ConcurrentHashMap<String, ModifiedMethods> mapOfModifiedClassesAndMethods;
    /**
     * Stays null until the first traceFor call; keys are class names with '/' separators, whatever
     * form the caller passed.
     */
    private volatile ConcurrentHashMap<String, Boolean> classesToTrace;
    private final IBCIEngineMetricHolder agentBCIMetricHolder;
    private final IBCIEngineMetricHolder noOpMetricHolder = new NullBCIEngineMetricHolder();
    /**
     * The field initializer picks the no-op holder, but the constructor replaces it with the agent
     * holder, so metrics are recorded from the start until enableBCIMetric(false) is called.
     */
    private IBCIEngineMetricHolder metricHolderInUse = noOpMetricHolder;
    
	BCIEngineInfoProvider(IBCIEngineService bciEngineService, IBCIEngineMetricHolder agentBCIMetricHolder, IADLogger logger) {
		super(logger);
		this.bciEngineService = bciEngineService;
		this.agentBCIMetricHolder = agentBCIMetricHolder;
		this.metricHolderInUse = agentBCIMetricHolder;
	}

	public int getNumberOfTransformedClasses() {
		return numClassesTransformed;
	}

	public int getNumberOfTransformedMethods() {
		return numMethodsTransformed;
	}

	public int getNumberOfClassesLoaded() {
		return numClassesLoaded;
	}

	public int getNumberOfClassesRetransformed() {
		return numClassesRetransformed;
	}

	public int getNumberOfValidationFailures() {
		return numValidationFailures;
	}

	public int getNumberOfTimedOutTransformations() {
		return numTimedOutTransformations;
	}

    public int getNumberOfAbandonedBCIAttempts() {
        return numAbandonedBCI;
    }

    public int getNumberOfFailedRetransforms() {
        return numFailedRetransforms;
    }

    public int getNumberOfBootstrapClassLookups() {
        return numBootstrapLookups;
    }

    public int getNumberOfBootstrapRefreshes() {
        return numBootstrapRefreshes;
    }

    public int getNumberOfBootstrapClassLoads() {
        return numBootstrapClassLoads;
    }

    public int getNumberOfBootstrapClassLoadMisses() {
        return numBootstrapClassLoadMisses;
    }
    @Override
    protected String getMBeanTypeName()
    {
        return "BCIEngineInfoProvider";
    }


    /**
     * The local count and the holder are updated together under this object's lock; for example, a
     * count of 5 with incr 3 becomes 8 and the holder receives 3.
     */
    public synchronized void incrementNumClassesTransformed(int incr) {
		this.numClassesTransformed += incr;
		metricHolderInUse.incrementClassTransforms(incr);
	}

	public synchronized void incrementNumMethodsTransformed(int incr) {
		this.numMethodsTransformed += incr;
		metricHolderInUse.incrementMethodTransforms(incr);
	}

	public synchronized void incrementNumClassesLoaded(int incr) {
		this.numClassesLoaded += incr;
		metricHolderInUse.incrementClassLoads(incr);
	}

	public synchronized void incrementNumClassesRetransformed(int incr) {
		this.numClassesRetransformed += incr;
		metricHolderInUse.incrementClassReTransformed(incr);
	}

	public synchronized void incrementNumValidationFailures(int incr) {
		this.numValidationFailures += incr;
		metricHolderInUse.incrementValidationFailure(incr);
	}

	public synchronized void incrementNumTimedOutTransformations(int incr) {
		this.numTimedOutTransformations += incr;
		metricHolderInUse.incrementTransformationTimeout(incr);
	}
    @Override
    public synchronized void incrementAbandonedBCICount(int incr) {
        numAbandonedBCI += incr;
        metricHolderInUse.incrementAbandonedBCIs(incr);
    }
    @Override
    public synchronized void incrementFailedRetransformRequest(int incr) {
        numFailedRetransforms += incr;
        metricHolderInUse.incrementFailedRetransformRequests(incr);
    }
    @Override
    public synchronized void incrementNumberOfBootstrapClassLookups(int incr) {
        numBootstrapLookups += incr;
        metricHolderInUse.incrementBootstrapClassLookups(incr);
    }
    @Override
    public synchronized void incrementNumberOfBootstrapRefreshes(int incr) {
        numBootstrapRefreshes += incr;
        metricHolderInUse.incrementBootstrapClassRefreshes(incr);
    }
    @Override
    public synchronized void incrementNumberOfBootstrapClassLoads(int incr) {
        numBootstrapClassLoads += incr;
        metricHolderInUse.incrementBootstrapClassLoads(incr);
    }
    @Override
    public synchronized void incrementNumberOfBootstrapClassLoadMisses(int incr) {
        numBootstrapClassLoadMisses += incr;
        metricHolderInUse.incrementBootstrapClassLoadMisses(incr);
    }

    /**
     * Transformation times are not kept locally and are not synchronized; they reach only the
     * selected holder, so they are dropped while the no-op holder is in use.
     */
    @Override
    public void incrementTransformationTime(long incr) {
        metricHolderInUse.incrementTransformTime(incr);
    }
    @Override
    public void incrementNonTransformationTime(long incr) {
        metricHolderInUse.incrementNonTransformTime(incr);
    }
    @Override
    public void incrementBackgroundTransformationTime(long incr) {
        // Each call counts as one background transformation and adds its elapsed time, so the
        // holder can derive an average; the same pair pattern is used for metadata creation, purge
        // and class file reads.
        metricHolderInUse.incrementNumberBackgroundTransformations(1);
        metricHolderInUse.incrementBackgroundTransformationTime(incr);
    }

    @Override
    public void incrementTimeToCreateMetaData(long incr) {
        metricHolderInUse.incrementNumberOfMetaDataCreated(1);
        metricHolderInUse.incrementTimeToCreateMetaData(incr);
    }

    @Override
    public void incrementTimeToPurgeMetaData(long incr) {
        metricHolderInUse.incrementNumberOfPurgeMetaDataOperations(1);
        metricHolderInUse.incrementTimeToPurgeMetaData(incr);
    }

    @Override
    public void incrementTimeToReadClassFiles(long incr) {
        metricHolderInUse.incrementNumberOfClassFileReads(1);

        metricHolderInUse.incrementTimeToReadClassFiles(incr);
    }

    public boolean isDetailCollection() {
        return detailCollection;
    }

    /**
     * Switching off empties the map but keeps the map object, so switching on again reuses it
     * rather than creating a new one.
     */
    public void setDetailCollection(boolean newDetailCollection) {
        this.detailCollection = newDetailCollection;
        if(!detailCollection && mapOfModifiedClassesAndMethods != null) {
            //stop collecting and reset
            mapOfModifiedClassesAndMethods.clear();
        }
    }
    @Override
    public void defineModifiedClassAndMethods(String className, ModifiedMethods modifiedMethods)
    {
        if(detailCollection) {
            
            //initialize
            if(mapOfModifiedClassesAndMethods == null) {
                // Double-checked creation: the volatile field lets other threads see the fully
                // built map, and the lock ensures that only one map is created when several
                // threads race on the first call.
                synchronized(this) {
                        if(mapOfModifiedClassesAndMethods == null) {
                            mapOfModifiedClassesAndMethods = new ADConcurrentHashMap<String,ModifiedMethods>();
                       }
                }
            }    
            // A later definition for the same class name replaces the earlier one.
            mapOfModifiedClassesAndMethods.put(className, modifiedMethods);
        }
    }

/* Outgoing JMX accessor methods */

    public String getTransformedClassNames() {
      StringBuilder sb = new StringBuilder();
      if(!detailCollection) {
         sb.append("BCIEngineInfoProvider not in detail mode - no information available");
      } else {
          if(mapOfModifiedClassesAndMethods == null || mapOfModifiedClassesAndMethods.size() == 0) {
              sb.append("No classes transformed");
          } else {
              Set<String> classNames = mapOfModifiedClassesAndMethods.keySet();
              for (String nextClassName : classNames) {
                if(sb.length() >0) {
                    sb.append("\n");
                }
                // Keys are shown with dots; for example, "com/x/Foo" is listed as "com.x.Foo".
                sb.append(nextClassName.replace('/','.'));
              }
          }
      }
            
      return sb.toString();
    }

    public String getTransformedMethodsForClass(String className) {
        StringBuilder sb = new StringBuilder();
        if(!detailCollection) {
           sb.append("BCIEngineInfoProvider not in detail mode - no information available");
        } else {
            ModifiedMethods modifiedMethods = mapOfModifiedClassesAndMethods == null ? null
                    : mapOfModifiedClassesAndMethods.get(className.replace('.','/'));
            if(modifiedMethods == null) {
                sb.append(String.format("No modified methods for class %s",className));
            } else {
                String[][] instrumentedMethods = modifiedMethods.getModifiedMethodsAsArray();
                for(String[] nextMethod : instrumentedMethods) {
                    if(sb.length() > 0) {
                        sb.append("\n");
                    }
                    // Each entry in the array is name then signature; with interceptors a and b, a
                    // line reads like "run,()V modified by: a,b".
                    sb.append(nextMethod[0]).append(',').append(nextMethod[1]);
                    String[] interceptors = modifiedMethods.getModifyingInterceptorsForMethod(nextMethod[0],nextMethod[1]);
                    if(interceptors != null && interceptors.length > 0) {
                        sb.append(" modified by: ");               
                        for(int i=0; i<interceptors.length; i++) {
                            if (i>0) {
                                sb.append(',');
                            }
                            sb.append(interceptors[i]);
                        }
                    }
                }
            }
        }
          
        return sb.toString();      
    }

    @Override
    public boolean isRetransformClassesSupported() {
        return bciEngineService.isRetransformClassesSupported();
    }
    @Override
    public boolean isSystemExclude(String className) {
         return bciEngineService.getTransformationRuleEngine().isSystemExclude(className);
    }

    @Override
    public boolean isTransformerDisabled() {
        return bciEngineService.getTransformationRuleEngine().isTransformerDisabled();
    }
    
    @Override
    public void setTransformerDisabled(boolean disable) {
        bciEngineService.getTransformationRuleEngine().setTransformerDisabled(disable);
    }


    @Override
    public boolean forceRetransform(String className)
    {
        try {
            // The service takes dotted names, so slash form is converted; a retransform failure is
            // logged and reported as false instead of thrown.
            return bciEngineService.retransformClassNames(className.replace('/','.'));
        } catch (UnableToRetransformException e) {
            logger.error(String.format("Exception %s caught in forceRetransform() for class %s",e,className),e);
            return false;
        }
 
    }

    @Override
    public void traceFor(String className) {
        // Called only for its side effect of creating classesToTrace, so the next line never sees
        // null.
        getClassesToTrace();
        // putIfAbsent leaves an existing entry unchanged, so tracing the same class twice has no
        // further effect.
        classesToTrace.putIfAbsent(className.replace('.','/'),TRUE);
    }

    @Override
    public String getBCITraceClasses() {
        String returnString = "No classes to trace";
        if(classesToTrace != null) {
          returnString = StringOperations.convertToCommaSeparateString(classesToTrace.keySet());  
        }
        return returnString;
    }

    @Override
    public void removeTraceFor(String className) {
        if(classesToTrace != null) {
            // Before any traceFor call the set is null, and removal is then a no-op.
            classesToTrace.remove(className.replace('.','/'));
        }
    }


    @Override
    public boolean isTracingEnabledFor(String className) {
        boolean bReturn = false;
        if(classesToTrace != null) {
            // A missing key gives null, which is not TRUE, so the result is false.
            bReturn = (classesToTrace.get(className.replace('.','/')) == TRUE);
        }
        return bReturn; 
    }

    private ConcurrentHashMap<String, Boolean> getClassesToTrace() {

        if(classesToTrace == null) {
            synchronized(this) {
                    if(classesToTrace == null) {
                        classesToTrace = new ADConcurrentHashMap<String,Boolean>();
                   }
            }
        }
        return classesToTrace;
    }

    @Override
    public boolean isTracingEnabledForAnyClass() {
        return (classesToTrace != null && classesToTrace.size() != 0);
    }

    @Override
    public String getBCIWriteClassDirectory() {
        // The transformer can be null, and then the getter returns null and the setter does
        // nothing.
        IByteCodeTransformer transformer = bciEngineService.getClassFileTransformer();
        if (transformer != null)
          return transformer.getBCIWriteClassDirectory();
        else
          return null;
    }

    @Override
    public void setBCIWriteClassDirectory(String directory) {
        IByteCodeTransformer transformer = bciEngineService.getClassFileTransformer();
        if (transformer != null)
            transformer.setBCIWriteClassDirectory(directory);
      }

      @Override
      public void enableBCIMetric(boolean enable){
          // Only the holder is swapped; the local counters in this object keep counting in both
          // modes.
          if(!enable){
              metricHolderInUse = noOpMetricHolder;
          } else {
              metricHolderInUse = agentBCIMetricHolder;
          }

      }


    public void hotDisable(){
      // Always acts on the agent holder, even while the no-op holder is the one in use.
      agentBCIMetricHolder.hotDisable();
    }
}
