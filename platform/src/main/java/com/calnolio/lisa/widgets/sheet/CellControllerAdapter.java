package com.calnolio.lisa.widgets.sheet;

import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNTableContext;

/**
 * A cell controller that handles nothing and has no popup menu; subclasses override what they handle.
 */
public class CellControllerAdapter implements CellController {

	@Override
	public UserActionList getUserActionList(Cell cell, LNTableContext tableContext) {
		return null;
	}

	@Override
	public boolean isPreSelectionClickEnabled(Cell cell) {
		return false;
	}

	@Override
	public boolean preSelectionClicked(Cell cell) {
		return false;
	}

	@Override
	public boolean preSelectionDoubleClicked(Cell cell) {
		return false;
	}

	@Override
	public boolean postSelectionClicked(Cell cell) {
		return false;
	}

	@Override
	public boolean postSelectionDoubleClicked(Cell cell) {
		return false;
	}

	@Override
	public boolean spacePressed(Cell cell) {
		return false;
	}

	@Override
	public void rowAppend(Cell cell) {
		// no row is appended
	}
}
