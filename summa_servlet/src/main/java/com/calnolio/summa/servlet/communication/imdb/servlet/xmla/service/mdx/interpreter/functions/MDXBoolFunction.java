/*
 * Contract for a boolean MDX function: a lookup key plus an evaluation that answers true or false
 * for a call node, a base tuple and a cube.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

public interface MDXBoolFunction {

	/**
	 * Used unchanged as the registry key, so it must match the exact string callers pass to the
	 * lookup.
	 */
	String getLowerCaseName();
	boolean execute(MDXInterpreter interpreter, CallNode node, Tuple base,
			MDXCube cube) throws LNXMLAException;
}
