/*
 * Filters a set tuple by tuple. The single argument is evaluated and converted to a set. Each
 * tuple is copied into a new result set only if none of its members is an XMLAMeasure, so tuples
 * keep their input order and the input set is only read.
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
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member.XMLAMeasure;

/**
 * Removes all tuples containing an XMLAMeasure member from a set and returns
 * the "cleaned" set.
 */
class StripCalculatedMembers implements MDXFunction {

    public String getLowerCaseName() {
        return "stripcalculatedmembers";
    }

    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException {
       if (node.getArgList().size() != 1) {
            throw new LNXMLAMDXException("invalid call of function 'stripcalculatedmembers'",
               (byte) 4, "0xE0000007", node);
        }

       // The evaluated argument goes through convertToSet, the same call NameToSet uses to wrap a
       // single member, so the input does not have to be a set already.
       XMLASet set = MDXInterpreter.convertToSet(
             interpreter.handleNode((ParseTreeNode) node.getArgList().get(0), cube));
       XMLASet result = new XMLASet();

       for (Tuple tuple : set) {
          boolean useTuple = true;
          for (XMLAMember member : tuple.getMembers()) {
             // A single measure member is enough to drop the whole tuple, so the inner loop stops
             // at the first match. An empty input set gives an empty result.
             if (member instanceof XMLAMeasure) {
                useTuple = false;
                break;
             }
          }

          if (useTuple) {
             result.add(tuple);
          }
       }

       return result;
    }

}
