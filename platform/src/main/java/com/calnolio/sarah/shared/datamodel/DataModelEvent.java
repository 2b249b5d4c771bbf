package com.calnolio.sarah.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.io.Serializable;

/**
 * A change of a data model: the model's generator parameter, the kind of change (model specific
 * action type) and the changed value.
 */
public class DataModelEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DataModelGeneratorParameter dataModelGeneratorParameter;
	private final byte actionType;
	protected Object value;

	public DataModelEvent(DataModelGeneratorParameter dataModelGeneratorParameter, byte actionType, Object value) {
		this.dataModelGeneratorParameter = dataModelGeneratorParameter;
		this.actionType = actionType;
		this.value = value;
	}

	public DataModelGeneratorParameter getDataModelGeneratorParameter() {
		return dataModelGeneratorParameter;
	}

	public byte getActionType() {
		return actionType;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + dataModelGeneratorParameter + ", action " + actionType + ", " + value + "]";
	}
}
