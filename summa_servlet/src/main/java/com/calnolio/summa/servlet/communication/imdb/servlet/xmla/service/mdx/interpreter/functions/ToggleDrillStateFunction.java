/*
 * Implements the MDX drill-state toggle by walking the first set and copying each tuple to the
 * output. For each tuple it looks for a tuple in the second set whose first member the current
 * tuple contains. On a match, it checks whether the children of that member already follow in the
 * first set. If they do, the tuple stays but the descendants after it are skipped, which collapses
 * it. If they do not, the children are appended right after it as single-member tuples, which
 * expands it. The loop index i is advanced inside the body to do the skipping.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.Iterator;
import java.util.List;

class ToggleDrillStateFunction implements MDXFunction {

    @Override
    public String getLowerCaseName() {
        return "toggledrillstate";
    }

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode funNode, MDXCube defaultCube)
            throws LNXMLAException {
        // The first argument is the set being toggled, and the second lists the tuples whose first
        // member marks what to toggle.
        XMLASet in1 = MDXInterpreter.convertToSet(interpreter.handleNode((ParseTreeNode) funNode.getArgList().get(0), defaultCube));
        XMLASet in2 = MDXInterpreter.convertToSet(interpreter.handleNode((ParseTreeNode) funNode.getArgList().get(1), defaultCube));
        // The size of the first set is only an initial capacity; expansion can make the output
        // larger.
        XMLASet out = new XMLASet(in1.size());

        for (int i = 0; i < in1.size(); i++) {
            Tuple cur = in1.get(i);
            out.add(cur);
            // An explicit iterator is used so that a matched drill tuple can be removed while
            // scanning.
            for (Iterator<Tuple> it = in2.iterator(); it.hasNext();) {
                Tuple curToDrill = it.next();
                // Only the first member of each drill tuple is compared; any other members it has
                // play no part.
                XMLAMember toExpand = curToDrill.getMembers().iterator().next();
                if (cur.getMembers().contains(toExpand)) {
                    // Removing the match means a later tuple of the first set holding the same
                    // member is not toggled again in this call.
                    it.remove();
                    List children = toExpand.getChildren();
                    boolean insertChildren = true;
                    // Looks ahead only when at least one tuple follows cur. Otherwise the children
                    // are always appended.
                    if (i < in1.size() - 1) {
                        Tuple nextTuple = in1.get(i + 1);
                        // A child found in the following tuple shows that the member is already
                        // expanded, so the descendants are skipped instead of inserted.
                        next_child: for (Iterator itChi = children.iterator(); itChi.hasNext();) {
                            XMLAMember nextChild = (XMLAMember) itChi.next();
                            if (nextTuple.contains(nextChild)) {
                                insertChildren = false;
                                XMLAHierarchy nextHierarchy = nextChild.getHierarchy();
                                // The depth of the toggled member is the boundary: following
                                // tuples whose member in the child's hierarchy is deeper count as
                                // its descendants.
                                int baseDepth = toExpand.getLevel().getDepth();
                                // If a visited tuple has no member in that hierarchy, the value
                                // from the previous tuple, starting with the child, is kept for
                                // the depth test.
                                XMLAMember firstNonDescendantMember = nextChild;
                                whileLoop: do {
                                    // Example: first set [A, A1, A2, B], second set [A], A at
                                    // depth 0 and its children at depth 1. i moves to A1 and A2,
                                    // which are both deeper, then to B at depth 0.
                                    i++;
                                    // find member belonging to the selected child's hierarchy
                                    for (XMLAMember curMember : in1.get(i).getMembers()) {
                                        if (curMember.getHierarchy().equals(nextHierarchy)) {
                                            firstNonDescendantMember = curMember;
                                            break;
                                        }
                                    }
                                    // The loop stops at the last tuple or at the first member no
                                    // deeper than the toggled one. If the last tuple is still
                                    // deeper, it is skipped as well.
                                    if (i >= in1.size() - 1 || firstNonDescendantMember.getLevel().getDepth() <= baseDepth) {
                                        if (firstNonDescendantMember.getLevel().getDepth() <= baseDepth) {
                                            // Stepping back one lets the outer loop's increment
                                            // land on the non-descendant tuple, so it is still
                                            // copied. In the example, i returns to A2 and then B
                                            // is copied, giving [A, B].
                                            i--;
                                        }
                                        break whileLoop;
                                    }
                                } while (true);
                                break next_child;
                            }
                        }
                    }
                    // Example: first set [A, B] with the same second set; B holds no child of A,
                    // so the output becomes [A, A1, A2, B].
                    if (insertChildren) {
                        for (Iterator itChi = children.iterator(); itChi.hasNext();) {
                            XMLAMember curChild = (XMLAMember) itChi.next();
                            out.add(new Tuple(curChild));
                        }
                    }
                    // At most one drill tuple is applied to each tuple of the first set.
                    break;
                }
            }
        }
        return out;
    }
}
