package com.calnolio.lisa.panelwidgets;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * Shows panel model values as text and turns edited text back into a value of the kind the model
 * holds.
 */
final class PanelValues {

	private PanelValues() {
	}

	static String toText(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Data) {
			return DisplayDataFormatContextManager.toDisplayString((Data<?>) value);
		}
		return String.valueOf(value);
	}

	/**
	 * The text as a value of the same data type as the current value; a String when the model
	 * holds no data value. Empty text gives NIL (or null when nulls are allowed and the value is a
	 * String).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object fromText(String text, Object currentValue, boolean nullAllowed) {
		if (currentValue instanceof Data) {
			DataType type = ((Data<?>) currentValue).getDataType();
			if (text.isEmpty()) {
				return type.NIL();
			}
			try {
				return type.decode(text);
			} catch (ln.base_encode.DecodingException e) {
				throw new IllegalArgumentException("not a valid " + type + ": " + text, e);
			}
		}
		if (text.isEmpty() && nullAllowed) {
			return null;
		}
		return text;
	}
}
