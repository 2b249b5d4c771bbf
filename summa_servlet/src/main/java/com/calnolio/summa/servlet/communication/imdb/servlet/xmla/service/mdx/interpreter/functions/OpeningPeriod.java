/*
 * Finds the first member of a period level, using one of three call forms chosen by the argument
 * count. With no arguments it scans the cube's hierarchies for the first one whose dimension is an
 * LNOLAPDimension of type PERIOD, and returns the first member of that hierarchy's first level.
 * With one level argument it returns that level's first member. With a level and a member it
 * returns the first member of that level that lies under the given member. Any other argument
 * count is an error.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPDimension;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;
import com.calnolio.summa.shared.biintegration.DimensionType;

import java.util.List;

import ln.modeling.cube.Dimension;

/**
 * Implements OpeningPeriod([Level[, Member]]);
 * 
 */
public class OpeningPeriod implements MDXFunction {

	public String getLowerCaseName() {
		return "openingperiod";
	}

	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node,
			MDXCube cube) throws LNXMLAException {
		List argList = node.getArgList();

		if (argList.isEmpty()) { // return first member of first time level
			// Hierarchies are checked in the order getHierarchies returns them, so if two period
			// dimensions exist the earlier one is used. Dimensions of other types are skipped.
			for (XMLAHierarchy hierarchy : cube.getHierarchies()) {
				Dimension dimension = hierarchy.getDimension().getDimension();
				if (dimension instanceof LNOLAPDimension
						&& ((LNOLAPDimension) dimension).getDimensionType() == DimensionType.PERIOD) {
					// The first level is whatever getAllLevels iterates first, and the member at
					// index 0 of that level's list is returned.
					XMLALevel firstLevel = hierarchy.getAllLevels()
							.iterator().next();
					return (MDXResultCapable) firstLevel.getMembers()
							.get(0);
				}
			}

			// Reached only when no hierarchy of the cube belongs to a PERIOD dimension.
			throw new LNXMLAMDXException(
					"invalid call of function 'openingperiod': cube '"
							+ cube.getID().stringValue()
							+ "' does not contain a time dimension!",
					(byte) 4,
					"0xE0000007", node);
		} else if (argList.size() == 1) { // return first member of the given
											// level
			MDXResultCapable arg = interpreter.handleNode(
					(ParseTreeNode) argList.get(0), cube);
			if (arg.getResultType() == MDXResultType.XMLALevel) {
				XMLALevel level = (XMLALevel) arg;
				// The result is position 0 of the level's member list, so it follows that list's
				// order.
				return (MDXResultCapable) level.getMembers().get(0);
			} else {
				throw new LNXMLAMDXException(
						"invalid call of function 'openingperiod'",
						(byte) 4,
						"0xE0000007", node);
			}
		} else if (argList.size() == 2) { // first member of the level that lies below the given member
			MDXResultCapable arg = interpreter.handleNode(
					(ParseTreeNode) argList.get(0), cube);
			if (arg.getResultType() == MDXResultType.XMLALevel) {
				XMLALevel searchedLevel = (XMLALevel) arg;
				MDXResultCapable arg2 = interpreter.handleNode(
						(ParseTreeNode) argList.get(1), cube);

				if (arg2.getResultType() == MDXResultType.XMLAMember) {
					XMLAMember member = (XMLAMember) arg2;
					// The distance from the member's level to the searched level is passed to
					// membersInRange together with HierarchyRange.SELF. The returned list is used
					// only for the membership tests below.
					List<XMLAMember> allChildren = MDXFunctionUtil
							.membersInRange(
									member,
									MDXFunctionUtil.levelDistance(
											member.getLevel(), searchedLevel),
									HierarchyRange.SELF);

					// return first member in searched level
					for (XMLAMember candidate : searchedLevel.getMembers()) {
						// Walking the searched level's own member list, instead of allChildren,
						// makes the result the first matching member in that level's order.
						if (allChildren.contains(candidate))
							return candidate;
					}

					// When no member of the searched level is in allChildren, the result is null
					// rather than an error.
					return null;
				}
			}

			// Reached when the first argument is not a level or the second argument is not a
			// member.
			throw new LNXMLAMDXException(
					"invalid call of function 'openingperiod'",
					(byte) 4,
					"0xE0000007", node);
		} else {
			throw new LNXMLAMDXException(
					"invalid call of function 'openingperiod'",
					(byte) 4,
					"0xE0000007", node);
		}
	}

}
