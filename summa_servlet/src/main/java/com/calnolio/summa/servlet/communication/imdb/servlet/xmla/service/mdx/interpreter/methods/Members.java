package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 * This Class implements the functionality of the "members"  Method
 * calls (I Statement) in MDX expressions.
 * 
 */
public class Members implements MDXIdentifierMethod
{
    
    /**
     * {@inheritDoc}
     *
     * Gives the lower case String representation of the Method name.
     */
    public String getLowerCaseName()
    {
        return "members";
    }

    /**
	 * returns result set of all members in context of the hierarchy for the
	 * query
	 * 
	 * @param expression the MDXIdentifierExpression
	 * @param cube the cube to be used
	 * @return Set of XMLAMember in context of hierarchy
	 * @throws LNXMLAException
	 */
	public MDXResultCapable getResult(MDXInterpreter interpreter, IdentifierNode expression, MDXCube cube)
		throws LNXMLAException
	{
	    // The member set is built by MethodHelper.toMemberSet from the full identifier expression.
	    // This class only supplies the name under which the method is registered.
	    return MethodHelper.toMemberSet(interpreter,expression, cube);
	}
}
