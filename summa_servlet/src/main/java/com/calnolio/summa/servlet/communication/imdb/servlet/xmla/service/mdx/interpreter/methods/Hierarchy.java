/*
 * Implements the hierarchy MDX method, which resolves its identifier through handleIdentifierNode
 * and returns the hierarchy of the resulting level or member. Unlike the dimension method, it has
 * no case for a hierarchy argument. A hierarchy therefore reaches the default branch and raises an
 * MDX exception with code 0xE0000002.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

/**
 * Returns a hierarchy of the given <b>level</b> or <b>member</b> <i>expr</i>.
 * 
 * 
 */
public class Hierarchy implements MDXIdentifierMethod {

	public Hierarchy() {
		// intentionally empty
	}

	public String getLowerCaseName() {
		return "hierarchy";
	}

	public MDXResultCapable getResult(MDXInterpreter si, IdentifierNode in, MDXCube cube) throws LNXMLAException {
		// The surrounding try/catch only rethrows, so any exception from the switch reaches the
		// caller unchanged.
		MDXResultCapable result = si.handleIdentifierNode(in, cube);
		try {
			switch (result.getResultType()) {
			case XMLALevel:
				XMLALevel level = (XMLALevel) result;
				result = level.getHierarchy();
				break;
			case XMLAMember:
				XMLAMember member = (XMLAMember) result;
				result = member.getHierarchy();
				break;
			default:
				throw new LNXMLAMDXException("invalid call of method 'hierarchy'!",
						(byte) 4, "0xE0000002", in);
			}
		} catch (LNXMLAException lex) {
			throw lex;
		}
		return result;
	}

}
