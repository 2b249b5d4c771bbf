package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;

/**
 * Fetch the ordinal value of a level.
 */
public class Ordinal implements MDXIdentifierMethod {
    /**
     * {@inheritDoc}
     *
     * Gives the lower case String representation of the Method name.
     */
    public String getLowerCaseName() {
        return "ordinal";
    }

    /** 
     * returns the value by identifier call 
     * @param interpreter associated MDXInterpreter
     * @param expression the parsed identifier expression
     * @param cube the associated MDXCube
     * @return the value requested
     * @throws LNXMLAException if method invalid for expression
     */
    public MeasureNumberValue getResult(MDXInterpreter interpreter, IdentifierNode expression,
                                        MDXCube cube) throws LNXMLAException {
        // Only levels are accepted. Unlike level_number, a member is rejected here even though it
        // has a level.
        MDXResultCapable mrc = interpreter.handleIdentifierNode(expression, cube);
        switch (mrc.getResultType()) {
            case XMLALevel:
                // The ordinal is the level depth, so it equals level_number for the same level.
                return new MeasureNumberValue(((XMLALevel) mrc).getDepth());
            default:
                throw new LNXMLAMDXException("invalid call of method 'ordinal'!",
                                             (byte) 4, "0xE0000002", expression);
        }
    }

}
