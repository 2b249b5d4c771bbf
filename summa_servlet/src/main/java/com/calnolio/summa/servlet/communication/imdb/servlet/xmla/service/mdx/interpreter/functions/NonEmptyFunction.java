/*
 * Implements the MDX nonempty function, which keeps only those tuples of the first-argument set
 * whose cube value is not NIL. Values are read through a single element tuple. It starts from the
 * defaults, and any members from the optional second argument are written into it. Each candidate
 * tuple's members are then filled in before the value is looked up.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

import ln.modeling.cube.ElementTuple;

class NonEmptyFunction implements MDXFunction {

    @Override
    public String getLowerCaseName() {
        return "nonempty";
    }

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube context) throws LNXMLAException {
        List<ParseTreeNode> argList = call.getArgList();
        // This element tuple is one mutable object that is shared by the second-argument handling
        // and by every lookup in filterNonEmpty.
        ElementTuple contextTuple = MDXFunctionUtil.getDefaultElementTuple(interpreter, context);
        if (argList.size() == 2) {
            MDXResultCapable result = interpreter.handleNode(argList.get(1), context);
            // Only tuple, member and set results are written into the coordinates; a result of any
            // other type is ignored, and the defaults stay as they are.
            if (result.getResultType() == MDXResultType.XMLATuple) {
                for (XMLAMember member : ((Tuple) result).getMembers()) {
                    member.addToElementTuple(contextTuple);
                }
            } else if (result.getResultType() == MDXResultType.XMLAMember) {
                ((XMLAMember) result).addToElementTuple(contextTuple);
            } else if (result.getResultType() == MDXResultType.XMLASet) {
                for (Tuple tuple : (XMLASet) result) {
                    for (XMLAMember member : tuple.getMembers()) {
                        member.addToElementTuple(contextTuple);
                    }
                }
            }
        }
        XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode(call.getArgList().get(0), context));
        return filterNonEmpty(set, contextTuple, context);
    }

    /**
     * The same contextTuple is overwritten for every tuple in the set and is not reset between
     * them. Coordinates that a tuple does not set keep the value left by the earlier tuples or by
     * the second argument.
     */
    private static XMLASet filterNonEmpty(XMLASet set, ElementTuple contextTuple, MDXCube context) {
        XMLASet result = new XMLASet();
        for (Tuple tuple : set) {
            tuple.fillElementTuple(contextTuple);
            // Tuples are kept in their input order. An empty input set gives an empty result.
            if (!context.getValue(contextTuple).isNIL()) {
                result.add(tuple);
            }
        }
        return result;
    }

}
