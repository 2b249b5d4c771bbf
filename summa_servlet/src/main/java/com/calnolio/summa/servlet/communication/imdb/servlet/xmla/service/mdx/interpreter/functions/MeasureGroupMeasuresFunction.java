/*
 * Returns the cube's measure-hierarchy standard member, wrapped as a set by
 * MDXInterpreter.convertToSet, regardless of the call's arguments.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 *	This function returns a set containing the standard member of the measures hierarchy.
 *
 */
class MeasureGroupMeasuresFunction implements MDXFunction 
{


	public String getLowerCaseName()
	{
		return "measuregroupmeasures";
	}

	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException
	{
		// The argument list is never read, so any argument count is accepted and a measure group
		// name passed in does not narrow the result.
		return MDXInterpreter.convertToSet(cube.getMeasureHierarchy().getStandardMember());
	}

}
