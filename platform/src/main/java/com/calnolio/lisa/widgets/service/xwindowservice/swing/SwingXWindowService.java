package com.calnolio.lisa.widgets.service.xwindowservice.swing;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Window services on Swing: which screen a window is shown on.
 */
public final class SwingXWindowService {

	public static final SwingXWindowService INSTANCE = new SwingXWindowService();

	private final XScreenFactory screenFactory = new XScreenFactory();

	private SwingXWindowService() {
	}

	@NotNull
	public XScreenFactory getXScreenFactory() {
		return screenFactory;
	}

	/** Finds the screens of windows. */
	public static final class XScreenFactory {

		private XScreenFactory() {
		}

		/** The screen the window is shown on; the default screen for a window not shown yet. */
		@NotNull
		public XScreen screenForXWindow(@Nullable XWindow window) {
			GraphicsConfiguration configuration = window == null ? null : window.getWindow().getGraphicsConfiguration();
			if (configuration == null) {
				configuration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
			}
			return new XScreen(configuration);
		}
	}

	/** A screen: its bounds, and the part windows may use (without task bars). */
	public static final class XScreen {

		private final GraphicsConfiguration configuration;

		private XScreen(@NotNull GraphicsConfiguration configuration) {
			this.configuration = configuration;
		}

		@NotNull
		public Rectangle getBounds() {
			return configuration.getBounds();
		}

		@NotNull
		public Rectangle getEffectiveBounds() {
			Rectangle bounds = configuration.getBounds();
			Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
			return new Rectangle(bounds.x + insets.left, bounds.y + insets.top, bounds.width - insets.left - insets.right,
					bounds.height - insets.top - insets.bottom);
		}
	}
}
