package com.calnolio.lisa.widgets.sheet;

import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNTableContext;

/**
 * Handles the user's clicks and keys on sheet cells and gives their popup menu. Set on a cell, a column or the whole
 * sheet; a cell uses the nearest one. The click methods return whether they handled the click.
 */
public interface CellController {

	/** The popup menu for the cell; null for none. */
	UserActionList getUserActionList(Cell cell, LNTableContext tableContext);

	/** Whether a single click on the cell acts on it at once (like a link), before it is selected. */
	boolean isPreSelectionClickEnabled(Cell cell);

	/** A click on a cell for which {@link #isPreSelectionClickEnabled(Cell)} holds. */
	boolean preSelectionClicked(Cell cell);

	/** A double click on a cell for which {@link #isPreSelectionClickEnabled(Cell)} holds. */
	boolean preSelectionDoubleClicked(Cell cell);

	/** A click on the cell after it was selected. */
	boolean postSelectionClicked(Cell cell);

	/** A double click on the cell after it was selected. */
	boolean postSelectionDoubleClicked(Cell cell);

	/** The space key on the current cell. */
	boolean spacePressed(Cell cell);

	/** The user moved down from the last row; the controller may append a row. */
	void rowAppend(Cell cell);
}
