/*
 * Contract for an MDX function that returns a value: a lookup key plus an evaluation that turns a
 * call node into a result, using the interpreter and cube.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

public interface MDXFunction {

	String getLowerCaseName();

	/**
	 * Implementations may narrow the return type; rank, for example, declares a numeric value.
	 */
	MDXResultCapable execute(MDXInterpreter interpreter, CallNode node,
			MDXCube cube) throws LNXMLAException;
}
