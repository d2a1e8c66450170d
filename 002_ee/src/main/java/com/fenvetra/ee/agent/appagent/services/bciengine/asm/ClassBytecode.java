package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A class as an ASM tree. Edits to its methods show up in the bytes generated after
 * markMethodModified, with max stack and frames computed again.
 */
public class ClassBytecode
{
    private final ClassReader reader;
    private final ClassNode classNode = new ClassNode();
    private byte[] bytes;

    public ClassBytecode(byte[] classBytes)
    {
        bytes = classBytes;
        reader = new ClassReader(classBytes);
        reader.accept(classNode, ClassReader.SKIP_FRAMES);
    }

    public List<MethodNode> getMethods()
    {
        return classNode.methods;
    }

    ByteCodeClassInfo getClassInfo(RuntimeClassInfo runtimeClassInfo)
    {
        return new ByteCodeClassInfo(classNode.superName, classNode.interfaces.toArray(new String[0]),
                annotationInfos(classNode.visibleAnnotations, classNode.invisibleAnnotations), runtimeClassInfo);
    }

    static AnnotationInfo[] annotationInfos(List<AnnotationNode> visible, List<AnnotationNode> invisible)
    {
        List<AnnotationInfo> annotations = new ArrayList<AnnotationInfo>();
        for (List<AnnotationNode> nodes : Arrays.asList(visible, invisible))
        {
            if (nodes != null)
            {
                for (AnnotationNode node : nodes)
                {
                    annotations.add(new AnnotationInfo(node.desc));
                }
            }
        }
        return annotations.toArray(new AnnotationInfo[0]);
    }

    /**
     * The next generateAndGetBytes writes the tree again.
     */
    public void markMethodModified()
    {
        bytes = null;
    }

    public byte[] generateAndGetBytes()
    {
        if (bytes == null)
        {
            // The class's own loader is not known here; the system loader finds the JDK's classes
            // and the application's class path.
            ClassWriter writer = new ByteCodeTransformer.LoaderClassWriter(reader, null);
            classNode.accept(writer);
            bytes = writer.toByteArray();
        }
        return bytes;
    }
}
