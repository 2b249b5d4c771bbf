/*
 * Evaluates the MDX drill-down-level-bottom call by giving its lower-case function name and
 * handing the whole call to the shared MDXFunctionUtil.drillDownSet routine.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 * Implementation of MDX function <code>DRILLDOWNLEVELBOTTOM</code>.
 */
class DrillDownLevelBottom implements MDXFunction {
	
	@Override
	public String getLowerCaseName() {
		return "drilldownlevelbottom";
	}

	@Override
	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube) throws LNXMLAException {
		// Passing true is the only difference from the top variant, which makes the same call with
		// false.
		return MDXFunctionUtil.drillDownSet(interpreter, call, cube, true);
	}

}
