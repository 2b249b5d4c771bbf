/*
 * Takes the hierarchy's current member from the interpreter context or its standard member, then
 * steps one place forward in the member list of that member's level.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

/**
 * Returns the next member on the current member's level, or the member itself if it is the last one.
 */
class NextMemberMethod implements MDXIdentifierMethod {

	@Override
	public String getLowerCaseName() {
		return "nextmember";
	}

	@Override
	public MDXResultCapable getResult(final MDXInterpreter interpreter, 
									  final IdentifierNode node, 
									  final MDXCube cube) throws LNXMLAException {
		//retrieve next member
		final XMLAMember current = MethodHelper.currentMember(interpreter, node, cube, this);
		final List<XMLAMember> members = current.getLevel().getMembers();
		
		int index = members.indexOf(current);
		// A member not found in its level (index -1) and the final member both return the current
		// member; e.g. members [A, B, C] give B for A and C for C.
		if (index < 0 || index == members.size() - 1) {
			return current;
		} else {
			return members.get(index + 1);
		}
	}
	
}
