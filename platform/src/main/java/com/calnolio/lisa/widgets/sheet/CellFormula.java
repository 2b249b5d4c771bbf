package com.calnolio.lisa.widgets.sheet;

/**
 * Computes the value of sheet cells and takes over values entered into them. Set on a cell, a row, a column or the
 * whole sheet; a cell uses the nearest one.
 */
public interface CellFormula {

	Object getValue(Cell cell);

	/**
	 * Takes over a value entered into the cell.
	 *
	 * @return whether anything changed; the default takes nothing (the cell is read-only)
	 */
	default boolean setValue(Cell cell, Object value) {
		return false;
	}
}
