package com.calnolio.common.dom.script.elements;

import com.calnolio.common.dom.base.DOMExecutionContext;

/*
 * executeScript is a stand-in for the script runtime, which is not part of this build: it fails
 * every run with a ScriptExecutionException.
 */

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


	/** An engine for runs outside the script designer, with the execution properties given. */
	public static ScriptEngine createDefaultScriptEngine(java.util.Map<String, Object> executionProperties)
	{
		return new ScriptEngine(new com.calnolio.common.dom.base.DefaultDOMExecutionContext(executionProperties), false);
	}


	/** Runs one task of the script (e.g. a dashboard's action) with the variable values of the data provider (stand-in, see the top of the file). */
	public void executeScript(com.calnolio.lisa.widgets.processlogger.ProcessLogger logger, Script script,
			com.calnolio.common.dom.script.elements.tasks.TaskableElement task,
			com.calnolio.common.dom.script.util.DOMVariableDataProvider dataProvider) throws ln.source.api.ScriptExecutionException
	{
		throw new ln.source.api.ScriptExecutionException(ln.base_data.i18n.UIText.DE("Die Laufzeitumgebung für Skripte ist nicht Teil dieses Builds."));
	}


	/** Runs the script with the variable values of the data provider (stand-in, see the top of the file). */
	public void executeScript(com.calnolio.lisa.widgets.processlogger.ProcessLogger logger, Script script,
			com.calnolio.common.dom.script.util.DOMVariableDataProvider dataProvider) throws ln.source.api.ScriptExecutionException
	{
		throw new ln.source.api.ScriptExecutionException(ln.base_data.i18n.UIText.DE("Die Laufzeitumgebung für Skripte ist nicht Teil dieses Builds."));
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
