package com.calnolio.lisa.widgets.processlogger.ui;

import java.util.function.Supplier;

import javax.swing.JButton;

import org.jetbrains.annotations.NotNull;

/**
 * Shows or hides the log of an execution panel.
 */
public class ProcessLoggerDetailsButton extends JButton {

	private static final long serialVersionUID = 1L;

	private final Supplier<ProcessLoggerExecutionPanel> panel;
	private final Runnable afterChange;

	/**
	 * @param panel       the panel whose details the button shows
	 * @param afterChange run after the details were shown or hidden (e.g. to fit the window)
	 */
	public ProcessLoggerDetailsButton(@NotNull Supplier<ProcessLoggerExecutionPanel> panel, @NotNull Runnable afterChange) {
		this.panel = panel;
		this.afterChange = afterChange;
		setFocusable(false);
		addActionListener(e -> expand(!panel.get().isDetailsVisible()));
		updateText(false);
	}

	/** Shows (true) or hides the details. */
	public void expand(boolean expand) {
		panel.get().setDetailsVisible(expand);
		updateText(expand);
		afterChange.run();
	}

	private void updateText(boolean expanded) {
		setText(expanded ? "Details ausblenden" : "Details anzeigen");
	}
}
