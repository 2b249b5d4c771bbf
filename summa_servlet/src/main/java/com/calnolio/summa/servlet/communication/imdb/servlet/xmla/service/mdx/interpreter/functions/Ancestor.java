package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

/**
 *	Ancestor -
 * 
 *		Returns the ancestor of a member at a specified level or at a specified distance from the member. 
 *	
 *		Syntax:
 *		Ancestor(<Member>, <Level>|<Distance>)
 *		--------
 *		Member
 *			Member expression. 
 *		Level
 *			Level expression.
 *		Distance
 *			Level offset from the member.
 *
 *	This function can also return a member from the same level as the specified member, if the specified distance is zero. 
 *
 */
public class Ancestor implements MDXFunction
{

	public Ancestor()
	{
	}

	public String getLowerCaseName()
	{
		return "ancestor";
	}
	
	/**
	 * The member argument must be written as an identifier, because only that form is resolved
	 * here; other expressions fail. The second argument selects the search: an identifier means a
	 * level name, and a literal means a distance.
	 */
	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException
	{
		List paramList = node.getArgList();
		if(paramList.size() != 2)
			throw new LNXMLAMDXException("invalid call of function 'ancestor'!", (byte) 4, "0xE0000007", node);
		
		if(paramList.get(0) instanceof IdentifierNode)
		{
			IdentifierNode idNode = (IdentifierNode) node.getArgList().get(0);
			XMLAMember member = interpreter.getXMLAMember(cube, idNode.getSegmentList(), idNode);
			if(paramList.get(1) instanceof IdentifierNode)
			{
				// The level identifier's text is compared with each level's unique name, so it
				// must match that unique name exactly.
				return findAncestorByLevelName(member, ((ParseTreeNode) paramList.get(1)).toString());
			}
			//
			// search by offset
			else if(paramList.get(1) instanceof LiteralNode)
			{
				return findAncestorAtDepth(member, ((LiteralNode) paramList.get(1)).getValueAsInt());
			}
			else
				throw new LNXMLAMDXException("invalid parameter in function 'ancestor'!", (byte) 4, "0xE0000007", (ParseTreeNode)paramList.get(1));
		}
		else
			throw new LNXMLAMDXException("parse for parameter 'member' in function 'ancestor' failed!", (byte) 4, "0xE0000007", node);
	}

	/**
	 * Find the ancestor of a given <code>XMLAMember</code> at a given level in the dimension tree.
	 * 
	 * @param member The member whose ancestor should be searched
	 * @param parentLevel the unique name of the level in which the ancestor is to be found
	 * @return the ancestor member at the given level, or <code>null</code>
	 * if the ancestor was not found.
	 */
	static XMLAMember findAncestorByLevelName(XMLAMember member, String parentLevel)
	{
		// The search starts with the member itself, so a member already on the requested level is
		// returned unchanged. A null member, or no match up to the top, gives null.
		while(member != null)
		{
			if(member.getLevel().getUniqueName().equals(parentLevel))
				return member;
			else
				member = member.getParentElement();
		}
		return null;
	}
	
	/**
	 * Finds the ancestor of a given <code>XMLAMember</code> at a specified distance.
	 * 
	 * @param member The member whose parent is to be found
	 * @param offset the level offset
	 * @return the ancestor member at the given offset, or <code>null</code>
	 * if the ancestor was not found.
	 */
	static XMLAMember findAncestorAtDepth(XMLAMember member, int offset)
	{
		// Walks up one parent per step. An offset of zero or less returns the member itself.
		// Offset 2 returns the grandparent. If the chain runs out first, the result is null: a
		// member with only one parent above it gives that parent for offset 1 and null for offset
		// 2.
		XMLAMember ancestor = member;
		int i = 0;
		while(i < offset && ancestor != null)
		{
			ancestor = ancestor.getParentElement();
			i++;
		}
		return ancestor;
	}

}
