/*
 * Wraps a text area in a scroll pane, with lines wrapped at word bounds and four rows shown. Text,
 * font, focus and the usable state all go to the inner area, and null text shows as empty.
 */
package com.calnolio.lisa.widgets;

import java.awt.Font;

import javax.swing.JScrollPane;

import org.jetbrains.annotations.Nullable;

/**
 * A text area for several lines of text inside a scroll pane.
 */
public class ScrollStringArea extends JScrollPane implements Usable {

	private final LNTextArea textArea;

	public ScrollStringArea() {
		this(null);
	}

	public ScrollStringArea(@Nullable String text) {
		textArea = new LNTextArea(text == null ? "" : text);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setRows(4);
		setViewportView(textArea);
	}

	public String getText() {
		return textArea.getText();
	}

	public void setText(@Nullable String text) {
		textArea.setText(text == null ? "" : text);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// The scroll pane's own constructor can set the font before the text area field is
		// assigned, and the field is still null at that point.
		if (textArea != null) {
			textArea.setFont(font);
		}
	}

	/** Moves the focus into the text. */
	@Override
	public void requestFocus() {
		textArea.requestFocusInWindow();
	}

	@Override
	public void setUsable(boolean usable) {
		textArea.setUsable(usable);
	}

	@Override
	public boolean isUsable() {
		return textArea.isUsable();
	}
}
