package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

/** 
 *
 *	MSDN description:
 *	Returns a Boolean value that indicates whether the first member is a sibling of the second member.
 *	Signature: 
 *	IsSibling(<Member1>, <Member2>)
 *	
 */
class IsSiblingFunction implements MDXBoolFunction
{

	public String getLowerCaseName()
	{
		return "issibling";
	}
	
	/**
	 * Evaluates both arguments in the context of the given tuple. True for two top-level members
	 * of the same hierarchy, or for two members whose parents have the same unique name; a member
	 * compared with itself is therefore true.
	 */
	public boolean execute(MDXInterpreter interpreter, CallNode node, Tuple tuple, MDXCube cube) throws LNXMLAException
	{
		// Exactly two arguments are required; any other count is rejected before the context is
		// set.
		if(!(node.getArgList().size() == 2))
			throw new LNXMLAMDXException("invalid call of function 'isSibling'", (byte) 4, "0xE0000007", node);

		// The context must be set before the arguments are evaluated. It is cleared in the finally
		// block, so it is reset even when evaluation or the type check throws.
		interpreter.setContext(tuple);
		try
		{
			MDXResultCapable result1 = interpreter.handleNode((ParseTreeNode) node.getArgList().get(0), cube);
			MDXResultCapable result2 = interpreter.handleNode((ParseTreeNode) node.getArgList().get(1), cube);
	
			// Both arguments must evaluate to members; levels, sets or values are rejected.
			if(result1.getResultType() != MDXResultType.XMLAMember || result2.getResultType() != MDXResultType.XMLAMember)
				throw new LNXMLAMDXException("invalid call of function 'isSibling'", (byte) 4, "0xE0000007", node);
	
			XMLAMember member1 = (XMLAMember) result1;
			XMLAMember member2 = (XMLAMember) result2;
			
			// if both members belong to different hierarchies, return false
			//
			if(!member1.getHierarchy().getUniqueName().equals(member2.getHierarchy().getUniqueName()))
				return false;
				
			// if both members are top level members, return true
			//
			if(member1.getParentElement() == null && member2.getParentElement() == null)
				return true;
				
			// if only one member is a top level member and the other is not, return false
			//
			else if(member1.getParentElement() == null && member2.getParentElement() != null)
				return false;
			else if(member1.getParentElement() != null && member2.getParentElement() == null)
				return false;
				
			// otherwise return true if both share the same parent
			//
			else if(member1.getParentElement().getUniqueName().equals(member2.getParentElement().getUniqueName()))
				return true;
			else
				return false;
		}
		finally
		{
			interpreter.clearContext(tuple);
		}
	}


}
