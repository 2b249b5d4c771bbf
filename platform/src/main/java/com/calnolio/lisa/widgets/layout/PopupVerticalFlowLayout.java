/*
 * Stacks the popup's visible children top to bottom at their preferred heights and stretches each
 * to the popup's inner width. The preferred width is the larger of the widest child and the
 * invoker's width, and the minimum size equals the preferred size.
 */
package com.calnolio.lisa.widgets.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import org.jetbrains.annotations.NotNull;

/**
 * Lays out the items of a popup one below the other, each as wide as the widest, and the popup at least as wide as
 * the component it opens from.
 */
public class PopupVerticalFlowLayout implements LayoutManager {

	private final Component invoker;

	public PopupVerticalFlowLayout(@NotNull Component invoker) {
		this.invoker = invoker;
	}

	/**
	 * Children are read from the parent on each call, so nothing is kept here.
	 */
	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int width = 0;
		int height = 0;
		for (Component child : parent.getComponents()) {
			if (child.isVisible()) {
				Dimension size = child.getPreferredSize();
				width = Math.max(width, size.width);
				height += size.height;
			}
		}
		// The invoker's width is compared without the popup's insets, which are added back below;
		// e.g. invoker 120, insets 2 and 2, widest child 80 gives 116, then 120.
		width = Math.max(width, invoker.getWidth() - insets.left - insets.right);
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		// Uses the width the popup was given, so children fill it even when it is wider than
		// preferred.
		int width = parent.getWidth() - insets.left - insets.right;
		int y = insets.top;
		for (Component child : parent.getComponents()) {
			if (child.isVisible()) {
				int height = child.getPreferredSize().height;
				child.setBounds(insets.left, y, width, height);
				y += height;
			}
		}
	}
}
