/*
 * Adds up cube values over a set. It builds one ElementTuple, then for each tuple of the evaluated
 * set it writes that tuple's members into it, reads the cell from the cube and accumulates the
 * value. The optional second argument is evaluated and turned into the element tuple; without it
 * the default element tuple is used.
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
import ln.base_data.num.NumericData;
import ln.modeling.cube.ElementTuple;

/**
 * Implements Sum(Set[,Expression])
 * 
 */
class Sum implements MDXFunction {

    public String getLowerCaseName() {
        return "sum";
    }

    public MeasureNumberValue execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException {
       ElementTuple elementTuple;
       List argList = node.getArgList();

       if (argList.size() == 2) {
          // element tuple for the given expression
          MDXResultCapable measureResult = interpreter.handleNode((ParseTreeNode) argList.get(1), cube);
          // The expression is evaluated and turned into the element tuple before the set is
          // evaluated, so it is ready before any tuple is filled in.
          elementTuple = MDXFunctionUtil.buildElementTuple(interpreter, cube, measureResult);
       }
       else {
          // default element tuple
          elementTuple = MDXFunctionUtil.getDefaultElementTuple(interpreter, cube);
       }

       // iterate over input tuples
       XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode((ParseTreeNode) node.getArgList().get(0), cube));
       // The running total starts as null and is passed to HandleSelectHelper.add along with each
       // cell value. For an empty set it stays null, and null is what reaches MeasureNumberValue.
       Data data = null;
       for (Tuple tuple : set) {
          // The same ElementTuple object is refilled for every tuple, so each cube lookup combines
          // the current tuple's members with whatever the builder placed there.
          tuple.fillElementTuple(elementTuple);
          data = HandleSelectHelper.add(cube.getValue(elementTuple), data);
       }

       return new MeasureNumberValue((NumericData) data);
    }

}
