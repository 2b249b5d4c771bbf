/*
 * Chooses between two expressions: it checks that exactly three arguments were given, evaluates
 * the first as a condition, and then evaluates and returns only the second or only the third
 * argument.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.LogicInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

import java.util.List;

/**
 * Implementation of MDX function <code>IIF</code>.
 */
class Iif implements MDXFunction {

	@Override
	public String getLowerCaseName() {
		return "iif";
	}
	
	@Override
	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube) throws LNXMLAException {
		List<ParseTreeNode> args = call.getArgList();
		
		try {
			if (args.size() != 3) {
				throw new LNXMLAMDXException("invalid call of function 'iif'", (byte) 4, "0xE0000007", call);
			}
		}
		catch (LNXMLAException e) {
			// unwrapException returns its argument, so the same exception is rethrown unchanged.
			throw unwrapException(e);
		}
		
		try {
			// The condition is evaluated with a new Tuple(0) as its tuple argument, not any tuple
			// taken from a set.
			if (LogicInterpreter.evaluateExpression(interpreter,
					args.get(0), new Tuple(0), cube)) {
				// The branch not chosen is never evaluated, so its errors or costs never arise.
				return interpreter.handleNode(args.get(1), cube);
			}
		}
		catch (LNXMLAException e) {
			throw unwrapException(e);
		}
		
		return interpreter.handleNode(args.get(2), cube);
	}

	/**
	 * Returns the given exception unchanged so that it can be rethrown.
	 */
	private static LNXMLAException unwrapException(LNXMLAException e) {
		return e;
	}

}
