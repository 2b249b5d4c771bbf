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

	/** An empty report, e.g. to clear a viewer; it must not be filled. */
	public static final SimpleTableReport EMPTY = new SimpleTableReport();

	/** The cell type of columns holding formatted numbers. */
	public static final com.calnolio.lisa.widgets.table.LNTableCellType CELL_TYPE_FORMATTED_NUMBER =
			com.calnolio.lisa.widgets.table.LNTableCellType.FORMATTED_NUMBER_CELL_TYPE_TWO_DIGITS;

	public static final byte ALIGN_LEFT = 1;
	public static final byte ALIGN_CENTER = 2;
	public static final byte ALIGN_RIGHT = 3;

	private final List<Byte> columnAlignments = new ArrayList<>();
	private final java.util.Map<Integer, String> columnKeys = new java.util.HashMap<>();

	/** Names a column, so a viewer can find it whatever its header; null removes the name. */
	public void setColumnKey(int column, @Nullable String key) {
		if (key == null) {
			columnKeys.remove(column);
		} else {
			columnKeys.put(column, key);
		}
	}

	@Nullable
	public String getColumnKey(int column) {
		return columnKeys.get(column);
	}

	public void addColumn(@NotNull Data header) {
		addColumn(header, ALIGN_LEFT);
	}

	private void addColumn(@NotNull Data header, byte alignment) {
		if (this == EMPTY) {
			throw new IllegalStateException("The empty report cannot be filled");
		}
		columnHeaders.add(header);
		columnAlignments.add(alignment);
	}

	private final java.util.Map<Integer, Data[]> headerRows = new java.util.HashMap<>();
	private final java.util.Map<Integer, int[]> headerSpans = new java.util.HashMap<>();
	private final java.util.Map<Integer, Boolean> summable = new java.util.HashMap<>();

	/**
	 * A column with headers stacked top to bottom (the last is the column's own header).
	 * fixedWidth: the width fits the content (as addFixed...Column).
	 */
	/** A column with a one-line header. */
	public void addColumn(byte alignment, @NotNull Data header, boolean fixedWidth) {
		addColumn(alignment, new Data[]{header}, fixedWidth);
	}

	public void addColumn(byte alignment, @NotNull Data[] headers, boolean fixedWidth) {
		addStackedColumn(alignment, headers, null, null);
	}

	/** As above; summable says whether a sum row sums the column. */
	public void addColumn(byte alignment, @NotNull Data[] headers, boolean fixedWidth, boolean summable) {
		addStackedColumn(alignment, headers, null, summable);
	}

	/** As above; spans gives per header row how many columns the header covers. */
	public void addColumn(byte alignment, @NotNull Data[] headers, @NotNull int[] spans, boolean fixedWidth) {
		addStackedColumn(alignment, headers, spans, null);
	}

	public void addColumn(byte alignment, @NotNull Data[] headers, @NotNull int[] spans, boolean fixedWidth, boolean summable) {
		addStackedColumn(alignment, headers, spans, summable);
	}

	private void addStackedColumn(byte alignment, Data[] headers, int[] spans, Boolean sum) {
		int column = columnHeaders.size();
		// a column without headers of its own stands under the header of a column before it that spans it
		addColumn(headers.length == 0 ? ln.base_data.text.Text.NIL : headers[headers.length - 1], alignment);
		headerRows.put(column, headers.clone());
		if (spans != null) {
			headerSpans.put(column, spans.clone());
		}
		if (sum != null) {
			summable.put(column, sum);
		}
	}

	/** The stacked headers of the column, top to bottom. */
	@NotNull
	public Data[] getColumnHeaderRows(int column) {
		Data[] rows = headerRows.get(column);
		return rows != null ? rows.clone() : new Data[] { columnHeaders.get(column) };
	}

	/** How many columns each header row of the column covers (1 each unless given). */
	@NotNull
	public int[] getColumnHeaderSpans(int column) {
		int[] spans = headerSpans.get(column);
		if (spans != null) {
			return spans.clone();
		}
		int[] ones = new int[getColumnHeaderRows(column).length];
		java.util.Arrays.fill(ones, 1);
		return ones;
	}

	public void addLeftColumn(@NotNull Data header) {
		addColumn(header, ALIGN_LEFT);
	}

	public void addCenterColumn(@NotNull Data header) {
		addColumn(header, ALIGN_CENTER);
	}

	/** A left aligned column whose width fits its content. */
	public void addFixedLeftColumn(@NotNull Data header) {
		addColumn(header, ALIGN_LEFT);
	}

	public void addRightColumn(@NotNull Data header) {
		addColumn(header, ALIGN_RIGHT);
	}

	/** A right aligned column (e.g. of amounts) whose width fits its content. */
	public void addFixedRightColumn(@NotNull Data header) {
		addColumn(header, ALIGN_RIGHT);
	}

	/** ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT. */
	public byte getColumnAlignment(int column) {
		return column < columnAlignments.size() ? columnAlignments.get(column) : ALIGN_LEFT;
	}

	public boolean isEmptyRowList() {
		return rows.isEmpty();
	}

	/**
	 * Appends a row with the sum of each column whose values are all numbers (empty cells
	 * aside); other columns stay empty, except the first, which is labelled "Summe".
	 * Formatted numbers keep the decimals of the first value of their column.
	 */
	@NotNull
	public Row addSumRow() {
		List<Object> sums = new ArrayList<>();
		for (int column = 0; column < columnHeaders.size(); column++) {
			sums.add(sumOf(column));
		}
		Row sumRow = addRow();
		for (int column = 0; column < sums.size(); column++) {
			Object sum = sums.get(column);
			sumRow.addValue(sum == null && column == 0 ? ln.base_data.i18n.UIText.DE("Summe") : sum);
		}
		return sumRow;
	}

	@Nullable
	private Object sumOf(int column) {
		if (Boolean.FALSE.equals(summable.get(column))) {
			return null;
		}
		com.calnolio.lisa.util.FormattedNumber formattedPattern = null;
		boolean integral = true;
		boolean any = false;
		long longSum = 0;
		double doubleSum = 0;
		for (Row row : rows) {
			Object value = column < row.getCells().size() ? row.getValue(column) : null;
			if (value == null) {
				continue;
			}
			if (!(value instanceof Number) || row.indexColumn == column) {
				return null;
			}
			any = true;
			if (value instanceof com.calnolio.lisa.util.FormattedNumber) {
				com.calnolio.lisa.util.FormattedNumber f = (com.calnolio.lisa.util.FormattedNumber) value;
				if (formattedPattern == null) {
					formattedPattern = f;
				}
				doubleSum += f.doubleValue();
				integral = false;
			} else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
				longSum += ((Number) value).longValue();
				doubleSum += ((Number) value).longValue();
			} else {
				doubleSum += ((Number) value).doubleValue();
				integral = false;
			}
		}
		if (!any) {
			return null;
		}
		if (formattedPattern != null) {
			return formattedPattern.createClone(doubleSum);
		}
		return integral ? (Object) longSum : (Object) doubleSum;
	}

	@NotNull
	public List<Data> getColumnHeaders() {
		return Collections.unmodifiableList(columnHeaders);
	}

	@NotNull
	public Row addRow() {
		if (this == EMPTY) {
			throw new IllegalStateException("The empty report cannot be filled");
		}
		Row row = new Row(rows.size() + 1);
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

	/** The first row with the key (as set with Row.setKey), null where there is none. */
	@Nullable
	public Row getRow(@Nullable Object key) {
		String wanted = key == null ? null : String.valueOf(key);
		for (Row row : rows) {
			if (java.util.Objects.equals(row.getKey(), wanted)) {
				return row;
			}
		}
		return null;
	}

	/** One row of the report; its cells are appended left to right. */
	public static class Row implements Serializable {

		private static final long serialVersionUID = 1L;

		private final List<Cell> cells = new ArrayList<>();
		private final int number;
		private String key;
		private boolean highlightRed;
		private boolean faded;

		Row(int number) {
			this.number = number;
		}

		private int indexColumn = -1;

		/** Adds a cell holding the row's number, counted from 1 (a sum row leaves it out). */
		public void addRowIndex() {
			indexColumn = cells.size();
			addValue(number);
		}

		/** Identifies the row, e.g. to find it again after the report was rebuilt. */
		public void setKey(@Nullable String key) {
			this.key = key;
		}

		/** As setKey(String), with the key as text (e.g. a row number). */
		public void setKey(@Nullable Object key) {
			setKey(key == null ? null : String.valueOf(key));
		}

		@Nullable
		public String getKey() {
			return key;
		}

		/** Marks the row to be shown in red, e.g. as faulty. */
		public void setHighlightRed(boolean highlightRed) {
			this.highlightRed = highlightRed;
		}

		public boolean isHighlightRed() {
			return highlightRed;
		}

		/** Marks the row to be shown faded (grey), e.g. as of lesser interest. */
		public void setFaded(boolean faded) {
			this.faded = faded;
		}

		public boolean isFaded() {
			return faded;
		}

		public void addValue(@Nullable Object value) {
			addValue(value, null, null, false);
		}

		/** A cell drawn as a link where it has one. */
		public void addValue(@Nullable Object value, @Nullable Symbol symbol, @Nullable String link) {
			addValue(value, symbol, link, link != null);
		}

		/**
		 * @param link the reference the cell leads to, or null
		 * @param hyperlinkStyle whether the cell is drawn as a link
		 */
		public void addValue(@Nullable Object value, @Nullable Symbol symbol, @Nullable String link, boolean hyperlinkStyle) {
			cells.add(new Cell(value, symbol, link, hyperlinkStyle));
		}

		/** A cell with a tooltip. */
		public void addValue(@Nullable Object value, @Nullable Symbol symbol, @Nullable String link, boolean hyperlinkStyle,
				@Nullable Data tooltip) {
			Cell cell = new Cell(value, symbol, link, hyperlinkStyle);
			cell.tooltip = tooltip;
			cells.add(cell);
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
		private Data tooltip;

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

		/** The text shown when pointing at the cell; null for none. */
		@Nullable
		public Data getTooltip() {
			return tooltip;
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
