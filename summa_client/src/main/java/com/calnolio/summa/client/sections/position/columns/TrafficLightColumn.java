package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.widgets.FormattedObject;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellImage;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.DiffFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;

import java.awt.Color;

import ln.base_data.Data;
import ln.base_data.Translatable;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * A relative delta column that renders its output as a traffic light item,
 * color-encoded by the foreground color of its cell format.
 */
public class TrafficLightColumn extends DeltaColumn.DeltaRelColumn {

	/**
	 * A special data item without a traffic light symbol.</br>
	 * The {@code TrafficLightItem} has no {@code LNCellImage} and will always be rendered as
	 * an empty string.
	 */
	public static final TrafficLightItem DEFAULT = new TrafficLightItem(Symbol.NIL);

	/**
	 * Shared instances, so equal colors always yield the same item.
	 */
	private static final TrafficLightItem greenItem = new TrafficLightItem(Symbol.OK_16);
	private static final TrafficLightItem yellowItem = new TrafficLightItem(Symbol.WARNING_16);
	private static final TrafficLightItem redItem = new TrafficLightItem(Symbol.STOP_16);

	public TrafficLightColumn(ColumnGroup parent, MasterCompareColumn partnerA, MasterCompareColumn partnerB,
	        DiffFinancialViewColumnConfigContext columnContext) {
		super(parent, partnerA, partnerB, columnContext);
	}

	/**
	 * Traffic light columns do not have data of their own, but use the foreground color
	 * set by their formatter to pick the traffic light item.
	 */
	@Override
	public Object getDataItem(MultiDimNode valueGroup, FinancialViewConfigContext columnContext) {

		// A fresh format is filled by this column's formatter on each call. Its foreground color
		// is the only input for the choice below.
		final LNCellFormat lnCellFormat = new LNCellFormat();
		getFormatter().initCellFormat(lnCellFormat, valueGroup, columnContext);

		final Color foreground = lnCellFormat.getForeground();
		// No color or the default color gives the empty item.
		if (foreground == null || foreground.equals(COLOR_DEFAULT)) {
			return DEFAULT;
		} else if (foreground.equals(COLOR_GREEN)) {
			return greenItem;
		} else if (foreground.equals(COLOR_YELLOW)) {
			return yellowItem;
		} else if (foreground.equals(COLOR_RED)) {
			return redItem;
		} else {
			// Any other color is logged as fatal, and null is returned instead of an item.
			Logger.fatal(Text.safeValueOf("Unknown Color: " + foreground));
		}
		return null;
	}

	/**
	 * Data item carrying the traffic light symbol; it has no image and renders as an empty string.
	 */
	private static class TrafficLightItem implements FormattedObject, Translatable {

		private Symbol symbol;

		/**
		 * @param symbol the traffic light symbol
		 */
		private TrafficLightItem(@NotNull Symbol symbol) {
			this.symbol = symbol;
		}

		@NotNull
		public Symbol getSymbol() {
			return symbol;
		}

		/**
		 * No image; the symbol is only available through getSymbol.
		 */
		public LNCellImage getImage() {
			return null;
		}

		@NotNull
		@Override
		public Data toData() {
			// The item carries no data of its own.
			return Text.NIL;
		}

		@NotNull
		public Data toData(@NotNull DataFormatContext context) {
			return Text.NIL;
		}

		@Override
		public String toString() {
			// Text rendering is always empty; only the symbol marks the traffic light.
			return "";
		}

	}

}
