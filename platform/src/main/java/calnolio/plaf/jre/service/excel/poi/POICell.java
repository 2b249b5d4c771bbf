/*
 * Wraps one Apache POI cell of a sheet and converts between its stored content and the program's
 * value types. Reads go through getCellType, getStringValue, getDoubleValue and getTimeStampData,
 * and for formula cells each of them goes through result(), so callers see the computed value or,
 * if that fails, the value cached in the file. Writes go through setValue and setCellFormula,
 * which wrap POI failures in an ExcelException and then call the workbook's changed(). setValue
 * can also set the number format that write picks for the value's kind. The static isEmpty and
 * copy work on bare POI cells for row-level operations.
 */
package calnolio.plaf.jre.service.excel.poi;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.util.FormattedNumber;

import calnolio.plaf.jre.service.excel.format.ExcelDoubleDataFormat;
import calnolio.service.excel.CellType;
import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelFormula;
import calnolio.service.excel.ExcelUtil;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.num.NumericData;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.TimeOfDay;
import ln.base_data.time.point.UTC;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cell of a {@link POISheet}. Formula results are computed when read; where a formula can't be
 * computed here (e.g. it calls a function of an add-in), the result Excel stored is taken.
 */
public class POICell implements ExcelCell {

	/**
	 * Number formats that write returns for date, date-time and time values; setValue applies them
	 * only when asked to.
	 */
	private static final String DATE_FORMAT = "dd.mm.yyyy";
	private static final String DATE_TIME_FORMAT = "dd.mm.yyyy hh:mm";
	private static final String TIME_FORMAT = "hh:mm:ss";
	/**
	 * Nanoseconds in one day (24 × 3600 × 10^9), used to turn a time of day into the day fraction
	 * Excel stores.
	 */
	private static final long DAY_NANOS = 86_400_000_000_000L;

	@NotNull
	private final POISheet sheet;
	@NotNull
	private final Cell cell;

	POICell(@NotNull POISheet sheet, @NotNull Cell cell) {
		this.sheet = sheet;
		this.cell = cell;
	}

	@NotNull
	public Cell getPOICell() {
		return cell;
	}

	@Override
	public POISheet getSheet() {
		return sheet;
	}

	@Override
	public int getRowIndex() {
		return cell.getRowIndex();
	}

	@Override
	public int getColumnIndex() {
		return cell.getColumnIndex();
	}

	@Override
	public CellType getCellType() {
		// Non-formula types map one to one; BLANK and any other type count as blank.
		switch (cell.getCellType()) {
			case STRING:
				return CellType.CELL_TYPE_STRING;
			case NUMERIC:
				return CellType.CELL_TYPE_NUMBER;
			case BOOLEAN:
				return CellType.CELL_TYPE_BOOLEAN;
			case ERROR:
				return CellType.CELL_TYPE_ERROR;
			case FORMULA:
				// A formula is typed by its result; a numeric result, and any type not listed,
				// gives a number formula.
				switch (result().getCellType()) {
					case STRING:
						return CellType.CELL_TYPE_STRING_FORMULA;
					case BOOLEAN:
						return CellType.CELL_TYPE_BOOLEAN_FORMULA;
					case ERROR:
						return CellType.CELL_TYPE_ERROR_FORMULA;
					default:
						return CellType.CELL_TYPE_NUMBER_FORMULA;
				}
			default:
				return CellType.CELL_TYPE_BLANK;
		}
	}

	@Override
	public String getStringValue() {
		switch (cell.getCellType()) {
			case BLANK:
				return "";
			// formatCellValue without an evaluator shows a formula cell's formula text. Formula
			// results are therefore formatted here from the computed value and the cell's own data
			// format.
			case FORMULA:
				CellValue value = result();
				switch (value.getCellType()) {
					case STRING:
						return value.getStringValue();
					case BOOLEAN:
						return value.getBooleanValue() ? "TRUE" : "FALSE";
					case ERROR:
						// An error code becomes its Excel text, e.g. "#DIV/0!".
						return FormulaError.forInt(value.getErrorValue()).getString();
					case NUMERIC:
						// A numeric result is shown as the cell's number format displays it, e.g.
						// 0.5 under "0%" gives "50%".
						return new DataFormatter().formatRawCellContents(value.getNumberValue(), cell.getCellStyle().getDataFormat(),
							cell.getCellStyle().getDataFormatString());
					default:
						return "";
				}
			default:
				// Other types are shown as Excel would display them, with the cell's number format
				// applied.
				return new DataFormatter().formatCellValue(cell);
		}
	}

