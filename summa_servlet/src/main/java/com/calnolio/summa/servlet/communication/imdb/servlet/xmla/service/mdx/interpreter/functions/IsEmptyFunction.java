package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

import ln.base_data.Data;
import ln.base_data.num.NumericData;

/**
 * True when the value at the argument's tuple is NIL or numerically zero.
 */
class IsEmptyFunction implements MDXBoolFunction {

    @Override
    public String getLowerCaseName() {
        return "isempty";
    }

	/**
	 * The argument is evaluated before the context is set, so it is resolved without this tuple.
	 */
	@Override
    public boolean execute(MDXInterpreter interpreter, CallNode call, Tuple tuple, MDXCube cube) throws LNXMLAException {
    	// get the arguments from the call
    	MDXResultCapable argument = interpreter.handleNode(call.getArgList().get(0), cube);

    	// set the context and get the current measure value
        interpreter.setContext(tuple);
        try {
            // Any exception in this block makes the result false, including a failed NumericData
            // cast and an LNXMLAException.
            Data val = cube.getValue(MDXFunctionUtil.buildElementTuple(interpreter, cube, argument));
            // if the value is nil return true
            if (val.isNIL()) {
                return true;
            }
            // cast the value and check whether it is 0 and return this check
            NumericData number = (NumericData) val;
            try {
            // Double.compare treats -0.0 as less than 0.0, so -0.0 and NaN are not empty.
            return Double.compare(number.doubleValue(), 0.0d) == 0;
            } catch (Exception e) {
                throw e;
            }

        } catch (Exception e) {
            return false;
        } finally {
            // clear the context again
        	interpreter.clearContext(tuple);
        }
    }
}
