/*
 * Evaluates the MDX drill-down-level-top call by giving its lower-case function name and handing
 * all the work to MDXFunctionUtil.drillDownSet.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 * Implementation of MDX function <code>DRILLDOWNLEVELTOP</code>.
 */
class DrillDownLevelTop implements MDXFunction {
	
	@Override
	public String getLowerCaseName() {
		return "drilldownleveltop";
	}

	@Override
	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube cube) throws LNXMLAException {
		// The false flag is what separates this from the bottom variant; interpreter, call and
		// cube pass through unchanged.
		return MDXFunctionUtil.drillDownSet(interpreter, call, cube, false);
	}

}
