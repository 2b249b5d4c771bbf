/*
 * Assigns cell formats to the rows and label cells of a split-up sheet. A small set of shared
 * static formats is built once in the static initializer. formatRowForTimeLevel and formatEntryRow
 * first decide whether a row falls outside the current time level's month range, then hand off to
 * applyRowFormats. That method picks a base format from the row's user object (rowTypeFormat,
 * refined by rowFormat) and passes it to resolveFormat, which adds the column alignment and any
 * per-cell formats. formatColumnLabels runs the same resolution for the label area, starting from
 * labelFormat.
 */
package com.calnolio.summa.client.misc.splitup;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.LabelCell;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNCellImage;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntry;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpCellFormats;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpColumnUserObject;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpRowUserObject;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Only static members, so every caller shares the same format instances; the constructor blocks
 * instantiation.
 */
final class SplitUpSheetFormats {

	/** format for raw entry rows */
	private static final LNCellFormat rawEntryFormat = new LNCellFormat();
	/** format for corrected entry rows */
	private static final LNCellFormat correctedEntryFormat = new LNCellFormat();	
	/** format for labels */
	private static final LNCellFormat labelFormat = new LNCellFormat();
	
	/** format for total rows */
	private static final LNCellFormat totalRowFormat = LNCellFormatFactory.FORMAT_ROW_TOTAL_SUM_LEFT.cloneFormat();
	/** format for the difference row **/
	private static final LNCellFormat differenceFormat = new LNCellFormat();	
	/** the format for rows which lie outside the month range of the time level */
	private static final LNCellFormat outOfRangeFormat = new LNCellFormat();	
	
	/** Formatter showing the business event or the booking text of entry cells */
	private static LNCellContentFormatter entryContentFormatter;	
	
	static {
		// Label formats are not traversable, while every row-type format is.
		labelFormat.setTraversable(false);

		rawEntryFormat.setTraversable(true);
		correctedEntryFormat.setTraversable(true);
		correctedEntryFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_GREY);

		totalRowFormat.setTraversable(true);
		totalRowFormat.setBackground(LNCellBackground.UNIQUE_GREEN);
		
