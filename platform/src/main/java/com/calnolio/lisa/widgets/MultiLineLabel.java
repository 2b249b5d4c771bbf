package com.calnolio.lisa.widgets;

import java.awt.Dimension;

import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

import ln.base_data.Data;

/**
 * Read-only label whose text wraps over several lines.
 */
public class MultiLineLabel extends JTextArea implements Usable {

	private boolean fakeWidth;
	private boolean fakeHeight;
	private boolean usable = true;

	public MultiLineLabel() {
		this((Data<?>) null);
	}

	public MultiLineLabel(Data<?> text) {
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setFocusable(false);
		setBorder(null);
		setFont(UIManager.getFont("Label.font"));
		// the caret stays at the start: one following the text would scroll a panel to the text's end
		((DefaultCaret) getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		setText(text);
	}

	public void setText(Data<?> text) {
		setText(text == null || text.isNIL() ? "" : text.toString());
	}

	/**
	 * With a fake preferred width (or height) the label asks for almost no room in that direction (no less than a
	 * minimum width set), so a layout can size it freely and the text wraps to the width it gets.
	 */
	public void setFakePreferredSize(boolean width, boolean height) {
		this.fakeWidth = width;
		this.fakeHeight = height;
		revalidate();
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		int minimumWidth = isMinimumSizeSet() ? getMinimumSize().width : 0;
		if (size.width < minimumWidth) {
			// not yet laid out as wide as the minimum width set: the text wraps at that width, as high as it is then
			javax.swing.text.View view = getUI().getRootView(this);
			view.setSize(minimumWidth, Integer.MAX_VALUE);
			size = new Dimension(minimumWidth, (int) Math.ceil(view.getPreferredSpan(javax.swing.text.View.Y_AXIS)));
		}
		if (fakeWidth) {
			size.width = Math.max(1, minimumWidth);
		}
		if (fakeHeight) {
			size.height = 1;
		}
		return size;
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
