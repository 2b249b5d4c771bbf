package com.calnolio.sarah.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;

/**
 * Hints that suppress the event a structure change would otherwise fire.
 */
public enum SarahOptionalStructureChangeHint implements OptionalStructureChangeHint {
	DO_NOT_FIRE_EDIT_EVENT, DO_NOT_FIRE_INSERT_EVENT, DO_NOT_FIRE_REMOVE_EVENT
}
