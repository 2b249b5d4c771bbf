/*
 * Decides whether one member lies below another in its hierarchy, as an MDX boolean test. The
 * tuple becomes the interpreter's context before either argument is evaluated. It is cleared in
 * the finally block, so the context is removed even when evaluation or the type check throws. Both
 * arguments must evaluate to members; any other result type ends in an invalid-call error.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

/**
 * True when the second member, other than the first member itself, is found in the range collected from the first member.
 */
class IsAncestorFunction implements MDXBoolFunction {

    @Override
    public String getLowerCaseName() {
        return "isancestor";
    }

    @Override
    public boolean execute(MDXInterpreter interpreter, CallNode call, Tuple tuple, MDXCube cube) throws LNXMLAException {
        interpreter.setContext(tuple);
        try {
            MDXResultCapable value1 = interpreter.handleNode(call.getArgList().get(0), cube);
            MDXResultCapable value2 = interpreter.handleNode(call.getArgList().get(1), cube);
            try {
                if (value1.getResultType() == MDXResultType.XMLAMember && value2.getResultType() == MDXResultType.XMLAMember) {
                    XMLAMember ancestor = (XMLAMember) value1;
                    XMLAMember descendant = (XMLAMember) value2;
                    // Members are compared by unique name, not object identity, here and in the
                    // loop, so two objects for the same member count as equal. A member is never
                    // its own ancestor.
                    if (ancestor.getUniqueName().equals(descendant.getUniqueName())) {
                        return false;
                    }
                    List<XMLAMember> descendants = MDXFunctionUtil.membersInRange(ancestor, 0, HierarchyRange.SELF_BEFORE_AFTER);

                    // The scan stops at the first match; a range with no match gives false.
                    for (XMLAMember m : descendants) {
                        if (m.getUniqueName().equals(descendant.getUniqueName())) {
                            return true;
                        }
                    }
                    return false;
                }
            } catch (LNXMLAException e) {
                throw e;
            }

            throw new LNXMLAMDXException("invalid call of function 'isancestor'", (byte) 4, "0xE0000007", call);
        } finally {
            interpreter.clearContext(tuple);
        }
    }
}
