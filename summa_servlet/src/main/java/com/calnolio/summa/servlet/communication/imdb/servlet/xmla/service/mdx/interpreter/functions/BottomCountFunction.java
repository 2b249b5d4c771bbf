/*
 * Returns the first n tuples of the first argument after sorting it with MDXFunctionUtil.sortSet
 * at the interpreter's default coordinates. The value of n is read from the integer literal in the
 * second argument.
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

/**
 * Implements the <code>BottomCount.</code> function.
 */
class BottomCountFunction implements MDXFunction {
    public String getLowerCaseName() {
        return "bottomcount";
    }
    
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube)
            throws LNXMLAException {
        // convert first argument to set
        XMLASet arg1 = MDXInterpreter.convertToSet(interpreter.handleNode(
                (ParseTreeNode) call.getArgList().get(0), cube));
        
        // sort set and take the first 'count' tuples
        XMLASet sorted = MDXFunctionUtil.sortSet(arg1, MDXFunctionUtil.getDefaultElementTuple(interpreter, cube),
                cube, true);
        // The count must be a literal node and is capped at the set size: for a count of 10 and a
        // set of 3 tuples, 3 tuples are returned, and a count of 0 gives an empty set.
        int count = Math.min(((LiteralNode) call.getArgList().get(1)).getValueAsInt(), sorted.size());
        XMLASet resultSet = new XMLASet(count);
        for (int i = 0; i < count; i++) {
            // Tuples keep the order of the sorted set.
            resultSet.add(sorted.get(i));
        }
        return resultSet;
    }
}
