package com.calnolio.common.dom.script.elements;

import java.util.Objects;

/**
 * What a running script element can reach: the engine that runs it.
 */
public class ScriptExecutionContext
{
	private final ScriptEngine scriptEngine;


	public ScriptExecutionContext(ScriptEngine scriptEngine)
	{
		this.scriptEngine = Objects.requireNonNull(scriptEngine);
	}


	public ScriptEngine getScriptEngine()
	{
		return scriptEngine;
	}
}
