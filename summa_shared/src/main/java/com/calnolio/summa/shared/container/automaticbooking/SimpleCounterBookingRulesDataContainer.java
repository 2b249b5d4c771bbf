/*
 * Holds the settings of a simple counter booking rule: one booking detail with an account and a
 * transaction type, plus a flag that disables the manual legal entity partner. fillPanelDataMap
 * writes both values into a string-keyed map, and updateBy reads them back. Both methods pick
 * "SaldoWithPeriodicUpdate…" or "Delta…" keys from the value type, so a round trip must use the
 * same value type. The inner generator renders the detail as a one-row, three-column report and as
 * a single text line.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.doc.html.dynamicreport.DynamicMediaDocumentReportColumn;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.other.UITextBlockGlobalBuilder;

import org.jetbrains.annotations.NotNull;

public final class SimpleCounterBookingRulesDataContainer extends AbstractCounterBookingRulesDataContainer {

	/**
	 * Keys that getCellContent checks to decide which value a column shows.
	 */
	private enum ReportColumnKey {TYPE, ACCOUNT, TRANSACTIONTYPE}

	/**
	 * Column order is TYPE, ACCOUNT, TRANSACTIONTYPE, and every generator this container creates
	 * returns this same array.
	 */
	private final DynamicMediaDocumentReportColumn<ReportColumnKey>[] reportColumns = new DynamicMediaDocumentReportColumn[]{new DynamicMediaDocumentReportColumn(ReportColumnKey.TYPE, UIText.DE("Typ"), (byte) 2, (byte) 1), new DynamicMediaDocumentReportColumn(ReportColumnKey.ACCOUNT, UIText.DE("Gegenkonto"), (byte) 2, (byte) 1), new DynamicMediaDocumentReportColumn(ReportColumnKey.TRANSACTIONTYPE, UIText.DE("Bewegungsart"), (byte) 2, (byte) 1)};

	/**
	 * Starts as an empty detail, so a container built with the first constructor still has a
	 * non-null detail for the report and for fillPanelDataMap.
	 */
	private ExtendedBookingDataDetailContainer counterBookingDetail = new ExtendedBookingDataDetailContainer();
	private boolean manualLegalEntityPartnerDisabled = false;

	/**
	 * The tree node argument is ignored; the detail stays at its default and the flag stays false.
	 */
	public SimpleCounterBookingRulesDataContainer(TimeLevelTreeDataNode timeLevelTreeDataNode, CounterBookingContainerValueType valueType) {
		super(CounterBookingContainerType.TYPE_SIMPLE_COUNTER_BOOKING, valueType);
	}

	public SimpleCounterBookingRulesDataContainer(ExtendedBookingDataDetailContainer counterBookingDetail, boolean disableManualLegalEntityPartner, CounterBookingContainerValueType valueType) {
		super(CounterBookingContainerType.TYPE_SIMPLE_COUNTER_BOOKING, valueType);
		this.counterBookingDetail = counterBookingDetail;
		this.manualLegalEntityPartnerDisabled = disableManualLegalEntityPartner;
	}

	public ExtendedBookingDataDetailContainer getCounterBookingDetailContainer() {
		return counterBookingDetail;
	}

	public boolean isDisableManualLegalEntityPartner() {
		return this.manualLegalEntityPartnerDisabled;
	}


	@Override
	public ReportGenerator getReportGenerator(TimeLevelTreeDataNode context) {
		// The generator captures the current detail object. updateBy later assigns a new object to
		// the field, so a generator made earlier keeps showing the old detail.
		return new BookingReportGenerator(counterBookingDetail);
	}

	@Override
	public void updateBy(Map<String, Object> dataMap, CounterBookingContainerValueType valueType) {
		// SALDO_PERIODIC_UPDATE reads the "SaldoWithPeriodicUpdate" keys and every other value
		// type reads the "Delta" keys. The Boolean cast is unboxed, so a missing flag entry throws
		// a NullPointerException.
		counterBookingDetail = (ExtendedBookingDataDetailContainer) dataMap.get(valueType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ? "SaldoWithPeriodicUpdateCounterBookingDetail" : "DeltaCounterBookingDetail");
		manualLegalEntityPartnerDisabled = (Boolean) dataMap.get(valueType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ? "SaldoWithPeriodicUpdateDisableManualLegalEntityPartner" : "DeltaDisableManualLegalEntityPartner");
	}

	@Override
	public void fillPanelDataMap(Map<String, Object> dataMap, CounterBookingContainerValueType valueType) {
		dataMap.put(valueType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ? "SaldoWithPeriodicUpdateDisableManualLegalEntityPartner" : "DeltaDisableManualLegalEntityPartner", manualLegalEntityPartnerDisabled);
		// Stores the result of createCopy rather than the field itself.
		dataMap.put(valueType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ? "SaldoWithPeriodicUpdateCounterBookingDetail" : "DeltaCounterBookingDetail", counterBookingDetail.createCopy());

	}

	@Override
	public CounterBookingRulesDataContainer cloneContainer() {
		// Copies the detail through createCopy and keeps this container's value type.
		return new SimpleCounterBookingRulesDataContainer(counterBookingDetail.createCopy(), manualLegalEntityPartnerDisabled, getCounterBookingValueType());
	}

	/**
	 * Inner, non-static class so that it can read the enclosing container's reportColumns and
	 * getType.
	 */
	private class BookingReportGenerator extends ReportGenerator {
		private final ExtendedBookingDataDetailContainer bookingDetail;

		public BookingReportGenerator(ExtendedBookingDataDetailContainer bookingDetail) {
			this.bookingDetail = bookingDetail;
		}

		@Override
		public DynamicMediaDocumentReportColumn[] getReportColumns() {
			return reportColumns;
		}

		@Override
		public String[] getRowKeys() {
			// A single row; getCellContent ignores rowKey and reportId.
			return new String[]{"content"};
		}

		@Override
		public MediaPart[] getCellContent(final DynamicMediaDocumentReportColumn column, final String rowKey, final int reportId) {
			// Any column key other than TYPE and ACCOUNT falls through to the transaction type.
			if (column.getColumnKey() == ReportColumnKey.TYPE) {
				return new MediaPart[]{new TextContent(SimpleCounterBookingRulesDataContainer.this.getType().toString())};
			} else if (column.getColumnKey() == ReportColumnKey.ACCOUNT) {
				return createHyperlink(bookingDetail.getAccount());
			} else { // Bewegungsart
				return createHyperlink(bookingDetail.getTransactionType());
			}
		}

		@NotNull
		@Override
		public UIUnicodeData createTextOutput() {
			// Builds "Gegenkonto: A, Bewegungsart: B". The comma appears only when both parts are
			// set, and the block is empty when both are null.
			UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
			if (bookingDetail.getAccount() != null) {
				builder.append((Data) UIText.DE("Gegenkonto:")).appendSpace().append(getIdentifiableViewName(bookingDetail.getAccount()));
			}
			if (bookingDetail.getTransactionType() != null) {
				if (bookingDetail.getAccount() != null) {
					builder.append(", ");
				}
				builder.append((Data) UIText.DE("Bewegungsart:")).appendSpace().append(getIdentifiableViewName(bookingDetail.getTransactionType()));
			}
			return (UIUnicodeData) builder.toUITextBlock();
		}
	}

}