		differenceFormat.setTraversable(true);
		differenceFormat.setBackground(LNCellBackground.UNIQUE_LIGHT_GREY);
		differenceFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);                                                    		
		
		outOfRangeFormat.setTraversable(true);
		outOfRangeFormat.setBackground(LNCellBackground.UNIQUE_LIGHT_GREY);
		
		// Entry cells show no image and no gap; their text and symbol come from the SplitUpEntry
		// value, which the cast assumes the cell holds.
		entryContentFormatter = new LNCellContentFormatter() {
			
			@Override
			public LNCellImage getImage(Object value) {
				return null;
			}
			
			@Override
			public String toString(Object value) {
				SplitUpEntry entry = (SplitUpEntry) value;
				
				Data nameData;
				// Text is chosen in this order: the business event name, then the booking text if
				// it is neither NIL nor empty, then Text.NIL. For example, an entry with no
				// business event and empty booking text displays Text.NIL.
				if(entry.getBusinessEvent() != null) {
					nameData = entry.getBusinessEvent().getNameData();
				} else if( !entry.getBookingText().isNIL() && !entry.getBookingText().isEmpty()) {
		            nameData = (Data) entry.getBookingText();
				} else {
		            nameData = (Data) Text.NIL;
				}   									
				return DisplayDataFormatContextManager.toDisplayString(nameData);
			}


			@Override
			public int getGap(Object value, byte arg1, UIScaleContext arg2) {
				return 0;
			}


	        
	        @NotNull
	        @Override
	        public Symbol getSymbol(Object value) {	            
	            IdentifiableView businessEvent = ((SplitUpEntry) value).getBusinessEvent();
	            // Returns Symbol.NIL rather than null so the @NotNull contract holds for entries
	            // without a business event.
	            if (businessEvent == null) {
	                return Symbol.NIL;
	            }
	            return businessEvent.getSymbol();
	        }
		};		
	}

    /**
     * Private Constructor.
     */
    private SplitUpSheetFormats() {
        // Throwing here also stops instantiation through reflection.
        throw new AssertionError("Not meant to be instantiated!");
    }

	/**
	 * Updates formatting of row for the current time level.
	 */
	static void formatRowForTimeLevel(Row row, ClientSplitUpKeyDimensionHolder daoContext) {
		
		TimeLevelTreeDataNode timeLevel = daoContext.getTimeLevel();
		boolean outOfRange = false;
		
		// Actual time levels never mark rows as out of range. Otherwise the month is read from
		// column 0, and a non-Period value leaves the row in range.
		if (!timeLevel.isActualTimeLevel()) {
			Object month = row.getCell(0).getValue();
			if(month instanceof Period) {
				Period monthPeriod = (Period)month;
				if(!timeLevel.getTimeLevelMonthRange().intersects(monthPeriod)) {
					row.setFormat(outOfRangeFormat);
					outOfRange = true;
				}
			}
		}		
				
		// outOfRange is passed on because entry cells get their own cloned formats, which must
		// receive the grey background separately.
		applyRowFormats(row, outOfRange);
	}
		
	/**
	 * Updates formatting of row.
	 */
	static void formatEntryRow(Row row, ClientSplitUpKeyDimensionHolder daoContext, SplitUpEntry entry) {
						
		TimeLevelTreeDataNode timeLevel = daoContext.getTimeLevel();	

		boolean outOfRange = false;		
		// Same range test as formatRowForTimeLevel, but it uses the entry's month instead of the
		// value in column 0.
		if (!timeLevel.isActualTimeLevel() && !timeLevel.getTimeLevelMonthRange().intersects(entry.getMonth())) {
			row.setFormat(outOfRangeFormat);
			outOfRange = true;							
		}
			
		applyRowFormats(row, outOfRange);
	}

	private static void applyRowFormats(Row row, boolean outOfRange) {
		// Formats are resolved cell by cell: first the row header cells at this row index, then
		// every data cell across all sheet columns.
		int rowIndex = row.getRowIndex();
		LabelCell labelCell;
		Sheet sheet = row.getSheet();
		int rowLabelsCount = sheet.getRowLabelsCount();
		
		// update formats for the row header cells
		for (int i = 0; i < rowLabelsCount; i++) {
			// Each row-label column has a label cell at the same index as the data row, and its
			// user objects provide the alignment and the cell formats.
			labelCell = sheet.getRowLabels(i).getLabelCell(rowIndex);
			labelCell.setFormat(resolveFormat(
					rowFormat(labelCell.getRow()), 
					(SplitUpColumnUserObject)labelCell.getRowLabels().getUserObject(),
					(SplitUpCellFormats)labelCell.getUserObject()));
		}
		
		Cell cell;
		LNCellFormat format;
		int columnCount = sheet.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			cell = row.getCell(i);
			format = resolveFormat(
					rowFormat(cell.getRow()), 
					(SplitUpColumnUserObject)cell.getColumn().getUserObject(),
					(SplitUpCellFormats)cell.getUserObject());

			// Cells holding a SplitUpEntry get a clone, so the content formatter and the
			// out-of-range changes do not leak into the format shared with other cells.
			if (cell.getValue() instanceof SplitUpEntry) {
				format = format.cloneFormat();
				try {
					format.setCellContentFormatter(entryContentFormatter);
					if(outOfRange) {
						// The out-of-range background is copied onto the entry format, and border
						// side 4 is cleared.
						format.setBackground(outOfRangeFormat.getBackground());
						format.setBorderStyle(4, null);
					}
				} catch (IllegalArgumentException ex) {
					throw wrapException(ex);
				}
			}
			cell.setFormat(format);
		}
	}

	static void formatColumnLabels(ColumnLabels columnLabels) {
		LabelCell labelCell;
		Cell columnLabelCell;

		LNCellFormat format;
		
		// row label headers
		for (int i = 0, n = columnLabels.getSheet().getRowLabelsCount(); i < n; i++) {
			// Row-label header cells start from labelFormat and take the alignment of their
			// row-label column.
			labelCell = columnLabels.getRowLabelCell(i);
			format = resolveFormat(
					labelFormat, 
					(SplitUpColumnUserObject)labelCell.getRowLabels().getUserObject(),
					(SplitUpCellFormats)labelCell.getUserObject()
			);
			// Alignment 1 is applied after resolution and overrides the column alignment.
			format.setHorizontalAlignment(1);
			
			labelCell.setFormat(format);
		}
		
		// column labels
		for (int i = 0, n = columnLabels.getSheet().getColumnCount(); i < n; i++) {
			columnLabelCell = columnLabels.getLabelCell(i);
			format = resolveFormat(
					labelFormat, 
					(SplitUpColumnUserObject)columnLabelCell.getColumn().getUserObject(),
					(SplitUpCellFormats)columnLabelCell.getUserObject()
			);
			format.setHorizontalAlignment(1);
			
			columnLabelCell.setFormat(format);
		}
	}

	private static LNCellFormat resolveFormat(
			LNCellFormat format, 
			SplitUpColumnUserObject colUO, 
			SplitUpCellFormats cellFormats
	) {
		// apply the column alignment
		LNCellFormat resolved = format;
		// A clone is made only when the column alignment differs from the base. If the base
		// already matches, the shared instance is kept for now.
		if (resolved.getHorizontalAlignment() != colUO.getAlignment()) {
			resolved = format.cloneFormat();
			resolved.setHorizontalAlignment(colUO.getAlignment());
		}
		// update cell formats
		try {
			if (cellFormats != null) {
				// If no clone was made above, clone before update so the per-cell formats are not
				// written into a shared static format.
				if (resolved.equals(format)) { // avoid changing the statically defined formats
					resolved = format.cloneFormat();
				}
				cellFormats.update(resolved);
			}
		} catch (IllegalArgumentException ex) {
			throw wrapException(ex);
		}		
		return resolved;
	}

	private static LNCellFormat rowFormat(Row row) {
		SplitUpRowUserObject uO = (SplitUpRowUserObject)row.getUserObject();
		LNCellFormat format = rowTypeFormat(row, uO);
		
		try {
			// The first row of a company gets a light grey border on side 0. This is skipped for
			// row 0 and when the row above is a TOTAL_FIRST_DAY or TOTAL_LAST_DAY row. For
			// example, if row 5 starts a company and row 4 is RAW_ENTRY, the border is drawn; if
			// row 4 is TOTAL_LAST_DAY, it is not.
			if (uO.isFirstRowOfCompany() && row.getRowIndex() != 0 &&
					!((SplitUpRowUserObject)row.getSheet().getRow(row.getRowIndex()-1).getUserObject())
							.getRowUserObjectType().equals(SplitUpRowUserObject.RowUserObjectType.TOTAL_FIRST_DAY) &&
					!((SplitUpRowUserObject)row.getSheet().getRow(row.getRowIndex()-1).getUserObject())
							.getRowUserObjectType().equals(SplitUpRowUserObject.RowUserObjectType.TOTAL_LAST_DAY))  {	
				// mark the first row of a company with a light gray border
				format = format.cloneFormat();
				format.setBorderStyle(0, LNCellBorderStyle.LIGHT_GRAY);
			}
		} catch (IllegalArgumentException ex) {
			throw wrapException(ex);
		}
		return format;
	}

	private static LNCellFormat rowTypeFormat(Row row, SplitUpRowUserObject uO) {
		LNCellFormat format;
		// Maps each row type to its shared format. Any other type ends in an
		// IllegalArgumentException, which callers pass through wrapException.
		switch (uO.getRowUserObjectType()) {
		case RAW_ENTRY:
			format = rawEntryFormat;
			break;
		case CORRECTED_ENTRY:
			format = correctedEntryFormat;
			break;
		case ACTUAL_PLANNING_DIFFERENCE:
			format = differenceFormat;
			break;			
		case TOTAL_LAST_DAY:                                                    		
		case TOTAL_FIRST_DAY:
			format = totalRowFormat;
			// A total row at index 0 gets a clone with border side 0 cleared, so the shared
			// totalRowFormat keeps its border for total rows further down.
			if (row.getRowIndex() == 0) {
				// reset the border style of the first total row
				format = totalRowFormat.cloneFormat();
				format.setBorderStyle(0, null);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown RowUserObjectType: " + 
					uO.getRowUserObjectType());
		}
		return format;
	}

	private static IllegalArgumentException wrapException(IllegalArgumentException ex) {
		// Callers throw the returned exception, so the caught IllegalArgumentException propagates
		// unchanged.
		return ex; // the exception is passed on unchanged
	}
}
