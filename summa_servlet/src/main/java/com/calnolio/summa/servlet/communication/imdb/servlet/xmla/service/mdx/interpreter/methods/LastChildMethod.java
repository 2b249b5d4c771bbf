/*
 * Resolves the identifier to a hierarchy, takes its current member from the interpreter context or
 * its standard member via MethodHelper.currentMember, and returns the final entry of that member's
 * child list.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.Collections;
import java.util.List;

/**
 * Returns the last child of the current member, or null if it has none.
 */
class LastChildMethod implements MDXIdentifierMethod {

	@Override
	public String getLowerCaseName() {
		return "lastchild";
	}

	@Override
	public XMLAMember getResult(final MDXInterpreter interpreter, 
								final IdentifierNode node, 
								final MDXCube cube) throws LNXMLAException {
		final XMLAMember current = MethodHelper.currentMember(interpreter, node, cube, this);
		final List<XMLAMember> children = current == null ? Collections.<XMLAMember>emptyList() : current.getChildren();
		// The last index is size minus one, so children [Jan, Feb, Mar] give index 2, which is
		// Mar; an empty list, including the null-member case, yields null.
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}
	
}
