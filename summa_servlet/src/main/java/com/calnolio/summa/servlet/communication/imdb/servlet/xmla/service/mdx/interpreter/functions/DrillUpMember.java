/*
 * Collapses chosen members: every tuple of the first set is copied to the result unless one of its
 * members has a parent that appears, as a one-member tuple, in the second set. Only the direct
 * parent is checked, so grandchildren of a drilled-up member stay.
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
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

/**
 * Implementation of MDX function <code>DRILLUPMEMBER</code>.
 */
class DrillUpMember implements MDXFunction {
	
	@Override
	public String getLowerCaseName() {
		return "drillupmember";
	}

	@Override
	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube) throws LNXMLAException {
		XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode(
				(ParseTreeNode) call.getArgList().get(0), cube));
		XMLASet recursive = MDXInterpreter.convertToSet(interpreter.handleNode(
				(ParseTreeNode) call.getArgList().get(1), cube));
		XMLASet result = new XMLASet();

		for (Tuple tuple : set) {
			List<XMLAMember> members = tuple.getMembers();

			boolean hasParent = false;
			for (XMLAMember member : members) {
				// Example: with drill set A and input A, A1, A1x, B, the tuple A1 is dropped
				// because its parent is A, while A1x stays because its parent A1 is not in the
				// drill set; a member with no parent never causes a drop.
				if (member.getParentElement() != null
				&& recursive.contains(new Tuple(member.getParentElement()))) {
					hasParent = true;
					break;
				}
			}
			if (!hasParent) {
				result.add(tuple);
			}
		}

		return result;
	}

	/**
	 * Returns the given exception unchanged so that it can be rethrown.
	 */
	private static LNXMLAException unwrapException(LNXMLAException e) {
		return e;
	}

}
