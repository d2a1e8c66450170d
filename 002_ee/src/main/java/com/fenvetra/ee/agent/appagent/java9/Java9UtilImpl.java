/*
 * Module operations on Java 9 and later: addReadsAndOpens finds the named module in the boot layer
 * and redefines it to read one module and to open packages to another.
 */
package com.fenvetra.ee.agent.appagent.java9;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * IJava9Util on Java 9 and later: module changes go through Instrumentation.redefineModule.
 */
public class Java9UtilImpl implements IJava9Util
{
    private final Instrumentation instrumentation;

    public Java9UtilImpl(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public Object getModuleForClass(Class<?> clazz) {
        return clazz.getModule();
    }

    public void addReadsAndOpens(String moduleName, Class<?> readClass, String[] packages, Class<?> openTo) {
        Optional<Module> module = ModuleLayer.boot().findModule(moduleName);
        // A module absent from the boot layer is left alone.
        if (!module.isPresent()) {
            return;
        }
        Map<String, Set<Module>> opens = new HashMap<String, Set<Module>>();
        for (String pkg : packages) {
            // Each package is opened only to openTo's module.
            opens.put(pkg, Collections.singleton(openTo.getModule()));
        }
        // No exports, uses or provides are added; redefineModule only adds edges and removes none.
        instrumentation.redefineModule(module.get(), Collections.singleton(readClass.getModule()),
                Collections.<String, Set<Module>>emptyMap(), opens,
                Collections.<Class<?>>emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
    }
}
