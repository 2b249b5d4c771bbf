/*
 * Returns the tuples of the first set that do not appear in the second, in the first set's order,
 * comparing whole tuples through the second set's contains method.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Implementation of MDX function <code>EXCEPT</code>.
 */
class Except implements MDXFunction {

	@Override
	public String getLowerCaseName() {
		return "except";
	}
	
	@Override
	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube) throws LNXMLAException {
		XMLASet set1 = MDXInterpreter.convertToSet(interpreter.handleNode(
				(ParseTreeNode) call.getArgList().get(0), cube));
		XMLASet set2 = MDXInterpreter.convertToSet(interpreter.handleNode(
				(ParseTreeNode) call.getArgList().get(1), cube));
		
		Collection<Tuple> tempSet;
		// Only the argument count is checked, never the third argument's value: with it the tuples
		// are gathered in an XMLASet, and without it a LinkedHashSet drops repeated tuples of the
		// first set while keeping the order in which they first appear.
		if (call.getArgList().size() == 3) {
			tempSet = new XMLASet();
		}
		else {
			tempSet = new LinkedHashSet<>();
		}
		
		for (Tuple tuple : set1) {
			if (!set2.contains(tuple)) {
				tempSet.add(tuple);
			}
		}
		// Either way the collected tuples are wrapped in a new XMLASet for the caller.
		return new XMLASet(tempSet);
	}

	/**
	 * Returns the given exception unchanged so that it can be rethrown.
	 */
	private static LNXMLAException unwrapException(LNXMLAException e) {
		return e;
	}

}
