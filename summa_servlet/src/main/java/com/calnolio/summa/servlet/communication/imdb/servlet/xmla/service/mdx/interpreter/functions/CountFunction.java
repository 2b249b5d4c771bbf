/*
 * Counts the tuples in the first argument after converting it to a set, and returns the count as a
 * MeasureNumberValue. Further arguments are ignored.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 * Implements the <code>Count.</code> function.
 */
class CountFunction implements MDXFunction {
    public String getLowerCaseName() {
        return "count";
    }
    
    public MeasureNumberValue execute(MDXInterpreter interpreter, CallNode call, MDXCube cube)
            throws LNXMLAException {
        // convert first argument to set
        XMLASet arg1 = MDXInterpreter.convertToSet(interpreter.handleNode(
                (ParseTreeNode) call.getArgList().get(0), cube));
        // The size covers every tuple the converted set holds, with no look at cell values, so
        // tuples with empty or NIL values count too; an empty set gives 0.
        return new MeasureNumberValue(arg1.size());
    }
}
