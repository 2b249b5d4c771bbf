/*
 * Implements the MDX hierarchize function, which sorts the set evaluated from its first argument
 * in place and returns that same set object. With one argument the set is sorted by SIBLING_ORDER
 * wrapped in MDXFunctionUtil.HierarchyComparator. With POST as a second argument it is sorted
 * directly by POST_ORDER, which puts descendants before their ancestors. Both comparators look
 * only at the first member of each tuple.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.Collections;
import java.util.Comparator;

public class Hierarchize implements MDXFunction {

    /**
     * Orders two tuples by the position of their first members. If either member has no parent,
     * the position is taken within its level's member list; otherwise it is the position within
     * its own parent's children.
     */
    private static final Comparator<Tuple> SIBLING_ORDER = new Comparator<Tuple>() {
        public int compare(Tuple o1, Tuple o2) {
            XMLAMember member1 = o1.getMembers().get(0);
            XMLAMember member2 = o2.getMembers().get(0);
            XMLAMember parent1 = member1.getParentElement();
            XMLAMember parent2 = member2.getParentElement();
            if (parent1 == null || parent2 == null) {
                return member1.getLevel().getMembers().indexOf(member1) - member2.getLevel().getMembers().indexOf(member2);
            }
            // The two indexes may come from different parents' child lists. The second child of
            // one parent against the first child of another gives 1 - 0 = 1.
            return parent1.getChildren().indexOf(member1) - parent2.getChildren().indexOf(member2);
        }
    };

    @Override
    public String getLowerCaseName() {
        return "hierarchize";
    }

    /**
     * Members of equal depth compare by sibling position when they share a parent, and by level
     * position otherwise. Members of different depths walk the deeper member's ancestor chain up
     * to the shallower member's depth.
     */
    private static final Comparator<Tuple> POST_ORDER = new Comparator<Tuple>() {
        public int compare(Tuple o1, Tuple o2) {
            XMLAMember member1 = o1.getMembers().get(0);
            XMLAMember member2 = o2.getMembers().get(0);
            if (member1.getLevel().getDepth() == member2.getLevel().getDepth()) {
                if (member1.getParentElement() == null || member2.getParentElement() == null
                        || !member1.getParentElement().equals(member2.getParentElement())) {
                    return member1.getLevel().getMembers().indexOf(member1) - member2.getLevel().getMembers().indexOf(member2);
                }
                return member1.getParentElement().getChildren().indexOf(member1)
                        - member2.getParentElement().getChildren().indexOf(member2);
            }
            // Example: member1 is A and member2 is its child A1. A1's parent equals A, so 1 is
            // returned and A1 sorts before A.
            if (member1.getLevel().getDepth() < member2.getLevel().getDepth()) {
                XMLAMember parent = member2.getParentElement();
                while (parent != null) {
                    if (member1.equals(parent)) {
                        return 1;
                    }
                    // Once the ancestor chain reaches member1's depth without meeting member1, the
                    // two members are ordered by where that ancestor and member1 sit in their
                    // level.
                    if (member1.getLevel().getDepth() == parent.getLevel().getDepth()) {
                        return member1.getLevel().getMembers().indexOf(member1) - parent.getLevel().getMembers().indexOf(parent);
                    }
                    parent = parent.getParentElement();
                }
                // The ancestor chain ran out before reaching member1's depth, so member1 is placed
                // first.
                return -1;
            }
            // This is the mirror case where member1 is deeper. The signs are swapped, so here too
            // a descendant sorts before its ancestor.
            XMLAMember parent = member1.getParentElement();
            while (parent != null) {
                if (member2.equals(parent)) {
                    return -1;
                }
                if (member2.getLevel().getDepth() == parent.getLevel().getDepth()) {
                    return parent.getLevel().getMembers().indexOf(parent) - member2.getLevel().getMembers().indexOf(member2);
                }
                parent = parent.getParentElement();
            }
            return 1;
        }
    };

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube context) throws LNXMLAException {
        if (call.getArgList().size() == 1) {
            XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode((ParseTreeNode) call.getArgList().get(0), context));
            Collections.sort(set, new MDXFunctionUtil.HierarchyComparator(SIBLING_ORDER, set));
            return set;
        } else if (call.getArgList().size() == 2 && call.getArgList().get(1).toString().equalsIgnoreCase("POST")) {
            XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode((ParseTreeNode) call.getArgList().get(0), context));
            Collections.sort(set, POST_ORDER);
            return set;
        }
        throw new LNXMLAMDXException("invalid call of function 'hierarchize'", (byte) 4, "0xE0000007",
                call);
    }

}
