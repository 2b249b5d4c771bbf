package com.calnolio.lisa.widgets;

import javax.swing.JPanel;

import ln.ui_x.XComponent;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.Nullable;

/**
 * A see-through panel inside a form; give it a form layout with
 * {@link com.calnolio.lisa.widgets.layout.FormLayout#createEmbeddedDefault}.
 */
public class InnerFormPanel extends LNPanel implements XComponent {

	public InnerFormPanel() {
		setOpaque(false);
	}

	@Nullable
	@Override
	public XWindow getXWindowOrNull() {
		return XWindow.ancestorOf(this);
	}
}
