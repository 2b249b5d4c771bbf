package com.calnolio.lisa.widgets.util;

import java.awt.Component;

import javax.swing.SwingUtilities;

import ln.ui_x.XWindow;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for Swing components.
 */
public final class LNSwingUtilities {

	private LNSwingUtilities() {
	}

	public static boolean isEventDispatchThread() {
		return SwingUtilities.isEventDispatchThread();
	}

	/**
	 * The dialog the component is shown in.
	 *
	 * @throws IllegalStateException if it is not shown in one
	 */
	@NotNull
	public static XDialog getXDialogAncestor(@NotNull Component component) {
		XWindow window = XWindow.ancestorOf(component);
		if (!(window instanceof XDialog)) {
			throw new IllegalStateException("component is not shown in a dialog");
		}
		return (XDialog) window;
	}
}
