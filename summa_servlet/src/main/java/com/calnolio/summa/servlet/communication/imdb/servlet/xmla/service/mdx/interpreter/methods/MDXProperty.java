package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 * 
 * This interface is implemented by classes which implement a MDX Property.
 * Some properties are supported for XMLAMember as well as for Level
 * 
 * 
 * 
 */

public interface MDXProperty {

    /**
     * Gives the lower case String representation of the Property name. 
     * The representation must be lower case because the Property name should
     * be treated case insensitive.
     * 
     * @return The property name
     */
    public String getLowerCaseName();

    /**
     * 
     * returns the result of the method called with obj as parameter
     * @param obj the object
     * @param parameter for property
     * @return property
     * @throws LNXMLAException when invalid call
     */
    public MDXResultCapable getProperty(MDXResultCapable obj, ParseTreeNode parameter) throws LNXMLAException;

    /**
     * execute this expression and return the result
     * @param interpreter associated MDXInterpreter
     * @param expression the post image expression
     * @param cube the associated MDXCube
     * @return result of the evaluation
     * @throws LNXMLAException if any error occurred
     */
    default public MDXResultCapable getProperty(MDXInterpreter interpreter, CallNode expression,
                                                MDXCube cube) throws LNXMLAException {
        // Only the first argument is used. It is evaluated against the cube, and the unevaluated
        // node is passed along as the parameter.
        ParseTreeNode level = (ParseTreeNode) expression.getArgList().get(0);
        // Implementations receive both the evaluated object and its source expression, and decide
        // for themselves which result types they accept.
        return getProperty(interpreter.handleNode(level, cube), level);
    }
}
