package com.calnolio.summa.servlet.communication.imdb.servlet.misc.analyser;

import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.report.ColumnValue;
import com.calnolio.lisa.report.ColumnValueHandler;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.modelutil.BusinessEventManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;

public class LargeBusinessEventReportCreator {
	
	/**
	 * Lists business events with strictly more than minSize entries, across all time levels and
	 * their journals. The entries of every event are iterated in full to count them, so the cost
	 * grows with the total number of entries.
	 */
	public SimpleTableReport create(long minSize) {
		int iCount = 0;
		ColumnValueHandler columnValueHandler = new ColumnValueHandler();
		Iterator<TimeLevel> it_timelevels = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false);
        while(it_timelevels.hasNext()) {
        	TimeLevel timeLevel = it_timelevels.next();
        	
        	for (Journal journal : (List<Journal>) (List) timeLevel.getJournalList()) {
        		Iterator<BusinessEvent> it_businessEvents= BusinessEventManager
        			.getBusinessEvents(journal.getTimeLevel(), journal.getFinancialArea());
        		while(it_businessEvents.hasNext()) {
        			BusinessEvent businessEvent = it_businessEvents.next();
        			int iCountEntries = IteratorUtil.getIterationCount(EntryManager.getEntries(businessEvent));
        			if (iCountEntries > minSize) {
        				iCount++;
        				addColumnValues(columnValueHandler, businessEvent, iCountEntries);
        				// Scanning stops at 10000 matching events and only those rows are
        				// returned, so a report with 10000 rows may be incomplete.
        				if (iCount == 10000) {
        					SimpleTableReport report = new SimpleTableReport();
        					columnValueHandler.fill(report, true);
        					return report;
        				}
        		
        			}
        		}
        	}
        }
		// With no match, a one-column table with a message naming minSize replaces an empty table.
		if (iCount == 0) {
			SimpleTableReport report = new SimpleTableReport();
			report.addLeftColumn(Text.NIL);
        	report.addRow().addValue("Für den Suchparameter '" + minSize + "' sind keine Elemente vorhanden.");
			return report;
		}
		SimpleTableReport report = new SimpleTableReport();
		columnValueHandler.fill(report, true);
		return report;

	}
	
	private void addColumnValues(ColumnValueHandler handler, BusinessEvent businessEvent, int count) {
		ColumnValue cv_timelevelColumn;
		ColumnValue cv_areaColumn;
		ColumnValue cv_iIconColumn;
		ColumnValue cv_counterColumn;
		ColumnValue cv_nameColumn;
		ColumnValue cv_oidColumn;
		
		List<ColumnValue> columnValueList = new ArrayList<ColumnValue>();
		
		String navUrl = navigationUrl(businessEvent);
		cv_timelevelColumn = new ColumnValue(
			(byte) 1
			, new Data[] {Text.valueOf("TimeLevel")},  // formal columntitle for CommonColumn only.
			"timeLevelColumn", "timeLevelRow"
			, false  // not declares as static to be displayed in all columns/rows
			, businessEvent.getJournal().getTimeLevel().getNameData() // columnValue
			, Symbol.NIL
			, null // no internal link: createAndSetClientCommand()
			, false // not declares as internal table column
		);
		columnValueList.add(cv_timelevelColumn);

		cv_areaColumn = new ColumnValue(
			(byte) 1
			, new Data[] {Text.valueOf("Area")}  // formal columntitle for CommonColumn only.
			, "areaColumn", "areaRow"
			, false  // not declares as static to be displayed in all columns/rows
			, businessEvent.getJournal().getFinancialArea().getNameData() // columnValue
			, Symbol.NIL
			, null // no internal link: createAndSetClientCommand()
			, false // not declares as internal table column
		);
		columnValueList.add(cv_areaColumn);

		// This column shows only the bullet icon; its text value is empty.
		cv_iIconColumn = new ColumnValue(
			(byte) 1
			, new Data[] {Text.valueOf("I")}  // formal columntitle for CommonColumn only.
			, "iColumn", "iRow"
			, false  // not declares as static to be displayed in all columns/rows
			, "" // columnValue
			, bulletForCount(count)
			, null // no internal link: createAndSetClientCommand()
			, false // not declares as internal table column
		);
		columnValueList.add(cv_iIconColumn);
		
		cv_counterColumn = new ColumnValue(
			(byte) 1
			, new Data[] {Text.valueOf("Entries")}  // formal columntitle for CommonColumn only.
			, "entryColumn", "entryRow"
			, false  // not declares as static to be displayed in all columns/rows
			, Integer.valueOf(count) // columnValue
			, Symbol.NIL
			, null // no internal link: createAndSetClientCommand()
			, false // not declares as internal table column
		);
		columnValueList.add(cv_counterColumn);

		// The event name becomes an internal link only when a navigation URL could be built;
		// otherwise it is shown without a link.
		cv_nameColumn = new ColumnValue(
			(byte) 1
			, new Data[] {Text.valueOf("Geschäftsvorfall")}  // formal columntitle for CommonColumn only.
			, "beColumn", "beRow"
			, false  // not declares as static to be displayed in all columns/rows
			, businessEvent.getNameData() // columnValue
			, Symbol.NIL
			, navUrl 
			, navUrl != null // declares as internal table column
		);
		columnValueList.add(cv_nameColumn);

		cv_oidColumn = new ColumnValue(
			(byte) 1
			, new Data[] {Text.valueOf("OID")}  // formal columntitle for CommonColumn only.
			, "oidColumn", "oidRow"
			, false  // not declares as static to be displayed in all columns/rows
			, Long.valueOf(businessEvent.getObjectID()) // columnValue
			, Symbol.NIL
			, null // no internal link: createAndSetClientCommand()
			, false // not declares as internal table column
		);
		columnValueList.add(cv_oidColumn);
		
		ColumnValue[] columnValue = new ColumnValue[columnValueList.size()];
		columnValue = columnValueList.toArray(columnValue);

		handler.addColumnValues(columnValue);
	}
	
	/**
	 * Colour by entry count: below 5000 is green, 5000 to 9999 is yellow, and 10000 or more is
	 * red. For example, 7500 entries give a yellow bullet.
	 */
	private Symbol bulletForCount(int count) {
		if(count < 5000) {
			return Symbol.BULLET_GREEN_16;
		} else if (count < 10000) {
			return Symbol.BULLET_YELLOW_16;
		} else {
			return Symbol.BULLET_RED_16;
		}
	}
	
	/**
	 * Any exception while building the navigation point gives null, so the row still appears, just
	 * without a link.
	 */
	private String navigationUrl(BusinessEvent businessEvent) {
		try {
			InternalNavigationPoint navigationPoint = businessEvent.createNavigationPoint();
			return navigationPoint != null ? navigationPoint.getInternalURL().toString() : null;
		} catch (Exception e) {
			return null;
		}
	}
	
}
