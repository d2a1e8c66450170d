package com.fenvetra.ee.agent.appagent.kernel.boot;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.logging.NoOpLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Container class for objects that need to be accessed by services loaded with the boot classloader.
 *
 */
public class JavaAgentBootExtension implements IJavaAgentBootExtension, DoNotObfuscate {

    private ILogger logger = new NoOpLogger();

    /**
     * Volatile so that the unlocked null check in getInstance sees a fully constructed object once
     * it is published.
     */
    private static volatile IJavaAgentBootExtension instance;

    private volatile IJavaAgent javaAgent;
    private volatile IBootServiceProvider bootServiceProvider;

    // A log directory that will be used to locate the correct
    // DTD file for the agent.
    private volatile File loggingDirectory;

    /**
     * @return the current instance, creating a new JavaAgentBootExtension if none has been set yet.
     */
    public static IJavaAgentBootExtension getInstance() {
        // Fast path without locking. getInstanceSync checks again under the class lock, so
        // concurrent first calls still create only one instance.
        if(instance == null)
        {
            getInstanceSync();
        }

        // Reads the field again rather than using the result of getInstanceSync, so a replacement
        // made by setInstance is what gets returned.
        return instance;

    }

    private synchronized static IJavaAgentBootExtension getInstanceSync()
    {
        if(instance == null)
        {
            instance  =  new JavaAgentBootExtension();
        }

        return instance;

    }

    /**
     * Replaces the current instance.
     * @param instance - the instance to use
     */
    public synchronized static void setInstance(IJavaAgentBootExtension instance) {
        // Uses the same class lock as getInstanceSync, so a replacement cannot interleave with
        // lazy creation.
        JavaAgentBootExtension.instance = instance;
    }

    /**
     * @return the IJavaAgent, or null if none has been set
     */
    public IJavaAgent getJavaAgent() {
        return javaAgent;
    }

    public void setJavaAgent(IJavaAgent javaAgent) {
        this.javaAgent = javaAgent;
    }


    /**
     * This provides an input stream for the DTD available on disk
     * for the log4j XML configuration by looking in the current
     * log directory.
     *
     * @return input stream to DTD on disk or null if not found
     */
    public InputStream getDTDInputStream() {
        // Try to open the log4j DTD in the log directory
        File dtdFile = new File(loggingDirectory, "log4j.dtd");
        try {
            FileInputStream fis = new FileInputStream(dtdFile);
            // The caller owns the returned stream and must close it.
            return fis;
        } catch (Exception e) {
            logger.error(String.format("Unable to provide InputStream for DTD file %s %s", dtdFile, e), e);

        }
        // Null when the file is missing or cannot be opened.
        return null;
    }

    public ITransactionMonitorBase getTransactionMonitor() {
        // Null until setBootServiceProvider has been called.
        if(bootServiceProvider!=null){
            return bootServiceProvider.getTransactionMonitor();
        }
        return null;
    }


    public IBootServiceProvider getBootServiceProvider() {
        return bootServiceProvider;
    }

    public void setBootServiceProvider(IBootServiceProvider bootServiceProvider) {
        this.bootServiceProvider = bootServiceProvider;
    }

    public Service getServiceForName(String name) {
        return bootServiceProvider!=null ? bootServiceProvider.getServiceForName(name) : null;
    }

    public boolean isJava9orGreater() {
        return JavaVersionUtil.isJava9orHigher();
    }

    public boolean isJava8() {
        return JavaVersionUtil.isJava8();
    }

    public static boolean isInitialized(){
        boolean bReturn = false;

        // Checks the concrete class. An instance installed through setInstance with another
        // implementation always reports false.
        if(instance instanceof JavaAgentBootExtension){
            JavaAgentBootExtension jabe = (JavaAgentBootExtension)instance;
            // Needs both a java agent and one that reports itself initialized.
            bReturn = jabe.javaAgent !=null && jabe.javaAgent.isInitializedInstance();
        }

        return bReturn;

    }

    public boolean isInPreMain() {
        if (bootServiceProvider != null) {
            return bootServiceProvider.isInPreMain();
        }
        return false;
    }

    public boolean isRunningAtJVMInit() {
        if (bootServiceProvider != null) {
            return bootServiceProvider.isRunningAtJVMInit();
        }

        return false;
    }
}
