package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

/**
 * This Class implements the functionality of the "siblings" Method calls in MDX
 * expressions.
 * 
 */
public class Siblings implements MDXIdentifierMethod {

    /**
     * {@inheritDoc}
     *
     * Gives the lower case String representation of the Method name.
     */
    public String getLowerCaseName() {
        return "siblings";
    }

    /**
     * returns a set of all siblings in associated hierarchy for this
     * XMLAMember
     * 
     * @param interpreter associated MDXInterpreter
     * @param expression the parsed identifier expression
     * @param cube the associated MDXCube
     * @return Set of all siblings of member
     * @throws LNXMLAException when MDX expression invalid 
     */
    public MDXResultCapable getResult(MDXInterpreter interpreter, IdentifierNode expression,
                                      MDXCube cube) throws LNXMLAException {
        XMLASet result = new XMLASet();
        XMLAMember member;
        List segments = expression.getSegmentList();
        // A single segment names a hierarchy, and its standard member is used as the reference
        // point. Longer paths are resolved to a member.
        if(segments.size() == 1) {
            XMLAHierarchy hierarchy = cube.getHierarchy(segments.get(0).toString());
            member = hierarchy.getStandardMember();
        } else {
            member = interpreter.getXMLAMember(cube, segments, expression);
        }
        // A null member yields an empty set instead of an error.
        if(member != null) {
            // Each sibling becomes a one-member tuple, in the order getSiblings returns them.
            for(XMLAMember lMember : member.getSiblings()) {
                result.add(new Tuple(lMember));
            }
        }
        return result;
    }
}
