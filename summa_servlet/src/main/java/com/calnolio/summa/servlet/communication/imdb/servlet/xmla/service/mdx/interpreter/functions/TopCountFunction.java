/*
 * Implements the MDX top-count function. It sorts the evaluated first argument by the values of
 * the default element tuple of the cube, then copies the leading tuples into a new set.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

class TopCountFunction implements MDXFunction {

    @Override
    public String getLowerCaseName() {
        return "topcount";
    }

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode funNode, MDXCube defaultCube)
            throws LNXMLAException {
        XMLASet set = MDXFunctionUtil.sortSet(
                MDXInterpreter.convertToSet(interpreter.handleNode((ParseTreeNode) funNode.getArgList().get(0), defaultCube)),
                MDXFunctionUtil.getDefaultElementTuple(interpreter, defaultCube), defaultCube, false);
        // The count is capped by the set size. Example: with 3 tuples and a literal 5, count is 3,
        // so all sorted tuples are returned.
        int count = Math.min(((LiteralNode) funNode.getArgList().get(1)).getValueAsInt(), set.size());
        XMLASet result = new XMLASet(count);
        // Because the set is sorted first, the copied prefix is the top of the sorted order, not
        // the input order.
        for (int i = 0; i < count; i++) {
            result.add(set.get(i));
        }
        return result;
    }

}
