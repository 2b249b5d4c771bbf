/*
 * Contract for functions that are evaluated against a current tuple and yield a numeric measure
 * value, whereas MDXFunction handlers receive only the call node and the cube. Implementations are
 * found through MemberEvaluationFunctions by the name they return from getLowerCaseName.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

public interface MemberEvaluationFunction {
	/**
	 * Function name in lowercase
	 */
	public String getLowerCaseName();

	/**
	 * Evaluates the function for the given tuple to a measure value.
	 */
	public MeasureNumberValue execute(MDXInterpreter interpreter, CallNode node,
			Tuple currentTuple, MDXCube cube) throws LNXMLAException;
}
