package com.calnolio.sarah.shared.datamodel;

public enum SarahOptionalStructureChangeHint {
	DO_NOT_FIRE_EDIT_EVENT, DO_NOT_FIRE_INSERT_EVENT, DO_NOT_FIRE_REMOVE_EVENT
}
