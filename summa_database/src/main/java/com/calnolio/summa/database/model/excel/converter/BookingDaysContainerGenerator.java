/*
 * Imports 'Buchungstage' booking sheets, where the booking day, periodicity and transaction type
 * are given per value column rather than once in the head. The constructor builds a template
 * container with one column per value column. The account, movement and day rows then write
 * periodicity, transaction type and day into the template's columns. Each booking row is put into
 * a container keyed by its currency or the company code; the first row for a key creates that
 * container as a copy of the template. The day row must come before any booking row, and only the
 * keyed copies are returned as results.
 */
package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.imdb.string.ModelKey;

/**
 * The BookingDaysContainerGenerator class is used to import 'Buchungstage' containers. 
 * It does not store the periodicity description in a global cell, but in multiple cells that define the periodicity per value column.
 */
class BookingDaysContainerGenerator extends StandardContainerGenerator {
	
	/**
	 * Set by readDayRow; parseRow refuses booking rows until it is true, and a second day row is
	 * rejected.
	 */
	private boolean dayRowRead = false;
	/**
	 * Template only: it is never returned by getContainers. Copies are taken from it when booking
	 * rows arrive, so account, movement and day rows must be read before the first booking row for
	 * a key to reach that key's copy.
	 */
	private ExcelContainer defaultContainer;
	/**
	 * The containers to add booking rows to; the key is the transaction currency of the row,
	 * or the company code if the row defines no transaction currency
	 */
	private final Map<String, ExcelContainer> containersByDay = new HashMap<>();
	
	public BookingDaysContainerGenerator(
			ExcelContainerHead head, 
			ExcelBESheetContainer sheetContainer,
			int rowIndex, 
			ModelKey periodicityMKey)
					throws ImportParseException {
		super(head, sheetContainer, rowIndex, periodicityMKey);
		defaultContainer = new ExcelContainer(head);		
		addValueColumns(defaultContainer);
	}
	
	@Override
	ExcelContainer[] getContainers() {
		// Holds only containers created by parseRow, so a sheet without booking rows yields an
		// empty array.
		final Collection<ExcelContainer> containers = containersByDay.values();
		return containers.toArray(new ExcelContainer[containers.size()]);
	}

	
	@Override
	void processAccountRow(int row) throws ImportParseException {
		// Parses a periodicity for every value column of the template.
		for (ExcelContainer.Column column : defaultContainer.getColumnList()) {
			final int columnID = column.getExcelSheetColumnIndex();
			column.setPeriodicity(parsePeriodicity(row, columnID));
		}
	}
	
	@Override
	void processMovementRow(int row) throws ImportParseException {
		// Each value column's transaction type is the cell in this row at that column.
		for (ExcelContainer.Column column : defaultContainer.getColumnList()) {
			final int columnID = column.getExcelSheetColumnIndex();
			column.setTransactionType(new ExcelCellString(row, columnID, getSheetContainer()));
		}
	}
	
	void readDayRow(int row) throws ImportParseException {
		if (dayRowRead) {
			// A sheet may contain only one day row.
			throw new IllegalStateException("snh");
		}
		for (ExcelContainer.Column column : defaultContainer.getColumnList()) {
			int col = column.getExcelSheetColumnIndex();
			column.setDay(new ExcelCellDay(row, col, getSheetContainer()));
		}
		dayRowRead = true;
	}

	boolean isDayRowRead() {
		return dayRowRead;
	}

	@Override
	void parseRow(int row, boolean autoComplete)throws ImportParseException {
		if (!dayRowRead) {
			throw new ImportParseException(UIText.textDE("Zeile %1: Keine Angabe der Buchungszeitpunkte "
					+ "(Schlüsselwort 'Buchungsdatum') vor den Buchungszeilen!")
					.param("%1", Text.safeValueOf(getSheetContainer().getRowName(row)))
					.build());
		}
		
		// With a currency cell the key is its value; without one every such row shares the
		// company-code container, e.g. rows in USD, EUR and one without currency give three
		// containers.
		final ExcelCellString txtCurrency = parseCurrency(row, currencyColumn);
		String containerKey = txtCurrency != null ? txtCurrency.getValue() : getCompanyCode();
		
		//
		// find (or create) booking container for this row
		//
		ExcelContainer container = containersByDay.get(containerKey);
		if (container == null) {
			// The new container inherits the template's columns with their day, periodicity and
			// transaction type; only the currency is set per key.
			container = defaultContainer.copy();
			container.getHead().setTransactionCurrency(txtCurrency);
			containersByDay.put(containerKey, container);
		}
		
		// add current row to this container
		ExcelContainer.Row constructedRow = container.addRow(row);
		constructedRow.setAccount(parseAccount(row, accountColumn));
		constructedRow.setPosition(parseCell(row, positionColumn));
		constructedRow.setProfitCenter(parseProfitCenter(row, profitCenterColumn));
		constructedRow.setTransactionType2(parseOptionalText(row, movementTypeColumn));
		constructedRow.setLegalEntityPartner(parseOptionalName(row, partnerColumn));
		constructedRow.setBookingText(parseText(row, textColumn));
		constructedRow.setAutoComplete(autoComplete);
		// Each value column of the sheet row becomes one amount on the same booking row.
		for (ExcelContainer.Column column : container.getColumnList()) {
			final int columnID = column.getExcelSheetColumnIndex();
			ExcelCellDouble value = new ExcelCellDouble(row, columnID, getSheetContainer(), 0.0);
			ExcelCellDouble factor = getFactorCell(row, columnID);
			// A factor scales the cell value, e.g. a cell of 200 with factor 0.5 is stored as 100.
			if (factor != null) {
				value = value.clone(value.getValue() * factor.getValue());
			}
			constructedRow.putAmount(column, value);
		}
	}
	
	/**
	 * Called once from the constructor so the template has the same column layout as
	 * valueColumns().
	 */
	private void addValueColumns(ExcelContainer container) {
		for (Iterator<?> it = valueColumns(); it.hasNext();) {
			ValueColumn valueColumn = (ValueColumn) it.next();
			int col = valueColumn.getColumn();
			container.addColumn(col, valueColumn.getValueType());
		}
	}
}
