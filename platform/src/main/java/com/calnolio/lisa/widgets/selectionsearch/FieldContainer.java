package com.calnolio.lisa.widgets.selectionsearch;

import org.jetbrains.annotations.NotNull;

/**
 * A field a search may look in, together with whether the user chose it.
 */
public final class FieldContainer {

	@NotNull
	private final Fields field;
	private boolean selected;

	public FieldContainer(@NotNull Fields field, boolean selected) {
		this.field = field;
		this.selected = selected;
	}

	@NotNull
	public Fields getField() {
		return field;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		return field.getDisplayName().toString();
	}
}