	@Override
	public double getDoubleValue() throws ExcelException {
		// Blank cells and blank formula results read as 0. Text, boolean and error content,
		// whether stored or a formula result, ends in the exception below, which quotes the cell's
		// text.
		switch (cell.getCellType()) {
			case BLANK:
				return 0;
			case NUMERIC:
				return cell.getNumericCellValue();
			case FORMULA:
				CellValue value = result();
				if (value.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC) {
					return value.getNumberValue();
				}
				if (value.getCellType() == org.apache.poi.ss.usermodel.CellType.BLANK) {
					return 0;
				}
				break;
			default:
				break;
		}
		throw ExcelUtil.buildException(this, UITextBlock.GLOBAL("no number: '" + getStringValue() + "'"));
	}

	@Override
	public ln.base_data.time.TimeStampData getTimeStampData() {
		// A timestamp needs a number, stored or computed, in a cell whose number format is a date
		// format; everything else gives Date.NIL.
		double value;
		if (cell.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC) {
			value = cell.getNumericCellValue();
		} else if (cell.getCellType() == org.apache.poi.ss.usermodel.CellType.FORMULA
				&& result().getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC) {
			value = result().getNumberValue();
		} else {
			return Date.NIL;
		}
		// isValidExcelDate rejects negative values, which have no date.
		if (!DateUtil.isADateFormat(cell.getCellStyle().getDataFormat(), cell.getCellStyle().getDataFormatString())
				|| !DateUtil.isValidExcelDate(value)) {
			return Date.NIL;
		}
		// The workbook's 1904 flag chooses the date system the serial number counts in, so the
		// same number gives different dates in the two systems.
		LocalDateTime dateTime = DateUtil.getLocalDateTime(value, sheet.getWorkbook().isDate1904());
		// A value below 1 has no day part, e.g. 0.75 gives the time of day 18:00. From 1 on, a
		// value with no time part gives a Date, and one with fraction .5 gives a DateTime at
		// 12:00.
		if (value < 1) {
			return TimeOfDay.valueOf(dateTime.toLocalTime());
		}
		return dateTime.toLocalTime().equals(LocalTime.MIDNIGHT) ? Date.valueOf(dateTime.toLocalDate()) : DateTime.valueOf(dateTime);
	}

	@Override
	public String getFormulaString() {
		// Non-formula cells give "", never their value.
		return cell.getCellType() == org.apache.poi.ss.usermodel.CellType.FORMULA ? cell.getCellFormula() : "";
	}

	@Override
	public void setCellFormula(String formula) throws ExcelException {
		try {
			// POI takes a formula without the leading "=", so "=A1+1" is stored as "A1+1"; a
			// formula without it is passed unchanged.
			cell.setCellFormula(formula.startsWith("=") ? formula.substring(1) : formula);
		} catch (RuntimeException e) {
			throw ExcelUtil.buildException(this, e);
		}
		sheet.getWorkbook().changed();
	}

	@Override
	public void setValue(Object value, boolean applyFormat) throws ExcelException {
		try {
			// write sets the content first. The format is then applied only if the caller asks and
			// the value's kind has one, so a plain number keeps the cell's existing format.
			String format = write(value);
			if (applyFormat && format != null) {
				getFormat().setDataFormat(format);
			}
		} catch (RuntimeException e) {
			throw ExcelUtil.buildException(this, e);
		}
		sheet.getWorkbook().changed();
	}

