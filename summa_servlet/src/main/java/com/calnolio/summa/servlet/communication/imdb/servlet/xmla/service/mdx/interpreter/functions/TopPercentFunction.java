/*
 * Implements the MDX top-percent function. It sorts the evaluated first set by values taken from
 * an element tuple, which is built from an optional third argument or else taken from the cube
 * default. It then sums every tuple value and keeps tuples in sorted order until their running
 * share of that total reaches the requested percentage.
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
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.HandleSelectHelper;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.num.NumericData;
import ln.modeling.cube.ElementTuple;

class TopPercentFunction implements MDXFunction {

    @Override
    public String getLowerCaseName() {
        return "toppercent";
    }

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode funNode, MDXCube defaultCube)
            throws LNXMLAException {
        ElementTuple formatElements = null;
        // A third argument is evaluated as an expression and turned into the element tuple that
        // supplies the values used for sorting and summing.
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
        // percentage argument converted to a fraction
        double percent = ((NumericData) ((LiteralNode) funNode.getArgList().get(1)).getValue()).doubleValue() / 100;
        // The sum starts as null. With an empty set it stays null, and the check below then
        // returns the empty sorted set.
        Data dataSum = null;
        for (Iterator<Tuple> it = set.iterator(); it.hasNext();) {
            Tuple t = it.next();
            dataSum = HandleSelectHelper.add(t.getValue(), dataSum);
        }
        if (dataSum == null || dataSum.isNIL()) {
            // no data, use all
            return set;
        } else {
            XMLASet resultSet = new XMLASet();
            Data intermediateSum = null;
            for (Iterator<Tuple> it = set.iterator(); it.hasNext();) {
                Tuple curTuple = it.next();
                intermediateSum = HandleSelectHelper.add(curTuple.getValue(), intermediateSum);
                // The tuple is added before the test, so the tuple that crosses the threshold is
                // included.
                resultSet.add(curTuple);
                // Example: sorted values 50, 30, 20 give a total of 100, and a percentage of 60
                // gives 0.6. After 50 the ratio is 0.5, after 30 it is 0.8, so two tuples are
                // returned. If the threshold is never reached, the whole set is returned.
                if (((NumericData) intermediateSum).doubleValue() / ((NumericData) dataSum).doubleValue() >= percent) {
                    break;
                }
            }
            return resultSet;
        }
    }

}
