package com.fenvetra.ee.util.collections.bounded;

import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentVolatileLongImpl;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.logging.NoOpLogger;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.IAgentVolatileLong;
import com.fenvetra.ee.util.system.SystemUtils;

/**
 * This class provides utility methods for enforcing bounds.
 * <p/>
 * Note that this class is not synchronized internally and will have to be externally synchronized.
 *
 */
public class SharedBoundsEnforcer
{
    // Defines the minimum amount of time between generating warnings in milliseconds.
    private static final long MINIMUM_TIME_BETWEEN_WARNINGS = 1000L * 60L * 2L; // 2 minutes

    /**
     * Logger used until a real one is set with setLogger.
     */
    private static final ILogger NOOP_LOGGER = new NoOpLogger();
    /**
     * Static and read only in the constructor, so only enforcers created after setBoundsMonitor
     * are registered.
     */
    private static IBoundsMonitor boundsMonitor;
    private ILogger logger = NOOP_LOGGER;

    /**
     * This is the value for the upper limit used if the Instance creating this reference does so with not specifying a size. 
     */
    
    public static final int DEFAULT_UPPER_LIMIT = 500;
    
    /**
     * This is the value for the bounds policy used if the Instance creating this reference does so with not specifying a policy. 
     */    
	public static final BoundsPolicy DEFAULT_POLICY = BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY;

	/**
	 * This can be set to a bounds policy that overrides all others. For example, if
	 * you are debugging and want a test to fail fast, you could force this
	 * policy to be this
	 */
	private static BoundsPolicy overridePolicy;

    /**
     * This is an array of all the available bounds policies.
     */
	private static final BoundsPolicy[] allPolicies;

	/**
	 * This block must stay above the one that reads the system property: static initializers run
	 * in text order, and parseBoundsPolicyString iterates allPolicies.
	 */
	static
	{
		allPolicies = EnumHelper.getValues(BoundsPolicy.class);
	}

	/**
	 * If this property is set to the name of a policy, that policy overrides
	 * the policy of every enforcer.
	 */
	private static final String DEFAULT_POLICY_PROP_NAME = "com.appdynamics.bounded.collections.default.policy";

	private static final int MIN_UPPER_LIMIT_FOR_WARNING = 10;

	// Must be volatile, since setNewLimit() can change these, and it is not
	// synchronized
	protected volatile int upperLimit;

	// Used to warn when collection reaches warn limit (when set up for that)
	protected volatile int warnLimit;

	/**
	 * Unbuffered limit as passed in; setNewLimit compares against this, not the buffered
	 * upperLimit.
	 */
	protected volatile int specifiedLimit;

    /**
     * This is the policy applied when the collection cannot be kept within
     * its upper limit. It can be changed with setNewPolicy.
     */
    protected BoundsPolicy policy;

	// These are used by warnUpperLimitExceeded and checkCapacity, so we only warn occasionally
	private volatile boolean upperLimitExceededMessageIssued;
	private volatile boolean warningIssued;
	private volatile boolean shouldIssue80PercentWarning;

    /**
     * The collection that this instance is guarding against growing too big.
     */
	protected final IBoundedCollection collection;

    /**
     * An instance of a class that implements the ICustomAction interface for
     * having a special action executed.
     */
    protected final ICustomAction action;
    /**
     * Stays 0 until setBufferPct is called, so limits computed in the constructor carry no buffer.
     */
    private float bufferPct = 0;

	// Throttles the debug message logged after a resize of this enforcer's collection.
	private final IAgentVolatileLong timeOfLastResizeMessage = new AgentVolatileLongImpl();
	private IAgentVolatileLong timeOfLastWarningMessage = new AgentVolatileLongImpl();
	
	//used when an RuntimeExceptionForBoundsExceeded is set to be thrown
	//we can keep reusing this same Exception because the stacktrace is not going to be needed.
	private RuntimeException runtimeExceptionForBoundsExceeded = null;

	static
	{
		// We override the global bounds policy from the System properties here
		String defaultPolicyString = SystemUtils.getProperty(DEFAULT_POLICY_PROP_NAME);
		if (defaultPolicyString != null)
		{
			// A value that matches no policy name parses to null, which leaves the override unset.
			overridePolicy = parseBoundsPolicyString(defaultPolicyString);
		}
	}

