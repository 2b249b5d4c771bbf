package com.calnolio.sarah.shared.autoexecute;

import com.calnolio.lisa.util.ImportException;

import java.io.Serializable;

/**
 * Says how to run a task automatically: the class of the task, the arguments of its constructor
 * and the object the task stores its result at.
 */
public interface AutoExecutionClassContext extends Serializable {

	String getTaskInstantiationClassName();

	Object[] getConstructorParameters() throws ImportException, ClassNotFoundException, IllegalAccessException, InstantiationException;

	long getStoreTargetOID();
}
