package com.calnolio.sarah.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

/**
 * A change in a list data model at the given index (-1 for the whole list).
 */
public class ListDataModelEvent extends DataModelEvent {

	private static final long serialVersionUID = 1L;

	private final int index;

	public ListDataModelEvent(DataModelGeneratorParameter dataModelGeneratorParameter, byte actionType, int index, Object value) {
		super(dataModelGeneratorParameter, actionType, value);
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
