package calnolio.service.excel;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the formulas of a workbook in the default (English, A1) notation.
 */
public class ExcelFormulaFactory {

	/** The sum of the cells of the region; absolute gives absolute references. */
	@NotNull
	public ExcelFormula createSumFormula(@NotNull ExcelCellRegion region, boolean absolute) {
		return ExcelFormula.createDefault("SUM(" + region.toA1Notation(absolute) + ")");
	}
}
