/*
 * Implements the MDX head function, which evaluates its first argument as a set and returns a new
 * set of that set's leading tuples in their existing order. Any argument shape other than the two
 * handled below raises an MDX exception with code 0xE0000007.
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

public class Head implements MDXFunction {

    @Override
    public String getLowerCaseName() {
        return "head";
    }

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube context) throws LNXMLAException {
        List<ParseTreeNode> args = call.getArgList();
        // With one argument, that argument is evaluated as a set. Its first tuple is
        // returned as a set, and an empty set gives an empty set.
        if (args.size() == 1) {
            XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode(args.get(0), context));
            XMLASet result = new XMLASet();
            if (set.size() > 0) {
                result.add(set.get(0));
            }
            return result;
        } else if (args.size() == 2 && args.get(1) instanceof LiteralNode) {
            XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode(args.get(0), context));
            XMLASet result = new XMLASet();
            LiteralNode literalNode = (LiteralNode) args.get(1);
            if (literalNode.isNumeric()) {
                int number = literalNode.getValueAsInt();
                // The loop is capped at the set size. A count of 5 on a 3-tuple set gives all 3
                // tuples, and a count of zero or less gives an empty set.
                for (int i = 0; i < Math.min(number, set.size()); i++) {
                    result.add(set.get(i));
                }
                return result;
            } else {
                // This error is attached to the offending literal node, while the final throw is
                // attached to the whole call.
                throw new LNXMLAMDXException("invalid parameter in function 'head': '" + call.getRegion().toString() + "'!", (byte) 4,
                        "0xE0000007", args.get(1));
            }
        }
        throw new LNXMLAMDXException("invalid parameter in function 'head': '" + call.getRegion().toString() + "'!", (byte) 4,
                "0xE0000007", call);
    }

}
