package com.calnolio.lisa.widgets.field;

import com.calnolio.lisa.widgets.Usable;

import javax.swing.JTextField;

/**
 * A one-line text field.
 */
public class StringField extends JTextField implements Usable {

	public StringField() {
	}

	@Override
	public void setUsable(boolean usable) {
		setEditable(usable);
	}

	@Override
	public boolean isUsable() {
		return isEditable();
	}

	public String getStringValue() {
		return getText();
	}

	public void setStringValue(String value) {
		setText(value);
	}
}
