package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

import ln.base_data.num.Decimal0;
import ln.base_data.num.NumericData;
import ln.modeling.cube.ElementTuple;

/**
 * Computes the median value of a set. The set is sorted by the element tuple from the optional
 * second argument, or by the default tuple.
 */
class MedianFunction implements MDXFunction {

    @Override
    public String getLowerCaseName() {
        return "median";
    }

    @Override
    public MeasureNumberValue execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException {
        ElementTuple sorting;

        if (node.getArgList().size() == 2) {
            //Second argument given -> create element tuple from node
            sorting = MDXFunctionUtil.buildElementTuple(interpreter, cube,
                    interpreter.handleNode(node.getArgList().get(1), cube));
        } else {
            sorting = MDXFunctionUtil.getDefaultElementTuple(interpreter, cube);
        }

        XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode(node.getArgList().get(0), cube));
        set = MDXFunctionUtil.sortSet(set, sorting, cube, false);

        // count non-null elements in sorted set; rebuild sorted set with non null values in case a tuple contains no defined measure value
        int nonNull = 0;
        XMLASet nonNullSet = new XMLASet();
        for (Tuple tuple: set) {
            // Null and NIL values are dropped so they do not shift the middle position.
            if(tuple.getValue() != null && !tuple.getValue().isNIL()) {
                nonNullSet.add(tuple);
                nonNull++;
            }
        }

        // If no value is defined, the result is NIL instead of an error.
        if (nonNull == 0) return new MeasureNumberValue(Decimal0.NIL);

        // Index size/2 takes the upper middle element. With 5 values that is index 2, the true
        // middle. With 4 values it is also index 2, the third value, which is averaged with the
        // second.
        Tuple median = nonNullSet.get(nonNullSet.size() / 2);
        if (nonNull % 2 == 0) {
            return new MeasureNumberValue((((NumericData) median.getValue()).doubleValue()
                    + ((NumericData) nonNullSet.get(nonNull / 2 - 1).getValue()).doubleValue()) / 2);
        }
        return new MeasureNumberValue((NumericData)median.getValue());
    }
}
