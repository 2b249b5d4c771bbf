package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 * This Class implements the functionality of the "Defaultmember"  calls 
 * in MDX expressions.
 * 
 */
class DefaultMemberIdentifierMethod  implements MDXIdentifierMethod {

    /**
     * {@inheritDoc}
     *
     * Gives the lower case String representation of the Method name.
     */
    public String getLowerCaseName() {

        return "defaultmember";
    }

    /**
     * finds default member for the identifier-expression
     * @param interpreter the associated MDXInterpreter
     * @param expression the parsed identifier expression
     * @param cube the associated MDXCube
     * @return the standard member 
     * @throws LNXMLAException exception when member not found
     */
    public MDXResultCapable getResult(MDXInterpreter interpreter, IdentifierNode expression,
                                      MDXCube cube) throws LNXMLAException
    {
        // Resolution is delegated to MethodHelper.standardMember, with this instance passed as the
        // calling method.
        return MethodHelper.standardMember(interpreter,expression,cube, this);
    }
}
