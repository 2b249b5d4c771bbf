/*
 * Keeps each dialog kind's window bounds: initialize adds a listener that, on opening, applies the
 * bounds stored under the type in one static DialogBoundsConfig shared by all instances, and on
 * closing stores the window's bounds there again; all access locks that shared config.
 */
package com.calnolio.lisa.widgets.service.xwindowservice.swing;

import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ln.ui_x.dialog.SpecialUIInitialization;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;

/**
 * Opens a dialog of the given kind where the last dialog of that kind was closed (for as long as the program runs).
 */
public class DialogIdUIInitialization implements SpecialUIInitialization {

	private static final DialogBoundsConfig BOUNDS = new DialogBoundsConfig();

	private final DialogBoundsConfig.Type type;

	public DialogIdUIInitialization(@NotNull DialogBoundsConfig.Type type) {
		this.type = type;
	}

	@Override
	public void initialize(@NotNull XDialog dialog) {
		dialog.getWindow().addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				Rectangle bounds;
				synchronized (BOUNDS) {
					bounds = BOUNDS.getBounds(type);
				}
				// With no bounds stored for this type, the window keeps the bounds it was laid out
				// with.
				if (bounds != null) {
					e.getWindow().setBounds(bounds);
				}
			}

			@Override
			public void windowClosed(WindowEvent e) {
				// Stored on close, so the next dialog of this type opens with them.
				synchronized (BOUNDS) {
					BOUNDS.setBounds(type, e.getWindow().getBounds());
				}
			}
		});
	}
}
