/*
 * Routes the rows of a script parser run to two handlers that are built from the same parser
 * handler and parser config. Value rows go to a value handler and attribute rows go to an element
 * attribute handler. When all rows have been passed in, finishExecution has the attribute handler
 * fill all element attributes, so it belongs after the last row call.
 */
package com.calnolio.summa.parser.apps.transformer;

import com.calnolio.lisa.datawrapper.data.InputDataRow;
import com.calnolio.summa.parser.lnscript.AbstractLNParserConfig;
import com.calnolio.summa.parser.lnscript.LNScriptElementAttributeHandler;
import com.calnolio.summa.parser.lnscript.LNScriptValueHandler;
import com.calnolio.summa.parser.lnscript.ScriptParserHandler;

import ln.source.api.ScriptExecutionException;

import calnolio.api.dashboard.fidataaccess.engines.valueimport.LNScriptParserEngine;

public class LNProgramParserEngine implements LNScriptParserEngine {

	private final LNScriptValueHandler _valueHandler;
	private final LNScriptElementAttributeHandler _attributeHandler;
	
	public LNProgramParserEngine(ScriptParserHandler parserHandler, AbstractLNParserConfig parserConfig) {
		_valueHandler = new LNScriptValueHandler(parserHandler, parserConfig);
		_attributeHandler = new LNScriptElementAttributeHandler(parserHandler, parserConfig);
		
	}
	
	@Override
	public void handleValueRow(InputDataRow dataRow) throws ScriptExecutionException {
		_valueHandler.handleRow(dataRow);
		
	}

	@Override
	public void handleAttributeRow(InputDataRow dataRow) throws ScriptExecutionException {
		_attributeHandler.handleRow(dataRow);
	}
	
	/**
	 * This is the only step after the row calls, and it touches only the attribute handler; the
	 * value handler gets no closing call here.
	 */
	@Override
	public void finishExecution() {
		_attributeHandler.fillAllElementAttributes();
	}
	
}
