package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.LevelCollection;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLADimension;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;

import java.util.List;

/**
 * This Class implements the interfaces MDXIdentifierMethod and MDXMethod for the
 * "levels" method call in MDX expressions.
 * 
 */
public class Levels implements MDXIdentifierMethod, MDXMethod {

        /**
     * {@inheritDoc}
     *
     * Gives the lower case String representation of the Method name.
     */
    public String getLowerCaseName() {
        return "levels";
    }

    /**
     * gets all levels from a dimension or hierarchy by identifier call
     * @param interpreter the associated MDXInterpreter
     * @param expression the parsed identifier expression
     * @param cube the MDXCube associated
     * @return set of levels 
     * @throws LNXMLAException when invalid call
     */
    public MDXResultCapable getResult(MDXInterpreter interpreter, IdentifierNode expression,
                                      MDXCube cube) throws LNXMLAException {
        MDXResultCapable mrc = interpreter.handleIdentifierNode(expression, cube);
        switch (mrc.getResultType()) {
            case XMLADimension:
                // A dimension is wrapped in a new hierarchy, with null as the second argument, so
                // dimensions and hierarchies both list their levels through getAllLevels.
                XMLAHierarchy hierarchy = new XMLAHierarchy((XMLADimension) mrc, null);
                return new LevelCollection(hierarchy.getAllLevels());
            case XMLAHierarchy:
                return new LevelCollection(((XMLAHierarchy) mrc).getAllLevels());
            default:
                throw new LNXMLAMDXException("invalid call of method 'levels'!",
                                             (byte) 4, "0xE0000002", expression);
        }
    }

    /**
     * gets the level of a hierarchy matching the given depth or name by method call
     * @param interpreter the associated MDXInterpreter
     * @param expression the parsed method expression
     * @param cube the MDXCube associated
     * @return the matching level
     * @throws LNXMLAException either when invalid call or when level not found
     */    
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode expression,
                                    MDXCube cube) throws LNXMLAException
     {
        // The first argument must be an identifier. Only its first segment is used as the
        // hierarchy name; any further segments are ignored.
        IdentifierNode hierarchyNode =(IdentifierNode) expression.getArgList().get(0);
        String hierarchyName = hierarchyNode.getSegmentList().get(0).toString();
        XMLAHierarchy hierarchy = cube.getHierarchy(hierarchyName);
        
        // The second argument is evaluated rather than read as text, so it may be any expression
        // that yields a number or a string.
        MDXResultCapable levelName = interpreter.handleNode((ParseTreeNode )expression.getArgList().get(1), cube);
        List<XMLALevel> levels = hierarchy.getAllLevels();
        if(levelName.getResultType() ==  MDXResultType.MDXNumber) {
            // A numeric depth is truncated toward zero, e.g. 2.9 selects depth 2.
            int depth = (int) ((MeasureNumberValue)levelName).doubleValue();
            for(XMLALevel lvl : levels) {
                if(lvl.getDepth() == depth) {
                    return lvl;
                }
            }
        } else if(levelName.getResultType() ==  MDXResultType.MDXString) {
            String lvlName = ((MeasureStringValue)levelName).getValue();
            for(XMLALevel lvl : levels) {
                // A level matches on either its unique name or its plain name. The comparison is
                // case sensitive, and the first match in list order wins.
                if(!lvl.getUniqueName().equals(lvlName) && !lvl.getName().equals(lvlName)) {
                    continue;
                }
                return lvl;
                
            }
        }
        // This is reached when no level matches, or when the argument is neither a number nor a
        // string.
        throw new LNXMLAInfoException("invalid call of method 'level'!",
                        (byte) 4, "0xE0000007");
    }
}
