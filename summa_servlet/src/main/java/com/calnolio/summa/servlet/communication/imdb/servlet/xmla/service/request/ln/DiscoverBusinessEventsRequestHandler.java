/*
 * Serves a discover rowset that lists every business event held by the current
 * IdentifiableManager. The constructor passes five extra columns to DiscoverRequestHandler2, and
 * getRestrictableColumns extends the base list with the time-level and legal-entity OIDs.
 * doGetData collects the events and hands them, with the column data and the request's restriction
 * handlers, to DiscoverBusinessEventsResultSet, which produces the rows.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.RestrictionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_data.num.Int64;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;

/**
 * Rowset of business events. After OID and NAME come PARENT_OID, TIME_LEVEL_OID, LEGAL_ENTITY_OID, TYPE and
 * CHILD_INDEX at row indexes 2 to 6; the events can be restricted to a time level and a legal entity.
 */
public class DiscoverBusinessEventsRequestHandler extends DiscoverRequestHandler2<BusinessEvent> {

	public DiscoverBusinessEventsRequestHandler() {
		// The order of these columns fixes their row indexes, so inserting or moving one shifts
		// every index after it.
		super(new DataColumn(LNDiscoverConstants.PARENT_OID, UserDefinedDataType.valueOf(Int64.TYPE)),
				new DataColumn(LNDiscoverConstants.TIME_LEVEL_OID, UserDefinedDataType.valueOf(Int64.TYPE)),
				new DataColumn(LNDiscoverConstants.LEGAL_ENTITY_OID, UserDefinedDataType.valueOf(Int64.TYPE)),
				new DataColumn(LNDiscoverConstants.TYPE, UserDefinedDataType.valueOf(VarChar.TYPE)),
				new DataColumn(LNDiscoverConstants.CHILD_INDEX, UserDefinedDataType.valueOf(Int32.TYPE)));
	}

	@Override
	public String getSchemaRowsetName() {
		return "DISCOVER_BUSINESSEVENTS";
	}

	@Override
	public String getUUID() {
		return "B88C1863-1E62-4ED4-9113-A31D923E115E";
	}

	@Override
	public String getDescription() {
		return "A list of all business events.";
	}

	@Override
	protected List<DataColumn> getRestrictableColumns() {
		// add is called on the list the base returns, so this relies on that list being
		// modifiable.
		List<DataColumn> restrictables = super.getRestrictableColumns();
		restrictables.add(new DataColumn(LNDiscoverConstants.TIME_LEVEL_OID, UserDefinedDataType.valueOf(Int64.TYPE)));
		restrictables.add(new DataColumn(LNDiscoverConstants.LEGAL_ENTITY_OID, UserDefinedDataType.valueOf(Int64.TYPE)));
		return restrictables;
	}

	@Override
	protected DiscoverLNResultSet<BusinessEvent> doGetData(Collection<RestrictionHandler<BusinessEvent>> restrictions) {
		List<BusinessEvent> events = new ArrayList<>();
		// Scans every identifiable and keeps only the BusinessEvent instances; no restriction is
		// applied here, because the restriction handlers are passed on to the result set.
		for (Identifiable identifiable : IdentifiableManager.current().getAllIdentifiables()) {
			if (identifiable instanceof BusinessEvent) {
				events.add((BusinessEvent) identifiable);
			}
		}
		// The events go over as an iterator, so the result set can walk them only once.
		return new DiscoverBusinessEventsResultSet(this, events.iterator(), getColumnData(), restrictions);
	}
}
