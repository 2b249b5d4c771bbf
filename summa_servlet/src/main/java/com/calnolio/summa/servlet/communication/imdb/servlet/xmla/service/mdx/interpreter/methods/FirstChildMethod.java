/*
 * Resolves the identifier to a hierarchy through MethodHelper.currentMember, which reads that
 * hierarchy's current member from the interpreter context or falls back to its standard member,
 * then answers with that member's first child.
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
 * Returns the first child of the current member, or null if it has none.
 */
class FirstChildMethod implements MDXIdentifierMethod {

	@Override
	public String getLowerCaseName() {
		return "firstchild";
	}

	@Override
	public XMLAMember getResult(final MDXInterpreter interpreter, 
								final IdentifierNode node, 
								final MDXCube cube) throws LNXMLAException {
		final XMLAMember current = MethodHelper.currentMember(interpreter, node, cube, this);
		// A null current member is treated like a member with no children, so both cases end in a
		// null result instead of a NullPointerException.
		final List<XMLAMember> children = current == null ? Collections.<XMLAMember>emptyList() : current.getChildren();
		return children.isEmpty() ? null : children.get(0);
	}
	
}
