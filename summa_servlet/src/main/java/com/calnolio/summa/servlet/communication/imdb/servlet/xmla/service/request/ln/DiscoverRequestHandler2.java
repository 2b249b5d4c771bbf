/*
 * Builds discover rowsets over identifiable objects: each rowset starts with an OID column of
 * Int64 and a NAME column of VarChar, followed by the columns a subclass passes in. getData turns
 * the request's restriction map into restriction handlers for the restrictable columns and passes
 * them to the subclass's doGetData, which builds the result set.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.IdentifiableRestrictionHandlerFactory;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.RestrictionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ln.base_data.num.Int64;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;

abstract class DiscoverRequestHandler2<T extends Identifiable> extends DiscoverRequest {

	/**
	 * Column order here fixes the row indexes subclasses write: OID at 0, NAME at 1, and the
	 * constructor's extra columns from 2 on.
	 */
	private final DataRowMetaData metaData = new DataRowMetaData();

	protected DiscoverRequestHandler2(DataColumn... cols) {
		metaData.addDataColumn(new DataColumn(LNDiscoverConstants.OID, UserDefinedDataType.valueOf(Int64.TYPE)));
		metaData.addDataColumn(new DataColumn(LNDiscoverConstants.NAME, UserDefinedDataType.valueOf(VarChar.TYPE)));

		for (DataColumn col : cols) {
			metaData.addDataColumn(col);
		}
	}

	@Override
	protected final DataRowMetaData getColumnData() {
		return metaData;
	}

	/**
	 * Returns a new list on each call, so subclasses append their own restrictable columns to it
	 * without changing the base set.
	 */
	@Override
	protected List<DataColumn> getRestrictableColumns() {
		List<DataColumn> restrictables = new ArrayList<DataColumn>();
		restrictables.add(new DataColumn(LNDiscoverConstants.OID, UserDefinedDataType.valueOf(Int64.TYPE)));
		restrictables.add(new DataColumn(LNDiscoverConstants.NAME, UserDefinedDataType.valueOf(VarChar.TYPE)));
		return restrictables;
	}

	@Override
	protected final JDBCResultSet getData(Map<String, String> restrictions) throws LNXMLAInfoException {
		return doGetData(getRestrictions(restrictions));
	}

	protected abstract DiscoverLNResultSet<T> doGetData(Collection<RestrictionHandler<T>> restrictions) throws LNXMLAInfoException;

	/**
	 * Keeps one handler per restrictable column whose name is an exact key in the map, in
	 * restrictable-column order, and ignores all other keys, so an empty map gives no handlers.
	 * For a tree-node rowset sent NAME and SECTION_OID, the handlers come out NAME first, then
	 * SECTION_OID.
	 */
	private Collection<RestrictionHandler<T>> getRestrictions(Map<String, String> restrictions) {
		List<RestrictionHandler<T>> handlers = new ArrayList<RestrictionHandler<T>>();
		for (DataColumn restr : getRestrictableColumns()) {
			if (restrictions.containsKey(restr.getColumnName())) {
				handlers.add(IdentifiableRestrictionHandlerFactory.<T> getRestrictionHandler(restr.getColumnName(),
						restrictions.get(restr.getColumnName())));
			}
		}

		return handlers;
	}
}
