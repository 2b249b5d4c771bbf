/*
 * Implements the dimension MDX method, which maps a level, hierarchy or member to a hierarchy
 * object. The argument is resolved with the interpreter's handleIdentifierNode. A level or member
 * is replaced by its getHierarchy result, and a hierarchy is returned unchanged. Any other result
 * type raises an MDX exception with code 0xE0000002.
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
 * Returns the dimension of the given <b>level</b>, <b>hierarchy</b> or
 * <b>member</b> <i>expr</i>.
 * 
 * 
 */
public class Dimension implements MDXIdentifierMethod {

	public Dimension() {
		// intentionally empty
	}

	public String getLowerCaseName() {
		return "dimension";
	}

	public MDXResultCapable getResult(MDXInterpreter si, IdentifierNode in, MDXCube cube) throws LNXMLAException {
		MDXResultCapable result = si.handleIdentifierNode(in, cube);
		try {
			switch (result.getResultType()) {
			case XMLALevel:
				XMLALevel level = (XMLALevel) result;
				// The value returned is the hierarchy itself, so dimension yields the same kind of
				// object as the hierarchy method.
				result = level.getHierarchy();
				break;
			case XMLAHierarchy:
				// A hierarchy argument is passed through with the result left untouched.
				break;
			case XMLAMember:
				XMLAMember member = (XMLAMember) result;
				result = member.getHierarchy();
				break;
			default:
				throw new LNXMLAMDXException("invalid call of method 'dimension'!",
						(byte) 4, "0xE0000002", in);
			}
		} catch (LNXMLAException lex) {
			throw lex;
		}
		return result;
	}

}
