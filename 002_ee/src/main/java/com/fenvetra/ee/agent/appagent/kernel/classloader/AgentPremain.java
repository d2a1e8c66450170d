package com.fenvetra.ee.agent.appagent.kernel.classloader;

import com.fenvetra.ee.agent.appagent.java9.Java9Module;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.io.Console;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;

/**
 * The agent's entry point (the jar's Premain-Class). It obtains the Java 9+ permissions the
 * loaders need, creates the agent class loader over the agent jar and starts the kernel through
 * it. Only the loaders, the Java 9 classes and the boot classes are loaded by the system loader.
 */
public class AgentPremain
{
    static final String KERNEL_CLASS = "com.fenvetra.ee.agent.appagent.kernel.JavaAgent";

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        try {
            new Java9Module(instrumentation).getJava9PermissionObtainer().obtainPermissions(AgentPremain.class);

            File agentJar = new File(AgentPremain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            URL[] urls = {agentJar.toURI().toURL()};
            ClassLoader parent = ClassLoader.getSystemClassLoader();
            AgentClassLoader loader = JavaVersionUtil.isJava9orHigher()
                    ? new Post9AgentClassLoader(urls, parent, agentJar.getParent())
                    : new Post7AgentClassLoader(urls, parent, agentJar.getParent());

            Class<?> kernel = loader.loadClass(KERNEL_CLASS);
            Object javaAgent = kernel.getConstructor().newInstance();
            kernel.getMethod("start", Instrumentation.class, String.class, String.class)
                    .invoke(javaAgent, instrumentation, agentArgs, loader.getAgentVersion(AgentPremain.class));
        } catch (Throwable t) {
            // The application goes on without the agent.
            Console.out().println("The agent could not start: " + t);
            t.printStackTrace(Console.out());
        }
    }
}
