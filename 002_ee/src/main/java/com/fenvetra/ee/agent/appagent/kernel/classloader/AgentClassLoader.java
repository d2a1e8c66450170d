package com.fenvetra.ee.agent.appagent.kernel.classloader;

import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.logging.NoOpLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.SecureClassLoader;

/**
 * The base of the agent's class loaders. A class the platform loader can see (the JDK, and the
 * boot jar on the boot class path) loads parent-first; every other class loads child-first from
 * the agent jar, and from the parent only when the agent jar does not hold it.
 */
public class AgentClassLoader extends URLClassLoader
{
    static {
        registerAsParallelCapable();
    }

    /**
     * Writes warnings to the console: the agent's logging is itself loaded by this loader.
     */
    protected final ILogger logger = new NoOpLogger() {
        public void warn(String msg) {
            Console.out().println("WARN agent class loader: " + msg);
        }

        public void warn(String msg, Throwable throwable) {
            warn(msg + ": " + throwable);
        }
    };

    /**
     * SecureClassLoader.defineClass(String, byte[], int, int, CodeSource), looked up once.
     */
    protected Method defineClassMethod;

    AgentClassLoader(URL[] urls, ClassLoader parent, String agentInstallDir) {
        super(urls, parent);
    }

    AgentClassLoader(URL[] urls, String agentInstallDir) {
        super(urls);
    }

    /**
     * @return ClassLoader.registerAsParallelCapable, which a subclass invokes from its own static
     *         initializer to register itself; null if it cannot be reached
     */
    static Method getRegistrationMethod() {
        try {
            Method method = ClassLoader.class.getDeclaredMethod("registerAsParallelCapable");
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (ClassLoader.getPlatformClassLoader().getResource(name.replace('.', '/') + ".class") != null) {
            return super.loadClass(name, resolve);
        }
        return loadClassParentLast(name, resolve);
    }

    protected Class<?> loadClassParentLast(String className, boolean resolve) throws ClassNotFoundException {
        return loadClassInternal(className, resolve);
    }

    Class<?> loadClassInternal(String className, boolean resolve) throws ClassNotFoundException {
        Class<?> loaded = findLoadedClass(className);
        if (loaded == null) {
            try {
                loaded = findClass(className);
            } catch (ClassNotFoundException e) {
                return super.loadClass(className, resolve);
            }
        }
        if (resolve) {
            resolveClass(loaded);
        }
        return loaded;
    }

    /**
     * @return the version of the agent jar that holds clazz
     */
    public String getAgentVersion(Class<?> clazz) {
        return clazz.getPackage().getImplementationVersion();
    }

    /**
     * Needs java.security opened to this loader's module on Java 9 and later.
     */
    Method getDefineClassMethod() throws NoSuchMethodException {
        Method method = SecureClassLoader.class.getDeclaredMethod("defineClass",
                String.class, byte[].class, int.class, int.class, CodeSource.class);
        method.setAccessible(true);
        return method;
    }

    /**
     * Reads the stream to its end and closes it.
     */
    byte[] convertToByteArray(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
