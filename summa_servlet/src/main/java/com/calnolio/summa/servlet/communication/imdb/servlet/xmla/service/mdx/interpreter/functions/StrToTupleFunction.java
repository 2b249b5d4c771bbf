/*
 * Builds a tuple from text. Argument 0 is evaluated to a string, which is parsed as an MDX
 * expression and evaluated. A tuple result is returned as it is, and a set holding exactly one
 * tuple returns that tuple. Every other outcome raises the same MDX error: a missing argument, a
 * non-string argument, a member result, or a set whose size is not one.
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
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

class StrToTupleFunction implements MDXFunction {

	@Override
	public String getLowerCaseName() {
		return "strtotuple";
	}

	@Override
	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node,
			MDXCube cube) throws LNXMLAException {

		// This check runs before get(0) so that a call without arguments reports an MDX error.
		if (node.getArgList().isEmpty()) {
			throw new LNXMLAMDXException("invalid call of function "
					+ "'strtotuple'", (byte) 4,
					"0xE0000007", node);
		}
		MDXResultCapable argCapable = interpreter.handleNode(
				(ParseTreeNode)node.getArgList().get(0), cube);
		if (argCapable.getResultType() == MDXResultType.MDXString) {
			String tupleString = ((MeasureStringValue)argCapable).getValue();
			// A new parser is created for each call, and the parsed text is evaluated against the
			// same cube.
			ParseTreeNode tupelStrNode
					= new MdxParserImpl().parseExpression(tupleString);
			argCapable = interpreter.handleNode(tupelStrNode, cube);
			// The switch has no default, so any result type other than a set or a tuple leaves it
			// and reaches the throw below.
			switch (argCapable.getResultType()) {
				case XMLASet:
					{
						XMLASet tupelSet = (XMLASet)argCapable;
						// For example, a one-tuple set unwraps to that tuple, while an empty set
						// or a two-tuple set is rejected.
						if (tupelSet.size() == 1) {
							return tupelSet.get(0);
						}
					}
					// sets of any other size are reported as an error below
					break;
				case XMLATuple:
					return argCapable;
			}
		}
		// This error is shared by every rejected input, so it does not say which check failed.
		throw new LNXMLAMDXException("invalid call of function 'strtotuple'",
					(byte) 4,
					"0xE0000007", node);
	}

    private static LNXMLAException passThrough(LNXMLAException e) {
        return e;
    }
}
