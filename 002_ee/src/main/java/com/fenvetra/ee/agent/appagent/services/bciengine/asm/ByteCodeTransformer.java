/*
 * Instruments classes as the JVM loads or retransforms them. The JVM calls transform for each
 * class. It counts first loads, tells the listeners, drops excluded classes and looks up the rules
 * by dotted name. Interceptor and identification rules go through ClassTransformer into a
 * LoaderClassWriter. Custom rules then go through the shared trap transformer, which gets the
 * first pass's bytes, or the original bytes when that pass changed nothing. Each change is counted
 * in the info provider and, if a directory is set, written to disk. A null result tells the JVM to
 * keep the bytes it passed in, and every failure ends that way.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoadListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.IByteCodeTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationTracker;
import com.fenvetra.ee.agent.appagent.services.bciengine.ModifiedMethods;
import com.fenvetra.ee.agent.appagent.services.bciengine.RuntimeExcludeManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.ClassAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.EnclosingMethodAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassIdentificationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineInfoProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The BCI engine's ClassFileTransformer: matches each class against the rules and rewrites it
 * through ClassTransformer for interceptor rules, then through MethodInvocationTrapTransformer for
 * trap and argument-replacement rules.
 */
public class ByteCodeTransformer implements IByteCodeTransformer, ClassFileTransformer
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.ByteCodeTransformer");

    private final IBCIEngineService engineService;
    private final TransformationRuleEngine ruleEngine;
    private final MethodInvocationTrapTransformer trapTransformer;
    /**
     * Listeners can be added while other threads iterate this list in transform, without locking.
     */
    private final List<IClassLoadListener> classLoadListeners = new CopyOnWriteArrayList<IClassLoadListener>();
    /**
     * Volatile, so a directory set on one thread is seen by the threads that transform classes;
     * null turns writing off.
     */
    private volatile String bciWriteClassDirectory;

    public ByteCodeTransformer(IBCIEngineService engineService, TransformationRuleEngine ruleEngine)
    {
        this.engineService = engineService;
        this.ruleEngine = ruleEngine;
        // Built once and used by every transform call, with the same rule engine as the
        // interceptor pass.
        trapTransformer = new MethodInvocationTrapTransformer(ruleEngine);
    }

    /**
     * @return whether the class (dotted or internal name) is nested in another
     */
    public static boolean isInnerClass(String className)
    {
        // Only looks for a '$', so "a/B$C" and "a.B$C" both give true and "a.B" gives false.
        return className.indexOf('$') >= 0;
    }

    public void addClassLoadListener(IClassLoadListener listener)
    {
        classLoadListeners.add(listener);
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classBytes)
    {
        // The JDK's module-aware entry point forwards to the overload below, which takes the
        // module last as an Object.
        return transform(loader, className, classBeingRedefined, protectionDomain, classBytes, module);
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classBytes, Object module)
    {
        // The clock starts before any check, so early returns are still booked as
        // non-transformation time in the finally block.
        long start = System.currentTimeMillis();
        IBCIEngineInfoProvider infoProvider = engineService.getInfoProvider();
        byte[] transformed = null;
        try
        {
            if (ruleEngine.isTransformerDisabled())
            {
                // While the transformer is disabled, classes are neither counted as loaded nor
                // reported to listeners.
                return null;
            }
            // The JVM can pass a null name; the internal name is then read from the class file
            // itself.
            String internalName = className != null ? className : new ClassReader(classBytes).getClassName();
            String dottedName = internalName.replace('/', '.');
            // Only first loads are counted and reported; a retransformation of a class already
            // loaded is not.
            if (classBeingRedefined == null)
            {
                infoProvider.incrementNumClassesLoaded(1);
                for (IClassLoadListener listener : classLoadListeners)
                {
                    listener.classLoaded(loader, dottedName);
                }
            }
            // Exclusion comes after the listeners, so classes from excluded loaders are still
            // counted and reported.
            if (isExcluded(loader, classBeingRedefined))
            {
                return null;
            }
            TransformationRule[] rules = ruleEngine.getTransformationRules(dottedName);
            ClassIdentificationRule[] identificationRules = ruleEngine.getClassIdentificationRules(dottedName);
            // The class is only parsed when at least one of the two rule sets for its name is
            // non-empty.
            if (rules.length > 0 || identificationRules.length > 0)
            {
                transformed = transformClass(loader, internalName, classBeingRedefined, classBytes, rules, identificationRules);
            }
            AClassTransformationRule[] customRules = ruleEngine.getCustomTransformationRules(dottedName);
            if (customRules.length > 0)
            {
                // The custom pass works on the first pass's output, so edits from both rule sets
                // end up in the same bytes.
                byte[] trapped = transformCustom(internalName, classBeingRedefined,
                        transformed == null ? classBytes : transformed, customRules);
                // A null from the custom pass keeps the first pass's result instead of dropping
                // it.
                transformed = trapped == null ? transformed : trapped;
            }
            return transformed;
        }
        catch (Throwable t)
        {
            // Any Throwable, ASM errors included, is counted as a validation failure, and the
            // class loads unchanged.
            infoProvider.incrementNumValidationFailures(1);
            logger.warn("Could not transform class " + className + ", it is left as it is", t);
            return null;
        }
        finally
        {
            long elapsed = System.currentTimeMillis() - start;
            // A call that produced bytes adds its time to transformation time; every other call
            // adds to non-transformation time.
            if (transformed != null)
            {
                infoProvider.incrementTransformationTime(elapsed);
            }
            else
            {
                infoProvider.incrementNonTransformationTime(elapsed);
            }
        }
    }

    /**
     * The engine's loader exclusion takes in the agent's own loader.
     */
    private boolean isExcluded(ClassLoader loader, Class<?> classBeingRedefined)
    {
        // A class being redefined can be excluded on its own; on a first load only its loader is
        // checked.
        return (classBeingRedefined != null && RuntimeExcludeManager.excludeClass(classBeingRedefined))
                || engineService.shouldClassesFromClassLoaderBeExcluded(loader);
    }

    private byte[] transformClass(ClassLoader loader, String internalName, Class<?> classBeingRedefined, byte[] classBytes,
            TransformationRule[] rules, ClassIdentificationRule[] identificationRules)
    {
        IBCIEngineInfoProvider infoProvider = engineService.getInfoProvider();
        String dottedName = internalName.replace('/', '.');
        // Tracing needs both the global switch and the switch for this class.
        boolean trace = infoProvider.isTracingEnabledForAnyClass() && infoProvider.isTracingEnabledFor(internalName);
        ClassReader reader = new ClassReader(classBytes);
        // Built from the reader, so the writer starts from the reader's constant pool.
        ClassWriter writer = new LoaderClassWriter(reader, loader);
        // Frames are always computed again (forceCompute), so the reader drops the old ones.
        ClassTransformer classTransformer = new ClassTransformer(writer, ruleEngine, new BasicClassInfo(dottedName),
                classBeingRedefined == null ? null : new RuntimeClassInfo(classBeingRedefined), rules, identificationRules,
                true, classBeingRedefined != null, missingClassAttributes(classBeingRedefined), trace,
                engineService.isEnableUnreachableThrowTest());
        reader.accept(classTransformer, ClassReader.SKIP_FRAMES);
        // A non-null set is only logged as a warning; the class is still transformed.
        if (classTransformer.getSetOfUnreachableThrowMethods() != null)
        {
            logger.warn("Methods of " + dottedName + " with unreachable instructions: "
                    + classTransformer.getSetOfUnreachableThrowMethods());
        }
        if (!classTransformer.isClassModified())
        {
            // No method matched, so nothing is counted or written, and the custom pass then gets
            // the original bytes.
            return null;
        }
        byte[] transformed = writer.toByteArray();
        recordTransformation(internalName, classBeingRedefined, classTransformer.getModifiedMethods(), transformed);
        // Tracks every rule found for the class name, including rules that changed no method.
        for (TransformationRule rule : rules)
        {
            InstrumentationTracker.trackInstrumentationForClass(dottedName, rule);
        }
        if (trace)
        {
            BCTLoggerUtil.println("Transformed class " + dottedName);
        }
        return transformed;
    }

    /**
     * @return the new bytes, or null when no trap or argument-replacement rule changed the class
     */
    private byte[] transformCustom(String internalName, Class<?> classBeingRedefined, byte[] classBytes,
            AClassTransformationRule[] customRules)
    {
        // Filled by the trap transformer; it is only read for the counters when bytes come back.
        ModifiedMethods modifiedMethods = new ModifiedMethods();
        byte[] transformed = trapTransformer.transform(modifiedMethods, customRules,
                classBeingRedefined == null ? null : new RuntimeClassInfo(classBeingRedefined),
                new BasicClassInfo(internalName.replace('/', '.')), classBytes);
        if (transformed != null)
        {
            recordTransformation(internalName, classBeingRedefined, modifiedMethods, transformed);
        }
        return transformed;
    }

    private void recordTransformation(String internalName, Class<?> classBeingRedefined, ModifiedMethods modifiedMethods,
            byte[] transformed)
    {
        IBCIEngineInfoProvider infoProvider = engineService.getInfoProvider();
        infoProvider.incrementNumClassesTransformed(1);
        // Adds one per method changed; for example, a pass that changed two methods adds 2. When
        // both passes change a class, this method runs once for each pass.
        infoProvider.incrementNumMethodsTransformed(modifiedMethods.getModifiedMethodsAsArray().length);
        if (classBeingRedefined != null)
        {
            // A retransformed class raises this counter as well as the transformed-classes
            // counter.
            infoProvider.incrementNumClassesRetransformed(1);
        }
        infoProvider.defineModifiedClassAndMethods(internalName, modifiedMethods);
        writeClass(internalName, transformed);
    }

    /**
     * The EnclosingMethod attribute of a retransformed local or anonymous class, in case the JVM's
     * bytes lack it; null otherwise.
     */
    private static Collection<ClassAttribute> missingClassAttributes(Class<?> classBeingRedefined)
    {
        try
        {
            // Any Throwable from these reflective checks is logged at debug level, and null is
            // returned.
            if (classBeingRedefined != null && (classBeingRedefined.isLocalClass() || classBeingRedefined.isAnonymousClass()))
            {
                return List.<ClassAttribute>of(new EnclosingMethodAttribute(classBeingRedefined));
            }
        }
        catch (Throwable t)
        {
            logger.debug("No enclosing method for " + classBeingRedefined + ": " + t);
        }
        return null;
    }

    private void writeClass(String internalName, byte[] transformed)
    {
        // The volatile field is read once, so a concurrent set cannot switch directories partway
        // through.
        String directory = bciWriteClassDirectory;
        if (directory == null)
        {
            return;
        }
        try
        {
            // Slashes in the internal name become subdirectories: "a/b/C" under dir is written to
            // dir/a/b/C.class.
            Path file = Paths.get(directory, internalName + ".class");
            Files.createDirectories(file.getParent());
            Files.write(file, transformed);
        }
        catch (Exception e)
        {
            // A failed write is only logged; the transformed bytes are still returned to the JVM.
            logger.warn("Could not write transformed class " + internalName + " to " + directory, e);
        }
    }

    public String getBCIWriteClassDirectory()
    {
        return bciWriteClassDirectory;
    }

    public void setBCIWriteClassDirectory(String directory)
    {
        bciWriteClassDirectory = directory;
    }

    /**
     * Finds common superclasses by reading class files through the class's loader (the system loader
     * when null), since a transformer must not load classes.
     */
    static final class LoaderClassWriter extends ClassWriter
    {
        private static final String OBJECT = "java/lang/Object";
        private final ClassLoader loader;

        LoaderClassWriter(ClassReader reader, ClassLoader loader)
        {
            // COMPUTE_FRAMES makes ASM call getCommonSuperClass wherever it merges two reference
            // types into a frame.
            super(reader, ClassWriter.COMPUTE_FRAMES);
            this.loader = loader;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2)
        {
            // Collects type1 and all its superclasses, then walks type2's chain and returns the
            // first shared type. For java/util/ArrayList and java/util/LinkedList, the first chain
            // holds ArrayList, AbstractList, AbstractCollection and Object, and the walk stops at
            // java/util/AbstractList.
            List<String> superClasses = new ArrayList<String>();
            for (String type = type1; type != null; type = superClass(type))
            {
                superClasses.add(type);
            }
            for (String type = type2; type != null; type = superClass(type))
            {
                if (superClasses.contains(type))
                {
                    return type;
                }
            }
            // Reached when a chain was cut short by a class file that could not be read, so the
            // chains shared nothing.
            return OBJECT;
        }

        /**
         * @return the superclass, or null for Object, an interface or a class file not found
         */
        private String superClass(String type)
        {
            if (OBJECT.equals(type))
            {
                return null;
            }
            String resource = type + ".class";
            try (InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(resource)
                    : loader.getResourceAsStream(resource))
            {
                ClassReader reader = new ClassReader(in);
                // An interface's chain is the interface itself and then Object.
                return (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0 ? OBJECT : reader.getSuperName();
            }
            catch (Exception e)
            {
                // A missing class file gives a null stream, which ClassReader rejects with an
                // exception; that, or any read error, ends the chain here.
                return null;
            }
        }
    }
}
