/*
 * Adapts a POI sheet to ExcelSheet: it reads and creates rows and cells, inserts, removes and
 * copies rows and columns, converts column widths, and sets up print settings and the footer. Each
 * structural change that succeeds ends with workbook.changed(), so the workbook's cached formula
 * results are dropped. POI runtime failures are wrapped by error into an ExcelException that names
 * the workbook and the sheet. In the binary format, a column shift is followed by recreating the
 * formula cells that moved.
 */
package calnolio.plaf.jre.service.excel.poi;

import java.util.ArrayList;
import java.util.List;

import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelPrintSetup;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelSheetHeader;

import ln.base_data.i18n.UITextBlock;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetVisibility;
import org.apache.poi.ss.util.CellRangeAddress;
import org.jetbrains.annotations.NotNull;

/**
 * A sheet of a {@link POIWorkbook}.
 */
public class POISheet implements ExcelSheet {

	/** The width of a character of the default font in pixels, the unit of column widths. */
	private static final double CHARACTER_WIDTH = 7.0;
	/**
	 * POI margins are in inches, so the setters divide by this: 5.08 cm becomes 2.0 inches.
	 */
	private static final double CM_PER_INCH = 2.54;

	@NotNull
	private final POIWorkbook workbook;
	@NotNull
	private final Sheet sheet;

	/**
	 * POIWorkbook makes a new wrapper on each getSheet or appendSheet call. Wrappers over the same
	 * POI sheet share nothing but that sheet.
	 */
	POISheet(@NotNull POIWorkbook workbook, @NotNull Sheet sheet) {
		this.workbook = workbook;
		this.sheet = sheet;
	}

	@NotNull
	public Sheet getPOISheet() {
		return sheet;
	}

	@Override
	public String getName() {
		return sheet.getSheetName();
	}

	@Override
	public int getSheetIndex() {
		// Looked up anew on each call, so it stays right after sheets are reordered; isVeryHidden
		// and the print area depend on it.
		return workbook.getPOIWorkbook().getSheetIndex(sheet);
	}

	@Override
	public POIWorkbook getWorkbook() {
		return workbook;
	}

	@Override
	public int getRowCount() {
		// The physical-row check gives 0 for a sheet without rows. Gaps count: if rows 0 and 4
		// exist, the count is 5.
		return sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
	}

	@Override
	public POIRow getOrCreateRow(int rowIndex) {
		Row row = sheet.getRow(rowIndex);
		// A row is created only when absent, so existing cells are kept; the POIRow wrapper is new
		// on every call.
		return new POIRow(this, row == null ? sheet.createRow(rowIndex) : row);
	}

	@Override
	public POICell getOrCreateCell(int rowIndex, int columnIndex) {
		return getOrCreateRow(rowIndex).getOrCreateCell(columnIndex);
	}

	@Override
	public boolean isEmptyRow(int rowIndex) {
		Row row = sheet.getRow(rowIndex);
		// A missing row counts as empty; this never creates a row.
		return row == null || new POIRow(this, row).isEmpty();
	}

	@Override
	public boolean containsCell(int rowIndex, int columnIndex) {
		Row row = sheet.getRow(rowIndex);
		return row != null && row.getCell(columnIndex) != null;
	}

	@Override
	public boolean isVeryHidden() {
		return workbook.getPOIWorkbook().getSheetVisibility(getSheetIndex()) == SheetVisibility.VERY_HIDDEN;
	}

	@Override
	public void setColumnWidth(int columnIndex, int width) {
		// Pixels become POI's units of 1/256 of a character width: 70 px gives 70 * 256 / 7 =
		// 2560. The result is capped at 255 characters, which is 65280.
		sheet.setColumnWidth(columnIndex, (int) Math.min(255 * 256, Math.round(width * 256 / CHARACTER_WIDTH)));
	}

