package com.calnolio.lisa.widgets.combobox;

import com.calnolio.lisa.widgets.Usable;

import javax.swing.JComboBox;

import org.jetbrains.annotations.NotNull;

/**
 * A plain combo box over an {@link LNComboBoxModel}: the user picks one of the model's items.
 */
public class LNComboBox<T> extends JComboBox<T> implements Usable {

	/** A combo box without items. */
	public LNComboBox() {
		this(new DefaultLNComboBoxModel<T>());
	}

	public LNComboBox(@NotNull LNComboBoxModel<T> model) {
		super(model);
	}

	@NotNull
	public LNComboBoxModel<T> getLNComboBoxModel() {
		return (LNComboBoxModel<T>) getModel();
	}

	/** Offers the items of the model from now on. */
	public void setLNComboBoxModel(@NotNull LNComboBoxModel<T> model) {
		setModel(model);
	}

	/** Lets the model follow its data while the combo box is shown. */
	public void activate() {
		getLNComboBoxModel().activate();
	}

	public void deactivate() {
		getLNComboBoxModel().deactivate();
	}

	@Override
	public void setUsable(boolean usable) {
		setEnabled(usable);
	}

	@Override
	public boolean isUsable() {
		return isEnabled();
	}
}
