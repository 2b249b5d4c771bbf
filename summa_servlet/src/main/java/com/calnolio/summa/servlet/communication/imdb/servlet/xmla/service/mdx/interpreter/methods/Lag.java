/*
 * Implements the lag MDX method, which steps backwards along a member's level by a numeric offset.
 * Both arguments are evaluated with handleNode; the first must be a member and the second a
 * number, otherwise an MDX exception is raised. The target index is the member's position in its
 * level's member list minus the offset. When that index falls outside the list, the method returns
 * null instead of raising an error.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

/**
 * Returns a member on the same level which precedes the given member by a
 * specified integer value <i>index</i> within the level. If no such member
 * exists, the <i>lag</i> method returns NULL.
 * 
 * 
 */
public class Lag implements MDXMethod {

	public String getLowerCaseName() {
		return "lag";
	}

	public MDXResultCapable execute(MDXInterpreter si, CallNode node, MDXCube cube) throws LNXMLAException {
		MDXResultCapable result = null;
		MDXResultCapable resultMember = si.handleNode((ParseTreeNode)node.getArgList().get(0), cube);
		try {
			if (resultMember.getResultType() != MDXResultType.XMLAMember) {
				throw new LNXMLAMDXException("invalid call of method 'lag'!", 
						(byte) 4, "0xE0000007", node);
			}
		} catch (LNXMLAException lex) {
			throw lex;
		}
		MDXResultCapable res = si.handleNode((ParseTreeNode)node.getArgList().get(1), cube);
		if (res.getResultType() == MDXResultType.MDXNumber) {
			MeasureNumberValue val = (MeasureNumberValue)res;
			// The cast truncates toward zero, so an offset of 2.7 becomes 2; a negative offset
			// moves forward instead of backward.
			int offset = (int)(val.doubleValue());
			XMLAMember member = (XMLAMember)resultMember;
			List<XMLAMember> memberList = member.getLevel().getMembers();
			// Example: a member at index 5 with offset 2 gives index 3; with offset -1 it gives
			// index 6.
			int index = memberList.indexOf(member) - offset;
			// An index outside the list leaves result null, which is the documented NULL case for
			// a member with no such predecessor.
			if (index >= 0 && index < memberList.size()) {
				result = memberList.get(index);
			}
		} else {
			throw new LNXMLAMDXException("invalid call of method 'lag'!", 
					(byte) 4, "0xE0000007", node);
		}
		return result;
	}

}
