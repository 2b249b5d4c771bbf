/*
 * Fills the rows of a split-up sheet whose account column shows quantities. The start row and each
 * entry row show a value with the account type's decimals and pass it to the shared rate
 * calculator under the QUANTITY kind. Month rows then show a start, month or total figure read
 * from that calculator. The only value column is registered as OtherAccountColumns.
 */
package com.calnolio.summa.client.misc.splitup;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntry;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpCellFormats;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpColumnUserObject;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpRowUserObject;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.StringUtil;

final class QuantitySplitUpRenderer extends AccountSource {
	QuantitySplitUpRenderer(final Sheet sheet, final ClarkAppFrameViewConfig viewConfig) {
		super(sheet, viewConfig);
	}


	@Override
	void fillStartValueRow(final Row row) {
		final Cell valueCell = row.getCell(getColumns().getAccountColumn().getColumnIndex());

		Month fixingPeriod = getKeyDimensionHolder().getPeriod().getFirstMonth();
		// Uses the facade's non-currency start value, and the same long is shown and added to the
		// calculator.
		long value = getFacade().getSplitUpNotCurrencyUnitTypeStartValue();
		int decimalPlaces = getKeyDimensionHolder().getAccountType().getDecimals(-1);
		valueCell.setValue(new FormattedNumber(value, decimalPlaces, true));

		// Keyed by the first month of the key dimension's period.
		getRateCalculator().addValue(RateCalculator.ValueKind.QUANTITY, fixingPeriod,
		    value);
	}


	@Override
	void fillEntryRow(final Row row, final SplitUpEntry entry, final boolean saveable) {
		final Cell valueCell = row.getCell(getColumns().getAccountColumn().getColumnIndex());
		// Despite the getter's name, this is the figure shown and counted as the quantity.
		long value = entry.getDisplayCurrencyValue();
		
		int decimalPlaces = getKeyDimensionHolder().getAccountType().getDecimals(-1);
		valueCell.setValue(new FormattedNumber(value, decimalPlaces, false));

		final String comment = entry.getValueDescritpion();
		// No comment and no drilldown clears the cell's user object. Otherwise a non-empty comment
		// is attached and picks one of the two comment formats depending on drilldown. Drilldown
		// without a comment gives the plain link format.
		if (StringUtil.isEmpty(comment) && !entry.isDrilldownAvailable()) {
			valueCell.setUserObject(null); 
		} else if (!StringUtil.isEmpty(comment)) { // entry has comment
			valueCell.setCellComment(comment);
			if (!entry.isDrilldownAvailable()) {
				valueCell.setUserObject(SplitUpCellFormats.EXISTING_COMMENT_CELL); 
			} else {
				// drilldown is available
				valueCell.setUserObject(SplitUpCellFormats.VALUE_LINK_WHITE_CELL_WITH_COMMENT); 
			}
		} else if (entry.isDrilldownAvailable()) {
			valueCell.setUserObject(SplitUpCellFormats.VALUE_LINK_WHITE_CELL); 
		}

		// pass entry as an argument for RowUserObjectType.RAW_ENTRY
		row.setUserObject(new SplitUpRowUserObject(SplitUpRowUserObject.RowUserObjectType.RAW_ENTRY, entry, saveable));
		// Both optional columns depend on this check. The text column is filled only when a
		// document column also exists and the entry has a business event.
		if (getColumns().getDocumentColumn() != null) {
			// check if user has permission to open the Document hyperlink

			final boolean allowDocumentHyperlink = com.calnolio.permission.SecurityManager.current().hasPermission(
					SummaPermissions.BookingPermissions.SHOW_JOURNAL);

			final Cell cell = row.getCell(getColumns().getDocumentColumn().getColumnIndex());
			cell.setValue(entry);

			IdentifiableView businessEvent = entry.getBusinessEvent();
			// The link format needs the SHOW_JOURNAL permission and a business event. Otherwise
			// the non-link format is used.
			cell.setUserObject(allowDocumentHyperlink && businessEvent != null ? SplitUpCellFormats.BUSINESSEVENT_LINK_CELL
					: SplitUpCellFormats.BUSINESSEVENT_NON_LINK_CELL);

			if (getColumns().getTextColumn() != null) {
				final Cell bookingTextCell = row.getCell(getColumns().getTextColumn().getColumnIndex());
				if(businessEvent != null) {
					bookingTextCell.setValue(DisplayDataFormatContextManager.toDisplayString((Data) entry.getBookingText()));
				}
			}
		}

		// Added after the row is set up, keyed by the first month of the entry's month.
		getRateCalculator().addValue(RateCalculator.ValueKind.QUANTITY, entry.getMonth().getFirstMonth(), value);
	}


	@Override
	void fillMonthValue(final Month month, final boolean included, final Row row) {
		final Cell valueCell = row.getCell(getColumns().getAccountColumn().getColumnIndex());

		final long value;
		// Type 1 for a month that is not included shows the start value. Type 3 shows that month's
		// value. Anything else, for example type 1 for an included month, shows the total.
		if (getValueSettings().getValueType() == 1 && !included) {
			value = getRateCalculator().getStartValue(RateCalculator.ValueKind.QUANTITY);
			getRateCalculator().resetStart();
		} else if (getValueSettings().getValueType() == 3) {
			value = getRateCalculator().getMonthValue(RateCalculator.ValueKind.QUANTITY, month);
			getRateCalculator().resetMonth();
		} else {
			value = getRateCalculator().getTotalValue(RateCalculator.ValueKind.QUANTITY);
		}

		int decimalPlaces = getKeyDimensionHolder().getAccountType().getDecimals(-1);
		valueCell.setValue(new FormattedNumber(value, decimalPlaces, true));
	}


	@Override
	void addValueColumn(final ColumnLabels header) {
		// Registers the column as OtherAccountColumns rather than the PlainAccountColumns used for
		// percentages.
		final Column valueColumn = getSheet().addColumn();
		final Cell labelCell = header.getLabelCell(valueColumn.getColumnIndex());
		labelCell.setValue(UIText.DE("Anzahl"));
		valueColumn.setUserObject(new SplitUpColumnUserObject(3));
		addColumnHolder(new SplitUpColumns.OtherAccountColumns(valueColumn));
	}
}
