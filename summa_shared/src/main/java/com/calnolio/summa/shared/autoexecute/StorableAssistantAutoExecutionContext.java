/*
 * Keeps the parent's node list and store target but names a different task class;
 * getConstructorParameters is inherited and still passes this object as the only argument.
 */
package com.calnolio.summa.shared.autoexecute;

public class StorableAssistantAutoExecutionContext extends SimpleAssistantAutoExecutionContext {
	private static final String TASK_CLASS_NAME2 = "com.calnolio.summa.client.sections.project.StorableAssistantAutoExecutionTask";

	public StorableAssistantAutoExecutionContext(NodeContainer container, long storeTargetOID) {
		super(container, storeTargetOID);
	}

  //====IMPLEMENTATION: AutoExecutionClassContext =======================================================================

  @Override
	public String getTaskInstantiationClassName() {
		return TASK_CLASS_NAME2;
	}
}
