/*
 * Implements ClosingPeriod by picking one of three call forms by argument count, and each form's
 * result is the last matching entry in a level's member list, so 'closing' means position in that
 * list. With no arguments the level comes from the cube's period dimension, with one argument it
 * is the evaluated argument, and with two arguments the search is limited to members related to an
 * evaluated member. More than two arguments, or arguments of the wrong result type, raise an
 * LNXMLAMDXException.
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

import java.util.Iterator;
import java.util.List;

import ln.modeling.cube.Dimension;

/** 
 *
 *	Returns the last member in the specified level that lies in the range of the specified member.
 *	Syntax:
 *	ClosingPeriod( [ <Level_Expression> [ , <Member_Expression> ] ] )
 *	
 *	Returns null if no member of the level lies in the range of the specified member.
 * 
 */
public class ClosingPeriod implements MDXFunction
{

	public String getLowerCaseName()
	{
		return "closingperiod";
	}

	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException
	{
		List paramList = node.getArgList();
		
		if(paramList.isEmpty())
		{
			// if omitted, use the period dimension and return the last member of its first level
			XMLALevel timeLevel;
			XMLALevel bottomLevel;
			// Hierarchies are checked in the order the cube returns them, and the first whose
			// dimension is an LNOLAPDimension of type PERIOD is used; dimensions of other classes
			// are skipped.
			for(Iterator it = cube.getHierarchies().iterator(); it.hasNext(); )
			{
				XMLAHierarchy hier = (XMLAHierarchy) it.next();
				Dimension dimension = hier.getDimension().getDimension();
				if(dimension instanceof LNOLAPDimension)
				{
					if(((LNOLAPDimension)dimension).getDimensionType() == DimensionType.PERIOD)
					{
						// Only the first level yielded by getAllLevels is used, so bottomLevel is
						// just another name for timeLevel.
						timeLevel = hier.getAllLevels().iterator().next();
						bottomLevel = timeLevel;
						return (MDXResultCapable) bottomLevel.getMembers().get(bottomLevel.getMembers().size() - 1);
					}
				}
			}
			// This is reached only when no hierarchy qualifies, and the message names the cube by
			// its ID.
			throw new LNXMLAMDXException("invalid call of function 'closingperiod': cube '" + cube.getID().stringValue()
					+"' does not contain a time dimension!",
					(byte) 4, "0xE0000007", node);
		}
		else if(paramList.size() == 1)
		{
			// return last member in specified level
			MDXResultCapable levResult = interpreter.handleNode((ParseTreeNode) paramList.get(0), cube);
			if(levResult.getResultType() == MDXResultType.XMLALevel)
			{
				XMLALevel level = (XMLALevel) levResult;
				return (MDXResultCapable) level.getMembers().get(level.getMembers().size() - 1);
			}
			else
				throw new LNXMLAMDXException("invalid call of function 'closingperiod'", (byte) 4, "0xE0000007", node);
		}
		else if(paramList.size() == 2)
		{
			// return last member in specified level that is in range of the specified member
			MDXResultCapable levResult = interpreter.handleNode((ParseTreeNode) paramList.get(0), cube);
			if(levResult.getResultType() == MDXResultType.XMLALevel)
			{
				XMLALevel level = (XMLALevel) levResult;
				MDXResultCapable memResult = interpreter.handleNode((ParseTreeNode) paramList.get(1), cube);
				if(memResult.getResultType() == MDXResultType.XMLAMember)
				{
					XMLAMember member = (XMLAMember) memResult;
					// rangeMembers is what MDXFunctionUtil.membersInRange returns for the member,
					// given the level distance between the member's level and the requested level,
					// with HierarchyRange.SELF.
					List rangeMembers = MDXFunctionUtil.membersInRange(member, MDXFunctionUtil.levelDistance(member.getLevel(), level), HierarchyRange.SELF);
					List levelMembers = level.getMembers();
					// Scanning from the end returns the highest-indexed level member that is also
					// in rangeMembers; with level members A, B and C, where only A and B are in
					// range, B is returned.
					for(int i = levelMembers.size()-1; i >= 0; i--)
					{
						if(rangeMembers.contains(levelMembers.get(i)))
							return (MDXResultCapable) levelMembers.get(i);
					}
					// If no level member is in range, the result is null rather than an exception.
					return null;
				}
			}
			// This is also reached when the second argument does not evaluate to a member.
			throw new LNXMLAMDXException("invalid call of function 'closingperiod'", (byte) 4, "0xE0000007", node);
		}
		throw new LNXMLAMDXException("invalid call of function 'closingperiod'", (byte) 4, "0xE0000007", node);
	}

}
