package com.calnolio.sarah.database.model.tree.rql;

public enum ExecutionStatus {
	EXECUTION_STATUS_RESOURCE
}
