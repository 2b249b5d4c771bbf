/*
 * Implements the MDX tuple-to-string function for exactly one argument, returning a string measure
 * value. A member yields its unique key name, and a dimension or hierarchy yields its unique name.
 * A tuple, or a set holding exactly one tuple, yields its members' unique key names. One member
 * gives the bare name, and otherwise the names are joined by commas inside parentheses. Any other
 * result type, including a set of zero or several tuples, raises an MDX exception.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLADimension;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.Iterator;
import java.util.List;

public class TupleToStr implements MDXFunction {

    @Override
    public String getLowerCaseName() {
        return "tupletostr";
    }

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode funNode, MDXCube defaultCube)
            throws LNXMLAException {
        if (funNode.getArgList().size() != 1) {
            throw new LNXMLAMDXException("invalid call of function 'tupletostr'",
                    (byte) 4, "0xE0000007", funNode);
        }
        MDXResultCapable tupleCapable = interpreter.handleNode((ParseTreeNode) funNode.getArgList().get(0), defaultCube);
        // Single objects are handled first, so they never reach the tuple logic below.
        if (tupleCapable.getResultType() == MDXResultType.XMLAMember) {
            return new MeasureStringValue(((XMLAMember) tupleCapable).getUniqueKeyName());
        } else if (tupleCapable.getResultType() == MDXResultType.XMLADimension) {
            return new MeasureStringValue(((XMLADimension) tupleCapable).getUniqueName());
        } else if (tupleCapable.getResultType() == MDXResultType.XMLAHierarchy) {
            return new MeasureStringValue(((XMLAHierarchy) tupleCapable).getUniqueName());
        }

        Tuple tupleToInspect = null;
        if (tupleCapable.getResultType() == MDXResultType.XMLATuple) {
            tupleToInspect = (Tuple) tupleCapable;
        } else if (tupleCapable.getResultType() == MDXResultType.XMLASet && ((XMLASet) tupleCapable).size() == 1) {
            tupleToInspect = ((XMLASet) tupleCapable).get(0);
        } else {
            throw new LNXMLAMDXException("invalid call of function 'tupletostr': argument does not represent a member",
                    (byte) 4, "0xE0000007", funNode);
        }

        List members = tupleToInspect.getMembers();
        // A single-member tuple is rendered without parentheses, exactly as a lone member is.
        if (members.size() == 1) {
            return new MeasureStringValue(((XMLAMember) members.get(0)).getUniqueKeyName());
        } else {
            StringBuilder result = new StringBuilder("(");
            for (Iterator<XMLAMember> it = members.iterator(); it.hasNext(); ) {
                // The builder starts with "(", so its length passes 1 only after the first name.
                // Example: members a and b give "(", then "(a", then "(a,b". A tuple with no
                // members ends as "()".
                if (result.length() > 1) {
                    result.append(",");
                }
                result.append(it.next().getUniqueKeyName());
            }
            result.append(")");
            return new MeasureStringValue(result.toString());
        }
    }

}
