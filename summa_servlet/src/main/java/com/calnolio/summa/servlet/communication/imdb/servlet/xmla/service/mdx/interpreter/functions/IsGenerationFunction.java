/*
 * Answers whether a number names a generation of a member, where a generation is a depth at which
 * some leaf lies below it. The argument count must be exactly two, and this is checked before
 * anything is evaluated. As with the other boolean tests, the tuple is set as context first and
 * cleared in finally. The first argument must be a member and the second a number; any other
 * pairing ends in an invalid-call error.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class IsGenerationFunction implements MDXBoolFunction {

    @Override
    public String getLowerCaseName() {
        return "isgeneration";
    }

    @Override
    public boolean execute(MDXInterpreter interpreter, CallNode call, Tuple tuple, MDXCube cube) throws LNXMLAException {
        interpreter.setContext(tuple);
        try {
            List<ParseTreeNode> args = call.getArgList();
            try {
                if (args.size() != 2) {
                    throw new LNXMLAMDXException("invalid call of function 'isgeneration'", (byte) 4, "0xE0000007", call);
                }
            } catch (LNXMLAException e) {
                throw e;
            }
            MDXResultCapable value1 = interpreter.handleNode(call.getArgList().get(0), cube);
            MDXResultCapable value2 = interpreter.handleNode(call.getArgList().get(1), cube);
            try {
                if (value1.getResultType() == MDXResultType.XMLAMember && value2.getResultType() == MDXResultType.MDXNumber) {
                    // The cast truncates toward zero, so 2.7 asks about generation 2 and -0.5
                    // about generation 0.
                    int generation = (int) ((MeasureNumberValue) value2).doubleValue();
                    XMLAMember member = (XMLAMember) value1;
                    // first we have to detect if we need to check for level 0
                    // A leaf is generation 0. The walk below would yield the same answer; this
                    // only skips it.
                    if (generation == 0 && member.getChildren().isEmpty()) {
                        return true;
                    }
                    // now find the leaf-nodes in the subtree, together with the distance from the root to the leaf-nodes
                    Set<Integer> leafGenerations = new HashSet<Integer>();
                    // Take a member with a leaf child A and a child B whose only child C is a
                    // leaf. The walk collects {1, 2}, so generation 2 is true and 3 is false; a
                    // negative number never matches.
                    collectLeafDepths(member, leafGenerations, 0);
                    // only check if the generation asked for is included in the
                    // generation of the leaf-nodes
                    return leafGenerations.contains(generation);
                }
            } catch (LNXMLAException e) {
                throw e;
            }
            throw new LNXMLAMDXException("invalid call of function 'isgeneration'", (byte) 4, "0xE0000007", call);
        } finally {
            interpreter.clearContext(tuple);
        }
    }

    /**
     * Records the depth of each leaf below the starting member, which counts as level 0; a member
     * with no children is itself a leaf and adds its own level. Recursion goes as deep as the
     * subtree, and the set keeps each depth once however many leaves share it.
     */
    private static void collectLeafDepths(XMLAMember member, Set<Integer> leafGenerations, int level) {
        List<XMLAMember> children = member.getChildren();
        if (children.size() == 0) {
            leafGenerations.add(level);
        } else {
            for (XMLAMember m : children) {
                collectLeafDepths(m, leafGenerations, level +1);
            }
        }
    }
}
