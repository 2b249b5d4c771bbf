/*
 * Removes the deepest drilled tuples from a set. With one argument, the deepest level is found
 * from the first member of each tuple, and only tuples above it are kept. With a level identifier
 * as the second argument, a tuple is kept when its member in that level's hierarchy sits at or
 * above the level's depth. A second argument that is not an identifier raises an MDX error.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

/**
 * Implementation of MDX function <code>DRILLUPLEVEL</code>.
 */
class DrillUpLevel implements MDXFunction {
	
	@Override
	public String getLowerCaseName() {
		return "drilluplevel";
	}

	@Override
	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube) throws LNXMLAException {
		List<ParseTreeNode> args = call.getArgList();
		XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode((ParseTreeNode) call.getArgList().get(0), cube));
		XMLASet result = new XMLASet();

		try {
			if (args.size() == 1) {
				// Depths start at 0, so the scan finds the largest first-member depth; tuples with
				// no members take no part.
				int topDepth = 0;
				for (Tuple tuple : set) {
					List<XMLAMember> members = tuple.getMembers();
					if (members.size() >= 1) {
						int tupleDepth = members.get(0).getLevel().getDepth();
						if (tupleDepth > topDepth) {
							topDepth = tupleDepth;
						}
					}
				}
				for (Tuple tuple : set) {
					List<XMLAMember> members = tuple.getMembers();
					if (members.size() >= 1) {
						int firstDepth = members.get(0).getLevel().getDepth();
						// Example: first-member depths 0, 1, 2, 2 give a top depth of 2, so both
						// depth-2 tuples drop; depth 0 is kept even when every tuple sits there
						// and the top depth is also 0.
						if (firstDepth == 0 || firstDepth < topDepth) {
							result.add(tuple);
						}
					}
				}
			}
			else if (args.size() == 2) {
				if (args.get(1) instanceof IdentifierNode) {
					IdentifierNode levelNode = (IdentifierNode) args.get(1);
					// The first identifier segment names the hierarchy, while the full identifier
					// text names the level within it.
					XMLAHierarchy hierarchy = cube.getHierarchy(
							levelNode.getSegmentList().get(0).toString());
					XMLALevel level = hierarchy.getLevel(levelNode.toString());
					
					for (Tuple tuple : set) {
						for (XMLAMember currentMember : tuple.getMembers()) {
							if (currentMember.getHierarchy().equals(hierarchy)) {
								if (currentMember.getLevel().getDepth() <= level.getDepth()) {
									result.add(tuple);
								}
								// Only the tuple's first member from that hierarchy is tested;
								// tuples with no member from it are dropped.
								break;
							}
						}
					}
				}
				else {
					throw new LNXMLAMDXException("invalid parameter in function 'drilluplevel", (byte) 4, "0xE0000007", call);
				}
			}
		}
		catch (LNXMLAException e) {
			throw unwrapException(e);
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
