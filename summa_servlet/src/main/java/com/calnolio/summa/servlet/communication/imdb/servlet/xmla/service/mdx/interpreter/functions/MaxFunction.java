/*
 * Computes Max over a set by building a coordinate tuple for the value, evaluating the set
 * argument, ordering it with MDXFunctionUtil.sortSet and reading the value of the first tuple in
 * the ordered result. The coordinate tuple comes from the optional second argument, or from
 * MDXFunctionUtil.getDefaultElementTuple when that argument is absent.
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

import ln.base_data.num.Decimal0;
import ln.base_data.num.NumericData;
import ln.modeling.cube.ElementTuple;

/** 
 *
 *	MSDN description:
 *	The Max function returns the maximum value of a numeric expression evaluated over a set.
 *	Signature:
 *	<pre>
 *		Max( <Set> [ , <Numeric Expression> ])
 *	</pre>
 */
class MaxFunction implements MDXFunction
{

	public String getLowerCaseName()
	{
		return "max";
	}

	public MeasureNumberValue execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException
	{
		ElementTuple coordTuple;
		// Any count other than two, including one or three, takes the default path, and when the
		// second argument is present it is evaluated before the set.
		if(node.getArgList().size() == 2)
		{
			// second parameter was given
			MDXResultCapable resultObj = interpreter.handleNode((ParseTreeNode) node.getArgList().get(1), cube);
			coordTuple = MDXFunctionUtil.buildElementTuple(interpreter, cube, resultObj);
		}
		else
		{
			// no parameter given, use default measure
			coordTuple = MDXFunctionUtil.getDefaultElementTuple(interpreter, cube);
		}		
		MDXResultCapable result = interpreter.handleNode((ParseTreeNode) node.getArgList().get(0), cube);
		XMLASet inputSet = MDXInterpreter.convertToSet(result);
		
		// The coordinate tuple and the false flag passed here decide which tuple ends up first.
		XMLASet resultSet = MDXFunctionUtil.sortSet(inputSet, coordTuple, cube, false);
		// An empty result yields Decimal0.NIL instead of an error.
		if(resultSet.isEmpty())
			return new MeasureNumberValue(Decimal0.NIL);
		else
		{
			Tuple resultTuple = resultSet.get(0);
			// The tuple value is cast to NumericData, so a non-numeric value raises
			// ClassCastException.
			return new MeasureNumberValue((NumericData) resultTuple.getValue());
		}
	}
}
