package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;

import java.util.List;

/**
 * Passes a class annotation on unchanged and adds it to the class's annotation list.
 */
class AnnotationLister extends AnnotationVisitor
{
    AnnotationLister(AnnotationVisitor av, String desc, boolean visible, List<AnnotationInfo> annotations)
    {
        super(Opcodes.ASM9, av);
        annotations.add(new AnnotationInfo(desc));
    }
}
