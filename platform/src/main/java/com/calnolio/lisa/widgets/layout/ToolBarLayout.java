package com.calnolio.lisa.widgets.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;

import org.jetbrains.annotations.NotNull;

/**
 * Lays out the components of a container side by side like a tool bar, left-aligned and wrapped
 * into further lines when the width runs out.
 */
public final class ToolBarLayout {

	private final Container container;
	private final FlowLayout layout = new FlowLayout(FlowLayout.LEADING, FormGap.GAP_BETWEEN_TOOL_BAR_BUTTONS.getSize(), 0);

	/** Takes over the layout of the container. */
	public ToolBarLayout(@NotNull Container container) {
		this.container = container;
		container.setLayout(layout);
	}

	public void setHGapBetweenToolBarComponents(@NotNull FormGap gap) {
		layout.setHgap(gap.getSize());
		container.revalidate();
	}

	public void addToolBarComponent(@NotNull Component component) {
		container.add(component);
		container.revalidate();
	}
}
