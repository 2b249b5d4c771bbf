package com.calnolio.lisa.web.xmla.mdx.node;

import ln.base_data.Data;
import ln.base_data.num.NumericData;
import ln.base_data.text.VarChar;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * A string or number written in a statement. Strings are held as VarChar, numbers as numeric data.
 */
public class LiteralNode extends ParseTreeNode {

	@NotNull
	private final Data<?> value;

	public LiteralNode(@NotNull Data<?> value) {
		this.value = value;
	}

	@NotNull
	public Data<?> getValue() {
		return value;
	}

	public boolean isNumeric() {
		return value instanceof NumericData;
	}

	/**
	 * The string of a string literal, or the number as written.
	 */
	@NotNull
	public String getValueAsString() {
		if (value instanceof VarChar) {
			return ((VarChar) value).stringValue();
		}
		if (isNumeric()) {
			double d = ((NumericData<?>) value).doubleValue();
			return d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d);
		}
		return DisplayDataFormatContextManager.toDisplayString(value);
	}

	/**
	 * The number of a numeric literal, truncated to an int.
	 *
	 * @throws IllegalStateException for a string literal
	 */
	public int getValueAsInt() {
		if (!isNumeric()) {
			throw new IllegalStateException("not a number: " + this);
		}
		return (int) ((NumericData<?>) value).doubleValue();
	}

	@Override
	public String toString() {
		return isNumeric() ? getValueAsString() : "'" + getValueAsString().replace("'", "''") + "'";
	}
}
