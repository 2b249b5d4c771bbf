package com.calnolio.changeevent.database.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calnolio.lisa.report.SimpleTableReport;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_util.IteratorUtil;

/**
 * Builds a table report of change events: one row per event, one column per kind of value.
 */
public abstract class AbstractChangeEventSimpleTableReportCreator {

	/** One cell of a row with the description of its column. */
	public static class ColumnValue {

		private final byte columnType;
		private final Data[] headers;
		private final Object columnKey;
		private final Object format;
		private final boolean visible;
		private final Object value;
		private final Symbol symbol;
		private final String link;
		private final boolean hyperlinkStyle;

		public ColumnValue(byte columnType, Data[] headers, Object columnKey, Object format, boolean visible, Object value,
				Symbol symbol, String link, boolean hyperlinkStyle) {
			this.columnType = columnType;
			this.headers = headers.clone();
			this.columnKey = columnKey;
			this.format = format;
			this.visible = visible;
			this.value = value;
			this.symbol = symbol;
			this.link = link;
			this.hyperlinkStyle = hyperlinkStyle;
		}

		public byte getColumnType() {
			return columnType;
		}

		public Data[] getHeaders() {
			return headers.clone();
		}

		public Object getColumnKey() {
			return columnKey;
		}

		public Object getFormat() {
			return format;
		}

		public boolean isVisible() {
			return visible;
		}

		public Object getValue() {
			return value;
		}

		public Symbol getSymbol() {
			return symbol;
		}

		public String getLink() {
			return link;
		}

		public boolean isHyperlinkStyle() {
			return hyperlinkStyle;
		}
	}

	/** The rows of cells; fills a report with one column per column key, which names the column. */
	public static class ColumnValueHandler {

		private final List<List<ColumnValue>> rows = new ArrayList<>();

		public void addRow(List<ColumnValue> row) {
			rows.add(new ArrayList<>(row));
		}

		public int getRowCount() {
			return rows.size();
		}

		/**
		 * Adds the visible columns, ordered by their keys with the comparator (ties keep the order
		 * of first appearance), and the rows; where withHeaders is set, the columns get headers.
		 */
		public void fill(SimpleTableReport report, boolean withHeaders, Comparator<Object> columnKeyComparator) {
			Map<Object, ColumnValue> columns = new LinkedHashMap<>();
			for (List<ColumnValue> row : rows) {
				for (ColumnValue value : row) {
					if (value.isVisible()) {
						columns.putIfAbsent(value.getColumnKey(), value);
					}
				}
			}
			List<Object> keys = new ArrayList<>(columns.keySet());
			if (columnKeyComparator != null) {
				keys.sort(columnKeyComparator);
			}
			for (Object key : keys) {
				Data[] headers = columns.get(key).getHeaders();
				report.addColumn(withHeaders && headers.length > 0 ? headers[0] : ln.base_data.text.Text.NIL);
				report.setColumnKey(report.getColumnHeaders().size() - 1, String.valueOf(key));
			}
			for (List<ColumnValue> row : rows) {
				SimpleTableReport.Row reportRow = report.addRow();
				for (Object key : keys) {
					ColumnValue cell = find(row, key);
					if (cell == null) {
						reportRow.addValue(null);
					} else {
						reportRow.addValue(cell.getValue(), cell.getSymbol(), cell.getLink(), cell.isHyperlinkStyle());
					}
				}
			}
		}

		private static ColumnValue find(List<ColumnValue> row, Object key) {
			for (ColumnValue value : row) {
				if (value.getColumnKey().equals(key)) {
					return value;
				}
			}
			return null;
		}
	}

	private long maxNumberOfEntries;

	/** Shows at most the newest entries; not positive: all. */
	public void setMaxNumberOfEntries(long maxNumberOfEntries) {
		this.maxNumberOfEntries = maxNumberOfEntries;
	}

	/** The events to show, oldest first; where parameterID isn't 0, only those with such a parameter. */
	protected abstract IteratorUtil.ClosableIterator<ChangeEvent> getChangeEvents(int parameterID);

	/** The cells of the row of the event. */
	protected abstract List<ColumnValue> createRow(ChangeEvent changeEvent);

	/** The report of the events; the comparator orders the columns by their keys. */
	public SimpleTableReport create(Comparator<Object> columnKeyComparator) {
		List<ChangeEvent> events = new ArrayList<>();
		try (IteratorUtil.ClosableIterator<ChangeEvent> iterator = getChangeEvents(0)) {
			if (iterator != null) {
				iterator.forEachRemaining(events::add);
			}
		}
		if (maxNumberOfEntries > 0 && events.size() > maxNumberOfEntries) {
			events = events.subList(events.size() - (int) maxNumberOfEntries, events.size());
		}
		ColumnValueHandler handler = new ColumnValueHandler();
		for (ChangeEvent event : events) {
			handler.addRow(createRow(event));
		}
		return convertToSimpleTableReport(handler, columnKeyComparator);
	}

	protected SimpleTableReport convertToSimpleTableReport(ColumnValueHandler tableColumnValueHandler,
			Comparator<Object> sortSequenceComparator) {
		SimpleTableReport report = new SimpleTableReport();
		tableColumnValueHandler.fill(report, true, sortSequenceComparator);
		return report;
	}
}