	@Override
	public void insertRows(int rowIndex, int count, boolean copyFormat) throws ExcelException {
		// A count of zero or less returns without marking the workbook changed.
		if (count <= 0) {
			return;
		}
		try {
			// Existing rows are shifted only if any lie at or below rowIndex; inserting past the
			// last row just creates rows.
			if (rowIndex <= sheet.getLastRowNum()) {
				sheet.shiftRows(rowIndex, sheet.getLastRowNum(), count, true, false);
			}
			// This is read after the shift, so it is the row that stayed above the gap. At row 0
			// there is nothing to copy from.
			Row above = rowIndex > 0 ? sheet.getRow(rowIndex - 1) : null;
			for (int i = rowIndex; i < rowIndex + count; i++) {
				Row row = sheet.createRow(i);
				if (copyFormat && above != null) {
					row.setHeight(above.getHeight());
					if (above.isFormatted()) {
						row.setRowStyle(above.getRowStyle());
					}
					// Only columns that have a cell in the row above get a styled, empty cell.
					for (Cell cell : above) {
						row.createCell(cell.getColumnIndex()).setCellStyle(cell.getCellStyle());
					}
				}
			}
		} catch (RuntimeException e) {
			// Row numbers in the message are 1-based, as Excel shows them.
			throw error("can't insert rows before row " + (rowIndex + 1), e);
		}
		workbook.changed();
	}

	@Override
	public void insertColumns(int columnIndex, int count, boolean copyFormat) throws ExcelException {
		if (count <= 0) {
			return;
		}
		try {
			// getLastCellNum is one past the last cell, hence the -1. Rows ending in columns C and
			// E give 4; an empty sheet stays at -1.
			int lastColumn = -1;
			for (Row row : sheet) {
				lastColumn = Math.max(lastColumn, row.getLastCellNum() - 1);
			}
			if (columnIndex <= lastColumn) {
				// Widths are copied from right to left so none is overwritten before it is read.
				// With count 2, column 5 moves to 7 before column 3 moves to 5.
				for (int column = lastColumn; column >= columnIndex; column--) {
					sheet.setColumnWidth(column + count, sheet.getColumnWidth(column));
				}
				sheet.shiftColumns(columnIndex, lastColumn, count);
				// This is where the first shifted column now lies.
				renewMovedFormulaCells(columnIndex + count);
			}
			// Copying format needs a column to the left. Only rows that have a cell in that column
			// get styled cells.
			if (copyFormat && columnIndex > 0) {
				for (Row row : sheet) {
					Cell left = row.getCell(columnIndex - 1);
					if (left != null) {
						for (int column = columnIndex; column < columnIndex + count; column++) {
							row.createCell(column).setCellStyle(left.getCellStyle());
						}
					}
				}
				for (int column = columnIndex; column < columnIndex + count; column++) {
					sheet.setColumnWidth(column, sheet.getColumnWidth(columnIndex - 1));
				}
			}
		} catch (RuntimeException e) {
			throw error("can't insert columns before column " + (columnIndex + 1), e);
		}
		workbook.changed();
	}

