/*
 * Implements LINKMEMBER as a pass-through: after checking for exactly two arguments it evaluates
 * only the first and returns that member result unchanged, so no lookup in another hierarchy takes
 * place.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 *	LINKMEMBER: returns the member given as first argument; the second argument is not evaluated.
 * 
 */
class LinkMemberFunction implements MDXFunction
{

	public LinkMemberFunction()
	{
	}

	public String getLowerCaseName()
	{
		return "linkmember";
	}

	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException
	{
		
		if(!(node.getArgList().size() == 2))
			throw new LNXMLAMDXException("invalid call of function 'linkmember'", (byte) 4, "0xE0000007", node);
		MDXResultCapable memberResult = interpreter.handleNode((ParseTreeNode) node.getArgList().get(0), cube);
		// Any result that is not a member, such as a set or a level, is rejected with the same
		// error as a wrong argument count.
		if(!(memberResult.getResultType() == MDXResultType.XMLAMember))
			throw new LNXMLAMDXException("invalid call of function 'linkmember'", (byte) 4, "0xE0000007", node);
		
		// The second argument is never evaluated, so errors in it go unnoticed.
		return memberResult;
	}

}
