package com.calnolio.lisa.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table of values, filled row by row, that can travel between server and client.
 */
public class SimpleTableReport implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Row> rows = new ArrayList<>();
	private final List<Data> columnHeaders = new ArrayList<>();
	private Data headLine;

	public void setHeadLine(@Nullable Data headLine) {
		this.headLine = headLine;
	}

	@Nullable
	public Data getHeadLine() {
		return headLine;
	}

	public void addColumn(@NotNull Data header) {
		columnHeaders.add(header);
	}

	@NotNull
	public List<Data> getColumnHeaders() {
		return Collections.unmodifiableList(columnHeaders);
	}

	@NotNull
	public Row addRow() {
		Row row = new Row();
		rows.add(row);
		return row;
	}

	@NotNull
	public List<Row> getRows() {
		return Collections.unmodifiableList(rows);
	}

	public int getRowCount() {
		return rows.size();
	}

	/** One row of the report; its cells are appended left to right. */
	public static class Row implements Serializable {

		private static final long serialVersionUID = 1L;

		private final List<Cell> cells = new ArrayList<>();

		public void addValue(@Nullable Object value) {
			addValue(value, null, null, false);
		}

		/**
		 * @param link the reference the cell leads to, or null
		 * @param hyperlinkStyle whether the cell is drawn as a link
		 */
		public void addValue(@Nullable Object value, @Nullable Symbol symbol, @Nullable String link, boolean hyperlinkStyle) {
			cells.add(new Cell(value, symbol, link, hyperlinkStyle));
		}

		@NotNull
		public List<Cell> getCells() {
			return Collections.unmodifiableList(cells);
		}

		@Nullable
		public Object getValue(int column) {
			return cells.get(column).getValue();
		}
	}

	/** A cell: its value with an optional symbol and link. */
	public static final class Cell implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Object value;
		private final Symbol symbol;
		private final String link;
		private final boolean hyperlinkStyle;

		Cell(Object value, Symbol symbol, String link, boolean hyperlinkStyle) {
			this.value = value;
			this.symbol = symbol;
			this.link = link;
			this.hyperlinkStyle = hyperlinkStyle;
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
		public String getLink() {
			return link;
		}

		public boolean isHyperlinkStyle() {
			return hyperlinkStyle;
		}

		@Override
		public String toString() {
			return value == null ? "" : value.toString();
		}
	}
}
