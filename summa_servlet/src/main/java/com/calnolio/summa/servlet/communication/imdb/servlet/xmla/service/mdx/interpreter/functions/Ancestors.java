/*
 * Implements the MDX Ancestors call by resolving the member named in the first argument, finding
 * one ancestor through the static helpers of Ancestor, and wrapping that single member as a set
 * with MDXInterpreter.convertToSet. The second argument chooses the search: an identifier is
 * matched against level unique names, while a literal is taken as a number of parent steps.
 */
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
 *
 *	MSDN description:
 *	Returns the set of ancestors of a member at a specified level or at a specified distance.
 *	Signature: 
 *	Ancestors(<Member>, <Level>|<Distance>)
 *	
 */
public class Ancestors implements MDXFunction
{

	public String getLowerCaseName()
	{
		return "ancestors";
	}

	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException
	{
		List paramList = node.getArgList();
		// Exactly two arguments are required, and any other count is rejected before either
		// argument is examined.
		if(paramList.size() != 2)
			throw new LNXMLAMDXException("invalid call of function 'ancestors'!", (byte) 4, "0xE0000007", node);
		
		if(paramList.get(0) instanceof IdentifierNode)
		{
			IdentifierNode idNode = (IdentifierNode) node.getArgList().get(0);
			XMLAMember member = interpreter.getXMLAMember(cube, idNode.getSegmentList(), idNode);
			XMLAMember ancestor = null; 
			// The identifier's string form must equal a level's unique name exactly; if no level
			// matches all the way up to the root, ancestor stays null.
			if(paramList.get(1) instanceof IdentifierNode)
			{
				ancestor = Ancestor.findAncestorByLevelName(member, ((ParseTreeNode) paramList.get(1)).toString());
			}
			//
			// search by offset
			else if(paramList.get(1) instanceof LiteralNode)
			{
				// A literal of 0 yields the member itself, and 2 yields its grandparent, or null
				// if the parent chain ends sooner.
				ancestor = Ancestor.findAncestorAtDepth(member, ((LiteralNode) paramList.get(1)).getValueAsInt());
			}
			else
				throw new LNXMLAMDXException("invalid parameter in function 'ancestors'!", (byte) 4, "0xE0000007", (ParseTreeNode)paramList.get(1));
			
			return MDXInterpreter.convertToSet(ancestor);
		}
		else
			throw new LNXMLAMDXException("parse for parameter 'member' in function 'ancestors' failed!", (byte) 4, "0xE0000007", node);
	}

}
