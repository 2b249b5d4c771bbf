/*
 * Serves two change-event panel calls, each resolving its objects by OID through the current
 * IdentifiableManager. One builds a table report of change events for the counter-booking handler
 * of a time level's journal in one financial area. The other makes a looked-up entity create its
 * OK statement change event. The two calls share no state, so they can be used in any order.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.changeevent;

import com.calnolio.changeevent.database.model.ChangeEventManager;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandler;
import com.calnolio.summa.database.model.changeevent.SummaChangeEventComparator;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.OKStatementChangeEventCreator;
import com.calnolio.summa.shared.communication.servlet.imdb.SummaChangeEventPanelServlet;

import org.jetbrains.annotations.Nullable;

public final class SummaChangeEventPanelServletImpl extends AbstractIMDBServlet implements SummaChangeEventPanelServlet {

	@Override
	@Nullable
	public SimpleTableReport readChangeEventReportForCounterBooking(long timeLevelOid, long financalAreaOid, long maxNumberOfEntries) {
		// Both OIDs are cast without a type check, so an OID that belongs to a different type ends
		// in a ClassCastException.
		TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelOid);
		FinancialArea financialArea = (FinancialArea) IdentifiableManager.current().getIdentifiableThrowRuntimeException(financalAreaOid);
		// The report is built for the counter-booking handler reached through the journal for this
		// financial area, not for the time level itself.
		JournalCounterBookingHandler handler = timeLevel.getJournal(financialArea).getJournalCounterBookingHandler();
		
		// The entry limit is passed to the report creator as given, and SummaChangeEventComparator
		// fixes the row order of the report.
		return ChangeEventManager.current()
				.getChangeEventSimpleTableReportCreatorForIdentifiable(
					handler, false, maxNumberOfEntries)
				.create(new SummaChangeEventComparator());
	}
	
	@Override	
	public void createChangeEventOK(long entityOid) throws ServerAccessException {
		OKStatementChangeEventCreator creator;
		try {
			// A failed lookup is rethrown as ServerAccessException, while a failed cast is not
			// caught here.
			creator = (OKStatementChangeEventCreator) IdentifiableManager.current().getIdentifiable(entityOid);	
			creator.createOKStatementChangeEvent();
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

}
