/*
 * Converts the first argument of Cstr to a MeasureStringValue. A literal is taken as text without
 * evaluation. Otherwise the argument is evaluated: a member is replaced by its value in the
 * current cell, a number is rendered with stringValue, and a string result passes through. An
 * empty argument list or any other result type raises an MDX exception carrying the call.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.num.NumericData;
import ln.modeling.cube.ElementTuple;

/**
 * Implements the <code>Cstr.</code> function.
 */
class ConvertToStringFunction implements MDXFunction {
    public String getLowerCaseName() {
        return "cstr";
    }
    
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube)
            throws LNXMLAException {
        List params = call.getArgList();
        if (!params.isEmpty()) {
            ParseTreeNode node = (ParseTreeNode) params.get(0);
            
            // Literal nodes skip the interpreter, so a numeric literal is returned in its string
            // form.
            if (node instanceof LiteralNode) {
                LiteralNode lit = (LiteralNode) node;
                return new MeasureStringValue(lit.getValueAsString());
            }
            
            MDXResultCapable arg = interpreter.handleNode(node, cube);
            
            // recursively go deep, as Cstr may be used multiple times
            if (arg instanceof CallNode) {
                // When evaluation yields a call node, that node is handled by this same method,
                // which again reads its first argument, so nested Cstr calls unwind one level at a
                // time.
                return execute(interpreter, (CallNode) arg, cube);
            }
            
            // A member stands for its value in the current cell, which is then converted.
            if (arg instanceof XMLAMember) {
                // The cell starts from the element tuple given by getElementTuple with the flag
                // true, and the member is then written into it.
                ElementTuple cell = MDXFunctionUtil.getElementTuple(interpreter, cube, true);
                ((XMLAMember) arg).addToElementTuple(cell);
                Data value = cube.getValue(cell);
                // A non-numeric value is encoded to a string, and the checks below then turn
                // either kind into the final string.
                arg = value instanceof NumericData ? new MeasureNumberValue((NumericData) value) : new MeasureStringValue(value.encode());
            }
            if (arg instanceof MeasureNumberValue) {
                return new MeasureStringValue(((MeasureNumberValue) arg).stringValue());
            }
            // String results pass through unchanged. Sets and any other results end in the error
            // below.
            if (arg instanceof MeasureStringValue) {
                return arg;
            }
        }
        throw new LNXMLAMDXException("invalid call of function 'cstr'", (byte) 4, "0xE0000007",
                call);
    }
}
