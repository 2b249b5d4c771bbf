/*
 * Wraps one POI row of a sheet and hands out its cells as POICell objects, creating them on
 * demand. copyTo puts the row's cells, height, style and single-row merged regions onto another
 * row, replacing what that row held. insertCells shifts cells within the row and setCellSpanning
 * merges them. copyTo and insertCells call the workbook's changed().
 */
package calnolio.plaf.jre.service.excel.poi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelRow;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.jetbrains.annotations.NotNull;

/**
 * A row of a {@link POISheet}. Iterating gives the cells the row holds, from left to right.
 */
public class POIRow implements ExcelRow {

	@NotNull
	private final POISheet sheet;
	@NotNull
	private final Row row;

	POIRow(@NotNull POISheet sheet, @NotNull Row row) {
		this.sheet = sheet;
		this.row = row;
	}

	@NotNull
	public Row getPOIRow() {
		return row;
	}

	@Override
	public POISheet getSheet() {
		return sheet;
	}

	@Override
	public int getRowIndex() {
		return row.getRowNum();
	}

	@Override
	public int getColumnCount() {
		// POI gives -1 for a row without cells, which becomes 0; otherwise the result is the last
		// cell index plus one.
		return Math.max(0, row.getLastCellNum());
	}

	@Override
	public POICell getOrCreateCell(int columnIndex) {
		Cell cell = row.getCell(columnIndex);
		return new POICell(sheet, cell == null ? row.createCell(columnIndex) : cell);
	}

	@Override
	public boolean isEmpty() {
		// Every stored cell must be blank or empty text, so a row with no cells is empty.
		for (Cell cell : row) {
			if (!POICell.isEmpty(cell)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isZeroHeight() {
		return row.getZeroHeight();
	}

	@Override
	public void setZeroHeight(boolean zeroHeight) {
		row.setZeroHeight(zeroHeight);
	}

	@Override
	public void copyTo(int targetRowIndex) throws ExcelException {
		// Copying onto itself would clear the row first, so it returns early.
		if (targetRowIndex == getRowIndex()) {
			return;
		}
		Row target = sheet.getOrCreateRow(targetRowIndex).getPOIRow();
		// The cells are listed first because removing them while iterating the row itself would
		// change the row under its iterator.
		for (Cell cell : cells(target)) {
			target.removeCell(cell);
		}
		target.setHeight(row.getHeight());
		target.setZeroHeight(row.getZeroHeight());
		if (row.isFormatted()) {
			target.setRowStyle(row.getRowStyle());
		}
		// Cells are recreated at the same columns and copied with POICell.copy, which moves
		// formula references by the row offset.
		for (Cell cell : row) {
			POICell.copy(sheet, cell, target.createCell(cell.getColumnIndex()));
		}
		Sheet poiSheet = sheet.getPOISheet();
		List<Integer> replaced = new ArrayList<>();
		for (int i = 0; i < poiSheet.getNumMergedRegions(); i++) {
			CellRangeAddress region = poiSheet.getMergedRegion(i);
			// Only regions lying wholly in the target row are dropped; regions spanning several
			// rows are left as they are.
			if (region.getFirstRow() == targetRowIndex && region.getLastRow() == targetRowIndex) {
				replaced.add(i);
			}
		}
		poiSheet.removeMergedRegions(replaced);
		// Each single-row region of the source is repeated in the target row with the same
		// columns.
		for (CellRangeAddress region : poiSheet.getMergedRegions()) {
			if (region.getFirstRow() == getRowIndex() && region.getLastRow() == getRowIndex()) {
				poiSheet.addMergedRegion(new CellRangeAddress(targetRowIndex, targetRowIndex, region.getFirstColumn(),
					region.getLastColumn()));
			}
		}
		sheet.getWorkbook().changed();
	}

	/** Inserts empty cells before the column; the cells right of it move right. */
	public void insertCells(int columnIndex, int count) throws ExcelException {
		// Nothing happens for a count of zero or less, or a column at or past the end. For
		// example, with 5 cells, inserting 2 at column 1 moves columns 1 to 4 to columns 3 to 6.
		if (count <= 0 || columnIndex >= getColumnCount()) {
			return;
		}
		try {
			row.shiftCellsRight(columnIndex, getColumnCount() - 1, count);
		} catch (RuntimeException e) {
			// Messages count rows from 1.
			throw sheet.error("can't insert cells in row " + (getRowIndex() + 1), e);
		}
		sheet.getWorkbook().changed();
	}

	/** Lets the cell span the given number of columns (1: only its own). */
	public void setCellSpanning(int columnIndex, int columnCount) throws ExcelException {
		Sheet poiSheet = sheet.getPOISheet();
		List<Integer> replaced = new ArrayList<>();
		for (int i = 0; i < poiSheet.getNumMergedRegions(); i++) {
			CellRangeAddress region = poiSheet.getMergedRegion(i);
			// Any single-row region starting at this column in this row is dropped first, whatever
			// its width.
			if (region.getFirstRow() == getRowIndex() && region.getLastRow() == getRowIndex()
					&& region.getFirstColumn() == columnIndex) {
				replaced.add(i);
			}
		}
		poiSheet.removeMergedRegions(replaced);
		// A column count of 1 or less leaves the cell unmerged; column 2 with count 3 merges
		// columns 2 to 4.
		if (columnCount > 1) {
			try {
				poiSheet.addMergedRegion(new CellRangeAddress(getRowIndex(), getRowIndex(), columnIndex, columnIndex + columnCount - 1));
			} catch (RuntimeException e) {
				throw sheet.error("can't join cells in row " + (getRowIndex() + 1), e);
			}
		}
	}

	@Override
	@NotNull
	public Iterator<ExcelCell> iterator() {
		// The cells are taken as a snapshot, so changes to the row during iteration don't affect
		// it.
		List<ExcelCell> cells = new ArrayList<>();
		for (Cell cell : cells(row)) {
			cells.add(new POICell(sheet, cell));
		}
		return cells.iterator();
	}

	/**
	 * Copies the row's cells into a list in POI's iteration order.
	 */
	static List<Cell> cells(Row row) {
		List<Cell> cells = new ArrayList<>();
		row.forEach(cells::add);
		return cells;
	}
}
