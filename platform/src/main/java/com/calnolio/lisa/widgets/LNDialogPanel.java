package com.calnolio.lisa.widgets;

import java.awt.BorderLayout;

import org.jetbrains.annotations.NotNull;

/**
 * The content panel of a dialog: opaque, in the background colour of dialogs, with a border layout until a caller
 * installs another.
 */
public final class LNDialogPanel {

	private LNDialogPanel() {
	}

	/** A new, empty content panel for a dialog. */
	@NotNull
	public static LNPanel create() {
		LNPanel panel = new LNPanel(new BorderLayout());
		panel.setOpaque(true);
		panel.setBackground(javax.swing.UIManager.getColor("Panel.background"));
		return panel;
	}
}
