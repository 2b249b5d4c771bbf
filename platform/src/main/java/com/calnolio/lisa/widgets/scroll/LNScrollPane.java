package com.calnolio.lisa.widgets.scroll;

import java.awt.Component;

import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;

/**
 * A scroll pane around a form.
 */
public class LNScrollPane extends JScrollPane {

	private static final int UNIT_INCREMENT = 16;

	protected LNScrollPane(@NotNull Component view) {
		super(view);
		getVerticalScrollBar().setUnitIncrement(UNIT_INCREMENT);
		getHorizontalScrollBar().setUnitIncrement(UNIT_INCREMENT);
	}

	@NotNull
	public static LNScrollPane create(@NotNull Component view) {
		return new LNScrollPane(view);
	}
}
