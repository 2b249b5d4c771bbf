package com.calnolio.lisa.applicationframe.toolbar;

import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormGap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.LayoutManager;

import org.jetbrains.annotations.NotNull;

/**
 * Holds a {@link ToolBar} inside a panel (e.g. the head of a tab), with adjustable gaps between the tool bar's
 * components and between its rows.
 */
public class ToolBarPanel extends LNPanel {

	private final ToolBar toolBar;

	public ToolBarPanel(@NotNull ToolBar toolBar) {
		super(new BorderLayout());
		this.toolBar = toolBar;
		add(toolBar, BorderLayout.CENTER);
	}

	@NotNull
	public ToolBar getToolBar() {
		return toolBar;
	}

	/** The horizontal gap between two components of the tool bar. */
	public void setHGapBetweenToolBarComponents(@NotNull FormGap gap) {
		LayoutManager layout = toolBar.getLayout();
		if (layout instanceof FlowLayout) {
			((FlowLayout) layout).setHgap(gap.getSize());
			toolBar.revalidate();
		}
	}

	/** The vertical gap between two rows of the tool bar (when it wraps). */
	public void setVGapBetweenRows(@NotNull FormGap gap) {
		LayoutManager layout = toolBar.getLayout();
		if (layout instanceof FlowLayout) {
			((FlowLayout) layout).setVgap(gap.getSize());
			toolBar.revalidate();
		}
	}
}
