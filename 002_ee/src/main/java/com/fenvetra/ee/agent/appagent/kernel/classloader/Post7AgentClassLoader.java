package com.fenvetra.ee.agent.appagent.kernel.classloader;

import java.lang.reflect.Method;
import java.net.URL;

public class Post7AgentClassLoader extends AgentClassLoader {

    /**
     * Returned by getIBMBootClassLoaderFieldNames.
     */
    private static final String[] BOOT_CLASSLOADER_FIELD_NAMES = {"bootstrapClassLoader"};
    // Private fields.
    //

    /**
     * If we have to obtain a class loading lock, this is the method for doing so.
     */
    private Method getClassLoadingLockMethod;


    // Lifecyle methods.
    //
    static {
        // Register the Agent Class Loader
        Method method = getRegistrationMethod();
        // A null method means nothing is registered. Failures are only printed, so class
        // initialization still completes.
        if (method != null) {
            try {
                method.invoke(null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    Post7AgentClassLoader(URL[] urls, ClassLoader parent, String agentInstallDir) {
        super(urls, parent, agentInstallDir);
    }

    Post7AgentClassLoader(URL[] urls, String agentInstallDir) {
        super(urls, agentInstallDir);
    }





    // Overridden methods.
    //
    /** {@inheritDoc} */
    @Override
    protected Class<?> loadClassParentLast(String className, boolean resolve) throws ClassNotFoundException {
        // Load under the per-class loading lock so concurrent loads of the same class are serialized.
        // ClassLoader.getClassLoadingLock returns a per-name object when the loader is registered
        // as parallel capable, and otherwise the loader itself.
        Object classLoadingLock = adGetClassLoadingLock(className);
        synchronized (classLoadingLock) {
            return loadClassInternal(className, resolve);
        }
    }


    /**
     * Obtain a class loading lock via ClassLoader.getClassLoadingLock( args ), which is called reflectively
     * because it is not accessible here.
     * @param className fully qualified name of the class to load
     * @throws ClassNotFoundException unable to obtain a class loading lock
     * @return an Object to lock on while loading the class
     */
    Object adGetClassLoadingLock(String className) throws ClassNotFoundException {
        try {
            if ( getClassLoadingLockMethod == null  ) {
                /*
                Concurrent threads may both find the method unset and look it up; each stores the same method,
                so this is harmless.
                */

                // Reflectively find and save a reference to getClassLoadingLock(String); setAccessible() is needed
                // because the method is not public.
                Method newGetClassLoadingLockMethod = ClassLoader.class.getDeclaredMethod("getClassLoadingLock", String.class);
                newGetClassLoadingLockMethod.setAccessible(true);
                getClassLoadingLockMethod = newGetClassLoadingLockMethod;
            }
            // Invoked on this loader, so the lock belongs to this instance.
            return getClassLoadingLockMethod.invoke(this, className);
        } catch (Throwable t) {
            // Every failure, including a refused setAccessible, surfaces as
            // ClassNotFoundException, which is the type loadClass callers expect.
            logger.warn("Exception caught : " + t.toString() + " attempting to obtain class loading lock for class " + className, t);
            throw new ClassNotFoundException("Cannot load class " + className
                    + " because unable to obtain class loading lock", t);
        }
    }

    protected String[] getIBMBootClassLoaderFieldNames() {
        return BOOT_CLASSLOADER_FIELD_NAMES;
    }
}