	/** Writes the value; gives the number format its kind asks for, null for none. */
	@Nullable
	private String write(@Nullable Object value) {
		// The order of these checks decides the branch: formulas first, then NIL or null, then the
		// numeric, boolean, date and time kinds, and anything left is written as text.
		if (value instanceof ExcelFormula) {
			cell.setCellFormula(((ExcelFormula) value).getFormula());
			return null;
		}
		// A NIL Data value and null both leave the cell blank rather than writing any text.
		if (value instanceof Data && ((Data<?>) value).isNIL() || value == null) {
			cell.setBlank();
			return null;
		}
		if (value instanceof FormattedNumber) {
			FormattedNumber number = (FormattedNumber) value;
			cell.setCellValue(number.doubleValue());
			// A FormattedNumber with 2 decimals gives "#,##0.00", or "#,##0.00;-#,##0.00;" when
			// its zero is to show nothing.
			String pattern = new ExcelDoubleDataFormat(number.getDecimals(), false, true).getPattern();
			// The third part of a format is the one of zero; left empty, zero shows nothing.
			return number.isShowZero() ? pattern : pattern + ";-" + pattern + ";";
		}
		if (value instanceof Number) {
			// Plain numbers keep the cell's number format, since null is returned.
			cell.setCellValue(((Number) value).doubleValue());
			return null;
		}
		if (value instanceof NumericData) {
			cell.setCellValue(((NumericData<?>) value).doubleValue());
			return null;
		}
		if (value instanceof Boolean) {
			cell.setCellValue((Boolean) value);
			return null;
		}
		if (value instanceof Date) {
			// The program's Date is written through its LocalDate, so it gets the date-only
			// format.
			cell.setCellValue(((Date) value).toLocalDate());
			return DATE_FORMAT;
		}
		if (value instanceof LocalDate) {
			cell.setCellValue((LocalDate) value);
			return DATE_FORMAT;
		}
		if (value instanceof DateTime || value instanceof UTC || value instanceof LocalDateTime) {
			// DateTime, UTC and LocalDateTime are all reduced to a LocalDateTime; a UTC value goes
			// through its local date-time first.
			LocalDateTime dateTime = value instanceof DateTime ? ((DateTime) value).toJavaLocalDateTime()
					: value instanceof UTC ? ((UTC) value).toLocalDateTime().toJavaLocalDateTime() : (LocalDateTime) value;
			cell.setCellValue(dateTime);
			return DATE_TIME_FORMAT;
		}
		if (value instanceof java.util.Date) {
			cell.setCellValue((java.util.Date) value);
			return DATE_TIME_FORMAT;
		}
		if (value instanceof TimeOfDay) {
			// A time of day is stored as its fraction of a day, e.g. 06:00 is 21,600 × 10^9 ns /
			// DAY_NANOS = 0.25.
			cell.setCellValue(((TimeOfDay) value).toLocalTime().toNanoOfDay() / (double) DAY_NANOS);
			return TIME_FORMAT;
		}
		if (value instanceof Identifiable) {
			// a model element (e.g. the time level of ~Datenebene) is written as its name
			value = ((Identifiable) value).getNameData();
		}
		// blank first: a template's inline string would stay beside the value and be read in its place
		cell.setBlank();
		// Data values are written as their display string and anything else as toString(). A plain
		// String starting with "=" is therefore stored as text, not as a formula.
		cell.setCellValue(value instanceof Data ? DisplayDataFormatContextManager.toDisplayString((Data<?>) value) : value.toString());
		return null;
	}

	@Override
	public POICellFormat getFormat() {
		// A new format object is made on each call. It holds only the workbook and the cell, so
		// its changes go straight to the cell's style.
		return new POICellFormat(sheet.getWorkbook(), cell);
	}

	/** The value of the formula, computed here where it can be, else the one Excel stored. */
	@NotNull
	private CellValue result() {
		try {
			// The evaluator may fail on formulas it can't compute. The catch then rebuilds the
			// result from the value Excel cached in the file, with numeric as the fallback type.
			return sheet.getWorkbook().getEvaluator().evaluate(cell);
		} catch (RuntimeException e) {
			switch (cell.getCachedFormulaResultType()) {
				case STRING:
					return new CellValue(cell.getStringCellValue());
				case BOOLEAN:
					return CellValue.valueOf(cell.getBooleanCellValue());
				case ERROR:
					return CellValue.getError(cell.getErrorCellValue());
				default:
					return new CellValue(cell.getNumericCellValue());
			}
		}
	}

	/** Whether the cell holds nothing (blank or empty text). */
	static boolean isEmpty(@NotNull Cell cell) {
		// Used by POIRow.isEmpty; a formula cell counts as not empty even if its result is empty
		// text.
		switch (cell.getCellType()) {
			case BLANK:
				return true;
			case STRING:
				return cell.getStringCellValue().isEmpty();
			default:
				return false;
		}
	}

	/**
	 * Copies the content and style of the source cell into the target cell of the same workbook;
	 * the relative references of a formula move along with it.
	 */
	static void copy(@NotNull POISheet sheet, @NotNull Cell source, @NotNull Cell target) throws ExcelException {
		// The source's style object is set directly on the target, which works only because both
		// cells are in the same workbook.
		target.setCellStyle(source.getCellStyle());
		try {
			switch (source.getCellType()) {
				case STRING:
					// Text is copied as rich text so its formatting runs are kept.
					target.setCellValue(source.getRichStringCellValue());
					break;
				case NUMERIC:
					target.setCellValue(source.getNumericCellValue());
					break;
				case BOOLEAN:
					target.setCellValue(source.getBooleanCellValue());
					break;
				case ERROR:
					target.setCellErrorValue(source.getErrorCellValue());
					break;
				case FORMULA:
					// The formula is moved by the row and column offsets, e.g. copying from row 3
					// to row 7 in the same column passes offsets 4 and 0.
					target.setCellFormula(sheet.getWorkbook().moveFormula(source.getCellFormula(), sheet.getSheetIndex(),
						source.getRowIndex(), source.getColumnIndex(), target.getRowIndex() - source.getRowIndex(),
						target.getColumnIndex() - source.getColumnIndex()));
					break;
				default:
					// Blank and any other type leave the target blank, clearing any content it
					// had.
					target.setBlank();
					break;
			}
		} catch (RuntimeException e) {
			// Failures are reported against the source cell.
			throw ExcelUtil.buildException(new POICell(sheet, source), e);
		}
	}
}
