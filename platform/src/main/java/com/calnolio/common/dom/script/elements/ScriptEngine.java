package com.calnolio.common.dom.script.elements;

import com.calnolio.common.dom.base.DOMExecutionContext;

/**
 * Runs scripts. Subclasses are engines for a purpose (e.g. a drill-down or an import), which the
 * elements of a script find through {@link ScriptExecutionContext#getScriptEngine()}.
 */
public class ScriptEngine
{
	private final DOMExecutionContext executionContext;
	private final boolean designerMode;


	/**
	 * @param designerMode whether the script runs from the script designer (rather than as part of a process)
	 */
	public ScriptEngine(DOMExecutionContext executionContext, boolean designerMode)
	{
		this.executionContext = executionContext;
		this.designerMode = designerMode;
	}


	public static ScriptEngine createScriptDesignerEngine(DOMExecutionContext executionContext)
	{
		return new ScriptEngine(executionContext, true);
	}


	public DOMExecutionContext getExecutionContext()
	{
		return executionContext;
	}


	public boolean isDesignerMode()
	{
		return designerMode;
	}
}
