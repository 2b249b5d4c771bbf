/*
 * Sorts the first argument's set by the cube values at given coordinates and returns leading
 * tuples until their running sum reaches the numeric limit given as a literal second argument. The
 * coordinates come from an optional third argument or the interpreter's defaults. The running sum
 * uses each tuple's own getValue result, cast to NumericData.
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

import ln.base_data.num.NumericData;
import ln.modeling.cube.ElementTuple;

/**
 * Implements the <code>BottomSum.</code> function.
 */
class BottomSumFunction implements MDXFunction {
    public String getLowerCaseName() {
        return "bottomsum";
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
        
        // get limit
        double limit = ((NumericData) ((LiteralNode) call.getArgList().get(1)).getValue()).doubleValue();
        
        // use all tuples until limit is reached
        NumericData sum = null;
        XMLASet resultSet = new XMLASet();
        for (Tuple t : sorted) {
            // Each tuple is added before the check, so the tuple that reaches the limit is kept.
            // With a limit of 5 and values 2, 4 and 3, the sums are 2 and then 6, so the first two
            // tuples are returned. A limit at or below the first value returns just one tuple, and
            // an empty set gives an empty result.
            resultSet.add(t);
            sum = (NumericData) HandleSelectHelper.add((NumericData) t.getValue(), sum);
            if (sum.doubleValue() >= limit) {
                break;
            }
        }
        return resultSet;
    }
}
