package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 * This interface is implemented by classes which implement a MDX Method.
 * 
 */
public interface MDXIdentifierMethod {
    
    /**
     * Gives the lower case String representation of the Method name. 
     * The representation must be lower case because the Method name should
     * be treated case insensitive.
     * 
     * @return The method name
     */
    public String getLowerCaseName();
    
    /**
     * Returns the result of this method. 
     * 
     * @param interpreter the associated MDXInterpreter
     * @param expression the associated identifier expression which holds
     *                   information about all remaining segments
     * @param cube the associated MDXCube
     * @return  the result of this method
     */    
    public MDXResultCapable getResult(MDXInterpreter interpreter, IdentifierNode expression, MDXCube cube) throws LNXMLAException;

}
