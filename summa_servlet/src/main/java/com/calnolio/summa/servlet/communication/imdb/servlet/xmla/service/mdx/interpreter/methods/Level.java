package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.Syntax;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

/**
 * Responses to the <i>Level</i> method and property. The <i>Level</i> method
 * extracts the level of a member.
 * 
 * 
 */
public class Level implements MDXIdentifierMethod, MDXProperty {

	public String getLowerCaseName() {
		return "level";
	}

	/**
	 * Identifier form: only a member is accepted, and its level is returned.
	 */
	public MDXResultCapable getResult(MDXInterpreter si, IdentifierNode node, MDXCube cube) throws LNXMLAException {
		MDXResultCapable result;
		result = si.handleIdentifierNode(node, cube);
		try {
			switch (result.getResultType()) {
			case XMLAMember:
				XMLAMember mem = (XMLAMember) result;
				result = mem.getLevel();
				break;
			default:
				throw new LNXMLAMDXException("invalid call of method 'level'!",
						(byte) 4, "0xE0000002", node);
			}
		} catch (LNXMLAException lex) {
			throw lex;
		}
		return result;
	}

	/**
	 * Property syntax is handled by the default MDXProperty behaviour. Otherwise the call's first
	 * argument is evaluated, and the two-argument overload is applied to its result.
	 */
	public MDXResultCapable getProperty(MDXInterpreter si, CallNode node, MDXCube cube) throws LNXMLAException {
		MDXResultCapable result;
		try {
			if (node.getSyntax() == Syntax.Property) {
				result = MDXProperty.super.getProperty(si, node, cube);
			} else {
				// The overload called next takes the evaluated argument, so this does not recurse
				// into this method.
				result = si.handleNode(node.getArgList().get(0), cube);
				result = getProperty(result, node);
			}
		} catch (LNXMLAException lex) {
			throw lex;
		}
		return result;
	}

	/**
	 * Accepts a member or a tuple. A tuple needs exactly one member, so a two-member tuple is
	 * rejected with an info exception, as is any other type.
	 */
	public MDXResultCapable getProperty(MDXResultCapable param, ParseTreeNode in) throws LNXMLAException {
		MDXResultCapable res = null;
		if (param.getResultType() == MDXResultType.XMLAMember) {
			XMLAMember mem = (XMLAMember) param;
			res = mem.getLevel();
		} else if (param.getResultType() == MDXResultType.XMLATuple) {
			// a tuple with exactly one member yields the level of that member
			Tuple tuple = (Tuple)param;
			List<XMLAMember> tupleList = tuple.getMembers();
			try {
				if (tupleList.size() == 1) {
					res = tupleList.get(0).getLevel();
				} else {
					throw new LNXMLAInfoException("invalid call of property 'level'!",
							(byte) 4, "0xE0000007");
				}
			} catch (LNXMLAException lex) {
				throw lex;
			}
		} else {
			throw new LNXMLAInfoException("invalid call of property 'level'!",
					(byte) 4, "0xE0000007");
		}
		return res;
	}
}
