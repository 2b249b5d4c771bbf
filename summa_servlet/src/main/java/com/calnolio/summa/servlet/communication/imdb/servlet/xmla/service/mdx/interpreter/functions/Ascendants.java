/*
 * Builds the set of a member and every parent above it by resolving the member from the first
 * argument's identifier segments and then following getParentElement until it returns null.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

/** 
 *
 *	Returns the set containing the specified member and all of its ancestors.
 *	Signature: 
 *	Ascendants(<Member>)
 *	
 */
public class Ascendants implements MDXFunction
{

	public String getLowerCaseName()
	{
		return "ascendants";
	}

	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException
	{
		// The first argument is cast to IdentifierNode with no count or type check, so any other
		// node type raises ClassCastException.
		XMLAMember member = interpreter.getXMLAMember(cube, ((IdentifierNode)node.getArgList().get(0)).getSegmentList(), (ParseTreeNode) node.getArgList().get(0));
		XMLASet set = new XMLASet();
		
		// A member that cannot be resolved gives an empty set rather than an error.
		if(member != null)
		{
			set.add(new Tuple(member));
			XMLAMember parent = member.getParentElement();
			// Tuples are added from the member upward, so for a member whose grandparent has no
			// parent the set holds the member, the parent and the grandparent, in that order.
			while(parent != null)
			{
				set.add(new Tuple(parent));
        		parent = parent.getParentElement();
			}
		}
		
		return set;
	}

}
