package calnolio.service.excel;

/**
 * What a cell holds: nothing, a value of a kind, or a formula with a result of a kind.
 */
public enum CellType {
	CELL_TYPE_BLANK, CELL_TYPE_STRING, CELL_TYPE_NUMBER, CELL_TYPE_BOOLEAN, CELL_TYPE_ERROR,
	CELL_TYPE_STRING_FORMULA, CELL_TYPE_NUMBER_FORMULA, CELL_TYPE_BOOLEAN_FORMULA, CELL_TYPE_ERROR_FORMULA;

	public boolean isFormula() {
		return this == CELL_TYPE_STRING_FORMULA || this == CELL_TYPE_NUMBER_FORMULA
				|| this == CELL_TYPE_BOOLEAN_FORMULA || this == CELL_TYPE_ERROR_FORMULA;
	}
}
