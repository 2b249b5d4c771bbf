package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

/**
 * This Class implements the functionality of the "level_number" method calls 
 * in MDX expressions.
 * 
 */
public class LevelNumberIdentifierMethod implements MDXIdentifierMethod {    

    /**
     * {@inheritDoc}
     *
     * Gives the lower case String representation of the Method name.
     */
    public String getLowerCaseName() {
        return "level_number";
    }

    /** 
     * returns the value by identifier call 
     * @param interpreter associated MDXInterpreter
     * @param expression or identifier expression 
     * @param cube associated MDXCube
     * @return requested value
     * @throws LNXMLAException when requested method is invalid
     */
    public MeasureNumberValue getResult(MDXInterpreter interpreter, IdentifierNode expression,
                                        MDXCube cube) throws LNXMLAException {
        // The identifier is resolved first, so the depth comes from whatever its segments name: a
        // level directly, or a member through its level.
        MDXResultCapable mrc = interpreter.handleIdentifierNode(expression, cube);
        switch (mrc.getResultType()) {
            case XMLALevel:
                return new MeasureNumberValue(((XMLALevel) mrc).getDepth());
            case XMLAMember:
                // A member reports the depth of its level, so a member and its own level give the
                // same number.
                return new MeasureNumberValue(((XMLAMember) mrc).getLevel().getDepth());
            default:
                // Dimensions, hierarchies and every other result type are rejected.
                throw new LNXMLAMDXException("invalid call of method 'level_number'!",
                                             (byte) 4, "0xE0000007", expression);
        }
    }
}
