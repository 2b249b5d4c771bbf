/*
 * Expands chosen members of a set in place. Each tuple of the first argument is copied to the
 * result, and when it holds a member named by the second argument, that member's children follow
 * it as one-member tuples. If the next tuples already hold those children, the call collapses
 * instead, skipping the descendants rather than adding them again. Each member of the second set
 * drills at most once, because it is removed from that set when it first matches.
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
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.Iterator;
import java.util.List;

/**
 * Implementation of MDX function <code>DRILLDOWNMEMBER</code>.
 */
class DrillDownMember implements MDXFunction {
	
	@Override
	public String getLowerCaseName() {
		return "drilldownmember";
	}

	@Override
	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube) throws LNXMLAException {
		XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode(
				(ParseTreeNode) call.getArgList().get(0), cube));
		XMLASet recursive = MDXInterpreter.convertToSet(interpreter.handleNode(
				(ParseTreeNode) call.getArgList().get(1), cube));

		XMLASet result = new XMLASet(set.size());

		for (int i = 0; i < set.size(); ++i) {
			Tuple currentTuple = set.get(i);
			result.add(currentTuple);

			for (Iterator<Tuple> recIt = recursive.iterator(); recIt.hasNext(); ) {
				Tuple recursiveTuple = recIt.next();
				// Only the first member of each drill tuple is used; any further members in that
				// tuple are ignored.
				XMLAMember recursiveMember = recursiveTuple.getMembers().iterator().next();

				if (!currentTuple.getMembers().contains(recursiveMember)) {
					continue;
				}
				// Removing the match means a later tuple holding the same member is copied through
				// without drilling again.
				recIt.remove();
				boolean drillMember = true;

				List<XMLAMember> childList = recursiveMember.getChildren();
				// The look-ahead runs only when at least one tuple follows. For a set of size 5,
				// that means i is 0 to 3, so only the last tuple always takes the plain drill path.
				if (i < set.size() - 1) {
					Tuple nextTuple = set.get(i + 1);

					for (XMLAMember childMember : childList) {
						if (nextTuple.contains(childMember)) {
							drillMember = false;
							XMLAHierarchy childHierarchy = childMember.getHierarchy();

							XMLAMember newMember = childMember;
							int memberDepth = recursiveMember.getLevel().getDepth();
							++i;
							for (XMLAMember tupleMember : set.get(i).getMembers()) {
								if (tupleMember.getHierarchy().equals(childHierarchy)) {
									newMember = tupleMember;
									break;
								}
							}
							// Example: set A, A1, A2, B with A at depth 1 and drill set A; the
							// look-ahead finds A1, steps i over A1 and A2 to B, and since B's
							// depth 1 is not below A, i is stepped back so the outer loop copies
							// B, giving the result A, B.
							while (i < set.size() - 1 && newMember.getLevel().getDepth() > memberDepth) {
								++i;
								for (XMLAMember tupleMember : set.get(i).getMembers()) {
									if (tupleMember.getHierarchy().equals(childHierarchy)) {
										newMember = tupleMember;
										break;
									}
								}
							}
							if (newMember.getLevel().getDepth() <= memberDepth) {
								--i;
							}
							break;
						}
					}
				}

				if (drillMember) {
					for (XMLAMember childMember : childList) {
						result.add(new Tuple(childMember));
					}
				}
				// Only the first drill tuple that matches the current tuple is handled.
				break;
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
