/*
 * Evaluates the first argument to a set and keeps only the tuples for which the second argument, a
 * logical expression, holds.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.LogicInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 * Implementation of MDX function <code>FILTER</code>.
 */
class Filter implements MDXFunction {

	@Override
	public String getLowerCaseName() {
		return "filter";
	}

	@Override
	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube) throws LNXMLAException {
		XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode(
				(ParseTreeNode) call.getArgList().get(0), cube));
		// The condition is evaluated once per tuple, with that tuple passed to LogicInterpreter,
		// and the set that was filtered is the same object returned, so tuples drop out of the set
		// that convertToSet produced.
		set.retainTuples(tuple -> {
			return LogicInterpreter.evaluateExpression(
					interpreter, (ParseTreeNode) call.getArgList().get(1), tuple, cube);
		});
		return set;
	}

}
