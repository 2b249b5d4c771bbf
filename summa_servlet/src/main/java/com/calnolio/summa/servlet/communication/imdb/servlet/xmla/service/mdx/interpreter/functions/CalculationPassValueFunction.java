/*
 * Evaluates a member expression for a given base tuple. It builds coordinates from the interpreter
 * defaults, then the base tuple, then every context member and finally the first argument, and
 * reads the cube value there. Because the writes happen in that order, the argument is applied
 * after the context. A number argument is returned directly, and a non-numeric cell value becomes
 * 0.0.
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
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.num.NumericData;
import ln.modeling.cube.ElementTuple;

/**
 * Implements the <code>CalculationPassValue.</code> function.
 */
class CalculationPassValueFunction implements MemberEvaluationFunction {
    public String getLowerCaseName() {
        return "calculationpassvalue";
    }
    
    public MeasureNumberValue execute(MDXInterpreter interpreter, CallNode call, Tuple base,
            MDXCube cube) throws LNXMLAException {
        ElementTuple elements = MDXFunctionUtil.getDefaultElementTuple(interpreter, cube);
        // The base tuple is filled before the context members, which the loop below then adds on
        // top.
        base.fillElementTuple(elements);
        
        // fix the context members into the coordinates before the first argument is applied
        for (XMLAMember m : interpreter.getContext().values()) {
            m.addToElementTuple(elements);
        }
        
        // evaluate first argument and fill it into the coordinates
        MDXResultCapable arg1 = interpreter.handleNode((ParseTreeNode) call.getArgList().get(0), cube);
        switch (arg1.getResultType()) {
            case XMLAMember:
                ((XMLAMember) arg1).addToElementTuple(elements);
                break;
            case XMLATuple:
                ((Tuple) arg1).fillElementTuple(elements);
                break;
            // Each tuple of a set is filled into the same coordinates in iteration order, one
            // after another, so the set still gives a single lookup rather than one per tuple.
            case XMLASet:
                Iterator tit = ((XMLASet) arg1).iterator();
                while (tit.hasNext()) {
                    Tuple t = (Tuple) tit.next();
                    t.fillElementTuple(elements);
                }
                break;
            case MDXNumber:
                return (MeasureNumberValue) arg1;
            // Any other result type leaves the coordinates as built from the base tuple and the
            // context.
            default:
                break;
        }
        
        Data value = cube.getValue(elements);
        // Unlike Avg, a missing or non-numeric value gives 0.0 instead of NIL.
        return (value instanceof NumericData) ? new MeasureNumberValue((NumericData) value)
                : new MeasureNumberValue(0.0);
    }
}
