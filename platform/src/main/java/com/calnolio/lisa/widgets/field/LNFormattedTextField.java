package com.calnolio.lisa.widgets.field;

import java.awt.Dimension;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;

import com.calnolio.lisa.widgets.Usable;

/**
 * A right aligned text field for formatted values, in one of the standard widths.
 */
public class LNFormattedTextField extends JFormattedTextField implements Usable {

	public static final int WIDTH_SMALL_TIME_FIELD = 50;
	public static final int WIDTH_SMALL_NUMBER_FIELD = 60;
	public static final int WIDTH_PERCENTAGE_NUMBER_FIELD = 80;
	public static final int WIDTH_LARGE_NUMBER_FIELD = 120;
	public static final int WIDTH_VERY_LARGE_NUMBER_FIELD = 180;

	public LNFormattedTextField() {
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	public LNFormattedTextField(AbstractFormatter formatter) {
		super(formatter);
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	/** Fixes the preferred width, in pixels. */
	public void setPreferredWidth(int width) {
		setPreferredSize(new Dimension(width, super.getPreferredSize().height));
	}

	@Override
	public void setUsable(boolean usable) {
		setEditable(usable);
	}

	@Override
	public boolean isUsable() {
		return isEditable();
	}
}
