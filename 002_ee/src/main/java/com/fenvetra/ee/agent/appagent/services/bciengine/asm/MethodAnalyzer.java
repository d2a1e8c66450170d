/*
 * Buffers a whole method as a tree before it reaches MethodTransformer. At visitEnd it walks the
 * control flow from the first instruction, following jumps, switch targets and fall-through. It
 * then adds exception handlers whose covered range holds a reached instruction, and walks again
 * until no new handler is added. The result and the method's annotations go to the transformer,
 * and only then is the buffered method replayed into the next visitor, so the transformer has
 * chosen its interceptors before its own callbacks run.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads a whole method before MethodTransformer sees it: tells it the method's annotations and
 * whether it has unreachable instructions, then replays the method into it.
 */
class MethodAnalyzer extends MethodNode
{
    private final MethodVisitor next;
    private final MethodTransformer consumer;

    MethodAnalyzer(MethodVisitor next, MethodTransformer consumer, int access, String name, String desc,
            String signature, String[] exceptions)
    {
        super(Opcodes.ASM9, access, name, desc, signature, exceptions);
        this.next = next;
        this.consumer = consumer;
    }

    @Override
    public void visitEnd()
    {
        // Must come before accept: the replay triggers the transformer's onMethodEnter, which
        // needs the infos chosen here.
        consumer.methodAnalyzed(ClassBytecode.annotationInfos(visibleAnnotations, invisibleAnnotations),
                hasUnreachableInstructions());
        accept(next);
    }

    private boolean hasUnreachableInstructions()
    {
        // Tracks one flag per node, so labels, line numbers and frames get flags too.
        boolean[] reached = new boolean[instructions.size()];
        Deque<AbstractInsnNode> pending = new ArrayDeque<AbstractInsnNode>();
        // A method with no code, such as an abstract or native one, has no unreached instructions.
        if (instructions.size() > 0)
        {
            pending.push(instructions.getFirst());
        }
        // The outer loop repeats because a handler reached in one round can make a nested handler
        // reachable in the next.
        while (!pending.isEmpty())
        {
            while (!pending.isEmpty())
            {
                AbstractInsnNode insn = pending.pop();
                if (reached[instructions.indexOf(insn)])
                {
                    continue;
                }
                reached[instructions.indexOf(insn)] = true;
                if (insn instanceof JumpInsnNode)
                {
                    // Conditional jumps also fall through below, while GOTO does not.
                    pending.push(((JumpInsnNode) insn).label);
                }
                else if (insn instanceof TableSwitchInsnNode)
                {
                    pending.push(((TableSwitchInsnNode) insn).dflt);
                    pending.addAll(((TableSwitchInsnNode) insn).labels);
                }
                else if (insn instanceof LookupSwitchInsnNode)
                {
                    pending.push(((LookupSwitchInsnNode) insn).dflt);
                    pending.addAll(((LookupSwitchInsnNode) insn).labels);
                }
                // The last instruction has no next node, so nothing is pushed after it.
                if (fallsThrough(insn) && insn.getNext() != null)
                {
                    pending.push(insn.getNext());
                }
            }
            // A handler is reached when an instruction it covers is.
            for (TryCatchBlockNode block : tryCatchBlocks)
            {
                if (!reached[instructions.indexOf(block.handler)] && coversReached(block, reached))
                {
                    pending.push(block.handler);
                }
            }
        }
        for (int i = 0; i < reached.length; i++)
        {
            // Pseudo-instructions have opcode -1, so an unreferenced label does not count. For
            // "return; iconst_0; ireturn", the iconst_0 is never reached, and the result is true.
            if (!reached[i] && instructions.get(i).getOpcode() >= 0)
            {
                return true;
            }
        }
        return false;
    }

    private boolean coversReached(TryCatchBlockNode block, boolean[] reached)
    {
        // Start is inclusive and end exclusive, as in an exception table entry.
        for (int i = instructions.indexOf(block.start); i < instructions.indexOf(block.end); i++)
        {
            if (reached[i])
            {
                return true;
            }
        }
        return false;
    }

    private static boolean fallsThrough(AbstractInsnNode insn)
    {
        int opcode = insn.getOpcode();
        // IRETURN through RETURN covers all six return opcodes; switches reach their successors
        // only through their labels.
        return opcode != Opcodes.GOTO && opcode != Opcodes.ATHROW && opcode != Opcodes.RET
                && !(opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN)
                && !(insn instanceof TableSwitchInsnNode) && !(insn instanceof LookupSwitchInsnNode);
    }
}
