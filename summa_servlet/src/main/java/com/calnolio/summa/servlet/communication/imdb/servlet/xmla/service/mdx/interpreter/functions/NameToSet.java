/*
 * Resolves an MDX name given as a string literal into a set. The string is parsed into an
 * expression tree with MdxParserImpl and handed back to the interpreter; if the result is a
 * member, it is wrapped into a set with convertToSet.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.lisa.web.xmla.mdx.parser.MdxParserImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 * Implements NAMETOSET(string);
 */
public class NameToSet implements MDXFunction {

	public String getLowerCaseName() {
		return "nametoset";
	}

	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node,
			MDXCube cube) throws LNXMLAException {
		try {
			// The argument must itself be a literal node. An expression that would compute a
			// string is rejected, because the text is read directly and never evaluated.
			if (!(node.getArgList().size() == 1 && node.getArgList().get(0) instanceof LiteralNode))
				throw new LNXMLAMDXException(
						"invalid call of function 'nametoset'",
						(byte) 4,
						"0xE0000007", node);

			String name = ((LiteralNode) node.getArgList().get(0))
					.getValueAsString();

			MdxParserImpl parser = new MdxParserImpl();
			ParseTreeNode parsedExpression = parser.parseExpression(name);
			MDXResultCapable result;
			// Only evaluation is guarded here: a name the interpreter cannot resolve, or one that
			// evaluates to null, gives an empty set instead of an error. Parsing happens before
			// this inner handler, so it is not covered by it.
			try {
				result = interpreter.handleNode(parsedExpression, cube);
				if (result == null)
					return new XMLASet();
			} catch (LNXMLAMDXException e) {
				// names that cannot be resolved yield an empty set
				return new XMLASet();
			}

			// Anything other than a member, for example a set or a level, is rejected even though
			// it resolved.
			if (result.getResultType() == MDXResultType.XMLAMember)
				return MDXInterpreter.convertToSet(result);

			throw new LNXMLAMDXException(
					"invalid call of function 'nametoset': argument does not represent a member",
					(byte) 4,
					"0xE0000007", node);
		} catch (LNXMLAMDXException e) {
			// The caught exception object is rethrown unchanged.
			throw passThrough(e);
		}
	}

	private static LNXMLAMDXException passThrough(LNXMLAMDXException e) {
		return e;
	}

}
