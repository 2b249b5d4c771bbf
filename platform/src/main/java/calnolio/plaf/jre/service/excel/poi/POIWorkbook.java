package calnolio.plaf.jre.service.excel.poi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelFormulaFactory;
import calnolio.service.excel.ExcelVersion;
import calnolio.service.excel.ExcelWorkbook;

import ln.base_data.i18n.UITextBlock;

import org.apache.poi.hssf.usermodel.HSSFEvaluationWorkbook;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaRenderer;
import org.apache.poi.ss.formula.FormulaRenderingWorkbook;
import org.apache.poi.ss.formula.FormulaShifter;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A workbook held in memory by Apache POI: the binary format (HSSF) or the XML one (XSSF).
 */
public class POIWorkbook implements ExcelWorkbook {

	@NotNull
	private final Workbook workbook;
	@NotNull
	private final String name;
	private final ExcelFormulaFactory formulaFactory = new ExcelFormulaFactory();
	@Nullable
	private FormulaEvaluator evaluator;

	/** The name is the one shown in messages. */
	public POIWorkbook(@NotNull Workbook workbook, @NotNull String name) {
		this.workbook = workbook;
		this.name = name;
	}

	@NotNull
	public Workbook getPOIWorkbook() {
		return workbook;
	}

	@NotNull
	public String getName() {
		return name;
	}

	@Override
	public int getSheetCount() {
		return workbook.getNumberOfSheets();
	}

	@Override
	public POISheet getSheet(int index) {
		return new POISheet(this, workbook.getSheetAt(index));
	}

	@Override
	@NotNull
	public POISheet getSheet(String sheetName) throws ExcelException {
		Sheet sheet = workbook.getSheet(sheetName);
		if (sheet == null) {
			throw new ExcelException(UITextBlock.GLOBAL(name + ": no sheet '" + sheetName + "'"));
		}
		return new POISheet(this, sheet);
	}

	@Override
	public boolean containsSheet(String sheetName) {
		return workbook.getSheet(sheetName) != null;
	}

	@Override
	public String getSheetName(int index) {
		return workbook.getSheetName(index);
	}

	/** A name another sheet has (Excel keeps the first 31 characters) gets a number: "Summe (2)", as Excel names a copied sheet. */
	@Override
	public POISheet appendSheet(String sheetName) throws ExcelException {
		String free = sheetName;
		for (int number = 2; containsSheet(free.substring(0, Math.min(free.length(), Workbook.MAX_SENSITIVE_SHEET_NAME_LEN))); number++) {
			String suffix = " (" + number + ")";
			free = sheetName.substring(0, Math.min(sheetName.length(), Workbook.MAX_SENSITIVE_SHEET_NAME_LEN - suffix.length())) + suffix;
		}
		try {
			return new POISheet(this, workbook.createSheet(free));
		} catch (IllegalArgumentException e) {
			throw new ExcelException(UITextBlock.GLOBAL(name + ": no valid sheet name '" + sheetName + "': " + e.getMessage()));
		}
	}

	@Override
	public ExcelVersion getWorkbookExcelVersion() {
		return workbook instanceof HSSFWorkbook ? ExcelVersion.EXCEL_2003 : ExcelVersion.EXCEL_2007;
	}

	@Override
	public void setForceFormulaRecalculation(boolean force) {
		workbook.setForceFormulaRecalculation(force);
	}

	@Override
	public ExcelFormulaFactory getFormulaFactory() {
		return formulaFactory;
	}

	@Override
	public void close() {
		try {
			workbook.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Gives every formula cell a formula of its own in place of a formula shared with other cells
	 * (as Excel 2007 files store runs of like formulas), so that inserting, removing and copying
	 * rows and cells keeps each formula right.
	 */
	public void replaceCellFormulasForExcel2007() {
		for (Sheet sheet : workbook) {
			for (Row row : sheet) {
				for (Cell cell : row) {
					if (cell.getCellType() == org.apache.poi.ss.usermodel.CellType.FORMULA) {
						cell.setCellFormula(cell.getCellFormula());
					}
				}
			}
		}
		changed();
	}

	/** Whether dates count from 1904 (else from 1900). */
	boolean isDate1904() {
		return workbook instanceof HSSFWorkbook ? ((HSSFWorkbook) workbook).getInternalWorkbook().isUsing1904DateWindowing()
				: ((XSSFWorkbook) workbook).isDate1904();
	}

	/** Writes the workbook in its format. */
	public void write(@NotNull OutputStream out) throws IOException {
		workbook.write(out);
	}

	/** The evaluator of the formulas; values it computed are dropped on every change. */
	@NotNull
	FormulaEvaluator getEvaluator() {
		if (evaluator == null) {
			evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		}
		return evaluator;
	}

	/** Drops the formula results computed before a cell changed. */
	void changed() {
		if (evaluator != null) {
			evaluator.clearAllCachedResultValues();
		}
	}

	/**
	 * The formula of the cell at the row and column of the sheet as it reads when the cell is
	 * copied rowDelta rows down and columnDelta columns right: relative references move along.
	 */
	@NotNull
	String moveFormula(@NotNull String formula, int sheetIndex, int row, int column, int rowDelta, int columnDelta) {
		SpreadsheetVersion version = workbook.getSpreadsheetVersion();
		String sheetName = workbook.getSheetName(sheetIndex);
		FormulaRenderingWorkbook renderer;
		Ptg[] ptgs;
		if (workbook instanceof HSSFWorkbook) {
			HSSFEvaluationWorkbook parser = HSSFEvaluationWorkbook.create((HSSFWorkbook) workbook);
			ptgs = FormulaParser.parse(formula, parser, FormulaType.CELL, sheetIndex);
			renderer = parser;
		} else {
			XSSFEvaluationWorkbook parser = XSSFEvaluationWorkbook.create((XSSFWorkbook) workbook);
			ptgs = FormulaParser.parse(formula, parser, FormulaType.CELL, sheetIndex);
			renderer = parser;
		}
		if (rowDelta != 0) {
			FormulaShifter.createForRowCopy(sheetIndex, sheetName, row, row, rowDelta, version).adjustFormula(ptgs, sheetIndex);
		}
		if (columnDelta != 0) {
			FormulaShifter.createForColumnCopy(sheetIndex, sheetName, column, column, columnDelta, version).adjustFormula(ptgs, sheetIndex);
		}
		return FormulaRenderer.toFormulaString(renderer, ptgs);
	}
}
