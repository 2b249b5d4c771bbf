/*
 * Fills business-event rows. The inherited OID and name columns come first, followed by the
 * parent, time level, financial area, the event type as display text, and the event's position
 * among its siblings. isPermitted accepts every event, so only the restriction handlers passed in
 * can filter rows.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.RestrictionHandler;

import java.util.Collection;
import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

class DiscoverBusinessEventsResultSet extends DiscoverIdentifiableResultSet<BusinessEvent> {
	final DiscoverBusinessEventsRequestHandler ddir;
    
	DiscoverBusinessEventsResultSet(DiscoverBusinessEventsRequestHandler ddir, Iterator<BusinessEvent> oids,
            DataRowMetaData columnData, Collection<RestrictionHandler<BusinessEvent>> restrictions) {
    	super(oids, columnData, restrictions);
		this.ddir = ddir; 
    }
    
    @Override
    protected void doFillDataRow(MutableInputDataRow row, BusinessEvent be) {
        super.doFillDataRow(row, be);
        // The assertion runs only with assertions enabled; without them, a parentless event fails
        // with a NullPointerException on the next line instead.
        assert be.getParent() != null : "snh: BE must have a parent here.";
        
        /*
         * 0: OID
         * 1: Description/Name
         * 2: parent object id
         * 3: Timelevel Object-ID
         * 4: Legal Entity Object-ID
         * 5: BusinessEventType
         * 6: Index of its position within its parent's list of children
         */

        row.set(2, be.getParent().getObjectID());
        row.set(3, be.getTimeLevel().getObjectID());
        row.set(4, be.getFinancialArea().getObjectID());
        // The cast to Data lets DisplayDataFormatContextManager render the type as display text
        // rather than writing the raw value.
        row.set(5, DisplayDataFormatContextManager.toDisplayString((Data) be.getBusinessEventType()));
		// The index is zero-based and found with indexOf, so the third child gives 2 and an event
		// missing from its parent's list gives -1.
		row.set(6, be.getParent().getChildren().indexOf(be));
    }

	@Override
	protected boolean isPermitted(BusinessEvent event) {
		return true;
	}
}
