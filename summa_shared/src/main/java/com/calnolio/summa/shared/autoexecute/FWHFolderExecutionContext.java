/*
 * Bundles a target store OID with a list of script execution contexts so the auto-execution
 * framework can build a folder task from a class name. getConstructorParameters supplies a single
 * argument, the executables list, and passes the very list object the constructor received.
 */
package com.calnolio.summa.shared.autoexecute;

import com.calnolio.lisa.util.ImportException;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;

import java.util.List;

/**
 * @see com.calnolio.summa.shared.autoexecute.FWHScriptAutoExecutionContext
 */
public class FWHFolderExecutionContext implements AutoExecutionClassContext {

	private static final String TASK_CLASS_NAME = "com.calnolio.summa.client.sections.importwarehouse.executiontasks.FWHFolderExecutionTask";

  private final long storeTargetOID;
	private final List<FWHScriptAutoExecutionContext> executables;

  public FWHFolderExecutionContext(long storeTargetOID, List<FWHScriptAutoExecutionContext> executables) {
		this.storeTargetOID = storeTargetOID;
    this.executables = executables;
	}

	public String getTaskInstantiationClassName() {
		return TASK_CLASS_NAME;
	}

	/**
	 * The store target OID is not among the constructor arguments; it is only reachable through
	 * getStoreTargetOID.
	 */
	public Object[] getConstructorParameters() throws ImportException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		Object[] params = new Object[1];

		params[0] = this.executables;

		return params;
	}

	@Override
	public long getStoreTargetOID() {
		return storeTargetOID;
	}

	public List<FWHScriptAutoExecutionContext> getExecutables() {
		return executables;
	}
}
