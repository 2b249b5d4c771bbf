/*
 * Implements the MDX tail function by evaluating the first argument through the interpreter and
 * converting the result to a set. It then copies a trailing slice of that set into a new set. One
 * argument, or two arguments whose second is a literal, are the only accepted shapes. Anything
 * else raises an MDX exception that carries the node to report.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

import java.util.List;

/**
 * Returns the last n tuples of the first argument in their original order. A single argument
 * returns its last tuple alone.
 */
class TailFunction implements MDXFunction {

    @Override
    public String getLowerCaseName() {
        return "tail";
    }

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode funNode, MDXCube defaultCube)
            throws LNXMLAException {
        List args = funNode.getArgList();
        if (args.size() == 1) {
            // With no count given, only the last tuple is returned, and an empty set gives an empty set.
            XMLASet inSet = MDXInterpreter.convertToSet(interpreter.handleNode((ParseTreeNode) funNode.getArgList().get(0), defaultCube));
            XMLASet resultSet = new XMLASet();
            if (inSet.size() > 0) {
                resultSet.add(inSet.get(inSet.size() - 1));
            }
            return resultSet;
        } else if (args.size() == 2 && (args.get(1) instanceof LiteralNode)) {
            // The set argument is evaluated before the count is checked, so any error inside the
            // set expression is reported first.
            XMLASet inSet = MDXInterpreter.convertToSet(interpreter.handleNode((ParseTreeNode) args.get(0), defaultCube));
            XMLASet resultSet = new XMLASet();

            LiteralNode secondParam = (LiteralNode) args.get(1);
            // A literal that is not numeric, such as a string, is rejected here, and the exception
            // points at that literal node rather than the whole call.
            if (secondParam.isNumeric()) {
                // a count larger than the set yields the whole set
                int start = Math.max(0, inSet.size() - (secondParam.getValueAsInt()));
                // Example: size 5 and count 2 give start 3, so indices 3 and 4 are copied. A count
                // of 0 or a negative count makes start reach or pass the size, so the result is
                // empty.
                for (int i = start; i < inSet.size(); i++) {
                    resultSet.add(inSet.get(i));
                }
            } else {
                throw new LNXMLAMDXException("invalid parameter in function 'tail': '" + funNode.getRegion().toString() + "'!",
                        (byte) 4, "0xE0000007", (ParseTreeNode) args.get(1));
            }
            return resultSet;
        }
        // This is reached for zero arguments, for more than two, and for a second argument that is
        // not a literal, and it reports the whole call node.
        throw new LNXMLAMDXException("invalid parameter in function 'tail': '" + funNode.getRegion().toString() + "'!",
                (byte) 4, "0xE0000007", funNode);
    }
}
