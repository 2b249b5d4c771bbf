/*
 * Keeps a selected period in its persistent string form and rebuilds it through PeriodFactory
 * whenever months, a range or a container are requested. The XML form carries that string under
 * monthRange together with the SELECTED_PERIOD configuration type. The XML constructor reads the
 * string back unchanged.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.shared.biintegration.PeriodConfigurationContainer;
import com.calnolio.summa.shared.biintegration.PeriodConfigurationType;
import com.calnolio.summa.shared.biintegration.SelectedPeriodConfigurationContainer;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * This class can be used for storing a selected month range period configuration.
 * It always returns all the months contained in its MonthRange.
 */
@SuppressWarnings("unused")
public class SelectMonthRangeConfiguration extends DefaultPersistentObject implements PeriodConfiguration, DefaultObjectGraphMember {

    /** To persist the MonthRange of this period configuration. */
    private String monthRange;

    public SelectMonthRangeConfiguration(Period period) {
        // The string is stored rather than the period, so every getter parses it again.
        this.monthRange = period.makePersistent();
    }

    public SelectMonthRangeConfiguration(LNElement elem) {
        this.monthRange = XMLUtil.getString(elem, "monthRange");
    }

    @Override
    public Month[] getAllMonths() {
        return getMonthRange().toArray();
    }

    public MonthRange getMonthRange() {
        // Whatever kind of period the string encodes is converted to a month range, so
        // getAllMonths lists each month that the range covers.
        return PeriodFactory.createPeriod(monthRange).toMonthRange();
    }

    @Override
    public PeriodConfigurationContainer getPeriodConfigurationContainer() {
        // Hands over the parsed period itself, not the month range derived from it.
        return new SelectedPeriodConfigurationContainer(PeriodFactory.createPeriod(monthRange));
    }

    @Override
    public void kill() {
        // nothing to do here
    }

    @Override
    public PeriodConfiguration createCopy() {
        // Copies through the month range, so the copy stores the range's persistent string, which
        // can differ from this instance's string when the stored period was not a month range.
        return new SelectMonthRangeConfiguration(getMonthRange());
    }

    @Override
    public LNElement getXMLElement(String tag) {
        LNElement elem = new LNElement(tag);
        elem.setAttribute(
                "periodConfigurationType",
                XMLUtil.toString(PeriodConfigurationType.SELECTED_PERIOD.name()));
        elem.setAttribute("monthRange", XMLUtil.toString(monthRange));

        return elem;
    }
}
