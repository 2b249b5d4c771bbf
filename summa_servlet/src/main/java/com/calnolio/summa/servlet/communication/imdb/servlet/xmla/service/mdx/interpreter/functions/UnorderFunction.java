/*
 * Implements the MDX unorder function by evaluating its only argument and converting the result to
 * a set. No reordering takes place, so the tuples keep the order the argument produced. A call
 * with any other number of arguments raises an MDX exception before anything is evaluated.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

class UnorderFunction implements MDXFunction {

    @Override
    public String getLowerCaseName() {
        return "unorder";
    }

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode funNode, MDXCube defaultCube)
            throws LNXMLAException {
        if (funNode.getArgList().size() != 1) {
            throw new LNXMLAMDXException("invalid call of function 'unorder'",
                    (byte) 4, "0xE0000007", funNode);
        }
        // A single member or tuple argument comes back as a set, since the conversion is applied
        // to every result.
        return MDXInterpreter.convertToSet(interpreter.handleNode((ParseTreeNode) funNode.getArgList().get(0), defaultCube));
    }

}