	@Override
	public void removeColumn(int columnIndex) throws ExcelException {
		try {
			// Only merged regions lying wholly in this one column are collected. Their indices are
			// gathered first and removed together, so the scan sees stable indices; wider regions
			// stay.
			List<Integer> merged = new ArrayList<>();
			for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
				CellRangeAddress region = sheet.getMergedRegion(i);
				if (region.getFirstColumn() == columnIndex && region.getLastColumn() == columnIndex) {
					merged.add(i);
				}
			}
			sheet.removeMergedRegions(merged);
			int lastColumn = -1;
			for (Row row : sheet) {
				Cell cell = row.getCell(columnIndex);
				if (cell != null) {
					row.removeCell(cell);
				}
				// This is measured after the cell is removed, so a row whose last cell was the
				// removed one ends earlier.
				lastColumn = Math.max(lastColumn, row.getLastCellNum() - 1);
			}
			// Example: removing column 2 with lastColumn 5 moves columns 3..5 to 2..4, and columns
			// 2..4 take the widths of 3..5.
			if (columnIndex < lastColumn) {
				sheet.shiftColumns(columnIndex + 1, lastColumn, -1);
				renewMovedFormulaCells(columnIndex);
				for (int column = columnIndex; column < lastColumn; column++) {
					sheet.setColumnWidth(column, sheet.getColumnWidth(column + 1));
				}
			}
		} catch (RuntimeException e) {
			throw error("can't remove column " + (columnIndex + 1), e);
		}
		workbook.changed();
	}

	@Override
	public void removeRow(int rowIndex) throws ExcelException {
		try {
			List<Integer> merged = new ArrayList<>();
			for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
				CellRangeAddress region = sheet.getMergedRegion(i);
				// Only merged regions wholly in this one row are removed, the same way as for
				// columns.
				if (region.getFirstRow() == rowIndex && region.getLastRow() == rowIndex) {
					merged.add(i);
				}
			}
			sheet.removeMergedRegions(merged);
			Row row = sheet.getRow(rowIndex);
			if (row != null) {
				sheet.removeRow(row);
			}
			// getLastRowNum is read after the removal; if the removed row was the last one,
			// nothing shifts.
			if (rowIndex < sheet.getLastRowNum()) {
				sheet.shiftRows(rowIndex + 1, sheet.getLastRowNum(), -1, true, false);
			}
		} catch (RuntimeException e) {
			throw error("can't remove row " + (rowIndex + 1), e);
		}
		workbook.changed();
	}

	@Override
	public void copyColumnTo(int sourceColumnIndex, int targetColumnIndex) throws ExcelException {
		// Copying a column onto itself would change nothing.
		if (sourceColumnIndex == targetColumnIndex) {
			return;
		}
		for (Row row : sheet) {
			Cell source = row.getCell(sourceColumnIndex);
			Cell target = row.getCell(targetColumnIndex);
			// A missing source cell removes the target cell, so the target column mirrors the
			// source.
			if (source == null) {
				if (target != null) {
					row.removeCell(target);
				}
			} else {
				POICell.copy(this, source, target == null ? row.createCell(targetColumnIndex) : target);
			}
		}
		// The width is copied too; workbook.changed() follows without any exception wrapping.
		sheet.setColumnWidth(targetColumnIndex, sheet.getColumnWidth(sourceColumnIndex));
		workbook.changed();
	}

	@Override
	public ExcelPrintSetup getOrCreatePrintSetup() {
		// Each call makes a new view that writes straight into the sheet, so no state is kept
		// between calls.
		return new PrintSetup();
	}

	@Override
	public ExcelSheetHeader getOrCreateFooter() {
		return new PageFooter(sheet.getFooter());
	}

	@Override
	public void freeze(int rowCount, int columnCount) {
		// POI takes the column split first, so the arguments are swapped. freeze(2, 1) keeps the
		// top two rows and the first column in place.
		sheet.createFreezePane(columnCount, rowCount);
	}

	/**
	 * In the binary format, formula cells moved to other columns keep their old place inside, so
	 * that later row shifts adjust their formulas wrongly; they are made anew.
	 */
	private void renewMovedFormulaCells(int firstColumn) {
		// Only HSSF workbooks are processed; for other formats this returns at once.
		if (!(workbook.getPOIWorkbook() instanceof HSSFWorkbook)) {
			return;
		}
		for (Row row : sheet) {
			// The cells are copied into a list first, because removing and creating cells while
			// iterating the row itself would disturb the loop.
			for (Cell cell : new ArrayList<>(POIRow.cells(row))) {
				if (cell.getColumnIndex() >= firstColumn && cell.getCellType() == org.apache.poi.ss.usermodel.CellType.FORMULA) {
					String formula = cell.getCellFormula();
					CellStyle style = cell.getCellStyle();
					int column = cell.getColumnIndex();
					// The cell is removed and recreated in the same column with the same style and
					// formula text; its cached result is not carried over.
					row.removeCell(cell);
					Cell renewed = row.createCell(column);
					renewed.setCellStyle(style);
					renewed.setCellFormula(formula);
				}
			}
		}
	}

	/** An error naming the sheet. */
	@NotNull
	ExcelException error(@NotNull String message, @NotNull Throwable cause) {
		// Example message: "book.xls!Sheet1: can't remove row 3: " followed by the POI message.
		ExcelException exception = new ExcelException(UITextBlock.GLOBAL(workbook.getName() + "!" + getName() + ": " + message
				+ ": " + cause.getMessage()));
		// Attaching the cause keeps the stack trace of the POI failure.
		exception.initCause(cause);
		return exception;
	}

	/**
	 * An inner class, so each call writes through the enclosing sheet and workbook.
	 */
	private final class PrintSetup implements ExcelPrintSetup {

		@Override
		public void setPrintArea(int firstRow, int firstColumn, int lastRow, int lastColumn) {
			// POI's setPrintArea takes columns before rows, so the arguments are reordered.
			workbook.getPOIWorkbook().setPrintArea(getSheetIndex(), firstColumn, lastColumn, firstRow, lastRow);
		}

		@Override
		public void setMargin(byte side, double centimeters) {
			short margin;
			// Sides 1 to 4 are left, right, top and bottom; any other value throws
			// IllegalArgumentException.
			switch (side) {
				case 1:
					margin = Sheet.LeftMargin;
					break;
				case 2:
					margin = Sheet.RightMargin;
					break;
				case 3:
					margin = Sheet.TopMargin;
					break;
				case 4:
					margin = Sheet.BottomMargin;
					break;
				default:
					throw new IllegalArgumentException("no margin side " + side);
			}
			sheet.setMargin(margin, centimeters / CM_PER_INCH);
		}

		@Override
		public void setFooterMargin(double centimeters) {
			sheet.setMargin(Sheet.FooterMargin, centimeters / CM_PER_INCH);
		}

		@Override
		public void setPrintRepeatingRows(int firstRow, int lastRow) {
			// Column indices of -1 make whole rows repeat at the top of each printed page.
			sheet.setRepeatingRows(new CellRangeAddress(firstRow, lastRow, -1, -1));
		}

		@Override
		public void setAutobreaks(boolean autobreaks) {
			sheet.setAutobreaks(autobreaks);
		}

		@Override
		public void setPrintFitHeight(int pages) {
			// Fit-to-page is switched on first, because the fit counts take effect only with it.
			sheet.setFitToPage(true);
			sheet.getPrintSetup().setFitHeight((short) pages);
		}

		@Override
		public void setPrintFitWidth(int pages) {
			sheet.setFitToPage(true);
			sheet.getPrintSetup().setFitWidth((short) pages);
		}

		@Override
		public void setPrintLandscape(boolean landscape) {
			sheet.getPrintSetup().setLandscape(landscape);
		}
	}

	/** The codes are the ones of the file format for the page number and count. */
	private static final class PageFooter implements ExcelSheetHeader {

		private final Footer footer;

		PageFooter(Footer footer) {
			this.footer = footer;
		}

		@Override
		public void setText(byte part, String text) {
			// A single "&" would start a code.
			String escaped = text == null ? "" : text.replace("&", "&&");
			// Parts 1 to 3 are the left, center and right sections; any other value throws.
			switch (part) {
				case 1:
					footer.setLeft(escaped);
					break;
				case 2:
					footer.setCenter(escaped);
					break;
				case 3:
					footer.setRight(escaped);
					break;
				default:
					throw new IllegalArgumentException("no footer part " + part);
			}
		}

		@Override
		public void setPageCounter(byte part) {
			switch (part) {
				case 1:
					// Shows, for example, "3 / 10" on page three of ten.
					footer.setLeft("&P / &N");
					break;
				case 2:
					footer.setCenter("&P / &N");
					break;
				case 3:
					footer.setRight("&P / &N");
					break;
				default:
					throw new IllegalArgumentException("no footer part " + part);
			}
		}
	}
}
