package com.calnolio.lisa.report;

import java.io.Serializable;
import java.util.Arrays;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One cell of a report row together with the column it belongs to. The column is named by its
 * key (by default the text of its header); the priority orders columns of one row, lower first.
 */
public class ColumnValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte priority;
	private final Data[] headers;
	private final String columnKey;
	private final Object sortValue;
	private final boolean visible;
	private final Object value;
	private final Symbol symbol;
	private final String href;
	private final boolean hyperlinkStyle;

	public ColumnValue(byte priority, @NotNull Data header, @Nullable Object value) {
		this(priority, header, value, null, null);
	}

	public ColumnValue(byte priority, @NotNull Data header, @Nullable Object value, @Nullable Symbol symbol,
			@Nullable String href) {
		this(priority, new Data[]{header}, null, null, true, value, symbol, href, href != null);
	}

	/**
	 * @param headers the header of the column, outer group first
	 * @param columnKey names the column; null takes the text of the headers
	 * @param sortValue the value rows are sorted by in this column, null sorts by value
	 */
	public ColumnValue(byte priority, @NotNull Data[] headers, @Nullable String columnKey, @Nullable Object sortValue,
			boolean visible, @Nullable Object value, @Nullable Symbol symbol, @Nullable String href,
			boolean hyperlinkStyle) {
		this.priority = priority;
		this.headers = headers.clone();
		this.columnKey = columnKey != null ? columnKey : Arrays.toString(headers);
		this.sortValue = sortValue;
		this.visible = visible;
		this.value = value;
		this.symbol = symbol;
		this.href = href;
		this.hyperlinkStyle = hyperlinkStyle;
	}

	public byte getPriority() {
		return priority;
	}

	@NotNull
	public Data[] getHeaders() {
		return headers.clone();
	}

	@NotNull
	public Data getHeader() {
		return headers[headers.length - 1];
	}

	@NotNull
	public String getColumnKey() {
		return columnKey;
	}

	@Nullable
	public Object getSortValue() {
		return sortValue != null ? sortValue : value;
	}

	public boolean isVisible() {
		return visible;
	}

	@Nullable
	public Object getValue() {
		return value;
	}

	@Nullable
	public Symbol getSymbol() {
		return symbol;
	}

	@Nullable
	public String getHref() {
		return href;
	}

	public boolean isHyperlinkStyle() {
		return hyperlinkStyle;
	}

	@Override
	public String toString() {
		return columnKey + "=" + value;
	}
}
