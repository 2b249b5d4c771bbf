package com.calnolio.lisa.widgets.table;

import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

/**
 * Shows a value as its display text; data values are formatted for display. Symbols (of symbol
 * values and formatable nodes) and images are shown when asked for.
 */
public class DefaultLNCellContentFormatter implements LNCellContentFormatter {

	private static final int GAP = 4;

	private final boolean showSymbol;
	private final boolean showImage;

	/** Shows values with their symbols and images. */
	public static final DefaultLNCellContentFormatter INSTANCE = new DefaultLNCellContentFormatter();

	public DefaultLNCellContentFormatter() {
		this(true, true);
	}

	public DefaultLNCellContentFormatter(boolean showSymbol, boolean showImage) {
		this.showSymbol = showSymbol;
		this.showImage = showImage;
	}

	@Override
	public int getGap(Object value, byte position, UIScaleContext context) {
		return context == null ? GAP : context.scaleValue(GAP);
	}

	@Override
	public String toString(Object value) {
		if (value == null || value instanceof Symbol || value instanceof LNCellImage) {
			return "";
		}
		if (value instanceof Data) {
			return DisplayDataFormatContextManager.toDisplayString((Data<?>) value);
		}
		return String.valueOf(value);
	}

	@Override
	public Symbol getSymbol(Object value) {
		if (showSymbol) {
			if (value instanceof Symbol) {
				return (Symbol) value;
			}
			if (value instanceof FormatableNode) {
				return ((FormatableNode) value).getSymbol();
			}
		}
		return Symbol.NIL;
	}

	@Override
	public LNCellImage getImage(Object value) {
		return showImage && value instanceof LNCellImage ? (LNCellImage) value : null;
	}
}
