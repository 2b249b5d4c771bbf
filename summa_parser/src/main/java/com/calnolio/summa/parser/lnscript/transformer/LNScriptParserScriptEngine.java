/*
 * Runs a parser script with the given variable map as its execution context and sends each input
 * row to one of two handlers. Value rows go to the value handler and attribute rows to the
 * attribute handler. Both handlers are built from the same parser handler and config.
 * finishExecution ends the run by calling fillAllElementAttributes on the attribute handler, after
 * the rows have been handled.
 */
package com.calnolio.summa.parser.lnscript.transformer;

import com.calnolio.common.dom.base.DefaultDOMExecutionContext;
import com.calnolio.common.dom.script.elements.ScriptEngine;
import com.calnolio.lisa.datawrapper.data.InputDataRow;
import com.calnolio.summa.parser.lnscript.AbstractLNParserConfig;
import com.calnolio.summa.parser.lnscript.LNScriptElementAttributeHandler;
import com.calnolio.summa.parser.lnscript.LNScriptValueHandler;
import com.calnolio.summa.parser.lnscript.ScriptParserHandler;

import java.util.Map;

import ln.source.api.ScriptExecutionException;

import calnolio.api.dashboard.fidataaccess.engines.valueimport.LNScriptParserEngine;

public class LNScriptParserScriptEngine extends ScriptEngine implements LNScriptParserEngine {
	private final LNScriptValueHandler valueHandler;
	private final LNScriptElementAttributeHandler attributeHandler;

	public LNScriptParserScriptEngine(ScriptParserHandler scriptParserHandler,
			AbstractLNParserConfig config, Map<String, Object> variableMap) {
		super(new DefaultDOMExecutionContext(variableMap), false);
		
		valueHandler = new LNScriptValueHandler(scriptParserHandler, config);
		attributeHandler = new LNScriptElementAttributeHandler(scriptParserHandler, config);
	}

	@Override
	public void handleValueRow(InputDataRow row) throws ScriptExecutionException {
		valueHandler.handleRow(row);
	}

	@Override
	public void handleAttributeRow(InputDataRow row) throws ScriptExecutionException {
		attributeHandler.handleRow(row);
	}

	@Override
	public void finishExecution() {
		attributeHandler.fillAllElementAttributes();
	}
}
