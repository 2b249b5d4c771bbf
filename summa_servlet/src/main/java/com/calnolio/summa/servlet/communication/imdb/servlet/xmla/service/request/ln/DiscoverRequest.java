/*
 * Turns a subclass's JDBC result set into XMLA discover rows. getRestrictions and getColumns
 * describe the rowset by mapping each DataColumn's base type to an XSD type name. doFillData asks
 * getData for the records under the request's restrictions and copies each record into a
 * MutableInputDataRow. It then writes one row element per record, with a child element per
 * non-empty column. The result set is closed after the loop or on any failure, and every failure
 * is reported as an LNXMLAInfoException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as.AbstractDiscoverRequestHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.num.Float64;
import ln.base_data.num.Int32;
import ln.base_data.num.Int64;
import ln.base_data.num.IntData;
import ln.base_data.num.NumericData;
import ln.base_data.text.TextData;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for the LN discover rowsets: the columns come from the column meta data, the restrictions from the
 * restrictable columns, and the rows from the result set of {@link #getData(Map)}. Empty values are left out of
 * a row, so every column is optional.
 */
public abstract class DiscoverRequest extends AbstractDiscoverRequestHandler {

	protected abstract DataRowMetaData getColumnData();

	protected abstract List<DataColumn> getRestrictableColumns();

	/**
	 * @param restrictions the request's restrictions, by restriction name
	 */
	protected abstract JDBCResultSet getData(Map<String, String> restrictions) throws LNXMLAInfoException;

	@Override
	public List<Restriction> getRestrictions() {
		List<Restriction> restrictions = new ArrayList<>();
		for (DataColumn column : getRestrictableColumns()) {
			restrictions.add(new Restriction(column.getColumnName(), toXsdType(column)));
		}
		return restrictions;
	}

	@Override
	protected List<Column> getColumns() {
		List<Column> columns = new ArrayList<>();
		for (DataColumn column : getColumnData().getDataColumnList()) {
			columns.add(new Column(column.getColumnName(), toXsdType(column), true));
		}
		return columns;
	}

	@Override
	protected void doFillData(LNElement element, XMLADiscoverRequest request, LNOLAPCache cache, @Nullable String catalog)
			throws LNXMLAException {
		JDBCResultSet resultSet = getData(request.getRestrictions());
		// The cell names come from the result set's own meta data, not from getColumnData, so they
		// follow whatever columns getData actually returns.
		DataRowMetaData metaData = resultSet.getDataRowMetaData();
		try {
			while (resultSet.next()) {
				// A fresh row for each record, so no value from one record carries over into the
				// next.
				MutableInputDataRow dataRow = new MutableInputDataRow(metaData);
				resultSet.fillDataRow(dataRow);
				LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);
				for (int i = 0; i < metaData.getColumnCount(); i++) {
					String text = toText(dataRow.getData(i));
					// A null text (null or NIL data) writes no cell element at all.
					if (text != null) {
						LNElement cell = new LNElement(metaData.getColumnName(i), XMLAConstants.XMLA_ROWSET_NAMESPACE);
						cell.setText(text);
						row.addChild(cell);
					}
				}
				element.addChild(row);
			}
			resultSet.close();
		} catch (Exception e) {
			try {
				resultSet.close();
			} catch (Exception ignored) {
				// the original error is reported below
			}
			throw new LNXMLAInfoException("reading rowset " + getSchemaRowsetName() + " failed: " + e.getMessage(),
					(byte) 4, "0xE000000F");
		}
	}

	@Nullable
	private static String toText(@Nullable Data<?> value) {
		// Both null and NIL yield null, which the caller treats as "leave the cell out".
		if (value == null || value.isNIL()) {
			return null;
		}
		if (value instanceof TextData) {
			return String.valueOf(((TextData<?>) value).getValue());
		}
		if (value instanceof IntData) {
			// Integers pass through doubleValue and a long cast, so 42 is written as "42" rather
			// than "42.0".
			return Long.toString((long) ((NumericData<?>) value).doubleValue());
		}
		if (value instanceof NumericData) {
			// Other numbers use Double.toString: 2.5 gives "2.5" and 1e7 gives "1.0E7".
			return Double.toString(((NumericData<?>) value).doubleValue());
		}
		// Anything that is neither text nor numeric uses the display formatting of
		// DisplayDataFormatContextManager.
		return DisplayDataFormatContextManager.toDisplayString(value);
	}

	@NotNull
	private static String toXsdType(@NotNull DataColumn column) {
		// The base type is compared by identity with each known TYPE constant; any other type,
		// VarChar included, becomes xsd:string.
		DataType<?> type = column.getDataType().getBaseDataType();
		if (type == Int64.TYPE) {
			return "xsd:long";
		}
		if (type == Int32.TYPE) {
			return "xsd:int";
		}
		if (type == Float64.TYPE) {
			return "xsd:double";
		}
		if (type == ln.base_data.time.point.Date.TYPE) {
			return "xsd:date";
		}
		return "xsd:string";
	}
}
