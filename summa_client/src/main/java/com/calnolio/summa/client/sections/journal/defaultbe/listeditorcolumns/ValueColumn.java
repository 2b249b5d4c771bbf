package com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.defaultbe.ToolbarButtonSelectionContext;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The column of the booked values of one booking month. Values are kept in the smallest unit of
 * the section's transaction currency; credit ledgers (1818) show them with the opposite sign, and
 * with the debit/credit column shown only their amount is shown. In cumulated mode the row's sum
 * up to this month is shown and edited.
 *
 * @param <M> the type of the section model holding the transaction currency
 */
public final class ValueColumn<M extends DPSectionModel> implements PositionModelColumn<Number> {

	private final long positionModelOID;
	private final BlockContainer blockContainer;
	private final BookingMonthContainer bookingMonthContainer;
	private final ToolbarButtonSelectionContext selectionContext;
	/** The table column index of the first value column; column index minus it is the month index. */
	private final int columnOffset;
	private final M sectionModel;
	private final LNCellFormat cellFormat;
	private final LNCellFormat readOnlyFormat;
	private final LNCellFormat totalValueFormat;

	public ValueColumn(long positionModelOID, @NotNull BlockContainer blockContainer, @NotNull BookingMonthContainer bookingMonthContainer,
			@NotNull ToolbarButtonSelectionContext selectionContext, int columnOffset, @NotNull M sectionModel) {
		this.positionModelOID = positionModelOID;
		this.blockContainer = blockContainer;
		this.bookingMonthContainer = bookingMonthContainer;
		this.selectionContext = selectionContext;
		this.columnOffset = columnOffset;
		this.sectionModel = sectionModel;
		cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
		cellFormat.setCellEditor(new FormattedNumberField());
		readOnlyFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
		totalValueFormat = LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT.cloneFormat();
	}

	public int getColumnOffset() {
		return columnOffset;
	}

	/** The format of this column's footer total; its colour shows debit/credit differences. */
	public LNCellFormat getTotalValueFormat() {
		return totalValueFormat;
	}

	public BookingMonthContainer getBookingMonthContainer() {
		return bookingMonthContainer;
	}

	public BlockContainer getBlockContainer() {
		return blockContainer;
	}

	private int getDecimals() {
		Object currency = sectionModel.get("transactionCurrency");
		return currency instanceof TransactionCurrencyTreeDataNode ? ((TransactionCurrencyTreeDataNode) currency).getDecimalDigits() : 2;
	}

	private boolean isCreditLedger() {
		return positionModelOID == 1818L || positionModelOID == -1818L;
	}

	/** The row's value of the month, or its sum up to the month in cumulated mode. */
	private long getStoredValue(Row row, int monthIndex, boolean cumulated) {
		if (!cumulated) {
			BookingValueContainer container = row.getBookingValueContainerAt(monthIndex);
			return container == null ? 0L : container.getValue();
		}
		long sum = 0L;
		for (int i = 0; i <= monthIndex; i++) {
			BookingValueContainer container = row.getBookingValueContainerAt(i);
			if (container != null) {
				sum += container.getValue();
			}
		}
		return sum;
	}

	/** The value as shown: sign turned for credit ledgers, amount only beside a debit/credit column. */
	private long toDisplay(long stored) {
		long shown = isCreditLedger() ? -stored : stored;
		return selectionContext.showCreditDebitColumn() ? Math.abs(shown) : shown;
	}

	@Override
	@Nullable
	public Number getValue(Row row, int rowIndex, int columnIndex) {
		int monthIndex = columnIndex - columnOffset;
		boolean cumulated = selectionContext.showCumulatedValues();
		if (!cumulated && row.getBookingValueContainerAt(monthIndex) == null) {
			return null;
		}
		return new FormattedNumber(toDisplay(getStoredValue(row, monthIndex, cumulated)), getDecimals(), true);
	}

	@Override
	public void setValue(Row row, @Nullable Number value, int columnIndex) {
		int monthIndex = columnIndex - columnOffset;
		boolean cumulated = selectionContext.showCumulatedValues();
		long previous = getStoredValue(row, monthIndex, cumulated);
		long entered = value == null ? 0L
				: value instanceof FormattedNumber ? new FormattedNumber(value.doubleValue(), getDecimals(), true).longValue()
						: Math.round(value.doubleValue() * Math.pow(10, getDecimals()));
		// an amount entered beside the debit/credit column keeps the side the value had
		if (selectionContext.showCreditDebitColumn() && toDisplaySigned(previous) < 0) {
			entered = -Math.abs(entered);
		}
		long stored = isCreditLedger() ? -entered : entered;
		BookingValueContainer container = row.getBookingValueContainerAt(monthIndex);
		long ownValue = container == null ? 0L : container.getValue();
		long newOwnValue = cumulated ? stored - (previous - ownValue) : stored;
		if (container == null) {
			if (value == null) {
				return;
			}
			row.putBookingValueContainer(monthIndex, new BookingValueContainer(newOwnValue));
		} else {
			container.setValue(newOwnValue);
		}
	}

	private long toDisplaySigned(long stored) {
		return isCreditLedger() ? -stored : stored;
	}

	@Override
	public LNCellFormat getCellFormat(Row row, int rowIndex, int columnIndex, boolean editable) {
		return editable ? cellFormat : readOnlyFormat;
	}

	@Override
	public LNTableCellType getCellType(int columnIndex) {
		return SummaKeys.CellTypes.VALUE_CELL_TYPE;
	}

	@Override
	public int getColumnLabelSpanning() {
		return selectionContext.showCreditDebitColumn() ? 2 : 1;
	}

	@NotNull
	@Override
	public Data getColumnLabel() {
		return bookingMonthContainer.getMonth() == null ? (Data) Text.NIL
				: (Data) Text.safeValueOf(bookingMonthContainer.getMonth().toString());
	}
}
