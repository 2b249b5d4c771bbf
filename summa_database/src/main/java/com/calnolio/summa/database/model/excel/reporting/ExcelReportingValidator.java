package com.calnolio.summa.database.model.excel.reporting;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.excel.reporting.items.AbstractExcelReportingFillCommand;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingCellContent;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingFillcolumnsCommand;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingFillrowsCommand;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * The excel reporting validator validates an entire sheet before a report is generated with it. <br>
 * The validator checks:
 * <ul>
 *     <li>
 *         That the structure of the sheet complies with syntax rules of the parser
 *     </li>
 *     <li>
 *         Run and Permission checks for command parameters
 *     </li>
 *     <li>
 *         Syntax-rules for functions
 *     </li>
 * </ul>
 */
public class ExcelReportingValidator extends AbstractParserHandler {
	// ======================================================================
	// Constructors
	// ======================================================================
	/**
	 * Create a new instance with the given placeholder map.
	 *
	 * @param context the placeholder map of the current report-generation process
	 */
	public ExcelReportingValidator(ExcelReportingPlaceholderMap context) {
		super(context);
	}

	// ======================================================================
	// Public Methods
	// ======================================================================
	@Override
	public void checkPermission(Identifiable model, ExcelCell cell) throws ExcelException {
	}

	/**
	 * Validation resolves no account values, so any lookup made through this handler while cells
	 * validate gets null.
	 */
	@Override
	public FormattedNumber getValue(AccountValueKey billGroupKey, TimeLevel timeLevel, Period period, byte formatDigits) {
		return null;
	}

	@Override
	public Object getValue(ExcelReportingPlaceholderKey key) {
		// Placeholder lookups likewise always return null during validation.
		return null;
	}

	/**
	 * Runs every cell's own check, then allows at most one fill-rows command per sheet row and one
	 * fill-columns command per sheet column. Errors are recorded rather than thrown, so one pass
	 * reports all of them. Returns the recorded list.
	 */
	public List<ExcelException> validate() {
		ExcelReportingCellContent[] allCells = getAllCellContents();
		List<AbstractExcelReportingFillCommand> fillCommandList = new ArrayList<>(allCells.length);
		ExcelReportingValidationContext context = new ExcelReportingValidationContext();
		for (ExcelReportingCellContent cell : allCells) {
			// first collect fill-command cells and do standardized validation on them
			if (cell instanceof AbstractExcelReportingFillCommand) {
				fillCommandList.add((AbstractExcelReportingFillCommand) cell);
			}
			// A cell that fails is recorded, and the loop goes on with the next cell.
			try {
				cell.validate(this, context);
			}
			catch (ExcelException e) {
				recordException(e);
			}
		}
		// Keys pair the sheet name with the index, so row 3 on two different sheets does not count
		// as a duplicate.
		List<MyInteger> rowCheckList = new ArrayList<>();
		List<MyInteger> columnCheckList = new ArrayList<>();
		// now do the special validation for fill-rows and fill-columns commands based on the fill-command list
		for (AbstractExcelReportingFillCommand cell : fillCommandList) {
			if (cell instanceof ExcelReportingFillrowsCommand) {
				ExcelCell c = cell.getCell();
				MyInteger myInteger = new MyInteger(c.getSheet().getName(), c.getRowIndex());
				// The first command met in cell order is accepted, and each later one in the same
				// row gets its own error.
				if (rowCheckList.contains(myInteger)) {
					recordException(ExcelUtil.buildException(cell.getCell(), UIText.textDE("Es ist nur eine Funktion '%1' pro Zeile erlaubt!").param("%1", (Data) Text.safeValueOf(SummaTokens.Commands.FILLROWS.toString())).build()));
				}
				else {
					rowCheckList.add(myInteger);
				}
			}
			else if (cell instanceof ExcelReportingFillcolumnsCommand) {
				ExcelCell c = cell.getCell();
				MyInteger myInteger = new MyInteger(c.getSheet().getName(), c.getColumnIndex());
				if (columnCheckList.contains(myInteger)) {
					recordException(ExcelUtil.buildException(cell.getCell(), UIText.textDE("Es ist nur eine Funktion '%1' pro Spalte erlaubt!").param("%1", (Data) Text.safeValueOf(SummaTokens.Commands.FILLCOLUMNS.toString())).build()));
				}
				else {
					columnCheckList.add(myInteger);
				}
			}
		}
		return getExceptions();
	}

	/**
	 * Value key made of sheet name and row or column index. equals and hashCode cover both fields,
	 * and two null sheet names count as equal.
	 */
	private static class MyInteger {
		private String sheetName;
		private int index;

		public MyInteger(String sheetName, int index) {
			this.index = index;
			this.sheetName = sheetName;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			MyInteger myInteger = (MyInteger) o;

			if (index != myInteger.index) return false;
			return sheetName != null ? sheetName.equals(myInteger.sheetName) : myInteger.sheetName == null;

		}

		@Override
		public int hashCode() {
			int result = sheetName != null ? sheetName.hashCode() : 0;
			result = 31 * result + index;
			return result;
		}
	}

}
