/*
 * Evaluates the first argument of the call through the interpreter and returns the result
 * converted to a set, so a member or tuple argument comes back as a set. Any further arguments are
 * never read.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 * Implements the <code>AddCalculatedMembers.</code> function.
 */
class AddCalculatedMembersFunction implements MDXFunction {
    public String getLowerCaseName() {
        return "addcalculatedmembers";
    }
    
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube)
            throws LNXMLAException {
        // Only argument 0 is evaluated, so the call needs at least one argument for the list
        // lookup to succeed.
        return MDXInterpreter.convertToSet(interpreter.handleNode((ParseTreeNode) call.getArgList().get(0),
                cube));
    }
}
