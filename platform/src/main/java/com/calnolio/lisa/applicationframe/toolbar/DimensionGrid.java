package com.calnolio.lisa.applicationframe.toolbar;

import java.awt.Component;

/**
 * A grid of components (e.g. one selection field per dimension) shown in the tool bar area of a section. It follows
 * its data only while active.
 */
public interface DimensionGrid {

	int getColumnCount();

	int getRowCount();

	/** The component in the cell; null for an empty cell. */
	Component getComponent(int rowIndex, int columnIndex);

	/** Starts following the data the grid shows. */
	void activate();

	/** Stops following the data the grid shows. */
	void deactivate();
}
