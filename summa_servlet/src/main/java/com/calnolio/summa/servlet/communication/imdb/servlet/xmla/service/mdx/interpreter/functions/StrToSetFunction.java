/*
 * Builds a set from text. Argument 0 is evaluated by the interpreter, so any expression that
 * yields a string works. That string is parsed as an MDX expression and evaluated in turn, and the
 * result is converted to a set. An empty argument list or a non-string argument raises the same
 * MDX error.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.lisa.web.xmla.mdx.parser.MdxParserImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

class StrToSetFunction implements MDXFunction {

	@Override
	public String getLowerCaseName() {
		return "strtoset";
	}

	@Override
	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node,
			MDXCube cube) throws LNXMLAException {

		// This check runs before get(0) so that a call without arguments reports an MDX error.
		if (node.getArgList().isEmpty()) {
			throw new LNXMLAMDXException("invalid call of function 'strtoset'",
					(byte) 4,
					"0xE0000007", node);
		}
		MDXResultCapable argCapable = interpreter.handleNode(
				(ParseTreeNode)node.getArgList().get(0), cube);
		if (argCapable.getResultType() == MDXResultType.MDXString) {
			String setString = ((MeasureStringValue)argCapable).getValue();
			// A new parser is created for each call, and the parsed expression is evaluated
			// against the same cube.
			ParseTreeNode tupelStrNode
					= new MdxParserImpl().parseExpression(setString);
			argCapable = interpreter.handleNode(tupelStrNode, cube);
			return MDXInterpreter.convertToSet(argCapable);
		}
		// Reached only when argument 0 did not evaluate to a string.
		throw new LNXMLAMDXException("invalid call of function 'strtoset'",
					(byte) 4,
					"0xE0000007", node);
	}
}
