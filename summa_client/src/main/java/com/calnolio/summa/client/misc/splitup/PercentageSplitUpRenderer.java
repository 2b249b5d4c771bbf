/*
 * Fills the rows of a split-up sheet whose account column shows percentages. fillStartValueRow and
 * fillEntryRow write a number into the account column and pass the same number to the shared rate
 * calculator under the PERCENTAGE kind. fillMonthValue then reads an aggregate back from that
 * calculator, so a month row reflects only the values added before it. addValueColumn creates the
 * single value column and registers it as PlainAccountColumns.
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
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntry;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpCellFormats;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpColumnUserObject;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpRowUserObject;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.StringUtil;

final class PercentageSplitUpRenderer extends AccountSource {

	PercentageSplitUpRenderer(final Sheet sheet, final ClarkAppFrameViewConfig viewConfig) {
		super(sheet, viewConfig);
	}

	@Override
	void fillStartValueRow(final Row row) {
		final ClientSplitUpKeyDimensionHolder keyDimensionHolder = getKeyDimensionHolder();
		final SplitUpFacade facade = getFacade();
		final Cell valueCell = row.getCell(getColumns().getAccountColumn().getColumnIndex());
		Month fixingPeriod = keyDimensionHolder.getPeriod().getFirstMonth();
		// The start value comes from the facade rather than from any entry, and the same long is
		// both displayed and added to the calculator.
		long startValueInCurrencyUnitType = facade.getSplitUpNotCurrencyUnitTypeStartValue();

		int decimalPlaces = keyDimensionHolder.getAccountType().getDecimals(-1);
		valueCell.setValue(new FormattedNumber(startValueInCurrencyUnitType, decimalPlaces, true));

		// Keyed by the first month of the key dimension period, not by any entry month.
		getRateCalculator().addValue(RateCalculator.ValueKind.PERCENTAGE, fixingPeriod,
		    startValueInCurrencyUnitType);
	}

	@Override
	void fillEntryRow(final Row row, final SplitUpEntry entry, final boolean saveable) {
		final long displayCurrencyValue = entry.getDisplayCurrencyValue();

		final Cell valueCell = row.getCell(getColumns().getAccountColumn().getColumnIndex());
		int decimalPlaces = getKeyDimensionHolder().getAccountType().getDecimals(-1);
		// Entry cells pass false as the third FormattedNumber argument, while start and month
		// cells pass true.
		valueCell.setValue(new FormattedNumber(displayCurrencyValue, decimalPlaces, false));
		
		final String comment = entry.getValueDescritpion();
		// Four cases pick the cell format. No comment and no drilldown clears the user object. A
		// comment alone gives EXISTING_COMMENT_CELL. A comment with drilldown gives
		// VALUE_LINK_WHITE_CELL_WITH_COMMENT. Drilldown alone gives VALUE_LINK_WHITE_CELL. The
		// cell comment is set only when the comment is non-empty.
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
		// The text column check sits inside this block, so without a document column the booking
		// text is never written.
		if (getColumns().getDocumentColumn() != null) {
			// check if user has permission to open the Document hyperlink

			final boolean allowDocumentHyperlink = com.calnolio.permission.SecurityManager.current().hasPermission(
					SummaPermissions.BookingPermissions.SHOW_JOURNAL);

			final Cell cell = row.getCell(getColumns().getDocumentColumn().getColumnIndex());
			cell.setValue(entry);

			IdentifiableView businessEvent = entry.getBusinessEvent();
			// A link format needs both the SHOW_JOURNAL permission and a business event. If either
			// is missing, the non-link format is used, but the cell still holds the entry.
			cell.setUserObject(allowDocumentHyperlink && businessEvent != null ? SplitUpCellFormats.BUSINESSEVENT_LINK_CELL
					: SplitUpCellFormats.BUSINESSEVENT_NON_LINK_CELL);

			if (getColumns().getTextColumn() != null) {
				final Cell bookingTextCell = row.getCell(getColumns().getTextColumn().getColumnIndex());
				if(businessEvent != null) {
					bookingTextCell.setValue(DisplayDataFormatContextManager.toDisplayString((Data) entry.getBookingText()));
				}
			}
		}

		// Each entry is keyed by the first month of its own month.
		getRateCalculator().addValue(RateCalculator.ValueKind.PERCENTAGE, entry.getMonth().getFirstMonth(),
				displayCurrencyValue);

	}

	@Override
	void fillMonthValue(final Month month, final boolean included, final Row row) {
		final Cell valueCell = row.getCell(getColumns().getAccountColumn().getColumnIndex());

		final long value;
		// Value type 1 for a month that is not included shows the start value. Type 3 shows that
		// month's value whatever included says. Every other case, including type 1 with included
		// true, shows the total. Each read happens before its reset call.
		if (getValueSettings().getValueType() == 1 && !included) {
			value = getRateCalculator().getStartValue(RateCalculator.ValueKind.PERCENTAGE);
			getRateCalculator().resetStart();
		} else if (getValueSettings().getValueType() == 3) {
			value = getRateCalculator().getMonthValue(RateCalculator.ValueKind.PERCENTAGE, month);
			getRateCalculator().resetMonth();
		} else {
			value = getRateCalculator().getTotalValue(RateCalculator.ValueKind.PERCENTAGE);
		}

		int decimalPlaces = getKeyDimensionHolder().getAccountType().getDecimals(-1);
		valueCell.setValue(new FormattedNumber(value, decimalPlaces, true));
	}

	@Override
	void addValueColumn(final ColumnLabels header) {
		// Appends one column, labels the header cell at that column's index and registers it
		// through addColumnHolder.
		final Column valueColumn = getSheet().addColumn();
		final Cell labelCell = header.getLabelCell(valueColumn.getColumnIndex());
		labelCell.setValue(UIText.DE("%"));
		valueColumn.setUserObject(new SplitUpColumnUserObject(3));

		addColumnHolder(new SplitUpColumns.PlainAccountColumns(valueColumn));
	}
}
