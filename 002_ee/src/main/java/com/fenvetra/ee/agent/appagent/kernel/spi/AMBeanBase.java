package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.management.ManagementFactory;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Base of the agent's standard MBeans, registered in the platform MBean server under
 * "com.fenvetra:type=" + getMBeanTypeName().
 */
public abstract class AMBeanBase
{
    protected final IADLogger logger;

    protected AMBeanBase(IADLogger logger)
    {
        this.logger = logger;
    }

    protected abstract String getMBeanTypeName();

    /**
     * Registers this MBean, replacing one registered earlier under the same name.
     */
    public void registerMBean()
    {
        try
        {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("com.fenvetra:type=" + getMBeanTypeName());
            if (server.isRegistered(name))
            {
                server.unregisterMBean(name);
            }
            server.registerMBean(this, name);
        }
        catch (Exception e)
        {
            logger.warn("Could not register MBean " + getMBeanTypeName(), e);
        }
    }
}
