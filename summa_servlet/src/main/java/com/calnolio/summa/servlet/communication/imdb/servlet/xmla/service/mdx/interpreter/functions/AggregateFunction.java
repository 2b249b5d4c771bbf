/*
 * Evaluates the Aggregate function's first argument and requires it to be a set. A set holding one
 * tuple of one member yields that member itself. Any other set must consist of single-member
 * tuples that all belong to one hierarchy, and those members are wrapped into a
 * MeasureAggregateValue. Every other input ends in an MDX exception raised with the call node.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureAggregateValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the <code>Aggregate.</code> function.
 */
class AggregateFunction implements MDXFunction {
    public String getLowerCaseName() {
        return "aggregate";
    }
    
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube)
            throws LNXMLAException {
        MDXResultCapable arg1 = interpreter.handleNode((ParseTreeNode) call.getArgList().get(0), cube);
        
        if (arg1.getResultType() == MDXResultType.XMLASet) {
            XMLASet set = (XMLASet) arg1;
            
            // A one-tuple set whose tuple holds two or more members drops out of this branch and
            // reaches the final error. An empty set takes the else branch, skips the loop and
            // yields an aggregate over an empty list.
            if (set.size() == 1) {
                /*
                 * a single tuple with a single member is returned as is
                 */
                Tuple t = set.get(0);
                if (t.getMembers().size() == 1) {
                    return (MDXResultCapable) t.getMembers().get(0);
                }
            } else {
                // Members are collected in set order, and duplicates are kept as they appear.
                List measures = new ArrayList();
                XMLAHierarchy dimension = null;
                for (Tuple t : set) {
                    if (t.getMembers().size() == 1) {
                        XMLAMember m = t.getMembers().get(0);
                        
                        // The first member's hierarchy becomes the reference, and each later
                        // member's hierarchy is compared to it with equals. For example, members
                        // from one hierarchy all pass, while a member of a second hierarchy stops
                        // the whole call with the mismatch error.
                        if (dimension == null || dimension.equals(m.getHierarchy())) {
                            dimension = m.getHierarchy();
                            measures.add(m);
                        } else {
                            throw new LNXMLAMDXException("invalid call of function 'aggregate'. "
                                    + "dimensions must match!", (byte) 4, "0xE0000007", call);
                        }
                    } else {
                        // single-member tuples expected
                        throw new LNXMLAMDXException("invalid call of function 'aggregate'!", (byte) 4,
                                "0xE0000007", call);
                    }
                }
                
                // return virtual member
                return new MeasureAggregateValue(measures);
            }
        }
        
        // everything else causes an error
        throw new LNXMLAMDXException("invalid call of function 'aggregate'!", (byte) 4,
                "0xE0000007", call);
    }
}
