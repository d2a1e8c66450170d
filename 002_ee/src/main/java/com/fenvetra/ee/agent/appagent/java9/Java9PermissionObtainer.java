package com.fenvetra.ee.agent.appagent.java9;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;

/**
 * Obtains, at the agent's start, what the JDK refuses the agent on Java 9 and later, so that no
 * --add-opens flag is needed: java.lang and java.security are opened to the agent's loaders (they
 * reflect on ClassLoader and SecureClassLoader), and java.base reads the boot class path's module,
 * whose classes the instrumented JDK code calls. The kernel does the same for java.net.http.
 */
public class Java9PermissionObtainer
{
    private static Java9PermissionObtainer instance;

    private final IJava9Util java9Util;

    private Java9PermissionObtainer(IJava9Util java9Util) {
        this.java9Util = java9Util;
    }

    public static synchronized Java9PermissionObtainer getInstance(IJava9Util java9Util) {
        if (instance == null) {
            instance = new Java9PermissionObtainer(java9Util);
        }
        return instance;
    }

    /**
     * @param agentClass a class of the module the JDK packages are opened to
     */
    public void obtainPermissions(Class<?> agentClass) {
        java9Util.addReadsAndOpens("java.base", JavaAgentBootExtension.class,
                new String[] {"java.lang", "java.security"}, agentClass);
    }
}
