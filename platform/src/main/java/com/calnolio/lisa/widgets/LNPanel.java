package com.calnolio.lisa.widgets;

import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

import com.calnolio.ui_scaling.api.UIScaleContextAware;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.ui_x.XWindow;

/**
 * Plain, non-opaque panel. It knows the scale the interface is drawn in and passes a change of it on to the
 * scale-aware components inside.
 */
public class LNPanel extends JPanel implements UIScaleContextAware, ln.ui_x.XComponent {

	/** The scale the panel is drawn in; unscaled until told otherwise. */
	protected UIScaleContext uiScaleContext = new UIScaleContext(1.0);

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

	/** Takes over the scale and passes it on to the scale-aware components inside. */
	@Override
	public void uiScaleContextChanged(UIScaleContext context) {
		this.uiScaleContext = context;
		for (java.awt.Component component : getComponents()) {
			if (component instanceof UIScaleContextAware) {
				((UIScaleContextAware) component).uiScaleContextChanged(context);
			}
		}
		if (getBorder() instanceof UIScaleContextAware) {
			((UIScaleContextAware) getBorder()).uiScaleContextChanged(context);
		}
		revalidate();
	}

	/** The scale the panel is drawn in. */
	public UIScaleContext getUIScaleContext() {
		return uiScaleContext;
	}

	/** The window this panel is shown in; null when it is not in one. */
	public XWindow getXWindowOrNull() {
		return XWindow.ancestorOf(this);
	}
}
