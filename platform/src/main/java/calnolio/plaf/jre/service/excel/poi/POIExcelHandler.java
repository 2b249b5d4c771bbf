/*
 * Opens, creates and saves Apache POI workbooks for the program's Excel service. Every I/O and
 * parsing failure is wrapped in an ExcelException whose message starts with the workbook name.
 * Reading goes through WorkbookFactory, which recognises both the binary and the XML format from
 * the content; new workbooks use the binary format only for EXCEL_2003. writeExcelReport first
 * copies the formulas of the given reporting cells into a very hidden sheet and then saves the
 * workbook as writeTo does.
 */
package calnolio.plaf.jre.service.excel.poi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.bytes.RByteTunnel;

import calnolio.service.excel.ExcelCellCoordinate;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelHandler;
import calnolio.service.excel.ExcelRow;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelUtil;
import calnolio.service.excel.ExcelVersion;
import calnolio.service.excel.ExcelWorkbook;

import ln.base_data.i18n.UITextBlock;
import ln.base_data.uri.FileURI;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.SheetVisibility;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * Reads and writes Excel files of both formats with Apache POI.
 */
public class POIExcelHandler extends ExcelHandler {

	/** The hidden sheet keeping the formulas of reporting cells, one a row from row 2: sheet, cell, formula. */
	static final String SAVE_SPACE_SHEET = "_lnEdgarSaveSpace";

	@Override
	@NotNull
	public POIWorkbook createWorkbook(@NotNull FileURI file) throws ExcelException {
		// The file name becomes the workbook name.
		return createWorkbook(file, toFile(file).getName());
	}

	@Override
	@NotNull
	public POIWorkbook createWorkbook(@NotNull FileURI file, @NotNull String name) throws ExcelException {
		// The stream is closed by try-with-resources once POI has read it.
		try (InputStream in = new FileInputStream(toFile(file))) {
			return read(in, name);
		} catch (IOException e) {
			throw error(name, "can't read the file", e);
		}
	}

	@Override
	@NotNull
	public POIWorkbook createWorkbook(@NotNull RByteTunnel content, @NotNull String name) throws ExcelException {
		return read(JdkIoBridge.asJdkInputStream(content), name);
	}

	@Override
	@NotNull
	public POIWorkbook createWorkbook(@NotNull ExcelVersion version) {
		// Only EXCEL_2003 gives the binary format and every other version gives XML. The name is
		// "Workbook" plus the version's extension.
		return new POIWorkbook(version == ExcelVersion.EXCEL_2003 ? new HSSFWorkbook() : new XSSFWorkbook(),
			"Workbook" + version.getCompleteFileExtension());
	}

	@Override
	public void writeTo(@NotNull ExcelWorkbook workbook, @NotNull FileURI file) throws ExcelException {
		// Workbooks not made by this handler are rejected before the file is opened, so the file
		// isn't created or truncated in that case.
		POIWorkbook poiWorkbook = poi(workbook);
		try (OutputStream out = new FileOutputStream(toFile(file))) {
			poiWorkbook.write(out);
		} catch (IOException e) {
			throw error(poiWorkbook.getName(), "can't write the file", e);
		}
	}

	@Override
	public void writeExcelReport(@NotNull ExcelWorkbook workbook, @NotNull FileURI file,
			@NotNull Map<String, Set<ExcelCellCoordinate>> reportingCells) throws ExcelException {
		// The formulas are stored before writing so that the saved file contains them.
		keepReportingFormulas(poi(workbook), reportingCells);
		writeTo(workbook, file);
	}

	/** Adds the formulas of the reporting cells to the save-space sheet, which it makes if needed. */
	private static void keepReportingFormulas(POIWorkbook workbook, Map<String, Set<ExcelCellCoordinate>> reportingCells)
			throws ExcelException {
		ExcelSheet saveSpace = null;
		for (Map.Entry<String, Set<ExcelCellCoordinate>> entry : reportingCells.entrySet()) {
			// Sheets and cells that don't exist are skipped, and so are cells without a formula.
			if (!workbook.containsSheet(entry.getKey())) {
				continue;
			}
			ExcelSheet sheet = workbook.getSheet(entry.getKey());
			for (ExcelCellCoordinate coordinate : entry.getValue()) {
				if (!sheet.containsCell(coordinate.getRow(), coordinate.getColumn())) {
					continue;
				}
				String formula = sheet.getOrCreateCell(coordinate.getRow(), coordinate.getColumn()).getFormulaString();
				if (formula.isEmpty()) {
					continue;
				}
				// The sheet is found or made only when the first formula turns up, so a report
				// without formulas gets no extra sheet.
				if (saveSpace == null) {
					saveSpace = saveSpaceSheet(workbook);
				}
				// Each formula goes on a row at the sheet's row count, never below index 1, so the
				// first row stays free.
				ExcelRow row = saveSpace.getOrCreateRow(Math.max(1, saveSpace.getRowCount()));
				row.getOrCreateCell(0).setValue(entry.getKey(), false);
				row.getOrCreateCell(1).setValue(ExcelUtil.getCellName(coordinate.getRow(), coordinate.getColumn(), true), false);
				// The formula is passed as a String, which POICell.write stores as text, so it is
				// kept but not computed.
				row.getOrCreateCell(2).setValue("=" + formula, false);
			}
		}
	}

	private static ExcelSheet saveSpaceSheet(POIWorkbook workbook) throws ExcelException {
		if (workbook.containsSheet(SAVE_SPACE_SHEET)) {
			return workbook.getSheet(SAVE_SPACE_SHEET);
		}
		ExcelSheet sheet = workbook.appendSheet(SAVE_SPACE_SHEET);
		// VERY_HIDDEN keeps the sheet out of the list of sheets Excel offers to unhide.
		workbook.getPOIWorkbook().setSheetVisibility(sheet.getSheetIndex(), SheetVisibility.VERY_HIDDEN);
		return sheet;
	}

	private static POIWorkbook read(InputStream in, String name) throws ExcelException {
		try {
			// Both I/O errors and POI's runtime errors on bad content are reported as "no Excel
			// workbook".
			return new POIWorkbook(WorkbookFactory.create(in), name);
		} catch (IOException | RuntimeException e) {
			throw error(name, "no Excel workbook", e);
		}
	}

	private static POIWorkbook poi(ExcelWorkbook workbook) throws ExcelException {
		if (!(workbook instanceof POIWorkbook)) {
			// Only POIWorkbook instances can be written here.
			throw new ExcelException(UITextBlock.GLOBAL("not a workbook of this handler: " + workbook));
		}
		return (POIWorkbook) workbook;
	}

	private static File toFile(FileURI file) {
		return new File(file.getPath().stringValue());
	}

	private static ExcelException error(String name, String message, Throwable cause) {
		// initCause keeps the original exception as the cause, while the message carries its text
		// as well.
		ExcelException exception = new ExcelException(UITextBlock.GLOBAL(name + ": " + message + ": " + cause.getMessage()));
		exception.initCause(cause);
		return exception;
	}
}
