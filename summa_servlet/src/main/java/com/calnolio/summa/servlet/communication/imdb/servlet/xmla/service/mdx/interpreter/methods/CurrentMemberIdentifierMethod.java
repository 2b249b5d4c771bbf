package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 * This Class implements the functionality of the "Currentmember"  calls 
 * in MDX expressions.
 * 
 */
class CurrentMemberIdentifierMethod  implements MDXIdentifierMethod {
    
    /**
     * {@inheritDoc}
     *
     * Gives the lower case String representation of the Method name.
     */
    public String getLowerCaseName() {
        return "currentmember";
    }

    /**
     * returns current member in context of the expression
     * @param interpreter  the associated MDXInterpreter
     * @param expression the parsed identifier expression
     * @param cube the associated MDXCube
     * @return current XMLAMember
     * @throws LNXMLAException when expression cannot be evaluated
     */
    public MDXResultCapable getResult(MDXInterpreter interpreter, IdentifierNode expression,
                                      MDXCube cube) throws LNXMLAException {
        // The current member is found by MethodHelper.currentMember, with this instance passed as
        // the calling method.
        return MethodHelper.currentMember(interpreter, expression, cube, this);
    }
}
