package com.calnolio.lisa.widgets.field;

import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.table.LNCellEditor;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * A one-line text field. Listeners of its property "value" learn of each change of its text.
 */
public class StringField extends JTextField implements Usable, LNCellEditor {

	private String value = "";

	/** A field showing the text. */
	public StringField(String text) {
		this();
		setText(text);
	}

	public StringField() {
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				valueChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				valueChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	/** The same text again changes nothing (e.g. a panel shown anew from the value being typed in the field). */
	@Override
	public void setText(String text) {
		if (!getText().equals(text == null ? "" : text)) {
			super.setText(text);
		}
	}

	/**
	 * Shown, the field is laid out in its form: a text field revalidates only itself (e.g. a block's "bis" date, a value
	 * column's "Manuelle Überschrift").
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible && getParent() instanceof JComponent) {
			((JComponent) getParent()).revalidate();
		}
	}

	/** Tells the listeners of "value" of the changed text. */
	protected void valueChanged() {
		String old = value;
		value = getText();
		firePropertyChange("value", old, value);
	}

	@Override
	public void setUsable(boolean usable) {
		setEditable(usable);
	}

	@Override
	public boolean isUsable() {
		return isEditable();
	}

	/** The smallest size of the field, in pixels. */
	public void setMinimumSize(int width, int height) {
		setMinimumSize(new java.awt.Dimension(width, height));
	}

	/** At least as wide as the minimum size set, so that a form places the field at that width and not at its text's. */
	@Override
	public java.awt.Dimension getPreferredSize() {
		java.awt.Dimension size = super.getPreferredSize();
		return isMinimumSizeSet() ? new java.awt.Dimension(Math.max(size.width, getMinimumSize().width), size.height) : size;
	}

	public String getStringValue() {
		return getText();
	}

	public void setStringValue(String value) {
		setText(value);
	}

	/** The text shown. */
	public String getValue() {
		return getText();
	}

	/** Shows the text; null shows nothing. */
	public void setValue(String value) {
		setText(value == null ? "" : value);
	}

	/** Shows a value as text: data in its display form, anything else by its string; null shows nothing. */
	public void setValue(Object value) {
		if (value instanceof Data) {
			setText(DisplayDataFormatContextManager.toDisplayString((Data<?>) value));
		} else {
			setText(value == null ? "" : value.toString());
		}
	}

	/** As a cell editor: shows the cell's content as text. */
	@Override
	public JComponent getEditorComponent(Object initialContent) {
		setValue(initialContent);
		return this;
	}

	/** As a cell editor: the text typed. */
	@Override
	public Object getCellEditorValue() {
		return getText();
	}
}
