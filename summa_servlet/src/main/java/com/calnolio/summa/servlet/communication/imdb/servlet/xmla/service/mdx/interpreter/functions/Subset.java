/*
 * Returns a contiguous slice of a set by zero-based position, in one of two forms decided by the
 * argument count. The first argument is always evaluated and converted to a set before the count
 * is checked. Selected tuples are copied into a new set in their original order.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

import java.util.List;

/**
 * Implements Subset(Set, Index[, Count]);
 * 
 */
class Subset implements MDXFunction {

    public String getLowerCaseName() {
        return "subset";
    }

    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException {
        List argList = node.getArgList();
        XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode((ParseTreeNode) argList.get(0), cube));
        XMLASet result = new XMLASet();

        if (argList.size() == 2) { // subset(set, start)
        	// In the two-argument form the start must be a literal node and is read directly, not
        	// evaluated. With a set of 5 and a start of 3, positions 3 and 4 are returned; a start
        	// at or past the size gives an empty set.
        	int startIndex = ((LiteralNode)argList.get(1)).getValueAsInt();

        	for (int i = startIndex; i < set.size(); i++) {
        		result.add(set.get(i));
        	}
        } else if (argList.size() == 3) { // subset(set, start, count)
        	// In the three-argument form, start and count are both evaluated expressions, and each
        	// must yield a number or the call fails.
        	MDXResultCapable res = interpreter.handleNode((ParseTreeNode)argList.get(1), cube);
        	if (res.getResultType() != MDXResultType.MDXNumber) {
        		throw new LNXMLAMDXException("invalid syntax for function 'subset'!", (byte) 4, "0xE0000007", node);
        	}
        	// The cast truncates the double toward zero, so a start of 2.7 becomes 2.
        	int startIndex = (int)((MeasureNumberValue) res).doubleValue();

        	res = interpreter.handleNode((ParseTreeNode) argList.get(2), cube);
        	if (res.getResultType() != MDXResultType.MDXNumber) {
        		throw new LNXMLAMDXException("invalid syntax for function 'subset'!", (byte) 4, "0xE0000007", node);
        	}
        	// The count is truncated the same way. A count of zero or less makes the loop
        	// condition false at once, which gives an empty set.
        	int countIndex = (int)((MeasureNumberValue) res).doubleValue();

        	// countIndex is the number of items to take. For example, with a set of 5, start 1
        	// and count 3, items 1, 2 and 3 are returned. A count past the size stops at the last item.
        	for (int i = startIndex; i - startIndex < countIndex && i < set.size(); i++) {
    			result.add(set.get(i));
        	}
        } else {
            throw new LNXMLAMDXException("invalid syntax for function 'subset'!", (byte) 4, "0xE0000007", node);
        }

        return result;
    }

}
