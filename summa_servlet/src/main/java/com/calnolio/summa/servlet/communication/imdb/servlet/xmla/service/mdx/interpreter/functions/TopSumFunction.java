/*
 * Implements the MDX top-sum function. It sorts the evaluated first set by values from an element
 * tuple, which comes from an optional third argument or else the cube default. It then keeps
 * tuples in sorted order until their running sum reaches the numeric second argument.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

import java.util.Iterator;

import ln.base_data.num.NumericData;
import ln.modeling.cube.ElementTuple;

class TopSumFunction implements MDXFunction {

    @Override
    public String getLowerCaseName() {
        return "topsum";
    }

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode funNode, MDXCube defaultCube)
            throws LNXMLAException {
        ElementTuple formatElements = null;
        // A third argument is evaluated as an expression and turned into the element tuple that
        // supplies the sort values.
        if (funNode.getArgList().size() == 3) {
            MDXResultCapable formatExpression = interpreter.handleNode((ParseTreeNode) funNode.getArgList().get(2),
                    defaultCube);
            formatElements = MDXFunctionUtil.buildElementTuple(interpreter, defaultCube, formatExpression);
        } else {
            formatElements = MDXFunctionUtil.getDefaultElementTuple(interpreter, defaultCube);
        }

        XMLASet set = MDXFunctionUtil.sortSet(
                MDXInterpreter.convertToSet(interpreter.handleNode((ParseTreeNode) funNode.getArgList().get(0), defaultCube)), formatElements,
                defaultCube, false);
        // The threshold is used as an absolute value, unlike top-percent, which divides by the
        // total.
        double actualThreshold = ((NumericData) ((LiteralNode) funNode.getArgList().get(1)).getValue()).doubleValue();
        double sum = 0;
        XMLASet resultSet = new XMLASet();
        for (Iterator<Tuple> it = set.iterator(); it.hasNext();) {
            Tuple t = it.next();
            // The tuple is added before the sum is tested, so the tuple that reaches the threshold
            // is part of the result.
            resultSet.add(t);
            sum += ((NumericData) t.getValue()).doubleValue();
            // Example: threshold 70 with sorted values 50, 30, 20 gives sum 50 and then 80, so two
            // tuples are kept. A threshold never reached keeps the whole set, and an empty set
            // yields an empty result.
            if (sum >= actualThreshold) {
                break;
            }
        }
        return resultSet;
    }

}
