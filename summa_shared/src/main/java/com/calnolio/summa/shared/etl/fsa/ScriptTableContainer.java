/*
 * Holds a script table as a column list plus rows of Data values in column order. It can be
 * serialized, turned back into a ScriptTable, and written to or read from XML. Building from a
 * table drops Unknown-type columns and Unknown values, while building from XML reads DataRow
 * elements against given metadata. mergeWith, fillBy and updateBy change columns or rows in place;
 * the first two convert values to column types with DataUtil.convertValue.
 */
package com.calnolio.summa.shared.etl.fsa;

import com.calnolio.lisa.datawrapper.DataUtil;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.InputDataRow;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.datawrapper.data.ScriptTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Unknown;
import ln.base_data.text.Text;
import ln.base_encode.Encodings;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class ScriptTableContainer implements Serializable {
	private final List<DataColumn> columns;
	/**
	 * Each row is meant to hold one value per column at the same index, since createScriptTable
	 * and getXMLElement pair values with columns by position.
	 */
	private final List<Row> rows;

	public ScriptTableContainer(ScriptTable srcTable) {
		this.columns = new ArrayList<>(srcTable.getMetaData().toDataColumnList());
		Iterator<DataColumn> colIter = columns.iterator();
		//remove columns of unknown type
		while (colIter.hasNext()) {
			DataColumn col = colIter.next();
			if (Util.equals(col.getDataType(), Unknown.TYPE)) {
				colIter.remove();
			}
		}
		rows = new ArrayList<>(srcTable.size());
		// Each Row skips values that are Unknown instances, while the loop above drops columns
		// whose type is Unknown.TYPE.
		for (InputDataRow iDataRow : srcTable) {
			rows.add(new Row(iDataRow));
		}
	}

	public ScriptTableContainer(DataRowMetaData metaData, LNElement root) {
		this.columns = new ArrayList<>(metaData.getColumnCount());
		for (DataColumn dataColumn : metaData.getDataColumnList()) {
			columns.add(dataColumn);
		}
		List<LNElement> rowElements = root.getChildren("DataRow");
		rows = new ArrayList<>(rowElements.size());
		// The first DataRow whose Value count differs from the column count stops reading, and the
		// exception is dropped, so only earlier rows are kept. Example: rows of 3, 3, 2 and 3
		// values against 3 columns leave two rows.
		try {
			for (LNElement rowElement : rowElements) {
				rows.add(new Row(rowElement, columns));
			}
		} catch (RowMismatchException ignored) {

		}
	}

	public ScriptTableContainer(List<DataColumn> columns, List<Row> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	public List<DataColumn> getColumns() {
		return columns;
	}

	public List<Row> getRows() {
		return rows;
	}

	public ScriptTable createScriptTable() {
		ScriptTable result = new ScriptTable();
		DataRowMetaData hostDataInfo = new DataRowMetaData(columns);
		result.setMetaData(hostDataInfo);
		for (Row row : rows) {
			MutableInputDataRow dataRow = new MutableInputDataRow(hostDataInfo);
			List<?> values = row.getValues();
			// Values are paired with columns by index and converted to each column's type, so a
			// row must not hold more values than there are columns.
			for (int i = 0; i < values.size(); i++) {
				Serializable value = (Serializable) values.get(i);
				dataRow.set(i, DataUtil.convertValue(columns.get(i).getDataType(), value));
			}
			result.add(dataRow);
		}
		return result;
	}

	public LNElement getXMLElement(String name) {
		LNElement result = new LNElement(name);
		for (DataColumn column : columns) {
			result.addChild(column.getLNXMLElement());
		}
		// Column elements come first, then one DataRow per row. Unlike reading, a row whose value
		// count differs from the column count is not skipped but ends in IllegalStateException.
		try {
			for (Row row : rows) {
				result.addChild(row.toXmlElement(columns));
			}
		} catch (RowMismatchException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return result;
	}

	public void mergeWith(ScriptTableContainer other) throws ETLParseException {
		// Columns are compared with DataColumn equality. Each column of other not yet present is
		// appended, and this container's rows are dropped, as they hold no value for it.
		for (int i = 0; i < other.columns.size(); i++) {
			DataColumn column = other.columns.get(i);
			if (!columns.contains(column)) {
				columns.add(column);
				rows.clear();
			}
		}
		Set<String> colNames = new HashSet<>();
		// A name seen twice after the union means one column name came with differing definitions.
		// The exception may come after columns were already extended and rows cleared.
		for (DataColumn column : columns) {
			if (colNames.contains(column.getColumnName()))
				throw new ETLParseException(UIText.textDE("Die Spalte '%1' hat nicht in allen Tabellen denselben Datentyp!").param("%1", (Data) Text.valueOf(column.getColumnName())).build());
			colNames.add(column.getColumnName());
		}

		// matching number of columns => append the rows of the other container
		if (columns.size() == other.columns.size()) {
			for (Row row : other.rows) {
				List<?> rowValues = row.getValues();
				// Values are set by column name into a row shaped by this container's columns, so
				// other's column order may differ from this one.
				MutableInputDataRow dataRow = new MutableInputDataRow(new DataRowMetaData(this.columns));
				for (int i = 0; i < other.columns.size(); i++) {
					DataColumn column = other.columns.get(i);
					dataRow.set(column.getColumnName(), DataUtil.convertValue(column.getDataType(), rowValues.get(i)));
				}
				rows.add(new Row(dataRow));
			}
		}
	}

	/**
	 * Replaces all rows with the source rows, copying only values of source columns also present
	 * here (by DataColumn equality), converted to that column's type. A source row sharing no
	 * column with this container is skipped.
	 */
	public void fillBy(ScriptTableContainer srcOblCont) {
		this.rows.clear();
		for (Row row : srcOblCont.rows) {
			List<?> values = row.getValues();
			MutableInputDataRow rowData = new MutableInputDataRow(new DataRowMetaData(columns));
			boolean hasValue = false;
			for (int column = 0; column < srcOblCont.columns.size(); column++) {
				DataColumn colInfo = srcOblCont.columns.get(column);
				if (columns.contains(colInfo)) {
					rowData.set(colInfo.getColumnName(), DataUtil.convertValue(colInfo.getDataType(), values.get(column)));
					hasValue = true;
				}
			}
			if (hasValue) {
				this.rows.add(new Row(rowData));
			}
		}
	}

	/**
	 * Only a table with an equal column list may replace the rows. Each new row drops Unknown
	 * values, as in the table constructor.
	 */
	public void updateBy(ScriptTable scriptTable) {
		if (!scriptTable.getMetaData().toDataColumnList().equals(this.columns)) {
			throw new IllegalStateException("snh: container cannot be updated by scripttable with different columns");
		}
		this.rows.clear();
		for (InputDataRow inputDataRow : scriptTable) {
			this.rows.add(new Row(inputDataRow));
		}
	}

	/**
	 * Column and row lists are compared in order, so the same rows in another order make
	 * containers unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ScriptTableContainer that = (ScriptTableContainer) o;

		if ((this.columns != null) ? !this.columns.equals(that.columns) : (that.columns != null)) return false;
		return (this.rows != null) ? this.rows.equals(that.rows) : (that.rows == null);
	}

	@Override
	public int hashCode() {
		int result = (this.columns != null) ? this.columns.hashCode() : 0;
		result = 31 * result + (this.rows != null ? this.rows.hashCode() : 0);
		return result;
	}

	private static class RowMismatchException extends Exception {
		private RowMismatchException(String message) {
			super(message);
		}
	}

	public static class Row implements Serializable {
		private final List<Data> values;

		public Row(InputDataRow dataRow) {
			this.values = new ArrayList<>();
			int numCols = dataRow.getMetaData().getColumnCount();
			for (int i = 0; i < numCols; i++) {
				Data dataValue = dataRow.getData(i);
				if (!(dataValue instanceof Unknown)) {
					values.add(dataValue);
				}
			}
		}

		public Row(List<Data> values) {
			this.values = values;
		}

		public List<Data> getValues() {
			return values;
		}

		/**
		 * Value elements are paired with columns by position. A value attribute holds a string
		 * converted to the column's type; otherwise the data attribute is decoded by Encodings.
		 */
		private Row(LNElement ele, List<DataColumn> colInfo) throws RowMismatchException {
			List<LNElement> valColElements = ele.getChildren("Value");
			if (colInfo.size() != valColElements.size()) {
				throw new RowMismatchException("columnData and rowData not compatible!");
			}
			values = new ArrayList<>(valColElements.size());
			for (int i = 0; i < valColElements.size(); i++) {
				LNElement vEl = valColElements.get(i);
				Data dataValue = null;
				if (vEl.getAttributes().containsKey("value")) {
					//to be backwards compatible
					String strData = XMLUtil.getString(vEl, "value");
					dataValue = DataUtil.convertValue(colInfo.get(i).getDataType(), strData);
				} else {
					dataValue = Encodings.decodeFromXML(XMLUtil.getString(vEl, "data", null));
				}
				values.add(dataValue);
			}
		}

		private LNElement toXmlElement(List<DataColumn> columnInformation) throws RowMismatchException {
			LNElement result = new LNElement("DataRow");
			if (columnInformation.size() != values.size()) {
				throw new RowMismatchException("columnData and rowData not compatible!");
			}
			for (int i = 0; i < columnInformation.size(); i++) {
				DataColumn colInfo = columnInformation.get(i);
				LNElement vEl = new LNElement("Value");
				// Writing always uses the data attribute after converting to the column type, so a
				// row read from the value form is written back in data form.
				vEl.setAttribute("data", Encodings.encodeToXML(DataUtil.convertValue(colInfo.getDataType(), values.get(i))));
				result.addChild(vEl);
			}
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Row row = (Row) o;

			return values.equals(row.values);
		}

		@Override
		public int hashCode() {
			return values.hashCode();
		}
	}
}
