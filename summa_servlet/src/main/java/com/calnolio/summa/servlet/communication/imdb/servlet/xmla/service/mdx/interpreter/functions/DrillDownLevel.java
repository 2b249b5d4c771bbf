/*
 * Implements drilldownlevel. The first argument is evaluated and turned into a set, and each tuple
 * is copied to the result, followed by tuples built from the children of one of its members.
 * Without a second argument every single-member tuple is drilled. A level identifier restricts
 * drilling to members at that level's depth, and a numeric literal selects which tuple position is
 * drilled. In every form a kept tuple precedes the tuples made from its own children.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.Iterator;
import java.util.List;

public class DrillDownLevel implements MDXFunction {
    @Override
    public String getLowerCaseName() {
        return "drilldownlevel";
    }


    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException {
        XMLASet collection;

        collection = new XMLASet();

        List<ParseTreeNode> arg = node.getArgList();

        XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode(arg.get(0), cube));

        // In this form and the level form, tuples with more than one member are skipped entirely
        // and do not appear in the result.
        if (arg.size() == 1) {
            for (Tuple t : set) {
                List<XMLAMember> members = t.getMembers();
                if (members.size() != 1) {
                    continue;
                }
                XMLAMember drillMember = members.get(0);
                List<XMLAMember> drilledMembers = drillMember.getChildren();
                collection.add(t);
                for (XMLAMember m : drilledMembers) {
                    collection.add(new Tuple(m));
                }
            }
        } else if (arg.size() != 2) {
            // Any argument count other than one or two returns an empty set instead of an error.
            return collection;
        } else if (arg.get(1) instanceof IdentifierNode) {
            IdentifierNode id = ((IdentifierNode) arg.get(1));
            // The hierarchy is taken from the identifier's first segment and the level from the
            // whole identifier text, so the level has to be written with its hierarchy prefix.
            String depthHierarchy = id.getSegmentList().get(0).toString();
            XMLAHierarchy depthHier = cube.getHierarchy(depthHierarchy);
            String depthLevel = id.toString();
            XMLALevel level = depthHier.getLevel(depthLevel);
            int levelNum = level.getDepth();
            for (Tuple t : set) {
                List<XMLAMember> members = t.getMembers();
                if (members.size() != 1) {
                    continue;
                }
                XMLAMember drillMember = members.get(0);
                collection.add(t);
                // The tuple is kept either way; only members whose level depth equals the named
                // level's depth gain children.
                if (drillMember.getLevel().getDepth() != levelNum)
                    continue;
                List<XMLAMember> drilledMembers = drillMember.getChildren();
                for (XMLAMember m : drilledMembers) {
                    collection.add(new Tuple(m));
                }
            }

        } else if (arg.get(1) instanceof LiteralNode) {
            // Here depth is a zero-based tuple position, not a hierarchy level: 0 drills the first
            // member, 1 the second.
            int depth = ((LiteralNode) arg.get(1)).getValueAsInt();
            for (Tuple t : set) {
                List<XMLAMember> members = t.getMembers();
                collection.add(t);
                // Tuples too short to have a member at that position are kept unchanged.
                if (members.size() <= depth) {
                    continue;
                }
                Iterator<XMLAMember> iter = members.iterator();
                // newTuple holds the members before the drilled position, and iter then stands on
                // the drilled member. For example, (A, B, C) with depth 1, where B has children B1
                // and B2, yields (A, B, C), (A, B1, C), (A, B2, C).
                Tuple newTuple = new Tuple(depth);

                for (int i = 0; i < depth; i++)
                    newTuple.addElement(iter.next());

                XMLAMember drillMember = iter.next();

                List<XMLAMember> drilledMembers = drillMember.getChildren();
                for (XMLAMember m : drilledMembers) {
                    Tuple newNewTuple = new Tuple(newTuple);
                    newNewTuple.addElement(m);

                    // members behind the drilled position are copied for every child
                    for (int i = depth + 1; i < members.size(); i++)
                        newNewTuple.addElement(members.get(i));

                    collection.add(newNewTuple);
                }
            }
        } else {
            throw new LNXMLAMDXException("invalid syntax for function 'drilldownlevel'!",
                    (byte) 4,
                    "0xE0000008",
                    node);
        }

        return collection;
    }
}
