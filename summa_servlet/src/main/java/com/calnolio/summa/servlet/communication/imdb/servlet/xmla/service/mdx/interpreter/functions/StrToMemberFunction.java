/*
 * Resolves a member from a string literal. Argument 0 is read directly as a literal and is not
 * evaluated, so only a literal string is accepted, not a computed expression. The text is parsed
 * into an identifier and resolved against the cube by the interpreter.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

import ln.base_data.text.VarChar;

class StrToMemberFunction implements MDXFunction {

	@Override
	public String getLowerCaseName() {
		return "strtomember";
	}

	@Override
	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node,
			MDXCube cube) throws LNXMLAException {

		// The cast requires argument 0 to be a LiteralNode; any other node type fails before the
		// type check below.
		LiteralNode literal = (LiteralNode)node.getArgList().get(0);
		if (literal.getValue() instanceof VarChar) {
			String memberStr = ((VarChar)literal.getValue()).stringValue();
			IdentifierNode memberId = IdentifierNode.parseIdentifier(memberStr);

			// The literal node is passed along with the parsed identifier when the member is
			// resolved.
			return interpreter.getXMLAMember(cube, memberId, literal);
		} else {
			// A non-text literal, such as a number, is rejected with an MDX error attached to that
			// literal.
			throw new LNXMLAMDXException("invalid parameter in function "
					+ "'strToMember'", (byte) 4,
					"0xE0000007", literal);
		}
	}
}