    /**
     * This static method sets the monitor that every enforcer created afterwards
     * is registered with.
     */
    public static void setBoundsMonitor(IBoundsMonitor newBoundsMonitor)
    {
    	boundsMonitor = newBoundsMonitor;
    }

    /**
     * This constructor can only be called from subclasses of this class and from this package.  When
     * using this constructor, the default policy is assumed
     */
    protected SharedBoundsEnforcer(IBoundedCollection collection, int upperLimit)
    {
		this(collection, upperLimit, DEFAULT_POLICY, null);
	}

    /**
     * Constructor
     *
     * @param collection     - the collection to be bounded
     * @param upperLimit     - the max number of items the attached collection can hold before needing to take an action
     * @param policy         - the BoundsPolicy that is used to inform the {@link IBoundedCollection} that it should take appropriate action before taking on another entry.
     *                       For example, the {@link BoundsPolicy#EXCEPTION_IF_BOUND_EXCEEDED} might be used
     *                       by a collection that can only grow to a certain number of elements before discarding oldest entries or throwing an exception.
     */
    public SharedBoundsEnforcer(IBoundedCollection collection, int upperLimit, BoundsPolicy policy)
    {
    	this(collection, upperLimit, policy, null);
    }

    /**
     * Constructor
     *
     * @param collection     - the collection to be bounded
     * @param upperLimit     - the max number of items the attached collection can hold before needing to take an action
     * @param policy         - the BoundsPolicy that is used to inform the {@link IBoundedCollection} that it should take appropriate action before taking on another entry.
     *                       For example, the {@link BoundsPolicy#EXCEPTION_IF_BOUND_EXCEEDED} might be used
     *                       by a collection that can only grow to a certain number of elements before discarding oldest entries or throwing an exception.
     * @param action         - the ICustomAction instance if our policy is to call an action - if the ICustomAction is not needed then it is ok for this to be null
     */
    public SharedBoundsEnforcer(IBoundedCollection collection, int upperLimit, BoundsPolicy policy, ICustomAction action)
    {
    	// Note: we set the specifiedLimit first, (this is as passed in), then the
    	// actual limit, which is a buffer higher.   These fields are volatile
    	// because they can get changed later.
    	specifiedLimit = upperLimit;
    	// bufferPct is still 0 here, so upperLimit starts equal to specifiedLimit.
    	this.upperLimit = calculateTrueUpperLimit(upperLimit);
    	
        this.policy = policy;
        this.collection = collection;
        this.action = action;
        shouldIssue80PercentWarning = false; // default is false
        
        // A null policy fails here with a NullPointerException, before the enforcer is registered.
        if ((policy.equals(BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED)) && (this.action) == null)
        {
            throw new IllegalArgumentException("ICustomAction is null while policy is set to " + BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED);
        }
        setWarnLimit();
        // Registered last, so the monitor sees the limits, policy and warn limit already set.
        registerWithMonitor(this);
    }

    /**
     * Use this method if you want to record log messages. We don't always.
     *
     * @param logger
     *              The logger to use.
     */
    public void setLogger(ILogger logger)
    {
        // A null argument falls back to the no-op logger, so logger is never null.
        if (logger != null) {
            this.logger = logger;
        }
        else  // fall back to the no-op logger
        {
            this.logger = NOOP_LOGGER;
        }
    }

    /**
     * @return the upper limit used when executing the bounds policy
     */
    public int getUpperLimit()
    {
        return this.upperLimit;
    }

    /**
     * @return the bounds policy;
     */
    public BoundsPolicy getPolicy()
    {
        return this.policy;
    }
    /**
     * @return the action for the {@link SharedBoundsEnforcer} to execute. Note that this
     * may be set to null if no action is defined.
     */
    public ICustomAction getAction()
    {
    	return this.action;
    }
    /**
     * @return the collection that this {@link SharedBoundsEnforcer} is bounding.	
     */
    public IBoundedCollection getCollection()
    {
    	return this.collection;
    }
    /**
     * This sets a new bounds policy, unless it is null or the same as the current one.
     * @param newPolicy the new bounds policy
     */
    public void setNewPolicy(BoundsPolicy newPolicy)
    {
    	// Enums are singletons, so identity comparison is enough.
    	if ((newPolicy != null) && (newPolicy != this.policy))	// Don't do anything if there's a null or unchanged policy
    	{
    		this.policy = newPolicy;
    	}
    }

