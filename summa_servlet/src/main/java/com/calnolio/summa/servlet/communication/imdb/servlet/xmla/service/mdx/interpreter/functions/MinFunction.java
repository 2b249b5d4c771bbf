/*
 * Implements the MDX min function, which evaluates a set, orders it by cell values, and returns
 * the value of the first tuple after sorting. The cell coordinates come from the default element
 * tuple, or from the optional second argument when one is given.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

import ln.base_data.num.Decimal0;
import ln.base_data.num.NumericData;
import ln.modeling.cube.ElementTuple;

class MinFunction implements MDXFunction {

    @Override
    public String getLowerCaseName() {
        return "min";
    }

    @Override
    public MeasureNumberValue execute(MDXInterpreter interpreter, CallNode call, MDXCube context) throws LNXMLAException {
        ElementTuple elementTuple;
        // The second argument is evaluated and turned into the element tuple used to read values;
        // without it, the default element tuple is used.
        if (call.getArgList().size() == 2) {
            elementTuple = MDXFunctionUtil.buildElementTuple(interpreter, context, interpreter.handleNode((ParseTreeNode) call.getArgList().get(1), context));
        } else {
            elementTuple = MDXFunctionUtil.getDefaultElementTuple(interpreter, context);
        }

        XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode((ParseTreeNode) call.getArgList().get(0), context));
        // With the flag true, the result depends on the ordering that sortSet produces, because
        // index 0 of the returned set is taken as the answer.
        set = MDXFunctionUtil.sortSet(set, elementTuple, context, true);

        if (set.isEmpty()) {
            // An empty set yields a NIL number rather than an error.
            return new MeasureNumberValue(Decimal0.NIL);
        }
        Tuple tuple = set.get(0);
        // The tuple's value is cast to NumericData, so a non-numeric value fails here with a
        // ClassCastException.
        return new MeasureNumberValue((NumericData) tuple.getValue());
    }

}
