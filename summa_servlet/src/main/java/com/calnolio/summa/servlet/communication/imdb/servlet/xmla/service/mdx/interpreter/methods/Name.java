/*
 * Resolves the MDX "name" identifier method by evaluating the identifier before it through the
 * interpreter and returning the name of the resulting member, level, hierarchy or dimension. A
 * member's name comes back as a new string measure in the cube's measure hierarchy. Levels,
 * hierarchies and dimensions yield a plain string value, and any other result type raises an info
 * exception.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLADimension;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member.XMLAStringMeasure;

/**
 * Implementation of MDXMethods.Name
 * 
 * 
 */
public class Name implements MDXIdentifierMethod
{
    /**
     * {@inheritDoc}
     *
     * Gives the lower case String representation of the Method name.
     */
    public String getLowerCaseName()
    {
        // MDXIdentifierMethods registers this class under this exact text, so changing it changes
        // which MDX calls reach this class.
        return "name";
    }


    /**
     * Returns the XMLAStringMeasure containing the name of the last XMLAMember.
     * E.g. "[Measures].[apples].name" will return an XMLAStringMeasure
     * containing the value "apples"
     * 
     * @param expression  one or more segments
     * @param cube the cube
     * @throws LNXMLAException when invalid segments
     */
    public MDXResultCapable getResult(MDXInterpreter interpreter, IdentifierNode expression, MDXCube cube)
        throws LNXMLAException
    {
        // Only the result type picks the branch; the evaluated object itself is reused just for
        // levels, hierarchies and dimensions.
        MDXResultCapable mrc = interpreter.handleIdentifierNode(expression, cube);
        switch (mrc.getResultType()) {
            case XMLAMember:
                // For members, the segment list is resolved a second time through getXMLAMember to
                // get the member object.
                XMLAMember current = interpreter.getXMLAMember(cube,
                                                               expression.getSegmentList(),
                                                               expression);
                // For a member named apples, the new measure is built from the texts apples.name
                // and apples; a member that already is a string measure skips this and breaks out.
                if (!(current instanceof XMLAStringMeasure)) {
                    return new XMLAStringMeasure(cube.getMeasureHierarchy(), current.getName() +
                                                                             ".name",
                                                 current.getName());
                }
                break;
            case XMLALevel:
                 XMLALevel lvl = ((XMLALevel)mrc);
                return new MeasureStringValue(lvl.getName());
            case XMLAHierarchy:
                XMLAHierarchy hier = ((XMLAHierarchy)mrc);
                return new MeasureStringValue(hier.getName());
            case XMLADimension:
                XMLADimension dim = ((XMLADimension)mrc);
                return new MeasureStringValue(dim.getName());
            default:
                // Any other result type ends the call here, with the expression text attached.
                throw new LNXMLAInfoException("invalid call of function 'name'!",
                                              (byte) 4, "0xE0000007",
                                              expression.toString());
        }
        // Reached only from the string-measure branch, which yields the literal text name instead
        // of the member's own name.
        return new MeasureStringValue("name");
    }

}
