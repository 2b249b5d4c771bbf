/*
 * Builds the cross product of all argument sets by converting each argument to a set and joining
 * the sets with XMLASet.join from left to right.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 * Implements the <code>CrossJoin.</code> function.
 */
class CrossJoinFunction implements MDXFunction {
    public String getLowerCaseName() {
        return "crossjoin";
    }
    
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube)
            throws LNXMLAException {
        XMLASet set1 = MDXInterpreter.convertToSet(interpreter.handleNode(
                (ParseTreeNode) call.getArgList().get(0), cube));
        
        // For arguments A, B and C the result is (A join B) join C. With only one argument the
        // loop does not run, and the converted first set is returned.
        for (int i = 1; i < call.getArgList().size(); i++) {
            XMLASet set2 = MDXInterpreter.convertToSet(interpreter.handleNode(
                    (ParseTreeNode) call.getArgList().get(i), cube));
            set1 = set1.join(set2);
        }
        
        return set1;
    }
}
