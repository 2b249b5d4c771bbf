/*
 * Resolves the MDX dimensions function to a hierarchy of the cube. Its literal first argument is
 * taken either as a zero-based position in cube.getHierarchies() or as a hierarchy name passed to
 * cube.getHierarchy. Any other argument, or one that resolves to nothing, raises an
 * LNXMLAMDXException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;

import java.util.List;

public class Dimensions implements MDXFunction {
    @Override
    public String getLowerCaseName() {
        return "dimensions";
    }

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException {
        LiteralNode index = null;

        String exceptionMessage =  "invalid call of function 'dimensions'";

        // Only a literal is accepted; an identifier or a call as first argument is rejected
        // instead of being evaluated.
        if ((node.getArgList().get(0) instanceof LiteralNode))
            index = (LiteralNode) node.getArgList().get(0);
        else
            throw new LNXMLAMDXException(exceptionMessage,
                    (byte) 4,
                    "0xE0000007",
                    node);

        if (index.isNumeric()) {
            int hierarchyIndex = index.getValueAsInt();
            List<XMLAHierarchy> hierarchies = cube.getHierarchies();
            // The index must lie in 0..size-1: with three hierarchies, 2 returns the last one,
            // while 3 or -1 throw.
            if (hierarchyIndex < 0 || hierarchyIndex >= hierarchies.size())
                throw new LNXMLAMDXException(exceptionMessage,
                        (byte) 4,
                        "0xE0000007",
                        node);
            return hierarchies.get(hierarchyIndex);
        } else {
            String indexName = index.getValueAsString();
            // A non-numeric literal is looked up by its text, and a null result is reported with
            // that name in the message.
            XMLAHierarchy h = cube.getHierarchy(indexName);
            if (h != null)
                return h;
            else
                throw new LNXMLAMDXException("call of 'dimensions': hierarchy " + indexName + " not found!",
                        (byte) 4,
                        "0xE0000007",
                        node);
        }
    }
}