    /**
     * This method will suggest a new upper limit for the collection.  This will be reflected
     * upon the action taken by the collection depending on the current {@link BoundsPolicy}
     * @param newLimit the new suggested limit for the collection
     */
    public void setNewLimit(int newLimit)
    {
    	// Note that we store and use calculateTrueUpperLimit(), which is a buffered
    	// version of the value passed in
      if (newLimit != this.specifiedLimit)
      {
          // An unchanged specified limit returns early, even if the buffered limit would now
          // differ.
          specifiedLimit = newLimit;
    	    final int newCalculatedLimit = calculateTrueUpperLimit(newLimit);
    	    newActualLimitDefined(newCalculatedLimit);
      }
    }

    /**
     * We have a new limit, with bounds buffer applied.  We may need to change
     * our upperLimit, resize the collection, etc.
     * @param newActualLimit   The new calculated limit, the limit passed in
     * plus the bounds buffer
     */
    private void newActualLimitDefined(final int newActualLimit)
    {

        // Only a lower limit shrinks the collection, and not under WARN_IF_BOUND_EXCEEDED, which
        // only warns when the size is above the new limit. An equal or higher limit clears the
        // exceeded flag so the warning can fire again.
        if (newActualLimit < this.upperLimit)
        {
            // Only when lowering the limit: shrink the collection, or just warn
            // if the policy is to warn
            if (this.policy != BoundsPolicy.WARN_IF_BOUND_EXCEEDED)
            {
                this.collection._resize(newActualLimit);
            }
            else
            {
                if (this.collection.getCurrentSize() > newActualLimit)
                {
                	// notify we have exceeded the collection
                	warnUpperLimitExceeded(this.getPolicyToUse());
                }
            }
        }
        else
        {
        // If the upper limit is being increased, we want re-warning
        this.upperLimitExceededMessageIssued = false;
        }
        
        // Assigned after any resize; the 80% warn limit is then recomputed from the new value.
        this.upperLimit = newActualLimit;
        this.setWarnLimit();
    }
    
    // we allow the bounds buffer (which defines how much extra space we should
    // allocate for growth before resizing the collection) to change after
    // we started collecting
    public void setBufferPct(float bufferPct)
    {
    	// The limit is recomputed even when the percentage is unchanged. A negative value lowers
    	// it below the specified limit.
    	this.bufferPct = bufferPct;
    	
    	final int newCalculatedLimit = calculateTrueUpperLimit(specifiedLimit);
    	newActualLimitDefined(newCalculatedLimit);
    }

    /**
     * This protected method will issue a warning to the log if the limit is exceeded and a message
     * hasn't been issued yet, at most once per throttle period.
     *
     * @return true, if we issued a message this time around
     */
    protected boolean warnUpperLimitExceeded(BoundsPolicy policy)
    {	
    	//boolean to say if we warned or not.
    	boolean bReturn = false;
        
        // Check that the warning has not been issued & logger is not null
        if (!upperLimitExceededMessageIssued && logger != null)
        {
            // We use an instance throttle here
            final long currentTime = ClockUtils.getCurrentTime();
            // The exceeded warning is throttled per instance to one every two minutes, separately
            // from the resize debug message.
            final long timeSinceLastWarning = currentTime - this.timeOfLastWarningMessage.get();
            
            if (timeSinceLastWarning > MINIMUM_TIME_BETWEEN_WARNINGS) {
                // The suffix depends on the effective policy (override included), not on the
                // policy argument.
                this.logger.warn(this.toString() + " has exceeded maximum size of " + Integer.toString(this.upperLimit) + " entries." +
                    (this.getPolicyToUse() == BoundsPolicy.WARN_IF_BOUND_EXCEEDED ? "" : "  New element not added"));
                bReturn = true;
                // Set the flags and warn 
                this.upperLimitExceededMessageIssued = true;
                this.timeOfLastWarningMessage.set(currentTime);
            }
        }
        return bReturn;
    }

