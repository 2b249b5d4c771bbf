package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 * 
 * This interface is implemented by classes wich implement a MDX Method.
 * 
 */
public interface MDXMethod {


    /**
     * Gives the lower case String representation of the Method name. 
     * The representation must be lower case because the Method name should
     * be treated case insensitive.
     * 
     * @return The method name
     */
   public String getLowerCaseName();
    

    /**
     * Execute this method and returns the result. 
     * 
     * @param interpreter the associated MDXInterpreter 
     * @param expression the associated method expression
     * @param cube the associated MDXCube
     * @return result of the method
     * @throws LNXMLAException when invalid method call
     */    
   public MDXResultCapable execute(MDXInterpreter interpreter, CallNode expression,
                     MDXCube cube) throws LNXMLAException;
}
