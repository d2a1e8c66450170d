/*
 * Dagger module that, when constructed with the JVM's Instrumentation, picks one IJava9Util
 * implementation by the running Java version. It supplies that implementation, and a
 * Java9PermissionObtainer built from it, to injection.
 */
package com.fenvetra.ee.agent.appagent.java9;

import com.fenvetra.ee.agent.util.JavaVersionUtil;

import dagger.CustomImpl;
import dagger.DotNetExclude;
import dagger.Module;
import dagger.Provides;

import java.lang.instrument.Instrumentation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Module
@Singleton
@CustomImpl
public class Java9Module {

    private final IJava9Util java9Util;

    @Inject
    public Java9Module(Instrumentation instrumentation) {
        // Decided once per module instance. On a JVM older than 9 the stub implementation is used,
        // and the Instrumentation is not passed to it.
        if (JavaVersionUtil.isJava9orHigher()) {
            this.java9Util = new Java9UtilImpl(instrumentation);
        } else {
            this.java9Util = new Java9StubUtilImpl();
        }
    }

    @Provides @DotNetExclude public IJava9Util getJava9Util(){
        return this.java9Util;
    }

    @Provides @Singleton @DotNetExclude public Java9PermissionObtainer getJava9PermissionObtainer() {
        // Passes the same IJava9Util instance that getJava9Util returns.
        return Java9PermissionObtainer.getInstance(getJava9Util());
    }
}