    /**
     * Checks that room is available to add some # of items to the collection.
     *
     * @param numToAdd number of additional items expected to be added to collection.
     * @return returns true if check passed.
     * @throws RuntimeException if precheck fails and {@link BoundsPolicy#EXCEPTION_IF_BOUND_EXCEEDED} is in effect.
     */
    public boolean checkCapacity(int numToAdd)
    {
    	boolean bReturn = true;	
    	
    	BoundsPolicy policy = this.getPolicyToUse();
    	boolean capacityExceeded = false;
    	
    	int currentSize = this.collection.getCurrentSize();
    	if (currentSize + numToAdd > upperLimit)
    	{
    		// Prior to this, we try to resize the collection to be at 80% of the upper limit to make room for the new item
    		this.collection._resize((upperLimit * 80 / 100) - numToAdd);

    		currentSize = this.collection.getCurrentSize();

            if (logger != null && logger.isDebugEnabled())
            {
                // Generate this message at most once per time period (2 minutes) for this instance.
                final long currentTime = ClockUtils.getCurrentTime();
                final long timeSinceLastResizeMessage = currentTime - this.timeOfLastResizeMessage.get();
                if(timeSinceLastResizeMessage > MINIMUM_TIME_BETWEEN_WARNINGS)
                {
                	this.logger.debug("SharedEnforcer " + this.toString() + " has called _resize() method. Collection size is now " + Integer.toString(currentSize));
                	this.timeOfLastResizeMessage.set(currentTime);
                }
            }

            // The policy applies only if the collection is still too full after the resize
            // attempt.
            if (currentSize + numToAdd > upperLimit)
    		{
    			// If we have resized the collection and the collection is still too big, apply the policy.
    			this.warnUpperLimitExceeded(policy);
    			
    			switch(policy)
                {
                    case SILENT_FAIL_BOUND_EXCEEDED :
                        bReturn = false;
                        break;
                    case EXCEPTION_IF_BOUND_EXCEEDED :
                    {
                    	
                    	// Built once and rethrown on every later overflow, so its stack trace
                    	// always shows the first throw site.
                    	if(this.runtimeExceptionForBoundsExceeded == null) {
	                    	final Exception bee = new BoundsExceededException("Capacity of collection exceeded");
	                    	this.runtimeExceptionForBoundsExceeded = new RuntimeException(bee.getMessage(), bee);
                    	}
                    	throw this.runtimeExceptionForBoundsExceeded;
                    }
                    // No break: this falls through into the empty WARN case, and either way
                    // checkCapacity returns true.
                    case CALL_ACTION_IF_BOUND_EXCEEDED :
                    {
                        action.aboveCapacity(collection);
                    }
                    case WARN_IF_BOUND_EXCEEDED:
                    {
                    	/* nothing to do, this case is just here so we don't 
                    	 * need to repeat this code at the top for type 
                    	 * WARN_IF_BOUND_EXCEEDED return true
                    	 */
                    }
                }
    			// Set for every policy that did not throw, which suppresses the 80% warning below.
    			capacityExceeded = true;
    		}
    	}
		
    	// Do an 80% warning
		if(!capacityExceeded && shouldIssue80PercentWarning && 
				(upperLimit >= MIN_UPPER_LIMIT_FOR_WARNING) && 
				(collection.getCurrentSize() + numToAdd >= warnLimit))
		{
			// Issued once, then suppressed until a call lands in the else branch below.
			if(!warningIssued && logger != null) {				
			   logger.warn("Warning - " + toString() + " has exceeded 80% maximum size of " + Integer.toString(upperLimit) + " entries.");
			   warningIssued = true;
			}
		
		}
		else
		{
			// Runs whenever the 80% branch is not taken, including after an overflow. Clearing
			// upperLimitExceededMessageIssued here leaves the two-minute timer as the real
			// throttle on the exceeded warning.
			warningIssued = false;
			upperLimitExceededMessageIssued = false;
		}
		
    	return bReturn;
    }
    
