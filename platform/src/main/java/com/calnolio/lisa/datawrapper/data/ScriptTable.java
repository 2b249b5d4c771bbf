package com.calnolio.lisa.datawrapper.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table of rows sharing one meta data. Added rows are copied, so a row object may be
 * reused for the next row.
 */
public class ScriptTable implements Iterable<InputDataRow>, Serializable {

	private static final long serialVersionUID = 1L;

	private DataRowMetaData metaData;
	private final List<InputDataRow> rows = new ArrayList<>();

	public ScriptTable() {
		this(new DataRowMetaData());
	}

	public ScriptTable(@NotNull DataRowMetaData metaData) {
		this.metaData = metaData;
	}

	/**
	 * The rows of the table as XML: "DataRow" children with one "Value" per column, holding the
	 * encoded data in "data" (older XML: the text in "value", converted to the column's type).
	 * Reading stops at the first row whose value count differs from the column count.
	 */
	public ScriptTable(@NotNull DataRowMetaData metaData, @Nullable ln.xml.LNElement root) {
		this(metaData);
		if (root == null) {
			return;
		}
		for (ln.xml.LNElement rowElement : root.getChildren("DataRow")) {
			List<ln.xml.LNElement> values = rowElement.getChildren("Value");
			if (values.size() != metaData.getColumnCount()) {
				return;
			}
			MutableInputDataRow row = new MutableInputDataRow(metaData);
			for (int i = 0; i < values.size(); i++) {
				ln.xml.LNElement value = values.get(i);
				row.set(i, value.hasAttribute("value")
						? com.calnolio.lisa.datawrapper.DataUtil.convertValue(metaData.getDataType(i), value.getAttribute("value"))
						: ln.base_encode.Encodings.decodeFromXML(value.getAttribute("data")));
			}
			rows.add(row);
		}
	}

	@NotNull
	public DataRowMetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(@NotNull DataRowMetaData metaData) {
		this.metaData = metaData;
	}

	/** Inserts a copy of the row at the index; an index past the end appends it. */
	public void add(int index, @NotNull InputDataRow row) {
		MutableInputDataRow copy = new MutableInputDataRow(row.getMetaData());
		copy.setAll(row);
		rows.add(Math.min(index, rows.size()), copy);
	}

	/** Adds a copy of the row. */
	public void add(@NotNull InputDataRow row) {
		MutableInputDataRow copy = new MutableInputDataRow(row.getMetaData());
		copy.setAll(row);
		rows.add(copy);
	}

	/** The rows, in order (not to be changed). */
	@NotNull
	public List<InputDataRow> getRowList() {
		return Collections.unmodifiableList(rows);
	}

	public int size() {
		return rows.size();
	}

	@NotNull
	public InputDataRow get(int index) {
		return rows.get(index);
	}

	@NotNull
	@Override
	public Iterator<InputDataRow> iterator() {
		return Collections.unmodifiableList(rows).iterator();
	}

	/** Whether both tables have equal meta data and equal values, row by row. */
	public boolean hasEqualMetaDataAndValues(@NotNull ScriptTable other) {
		if (!metaData.equals(other.metaData) || rows.size() != other.rows.size()) {
			return false;
		}
		for (int r = 0; r < rows.size(); r++) {
			InputDataRow a = rows.get(r);
			InputDataRow b = other.rows.get(r);
			for (int c = 0; c < metaData.getColumnCount(); c++) {
				if (!a.getData(c).equals(b.getData(c))) {
					return false;
				}
			}
		}
		return true;
	}
}
