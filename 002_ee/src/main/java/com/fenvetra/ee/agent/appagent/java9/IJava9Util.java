package com.fenvetra.ee.agent.appagent.java9;

/**
 * The module operations of Java 9 and later, kept behind an interface so the agent also runs on
 * older JVMs.
 */
public interface IJava9Util
{
    /**
     * @return the java.lang.Module of clazz, or null before Java 9
     */
    Object getModuleForClass(Class<?> clazz);

    /**
     * Lets the JDK module moduleName read the module of readClass and opens its packages to the
     * module of openTo. Does nothing when the runtime has no such module.
     */
    void addReadsAndOpens(String moduleName, Class<?> readClass, String[] packages, Class<?> openTo);
}
