/*
 * Evaluates the single argument, turns it into a set and returns a new XMLASet without repeated
 * tuples.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

import java.util.LinkedHashSet;
import java.util.Set;

public class Distinct implements MDXFunction {
    @Override
    public String getLowerCaseName() {
        return "distinct";
    }

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException {
        MDXResultCapable value = interpreter.handleNode(node.getArgList().get(0), cube);
        XMLASet set = MDXInterpreter.convertToSet(value);
        // A LinkedHashSet drops tuples that are equal under Tuple's equals and hashCode while
        // keeping first-occurrence order, so (A, B, A) becomes (A, B).
        Set<Tuple> result = new LinkedHashSet<Tuple>();

        result.addAll(set);

        return new XMLASet(result);
    }
}
