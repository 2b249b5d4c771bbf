package com.calnolio.lisa.widgets;

import com.calnolio.lisa.widgets.table.LNCellImage;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value shown with a symbol and, optionally, a cell image.
 */
public interface FormattedObject {

	@NotNull
	Symbol getSymbol();

	/** The image drawn in the cell; null for none. */
	@Nullable
	LNCellImage getImage();
}
