package com.calnolio.lisa.util.print;

import ln.base_data.Data;

/**
 * A header or footer part showing a fixed text.
 */
public class StringHeaderFooterPart extends HeaderFooterPart {

	private final Data<?> text;

	public StringHeaderFooterPart(Data<?> text) {
		this.text = text;
	}

	@Override
	protected String createString(PrintContext context) {
		return text == null || text.isNIL() ? "" : text.toString();
	}
}
