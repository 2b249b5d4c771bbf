package com.calnolio.lisa.widgets.combobox;

import javax.swing.ComboBoxModel;

import org.jetbrains.annotations.NotNull;

/**
 * A field that lets the user pick one value of a list.
 */
public class ListSelectionField<T> extends SelectionField<T> {

	public ListSelectionField() {
	}

	public ListSelectionField(@NotNull ComboBoxModel<T> model) {
		super(model);
	}
}
