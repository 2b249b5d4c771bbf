package com.calnolio.lisa.widgets.field;

import com.calnolio.lisa.widgets.Usable;

import javax.swing.JPasswordField;

import org.jetbrains.annotations.NotNull;

/**
 * A field for a password: the characters typed are hidden.
 */
public class LNPasswordField extends JPasswordField implements Usable {

	public LNPasswordField() {
		super(20);
	}

	@Override
	public void setUsable(boolean usable) {
		setEditable(usable);
		setEnabled(usable);
	}

	@Override
	public boolean isUsable() {
		return isEditable() && isEnabled();
	}

	/** The password typed, as a string. */
	@NotNull
	public String getPasswordString() {
		return new String(getPassword());
	}

	/** Fixes the preferred width, in pixels. */
	public void setPreferredWidth(int width) {
		setPreferredSize(new java.awt.Dimension(width, getPreferredSize().height));
	}
}
