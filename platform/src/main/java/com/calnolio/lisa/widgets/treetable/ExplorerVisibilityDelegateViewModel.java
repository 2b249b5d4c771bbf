package com.calnolio.lisa.widgets.treetable;

/**
 * What a visibility filter ({@link ExplorerVisibilityViewModel}) asks the model it filters.
 */
public interface ExplorerVisibilityDelegateViewModel {

	/** Whether the node is a node of the model (and not e.g. a placeholder while data is loaded). */
	boolean isValid(Object node);

	/**
	 * How the value of the cell counts for the filter: 0 while it is not known yet, 2 when it is
	 * empty (e.g. zero), 1 otherwise.
	 */
	byte getShowState(Object node, int column);

	/** Whether the column is hidden when all its values are empty. */
	boolean checkHideColumn(int column);

	/** Whether the node is hidden when all its values are empty. */
	boolean checkHideNode(Object node);

	/** Whether rows and columns with empty values are hidden at all. */
	boolean isFilterActive();

	/** Whether columns whose label spans others are hidden with them. */
	boolean hideSpannedColumns();

	/** The row standing for the hidden children of the node; row is the first hidden one. */
	VisibilityInformationNode generateVisibilityInformationNode(Object node, Object row);
}
