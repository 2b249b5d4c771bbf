package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

/**
 * Returns the ancestor of the current member on the top level of its hierarchy; a member on the top
 * level is its own ancestor.
 */
class AncestorMethod implements MDXIdentifierMethod {

	@Override
	public String getLowerCaseName() {
		return "ancestor";
	}

	@Override
	public XMLAMember getResult(final MDXInterpreter interpreter,
								final IdentifierNode node,
								final MDXCube cube) throws LNXMLAException {
		XMLAMember member = MethodHelper.currentMember(interpreter, node, cube, this);
		while (member != null && member.getParentElement() != null) {
			member = member.getParentElement();
		}
		return member;
	}
}
