/*
 * Reports whether its first argument, evaluated as a member, has no children, and throws an
 * invalid-call error for any other result type. Unlike the other boolean tests here, it never sets
 * or clears the interpreter context, so the argument is evaluated in whatever context is current.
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

class IsLeafFunction implements MDXBoolFunction {

    @Override
    public String getLowerCaseName() {
        return "isleaf";
    }

    @Override
    public boolean execute(MDXInterpreter interpreter, CallNode call, Tuple tuple, MDXCube cube) throws LNXMLAException {
        // Only the first argument is read; any further arguments are ignored.
        MDXResultCapable result = interpreter.handleNode(call.getArgList().get(0), cube);
        try {
            if (result.getResultType() == MDXResultType.XMLAMember) {
                List<XMLAMember> children = ((XMLAMember) result).getChildren();
                // A member counts as a leaf only when its children list is empty, the same test
                // the generation check uses for generation 0.
                return children.isEmpty();
            }
        } catch (LNXMLAException e) {
            throw e;
        }
        throw new LNXMLAMDXException("invalid call of function 'isleaf'", (byte) 4, "0xE0000007", call);
    }
}
