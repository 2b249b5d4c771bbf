/*
 * Implements the MDX union function over two or more set arguments. Each argument is evaluated in
 * order and its tuples are appended to one collection. That collection is either an ordered set
 * that drops repeated tuples or, when a trailing ALL is given, a list that keeps them. The result
 * is wrapped in a new set.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

class UnionFunction implements MDXFunction {

    @Override
    public String getLowerCaseName() {
        return "union";
    }

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode funNode, MDXCube defaultCube)
            throws LNXMLAException {
        List args = funNode.getArgList();
        int argCount = args.size();
        // Zero or one argument is rejected before any argument is evaluated.
        if (argCount < 2) {
            throw new LNXMLAMDXException("invalid syntax for function 'union'!",
                    (byte) 4, "0xE0000007", funNode);
        }

        // a trailing ALL keeps duplicates
        Collection<Tuple> results;
        int iEnd;
        // The keyword is recognised by the node text, compared without regard to case, and only
        // when there are more than two arguments. In union(x, all) the last argument is evaluated
        // as an ordinary set expression.
        if (argCount > 2 && ((ParseTreeNode) args.get(argCount - 1)).toString().equalsIgnoreCase("all")) {
            results = new XMLASet();
            // Stopping one short keeps the keyword itself from being evaluated as a set.
            iEnd = argCount - 1;
        } else {
            // The insertion-ordered set keeps the first occurrence of each tuple by its equality,
            // so the order of first appearance across arguments is preserved.
            results = new LinkedHashSet<Tuple>();
            iEnd = argCount;
        }
        for (int i = 0; i < iEnd; i++) {
            MDXResultCapable curSet = interpreter.handleNode((ParseTreeNode) args.get(i), defaultCube);
            results.addAll(MDXInterpreter.convertToSet(curSet));
        }
        return new XMLASet(results);
    }

}
