/*
 * Wraps a script container as the sole constructor argument of the script task named by
 * getTaskInstantiationClassName. It offers no store target: getStoreTargetOID always throws
 * UnsupportedOperationException.
 */
package com.calnolio.summa.shared.autoexecute;

import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;

public class SimpleScriptAutoExecutionContext implements AutoExecutionClassContext {

	private static final String TASK_CLASS_NAME = "com.calnolio.summa.client.sections.script.SimpleScriptAutoExecutionTask";

	private final AbstractScriptContainer scriptContainer;

	public SimpleScriptAutoExecutionContext(AbstractScriptContainer scriptContainer) {
    this.scriptContainer = scriptContainer;
  }

	//====algorithm-interface (source-dependent implementation) ===========================================================

	@Override
	public String getTaskInstantiationClassName() {
		return TASK_CLASS_NAME;
	}

	@Override
	public Object[] getConstructorParameters() {
		// A new array is built on every call, holding the same container object each time.
		Object[] params = new Object[1];
		params[0] = this.scriptContainer;
		return params;
	}

	@Override
	public long getStoreTargetOID() {
		throw new UnsupportedOperationException("no store supported for Script-Execution!");
	}
}