    /**
     * @return the override policy if one is set, otherwise the BoundsPolicy for this collection.
     */
    public BoundsPolicy getPolicyToUse()
    {
    	// The override is static and applies to every enforcer. It comes from the system property
    	// or setOverridePolicy.
    	return overridePolicy != null ? overridePolicy : this.policy;
    }
    
    /**
     * This protected static method is used by this class for converting a {@link java.lang.String} into a {@link BoundsPolicy}.
     * This takes a {@link java.lang.String} and, if it matches the {@link java.lang.String} representation of a
     * {@link BoundsPolicy}, will return the policy object representation of that String.  This method will return
     * null if the {@link java.lang.String} policy passed is not a valid policy.
     * @param policy the {@link java.lang.String} representation of a bounds policy
     * @return the {@link BoundsPolicy} representation of the {@link java.lang.String} policy
     */
    protected static BoundsPolicy parseBoundsPolicyString(String policy)
    {
    	BoundsPolicy returnObject = null;
    	
    	for(BoundsPolicy nextPolicy:allPolicies)
    	{
    		// Exact, case-sensitive match on the enum's toString; a null string would throw a
    		// NullPointerException.
    		if(policy.equals(nextPolicy.toString()))
    		{
    			returnObject = nextPolicy;
    			break;
    		}
    	}
    	return returnObject;
    }

    /**
     * Sets the warning limit at 80% of the upper limit.
     */
    private void setWarnLimit() {
		// Integer arithmetic: 500 gives 400 and 7 gives 5. upperLimit * 80 fits in an int only up
		// to 26,843,545.
		warnLimit = (upperLimit * 80) / 100;
	}
    
    /**
     * This static method registers the {@link SharedBoundsEnforcer} with the {@code IBoundsMonitor},
     * if one has been set.
     * <p>
     * 
     * @param boundsEnforcer The {@code SharedBoundsEnforcer} instance that will be registered.
     */
    private static void registerWithMonitor(SharedBoundsEnforcer boundsEnforcer) {
        if(SharedBoundsEnforcer.boundsMonitor != null) {
            // Passes the enforcer to the monitor while the constructor is still running.
            SharedBoundsEnforcer.boundsMonitor.registerCollection(boundsEnforcer);
        }
	}
    
    /**
     * This method is used to set whether or not the 80% warning should be issued.
     * @param shouldIssue80PercentWarning boolean - should the 80% warning be issued?
     */
    public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning) {
    	this.shouldIssue80PercentWarning = shouldIssue80PercentWarning;
    }
    
    /**
     * This is the property name that we can use as a possible hint to the system for performance
     * tuning. Null if not relevant
     */
    public String getBoundsPropertyName()
    {
    	// the base class references no property name
    	return null;
    }
    
    /**
     * This is the name of an external service the collection is making use of. Null if not relevant
     */
    public String getBoundsServiceName()
    {
    	// the base class references no service
    	return null;
    }
    
    
    /**
     * This method, given an upper limit, returns what the true upper limit should be calculating in the bufferPct
     * @param definedUpperLimit the defined upper limit for the collection
     * @return the calculated upper limit for the collection
     */
    private int calculateTrueUpperLimit(int definedUpperLimit) {
    	// The buffer fraction is truncated toward zero. 100 with 0.25 gives 125; 15 with 0.1 gives
    	// 16.
    	return definedUpperLimit + (int)(definedUpperLimit * bufferPct);
    }
    
    /**
     * This can be called to override all policies and set a default policy, for example
     * fast fail, to aid in easier debug.  This is static, because it is not really
     * a dynamic thing.
     * @param newPolicy
     */
    protected static void setOverridePolicy(BoundsPolicy newPolicy)
    {
    	overridePolicy = newPolicy;
    }

	/*
	 * Present the enforcer as a string naming the class of the bounded collection.
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Used as the subject of every warning and debug message, so messages name the bounded
		// collection's class.
		sb.append("BoundsEnforcer for collection ").append(ReflectionUtilityCommon.getName(this.collection.getClass()));

		return sb.toString();
	}
}
