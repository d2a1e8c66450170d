package com.fenvetra.ee.agent.appagent.java9;

/**
 * IJava9Util before Java 9: there are no modules.
 */
public class Java9StubUtilImpl implements IJava9Util
{
    public Object getModuleForClass(Class<?> clazz) {
        return null;
    }

    public void addReadsAndOpens(String moduleName, Class<?> readClass, String[] packages, Class<?> openTo) {
    }
}
