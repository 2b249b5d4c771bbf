package com.calnolio.lisa.widgets.combobox;

import com.calnolio.lisa.beans.PropertyChangeFacade;

import javax.swing.ComboBoxModel;

import org.jetbrains.annotations.NotNull;

/**
 * A combo box model that tells property listeners when its selection changes (property {@link #SELECTION_CHANGED}).
 * A model that follows other data does so only while active.
 */
public interface LNComboBoxModel<T> extends ComboBoxModel<T> {

	/** The property told of a change of the selected item. */
	String SELECTION_CHANGED = "selectionChanged";

	@NotNull
	PropertyChangeFacade getPropertyChangeFacade();

	/** Starts following the data the model shows. */
	void activate();

	/** Stops following the data the model shows. */
	void deactivate();
}
