/*
 * Computes the average of the cube values found at each tuple of the first argument. The
 * coordinates start from a tuple built from the optional second argument or from the interpreter's
 * defaults. Each tuple of the set is written into this one shared ElementTuple before the cube
 * lookup. Values are summed with HandleSelectHelper.add and divided by the count of usable values.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.HandleSelectHelper;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.num.Decimal0;
import ln.base_data.num.NumericData;
import ln.modeling.cube.ElementTuple;

/**
 * Implements the <code>Avg</code> function.
 */
class AvgFunction implements MDXFunction {
    public String getLowerCaseName() {
        return "avg";
    }
    
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube)
            throws LNXMLAException {
        ElementTuple elements;
        List args = call.getArgList();
        // With exactly two arguments the second one is evaluated and turned into the base
        // coordinates; any other argument count falls back to the defaults.
        if (args.size() == 2) {
            MDXResultCapable arg2 = interpreter.handleNode((ParseTreeNode) args.get(1), cube);
            elements = MDXFunctionUtil.buildElementTuple(interpreter, cube, arg2);
        } else {
            elements = MDXFunctionUtil.getDefaultElementTuple(interpreter, cube);
        }
        
        // convert first argument to set
        XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode(
                (ParseTreeNode) call.getArgList().get(0), cube));
        
        // get value for each tuple and calculate average
        Data sum = null;
        int valueCount = 0;
        for (Tuple t : set) {
            // The single ElementTuple is refilled for every tuple rather than rebuilt.
            t.fillElementTuple(elements);
            Data value = cube.getValue(elements);
            
            // null and NIL values are ignored
            if (value != null && !value.isNIL()) {
                // The running sum starts as null, and the first value is passed to add together
                // with that null.
                sum = HandleSelectHelper.add(value, sum);
                valueCount++;
            }
        }
        
        // Only counted values form the divisor. For values 4, NIL and 6, this gives 10 / 2 = 5;
        // the quotient keeps its fraction, so 1 and 2 give 1.5.
        if (valueCount > 0 && sum != null) {
            return new MeasureNumberValue(((NumericData) sum).doubleValue() / valueCount);
        }
        // An empty set, or one whose values are all null or NIL, gives a NIL result rather than
        // zero.
        return new MeasureNumberValue(Decimal0.NIL);
    }
}
