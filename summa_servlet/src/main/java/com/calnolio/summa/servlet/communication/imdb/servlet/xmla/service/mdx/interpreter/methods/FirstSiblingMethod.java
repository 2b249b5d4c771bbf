/*
 * Looks up the hierarchy's current member via MethodHelper.currentMember (context entry or
 * standard member) and returns the entry at index 0 of that member's sibling list.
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
 * Returns the first sibling of the current member, or the member itself if there are no siblings.
 */
class FirstSiblingMethod implements MDXIdentifierMethod {

	@Override
	public String getLowerCaseName() {
		return "firstsibling";
	}

	@Override
	public XMLAMember getResult(final MDXInterpreter interpreter, 
								final IdentifierNode node, 
								final MDXCube cube) throws LNXMLAException {
		final XMLAMember current = MethodHelper.currentMember(interpreter, node, cube, this);
		final List<XMLAMember> siblings = current == null ? Collections.<XMLAMember>emptyList() : current.getSiblings();
		// An empty sibling list returns the member itself; a null current member also lands here,
		// so the result is then null. Otherwise index 0 is taken, e.g. siblings [Q1, Q2, Q3] give
		// Q1.
		return siblings.isEmpty() ? current : siblings.get(0);
	}
	
}
