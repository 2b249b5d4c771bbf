/*
 * Sorts the first argument's set by the cube values at given coordinates and returns the leading
 * tuples whose running value first reaches a percentage of the total. The coordinates come from an
 * optional third argument or the interpreter's defaults, and the percentage is a numeric literal
 * in the second argument. Totals and running sums use each tuple's own getValue result through
 * HandleSelectHelper.add.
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

import ln.base_data.Data;
import ln.base_data.num.NumericData;
import ln.modeling.cube.ElementTuple;

/**
 * Implements the <code>BottomPercent.</code> function.
 */
class BottomPercentFunction implements MDXFunction {
    public String getLowerCaseName() {
        return "bottompercent";
    }
    
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube)
            throws LNXMLAException {
        ElementTuple elements;
        // The coordinate argument is read only when there are exactly three arguments.
        if (call.getArgList().size() == 3) {
            MDXResultCapable arg3 = interpreter.handleNode((ParseTreeNode) call.getArgList().get(2), cube);
            elements = MDXFunctionUtil.buildElementTuple(interpreter, cube, arg3);
        } else {
            elements = MDXFunctionUtil.getDefaultElementTuple(interpreter, cube);
        }
        
        // convert first argument to set
        XMLASet arg1 = MDXInterpreter.convertToSet(interpreter.handleNode(
                (ParseTreeNode) call.getArgList().get(0), cube));
        
        // sort set by the values at the given element coordinates
        XMLASet sorted = MDXFunctionUtil.sortSet(arg1, elements, cube, true);
        
        // get percentage
        double limitPercentage = ((NumericData) ((LiteralNode) call.getArgList().get(1)).getValue())
                .doubleValue()
                / 100;
        
        Data sum = null;
        for (Tuple t : sorted) {
            sum = HandleSelectHelper.add(t.getValue(), sum);
        }
        
        /*
         * without a sum the whole sorted set is returned
         */
        if (sum == null || sum.isNIL()) {
            return sorted;
        }
        
        // use all tuples until limit is reached
        XMLASet resultSet = new XMLASet();
        // The tuple that reaches the limit is included, and the loop stops right after it. With a
        // literal of 50 the limit is 0.5. For values 1, 2 and 7 the total is 10 and the running
        // ratios are 0.1, 0.3 and 1.0, so all three tuples are returned.
        Data additionalSum = null;
        for (Tuple t : sorted) {
            additionalSum = HandleSelectHelper.add(t.getValue(), additionalSum);
            resultSet.add(t);
            
            if (((NumericData) additionalSum).doubleValue() / ((NumericData) sum).doubleValue() >= limitPercentage) {
                break;
            }
        }
        // If the ratio never reaches the limit, every sorted tuple ends up in the result.
        return resultSet;
    }
}
