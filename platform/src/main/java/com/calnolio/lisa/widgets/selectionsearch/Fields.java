package com.calnolio.lisa.widgets.selectionsearch;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

/**
 * The fields of the indexed objects a search can look in.
 */
public enum Fields {
	NAME(UIName.DE("Bezeichnung")),
	SERIAL_ID(UIName.DE("Seriennummer"));

	@NotNull
	private final UIName displayName;

	Fields(@NotNull UIName displayName) {
		this.displayName = displayName;
	}

	@NotNull
	public UIName getDisplayName() {
		return displayName;
	}

	/** A new, selected entry of this field for a search dialog. */
	@NotNull
	public FieldContainer createContainer() {
		return new FieldContainer(this, true);
	}
}
