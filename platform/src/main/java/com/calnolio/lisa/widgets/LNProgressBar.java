package com.calnolio.lisa.widgets;

import javax.swing.JProgressBar;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.Nullable;

/**
 * A progress bar that can show a data value as its text.
 */
public class LNProgressBar extends JProgressBar {

	public LNProgressBar() {
		setStringPainted(false);
	}

	/** Fixes the width the bar asks for; its height stays the natural one. */
	public void setPreferredWidth(int width) {
		setPreferredSize(null);
		setPreferredSize(new java.awt.Dimension(width, getPreferredSize().height));
	}

	/** Shows the text on the bar; null or NIL shows none. */
	public void setText(@Nullable Data<?> text) {
		boolean show = text != null && !text.isNIL();
		setStringPainted(show);
		setString(show ? DisplayDataFormatContextManager.toDisplayString(text) : null);
	}

	/**
	 * Shows the progress: value of maximum, with the text on the bar. A maximum of zero or less shows a running bar of
	 * unknown length.
	 */
	public void setProgress(long value, long maximum, @Nullable Data<?> text) {
		boolean known = maximum > 0;
		setIndeterminate(!known);
		if (known) {
			// JProgressBar counts in ints; large counts are shown in thousandths
			setMinimum(0);
			setMaximum(1000);
			setValue((int) Math.max(0, Math.min(1000, value * 1000 / maximum)));
		}
		setText(text);
	}
}
