/*
 * Intersects two sets: both arguments are evaluated and turned into sets, and each tuple of the
 * first that the second contains is kept, in the first set's order.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

import java.util.Collection;
import java.util.LinkedHashSet;

class IntersectFunction  implements MDXFunction {

    @Override
    public String getLowerCaseName() {
        return "intersect";
    }


    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube) throws LNXMLAException {
        XMLASet set1 = MDXInterpreter.convertToSet(interpreter.handleNode(call.getArgList().get(0), cube));
        XMLASet set2 = MDXInterpreter.convertToSet(interpreter.handleNode(call.getArgList().get(1), cube));
        // with a third argument duplicates are kept
        Collection<Tuple> result;
        // Only the number of arguments matters here; the third argument is never evaluated, so any
        // value there selects the duplicate-keeping form.
        if (call.getArgList().size() == 3) {
            result = new XMLASet();
        } else {
            // The LinkedHashSet drops a tuple it has already seen and keeps first-seen order, so
            // {A, B, A} against {A} gives {A}.
            result = new LinkedHashSet<Tuple>();
        }
        for (Tuple t1 : set1) {
            // Whether a tuple matches depends on how the second set's contains compares tuples.
            if (set2.contains(t1)) {
                result.add(t1);
            }
        }
        return new XMLASet(result);
    }
}
