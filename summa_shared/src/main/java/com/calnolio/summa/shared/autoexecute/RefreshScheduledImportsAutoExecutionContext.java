/*
 * Packages an array of maps, a license and a name as the three constructor arguments, in that
 * order, for a task that refreshes scheduled imports. It has no store target of its own.
 */
package com.calnolio.summa.shared.autoexecute;

import com.calnolio.lisa.license.License;
import com.calnolio.lisa.util.ImportException;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;

import java.util.Arrays;
import java.util.Map;

public class RefreshScheduledImportsAutoExecutionContext implements AutoExecutionClassContext {

	private static final String TASK_CLASS_NAME = "com.calnolio.summa.parser.util.RefreshScheduledImportsAutoExecutionTask";

	private final Map[] maps;
	private final License license;
	private final String name;

	public RefreshScheduledImportsAutoExecutionContext(Map[] maps, License license, String name) {
		// Copies the array so later changes to the caller's array slots do not reach this context;
		// the Map objects themselves are shared, and a null array throws NullPointerException.
		this.maps = Arrays.copyOf(maps, maps.length);
		this.license = license;
    this.name = name;
	}

	public String getTaskInstantiationClassName() {
		return TASK_CLASS_NAME;
  }

	public Object[] getConstructorParameters() throws ImportException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		Object[] params = new Object[3];
    params[0] = this.maps;
    params[1] = this.license;
    params[2] = this.name;
		return params;
  }

	@Override
	public long getStoreTargetOID() {
		// Always throws, so this context cannot be used where a store target OID is required.
		throw new UnsupportedOperationException("nothing to store after execution - results of 'ScheduledSuSaImport' are stored one by one on execution!");
	}
}
