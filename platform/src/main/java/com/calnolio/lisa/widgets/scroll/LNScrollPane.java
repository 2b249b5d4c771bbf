package com.calnolio.lisa.widgets.scroll;

import java.awt.Component;

import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;

/**
 * A scroll pane around a form.
 */
public class LNScrollPane extends JScrollPane {

	private static final int UNIT_INCREMENT = 16;

	protected LNScrollPane(@org.jetbrains.annotations.Nullable Component view) {
		super(view);
		getVerticalScrollBar().setUnitIncrement(UNIT_INCREMENT);
		getHorizontalScrollBar().setUnitIncrement(UNIT_INCREMENT);
	}

	@NotNull
	public static LNScrollPane create() {
		return new LNScrollPane(null);
	}

	@NotNull
	public static LNScrollPane create(@NotNull Component view) {
		return new LNScrollPane(view);
	}

	/**
	 * @param verticalPolicy   the vertical scroll bar policy (ScrollPaneConstants.VERTICAL_SCROLLBAR_...)
	 * @param horizontalPolicy the horizontal scroll bar policy (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_...)
	 */
	@NotNull
	public static LNScrollPane create(@NotNull Component view, int verticalPolicy, int horizontalPolicy) {
		LNScrollPane scrollPane = new LNScrollPane(view);
		scrollPane.setVerticalScrollBarPolicy(verticalPolicy);
		scrollPane.setHorizontalScrollBarPolicy(horizontalPolicy);
		return scrollPane;
	}

	/** A borderless scroll pane around the view on a blank (white) background. */
	@NotNull
	public static LNScrollPane createWithBlankBackground(@NotNull Component view) {
		LNScrollPane scrollPane = new LNScrollPane(view);
		scrollPane.setBorder(null);
		scrollPane.getViewport().setOpaque(true);
		scrollPane.getViewport().setBackground(java.awt.Color.WHITE);
		return scrollPane;
	}

	/** A borderless scroll pane around an inner form, see-through like the form, scrolling vertically only. */
	@NotNull
	public static LNScrollPane createForInnerFormPanel(@NotNull com.calnolio.lisa.widgets.InnerFormPanel panel) {
		LNScrollPane scrollPane = new LNScrollPane(panel);
		scrollPane.setBorder(null);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
		return scrollPane;
	}
}
