/*
 * Shows the value under a panel model key as text, re-reading it each time the model reports a
 * change of that key. setModelAndKey moves the listener from the former key to the new one and
 * reads at once. readFromModel swaps in a substitute text and colour while the value is null or a
 * NIL Data. Otherwise it shows the text from PanelValues.toText in the foreground captured on the
 * first read.
 */
package com.calnolio.lisa.panelwidgets;

import java.awt.Color;
import java.beans.PropertyChangeListener;

import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A label showing a value of a panel model, kept up to date.
 */
public class PanelLabel extends LNLabel implements Usable {

	private PanelModel model;
	private String key;
	private boolean usable = true;
	private Data<?> displayTextCaseNull;
	private Color foregroundCaseNull;
	private Color defaultForeground;
	private final PropertyChangeListener modelListener = e -> readFromModel();

	public PanelLabel() {
	}

	public PanelLabel(@NotNull PanelModel model, @NotNull String key) {
		setModelAndKey(model, key);
	}

	/** Binds the label to the value under the key; a former binding ends. */
	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		if (this.model != null) {
			this.model.getPropertyChangeFacade().removePropertyChangeListener(this.key, modelListener);
		}
		this.model = model;
		this.key = key;
		model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
		readFromModel();
	}

	private void readFromModel() {
		Object value = model.get(key);
		// Empty means null or a Data whose isNIL is true; any other value, even one with blank
		// text, counts as present.
		boolean empty = value == null || value instanceof Data && ((Data<?>) value).isNIL();
		setText(empty && displayTextCaseNull != null ? PanelValues.toText(displayTextCaseNull) : PanelValues.toText(value));
		// Captured once, on the first read, so that after an empty value shown in
		// foregroundCaseNull a later present value gets the original colour back.
		if (defaultForeground == null) {
			defaultForeground = getForeground();
		}
		setForeground(empty && foregroundCaseNull != null ? foregroundCaseNull : defaultForeground);
	}

	/** The value shown now. */
	public Data<?> getTextAsData() {
		// Unbound, this is the Text of PanelValues.toText(null). A Data value is returned
		// unchanged; any other value is wrapped as Text of its shown string.
		Object value = model == null ? null : model.get(key);
		return value instanceof Data ? (Data<?>) value : Text.safeValueOf(PanelValues.toText(value));
	}

	/** The text shown while the value is empty. */
	public void setDisplayTextCaseNull(Data<?> text) {
		this.displayTextCaseNull = text;
		// Before a binding the setting is only stored; the first read in setModelAndKey applies
		// it.
		if (model != null) {
			readFromModel();
		}
	}

	/** The text colour while the value is empty. */
	public void setForegroundColorCaseNull(Color color) {
		this.foregroundCaseNull = color;
		if (model != null) {
			readFromModel();
		}
	}

	public void setSymbol(Symbol symbol) {
		setIcon(IconService.get().createIcon(symbol));
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	@Override
	public boolean isUsable() {
		return usable;
	}
}
