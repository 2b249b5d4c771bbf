package com.calnolio.lisa.widgets;

import javax.swing.JTextArea;

/**
 * Multi-line text field that wraps at word boundaries.
 */
public class LNTextArea extends JTextArea implements Usable {

	public LNTextArea() {
		this("");
	}

	public LNTextArea(String text) {
		super(text);
		setLineWrap(true);
		setWrapStyleWord(true);
	}

	private boolean fakeWidth;
	private boolean fakeHeight;

	/**
	 * With a fake preferred width (or height) the area asks for almost no room in that direction,
	 * so a layout can size it freely.
	 */
	public void setFakePreferredSize(boolean width, boolean height) {
		this.fakeWidth = width;
		this.fakeHeight = height;
		revalidate();
	}

	@Override
	public java.awt.Dimension getPreferredSize() {
		java.awt.Dimension size = super.getPreferredSize();
		if (fakeWidth) {
			size.width = 1;
		}
		if (fakeHeight) {
			size.height = 1;
		}
		return size;
	}

	/**
	 * Called when the user interface language changed; subclasses showing translated text render
	 * it again. The area itself shows plain text and has nothing to do.
	 */
	public void localeChanged() {
		repaint();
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
