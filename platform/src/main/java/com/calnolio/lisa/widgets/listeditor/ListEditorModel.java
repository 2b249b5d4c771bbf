package com.calnolio.lisa.widgets.listeditor;

import java.util.List;

/**
 * The rows of a list editor: read, change, insert, remove and move them.
 */
public interface ListEditorModel {

	/** Whether the editor follows changes of its model right away or holds them back. */
	enum ViewModeState {
		RUNNING, PAUSED
	}

	/** The direction a row is moved in. */
	enum MoveDirection {
		UP, DOWN
	}

	int getRowCount();

	int getColumnCount();

	Object getValue(int row, int col);

	void setValue(int row, int col, Object value);

	void insertRow(int rowPosition, Object value);

	void removeRows(List<Integer> rows);

	void moveRow(int atRow, int toRow);
}
