/*
 * Models a period configuration that covers every month of all time levels. The month range is
 * computed from the time level model on each call rather than stored.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.biintegration.AllPeriodConfigurationContainer;
import com.calnolio.summa.shared.biintegration.PeriodConfigurationContainer;
import com.calnolio.summa.shared.biintegration.PeriodConfigurationType;

import java.util.Iterator;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/** This Class models a Period Configuration which contains <B>all</B><I>Month</I>s of all Timelevels
 * 
 */
public class AllTimeLevelPeriodConfiguration
		extends DefaultPersistentObject
		implements PeriodConfiguration, DefaultObjectGraphMember {

	private static int	counter	= 0;

	public AllTimeLevelPeriodConfiguration()
	{
		super();
	}

	@Override
	public Month[] getAllMonths() {
		// The range starts at the actual time level's first month; only its end is widened.
		MonthRange timelevelRange = SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getMonthRange();
		Month firstMonth = timelevelRange.getFirstMonth();
		Month lastMonth = timelevelRange.getLastMonth();
		// Extends the end to the latest last month among the iterated levels. Example: if the
		// actual level spans months 1 to 12 and another level ends at month 24, the result spans
		// months 1 to 24.
		for (Iterator<TimeLevel> itTl = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(true); itTl.hasNext();) {
			TimeLevel timeLevel = itTl.next();
			Month lastTimelevelMonth = timeLevel.getMonthRange().getLastMonth();
			if (lastMonth.compareTo(lastTimelevelMonth) < 0) {
				lastMonth = lastTimelevelMonth;
			}
		}
		return PeriodFactory.createMonthRange(firstMonth, lastMonth).toArray();
	}

	@Override
	public PeriodConfigurationContainer getPeriodConfigurationContainer() {
		return new AllPeriodConfigurationContainer();
	}

	@Override
	public void kill() {
		//nothing todo
	}

	/**
	 * The object holds no configuration state, so a fresh instance serves as the copy.
	 */
	@Override
	public PeriodConfiguration createCopy() {
		return new AllTimeLevelPeriodConfiguration();
	}

	@Override
	public LNElement getXMLElement(String name) {
		LNElement element = new LNElement(name);
		// Only the type is written, because the months are derived from the time level model
		// whenever they are requested.
		element.setAttribute("periodConfigurationType", XMLUtil.toString(PeriodConfigurationType.ALL.name()));
		return element;
	}
	
}
