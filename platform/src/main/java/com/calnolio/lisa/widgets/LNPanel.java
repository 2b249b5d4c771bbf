package com.calnolio.lisa.widgets;

import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

import ln.ui_x.XWindow;

/**
 * Plain, non-opaque panel.
 */
public class LNPanel extends JPanel {

	public LNPanel() {
		this(new FlowLayout(FlowLayout.LEFT, 0, 0));
	}

	public LNPanel(LayoutManager layout) {
		super(layout);
		setOpaque(false);
	}

	/**
	 * The window this panel is shown in.
	 *
	 * @throws IllegalStateException when the panel is not in a window
	 */
	public XWindow getXWindow() {
		XWindow window = getXWindowOrNull();
		if (window == null) {
			throw new IllegalStateException("the panel is not shown in a window");
		}
		return window;
	}

	/** The window this panel is shown in; null when it is not in one. */
	public XWindow getXWindowOrNull() {
		return XWindow.ancestorOf(this);
	}
}
