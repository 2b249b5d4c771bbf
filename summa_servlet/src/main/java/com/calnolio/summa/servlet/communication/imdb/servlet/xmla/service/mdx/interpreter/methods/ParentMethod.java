/*
 * Resolves the MDX parent method: MethodHelper finds the current member for the node and cube, and
 * the result is that member's parent element.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

/**
 * Returns the parent of the current member, or null for a member on the top level.
 */
class ParentMethod implements MDXIdentifierMethod {

	@Override
	public String getLowerCaseName() {
		return "parent";
	}

	@Override
	public XMLAMember getResult(final MDXInterpreter interpreter,
								final IdentifierNode node,
								final MDXCube cube) throws LNXMLAException {
		final XMLAMember current = MethodHelper.currentMember(interpreter, node, cube, this);
		// If no current member is found, the result is null instead of a NullPointerException;
		// otherwise getParentElement decides what a top-level member yields.
		return current == null ? null : current.getParentElement();
	}
}
