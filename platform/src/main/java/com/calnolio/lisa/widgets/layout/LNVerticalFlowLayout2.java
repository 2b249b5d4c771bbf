package com.calnolio.lisa.widgets.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

import org.jetbrains.annotations.NotNull;

/**
 * Lays out a container's components as rows from the top, each at its preferred size and
 * left-aligned; the space left over stays below the last row.
 */
public class LNVerticalFlowLayout2 {

	private final Container container;
	private final Insets outerInsets;
	private final Insets rowInsets;
	private final int gap;
	private final Component filler = Box.createGlue();
	private int rowCount;

	/**
	 * @param outerInsets space between the container's edges and the rows
	 * @param rowInsets space around each row
	 * @param gap space between two rows
	 */
	public LNVerticalFlowLayout2(@NotNull Container container, @NotNull Insets outerInsets, @NotNull Insets rowInsets, int gap) {
		this.container = container;
		this.outerInsets = outerInsets;
		this.rowInsets = rowInsets;
		this.gap = gap;
		container.setLayout(new GridBagLayout());
	}

	/** Adds the component as the next row. */
	public void addRow(@NotNull Component component) {
		container.remove(filler);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = rowCount;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weightx = 1;
		c.insets = new Insets((rowCount == 0 ? outerInsets.top : gap) + rowInsets.top, outerInsets.left + rowInsets.left,
				rowInsets.bottom, outerInsets.right + rowInsets.right);
		container.add(component, c);
		rowCount++;
		GridBagConstraints fill = new GridBagConstraints();
		fill.gridx = 0;
		fill.gridy = rowCount;
		fill.weighty = 1;
		fill.insets = new Insets(0, 0, outerInsets.bottom, 0);
		container.add(filler, fill);
	}
}
