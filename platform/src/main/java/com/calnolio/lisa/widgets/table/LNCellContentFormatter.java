package com.calnolio.lisa.widgets.table;

import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.other.Symbol;

/**
 * Turns a cell value into what the cell shows: text, a symbol in front and an image.
 */
public interface LNCellContentFormatter<T> {

	/** The gap between symbol and text, in pixels at the scale. */
	int getGap(T value, byte position, UIScaleContext context);

	String toString(T value);

	/** The symbol in front of the text; NIL for none. */
	Symbol getSymbol(T value);

	/** An image instead of text; null for none. */
	LNCellImage getImage(T value);
}
