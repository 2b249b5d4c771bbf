/*
 * Represents automatic counter-booking being switched off. The container carries no settings, so
 * both panel map methods do nothing. Its report is a single row: the type cell shows the container
 * type, and every other cell, like the text output, shows a fixed disabled message.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.doc.html.dynamicreport.DynamicMediaDocumentReportColumn;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;

import org.jetbrains.annotations.NotNull;

public final class NoBookingRulesDataContainer extends AbstractCounterBookingRulesDataContainer {

	private final DynamicMediaDocumentReportColumn<NoBookingColumnKey>[] columns = new DynamicMediaDocumentReportColumn[] {
			new DynamicMediaDocumentReportColumn<NoBookingColumnKey>(NoBookingColumnKey.TYPE, UIText.DE( "Typ" ), (byte) 2, (byte) 1), 
			new DynamicMediaDocumentReportColumn<NoBookingColumnKey>(NoBookingColumnKey.DESCRIPTION, UIText.DE( "Beschreibung" ), (byte) 2, (byte) 1)
	};

	/**
	 * Form without a parent, also used by cloneContainer.
	 */
	public NoBookingRulesDataContainer(CounterBookingContainerValueType type) {
		this(null, type);
	}

	/**
	 * The parent is not passed on; only the container type and value type reach the superclass.
	 */
	public NoBookingRulesDataContainer(TimeLevelTreeDataNode parent, CounterBookingContainerValueType counterBookingValueType) {
		super(CounterBookingContainerType.TYPE_NO_BOOKING, counterBookingValueType);
	}

	@Override
	public ReportGenerator getReportGenerator(TimeLevelTreeDataNode parent) {
		return new NoBookingReportGenerator();
	}

	/**
	 * A fresh instance with the same value type serves as a complete clone, since no other state
	 * is held.
	 */
	@Override
	public CounterBookingRulesDataContainer cloneContainer() {
		return new NoBookingRulesDataContainer(getCounterBookingValueType());
	}

	@Override
	public void fillPanelDataMap(Map<String, Object> target, CounterBookingContainerValueType type) {
		// Nothing to do
	}

	@Override
	public void updateBy(Map<String, Object> valueMap, CounterBookingContainerValueType type) {
		// Nothing to do
	}
	
	private enum NoBookingColumnKey {
		TYPE, DESCRIPTION
	}

	private final class NoBookingReportGenerator extends ReportGenerator {

		@Override
		public DynamicMediaDocumentReportColumn[] getReportColumns() {
			return columns;
		}

		@Override
		public String[] getRowKeys() {
			// A single fixed row key, giving one row.
			return new String[] {"content"};
		}

		@Override
		public MediaPart[] getCellContent(DynamicMediaDocumentReportColumn column, String rowKey, int rowIndex) {
			// Any column other than TYPE, here DESCRIPTION, gets the disabled message.
			if(column.getColumnKey() == NoBookingColumnKey.TYPE) {
				return new MediaPart[]{new TextContent(NoBookingRulesDataContainer.this.getType().toString() )};
			}
			else {
				return new MediaPart[]{new TextContent(getDisabledMessage())};
			}
		}

		@NotNull
		@Override
		public UIUnicodeData createTextOutput() {
			return getDisabledMessage();
		}

		@NotNull
		private UIText getDisabledMessage() {
			return UIText.DE( "Die automatische Gegenbuchung ist deaktiviert." );
		}

	}
}
