/*
 * Keeps per-month end, average and year-to-date currency rates for one time level of a currency
 * conversion, with 1.0 as the implied rate of any month not stored. Instances built from scratch
 * or from XML register themselves with their PersistentCurrencyConversion. That owner reads rates
 * through the getters and drives edits through synchronizeRates, applyRates, the adjust methods
 * and createCopyFor. applyRates writes values via setRates and records previous values on the
 * RateChangeContextInitiator. It then checks write permission and the audit trail and emits a
 * change event. State is persisted both as XML and through the indexed _ln_ field accessors.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.changeevent.util.parameter.MonthParameter;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.RateChangeContextInitiator;
import com.calnolio.summa.database.model.changeevent.util.parameter.DurationRateParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.InstantRateParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.YTDRateParameter;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CurrencyRateContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent holder of three RatesMap instances tied to one TimeLevel; the field positions used by
 * the _ln_ accessors must stay in step with the static index constants further down.
 */
@Persistent
public class PersistentConversionRates
        extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Rates at the end of each month; synchronizeRates writes this map's first month on every
     * call.
     */
    private RatesMap endRates;
    /**
     * Average rates over each month.
     */
    private RatesMap averageRates;
    /**
     * Year-to-date rates; when the XML has no such child, they stay at the 1.0 default.
     */
    private RatesMap yearToDateRates;
    /**
     * Level whose month range bounds what is loaded, exported as arrays and kept by
     * adjustToMonthRange.
     */
    private TimeLevel timeLevel;
    /**
     * Owner that this object registers with, and that supplies the rates of other time levels.
     */
    private PersistentCurrencyConversion currencyConversion;

    /**
     * Starts with empty maps, so every month reads as 1.0, and registers with the owner under
     * timeLevel; createCopyFor relies on this registration, as it keeps no reference to the object
     * it builds.
     */
    PersistentConversionRates(PersistentCurrencyConversion currencyConversion, TimeLevel timeLevel) {
        endRates = new RatesMap();
        averageRates = new RatesMap();
        yearToDateRates = new RatesMap();
        this.timeLevel = timeLevel;
        this.currencyConversion = currencyConversion;

        currencyConversion.putRates(timeLevel, this);
    }

    /**
     * Registers first, then fills the maps from XML; only months inside the level's range are
     * loaded, so rates outside it are dropped on load.
     */
    PersistentConversionRates(PersistentCurrencyConversion currencyConversion, TimeLevel timeLevel, LNElement xml) {
        endRates = new RatesMap();
        averageRates = new RatesMap();
        yearToDateRates = new RatesMap();
        this.timeLevel = timeLevel;
        this.currencyConversion = currencyConversion;

        currencyConversion.putRates(timeLevel, this);
        loadFromXml(xml);
    }

    /**
     * Aligns this level with the actual (master) time level. The first month's end rate is the
     * master's own rate if its range holds that month, the master's last end rate if the master
     * ends earlier, and otherwise 1.0. Example: the master covers Jan–Dec and this level starts
     * the following March, so March gets the master's December end rate.
     */
    void synchronizeRates(boolean preserveMonths, RateChangeContextInitiator contextInitiator) {
        TimeLevel masterTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
        MonthRange masterMonthRange = masterTimeLevel.getMonthRange();

        MonthRange thisRange = timeLevel.getMonthRange();
        Month firstMonth = thisRange.getFirstMonth();

        double masterRate;
        if (masterMonthRange.contains(firstMonth)) {
            masterRate = currencyConversion.getEndRate(masterTimeLevel, firstMonth);
        } else if (masterMonthRange.getLastMonth().before(firstMonth)) {
            masterRate = currencyConversion.getEndRate(masterTimeLevel, masterMonthRange.getLastMonth());
        } else {
            masterRate = 1;
        }

        // putRate returns null when the value did not change, else the previous value. Without
        // preserveMonths, a changed previous rate is reported; otherwise, when a context is given
        // and this is a planning level, the first month is reported with the rate now stored.
        Double oldRate = endRates.putRate(firstMonth, masterRate);
        if (!preserveMonths && oldRate != null) {
            contextInitiator.addEndRateChange(firstMonth, oldRate);
        } else if (contextInitiator != null && this.timeLevel instanceof PlanningTimeLevel) {
            contextInitiator.addEndRateChange(firstMonth, endRates.getRate(firstMonth));
        }

        // Starts at index 1 because the first month was handled above; months outside the master
        // range keep their rates, and year-to-date comes from the owner's getter that takes no
        // level.
        if (preserveMonths) {
            for (int i = 1; i < thisRange.getMonthCount(); i++) {
                Month month = thisRange.getMonthAt(i);
                if (masterMonthRange.contains(month)) {
                    storeRates(month,
                            currencyConversion.getEndRate(masterTimeLevel, month),
                            currencyConversion.getAverageRate(masterTimeLevel, month),
                            currencyConversion.getYearToDateRate(month));
                }
            }
        }
    }

    /**
     * Stored end rate of the month, or 1.0 when none is stored; the other two getters use the same
     * default.
     */
    double getEndRate(Month month) {
        return endRates.getRate(month);
    }

    /**
     * Dense array starting at the level's first month; see RatesMap.toArray for its length and for
     * an empty map giving a zero-length array.
     */
    double[] getEndRates() {
        return endRates.toArray(timeLevel);
    }

    double getAverageRate(Month month) {
        return averageRates.getRate(month);
    }

    double[] getAverageRates() {
        return averageRates.toArray(timeLevel);
    }

    double getYearToDateRate(Month month) {
        return yearToDateRates.getRate(month);
    }

    double[] getYearToDateRates() {
        return yearToDateRates.toArray(timeLevel);
    }

    /**
     * Fills a container with all three rates for every month of the level's range, so default
     * months appear with an explicit 1.0 instead of being left out.
     */
    CurrencyRateContainer createRateContainer(TimeLevelTreeDataNode timeLevelDataNode) {
        CurrencyRateContainer rateContainer = new CurrencyRateContainer(timeLevelDataNode);
        for (Iterator iterator = timeLevel.getMonthRange().iterator(); iterator.hasNext();) {
            Month m = (Month) iterator.next();
            rateContainer.setEndRate(m, getEndRate(m));
            rateContainer.setAverageRate(m, getAverageRate(m));
            rateContainer.setYearToDateRate(m, getYearToDateRate(m));
        }
        return rateContainer;
    }

    /**
     * Applies each month of the container in turn; if applyRates throws for one month, the months
     * handled before it have already been written.
     */
    void updateRates(CurrencyRateContainer container, RateChangeContextInitiator contextInitiator) {
        for (Month month : container.getMonths()) {
            applyRates(container.getEndRate(month), container.getAverageRate(month), container.getYearToDateRate(month),
                    contextInitiator, month);
        }
    }

    /**
     * A null rate leaves that kind of rate unchanged. When setRates reports no change, the method
     * returns before any permission or audit check and creates no event.
     */
    void applyRates(Double endRate, Double averageRate, @Nullable Double yearToDateRate,
                    RateChangeContextInitiator contextInitiator, Month month) {

        if (!setRates(endRate, averageRate, yearToDateRate, contextInitiator, month)) {
            return;
        }

        // Levels are compared by object ID; the result picks the permission message and decides
        // whether a year-to-date parameter goes into the event.
        TimeLevel masterTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
        boolean isMaster = masterTimeLevel.getObjectID() == timeLevel.getObjectID();

        // Throws IllegalUserActionException when the caller lacks the access permission created
        // for this level with the flag true; the message names the actual level or, for planning
        // levels, puts the level name in place of %1.
        if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(timeLevel.getObjectID(), true))) {
            UIText message = UIText
                    .iif(isMaster)
                    .thenDE("Sie besitzen nicht die Schreibberechtigung für die Ist-Datenebene!")
                    .otherwise("Sie besitzen nicht die Schreibberechtigung für die Plan-Datenebene '%1'!")
                    .param("%1", (Data) timeLevel.getName_2())
                    .build();
            throw new IllegalUserActionException(message);
        }

        // May also reject the change by throwing, based on the owner, the month and the level.
        SummaRoot.current().getAuditTrailManager().validateConversionRateChangeThrowIllegalUserActionException(
                currencyConversion, month, timeLevel);

        // The month parameter always comes first; each rate parameter is added only when that rate
        // was given.
        List<ChangeEventParameter> parameters = new ArrayList<>();
        parameters.add(new MonthParameter(month));
        if (averageRate != null) {
            parameters.add(new DurationRateParameter(averageRate));
        }
        if (endRate != null) {
            parameters.add(new InstantRateParameter(endRate));
        }
        // Year-to-date changes are recorded in the event only for the actual time level.
        if (yearToDateRate != null && isMaster) {
            parameters.add(new YTDRateParameter(yearToDateRate));
        }

        // Event type 1007 is raised on the owner, with this level's object ID as its context.
        ChangeEventService.get().create(currencyConversion,
                new ChangeEventContextProvider.Adapter(timeLevel.getObjectID()),
                1007,
                parameters.toArray(new ChangeEventParameter[parameters.size()]));

    }

    /**
     * Drops stored rates of months outside the level's current range from all three maps, and
     * schedules at most one model edit event on the owner when any were dropped.
     */
    void adjustToMonthRange() {
        MonthRange validRange = timeLevel.getMonthRange();

        boolean modelEditPending = false;

        if (endRates.removeOutOfRange(validRange)) {
            modelEditPending = true;
        }
        // removeOutOfRange is the left operand, so it runs even when an earlier map already
        // changed; swapping the operands would leave this map unpruned.
        if (averageRates.removeOutOfRange(validRange) || modelEditPending) {
            modelEditPending = true;
        }
        if (yearToDateRates.removeOutOfRange(validRange) || modelEditPending) {
            modelEditPending = true;
        }
        if (modelEditPending) {
            currencyConversion.scheduleModelEditEvent();
        }
    }

    /** The range now starts before the old first month: the new first month takes that month's rates. */
    void adjustFirstMonth(Month oldFirstMonth) {
        // Example: the old range started in April and the new one in January, so January takes
        // April's three rates while April keeps its own. Nothing happens if the first month is
        // unchanged.
        Month firstMonth = timeLevel.getMonthRange().getFirstMonth();
        if (!firstMonth.equals(oldFirstMonth)) {
            storeRates(firstMonth, getEndRate(oldFirstMonth), getAverageRate(oldFirstMonth), getYearToDateRate(oldFirstMonth));
            currencyConversion.scheduleModelEditEvent();
        }
    }

    /**
     * Builds rates for another level only when that level has a range and it overlaps this one;
     * the new object registers itself with the owner in its constructor.
     */
    void createCopyFor(TimeLevel newTimeLevel) {
        MonthRange thisRange = timeLevel.getMonthRange();
        MonthRange newRange = newTimeLevel.getMonthRange();

        if (newRange == null || !thisRange.intersects(newRange)) {
            return;
        }

        // Only months in the overlap are copied, and storing 1.0 adds no entry. Example: this
        // level Jan–Dec and the new level July to the next June, so July through December are
        // copied.
        PersistentConversionRates newRates = new PersistentConversionRates(currencyConversion, newTimeLevel);
        for (Iterator iterator = thisRange.getInterSection(newRange).iterator(); iterator.hasNext();) {
            Month m = (Month) iterator.next();
            newRates.storeRates(m,
                    endRates.getRate(m),
                    averageRates.getRate(m),
                    yearToDateRates.getRate(m));
        }
    }

    /**
     * Writes all three rates without change tracking, permission checks or events.
     */
    void setMonthRates(Month month, double endRate, double averageRate, double yearToDateRate) {
        storeRates(month, endRate, averageRate, yearToDateRate);
    }

    /**
     * Because 1.0 is the implied rate, this removes any stored entry for the month in all three
     * maps.
     */
    void setDefaultRates(Month month){
        double rate = 1.0;
        storeRates(month, rate, rate, rate);
    }

    /**
     * Unlike setRates, it reports nothing to a context.
     */
    private void storeRates(Month month, double endRate, double averageRate, double yearToDateRate) {
        endRates.putRate(month, endRate);
        averageRates.putRate(month, averageRate);
        yearToDateRates.putRate(month, yearToDateRate);
    }

    /**
     * Returns true when at least one of the given rates differed from the stored one. Each changed
     * rate's previous value goes to the context, so contextInitiator must be non-null whenever a
     * change can occur; null rates are skipped.
     */
    boolean setRates(Double endRate, Double averageRate, Double yearToDateRate,
                                     RateChangeContextInitiator contextInitiator, Month month) {
        boolean rateRemoved = false;

        if (endRate != null) {
            Double oldRate = endRates.putRate(month, endRate);
            if (oldRate != null) {
                rateRemoved = true;
                contextInitiator.addEndRateChange(month, oldRate);
            }
        }
        if (averageRate != null) {
            Double oldRate = averageRates.putRate(month, averageRate);
            if (oldRate != null) {
                rateRemoved = true;
                contextInitiator.addAverageRateChange(month, oldRate);
            }
        }
        if (yearToDateRate != null) {
            Double oldRate = yearToDateRates.putRate(month, yearToDateRate);
            if (oldRate != null) {
                rateRemoved = true;
                contextInitiator.addYearToDateRateChange(month, oldRate);
            }
        }

        return rateRemoved;
    }

    /**
     * Writes the level's object ID and one child per rate kind; only stored entries are written,
     * so months at 1.0 have no Rate element.
     */
    @Override
    protected LNElement getXMLElement(String name) {
        LNElement xml = new LNElement(name);
        xml.setAttribute("timeLevelOID", XMLUtil.toString(timeLevel.getObjectID()));
        xml.addChild(endRates.toXml("EndRates"));
        xml.addChild(averageRates.toXml("AverageRates"));
        xml.addChild(yearToDateRates.toXml("YearToDateRates"));
        return xml;
    }

    /**
     * EndRates and AverageRates children are read unconditionally; a missing YearToDateRates child
     * leaves all year-to-date rates at 1.0.
     */
    private void loadFromXml(LNElement xml) {
        endRates.loadFromXml(xml.getChild("EndRates"), timeLevel.getMonthRange());
        averageRates.loadFromXml(xml.getChild("AverageRates"), timeLevel.getMonthRange());
        LNElement ytdRatesXML = xml.getChild("YearToDateRates");
        if (ytdRatesXML != null) {
            yearToDateRates.loadFromXml(xml.getChild("YearToDateRates"), timeLevel.getMonthRange());
        }
    }

    /**
     * Positions used by the _ln_ accessors; they match the switch cases, and unusedIndex equals
     * the field count of 5.
     */
    private static int endRatesIndex = 0;
    private static int averageRatesIndex = 1;
    private static int yearToDateRatesIndex = 2;
    private static int timeLevelIndex = 3;
    private static int currencyConversionIndex = 4;
    private static int unusedIndex = 5;

    /**
     * Returns the field at a store index from 0 to 4, as in the constants above, and throws
     * IllegalStateException for any other index; the setter, name and swap methods use the same
     * numbering.
     */
    public Object _ln_getFieldValue(int index) {
        Object value;
        switch(index) {
            case 0:
                value = this.endRates;
                break;
            case 1:
                value = this.averageRates;
                break;
            case 2:
                value = this.yearToDateRates;
                break;
            case 3:
                value = this.timeLevel;
                break;
            case 4:
                value = this.currencyConversion;
                break;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
        return value;
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch(index) {
            case 0:
                this.endRates = (RatesMap)value;
                break;
            case 1:
                this.averageRates = (RatesMap)value;
                break;
            case 2:
                this.yearToDateRates = (RatesMap)value;
                break;
            case 3:
                this.timeLevel = (TimeLevel)value;
                break;
            case 4:
                this.currencyConversion = (PersistentCurrencyConversion)value;
                break;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Must match the number of cases in the accessor switches.
     */
    @Override
    public int _ln_getFieldCount() {
        return 5;
    }

    public String _ln_getFieldName(int index) {
        String fieldName;
        switch(index) {
            case 0:
                fieldName = "endRates";
                break;
            case 1:
                fieldName = "averageRates";
                break;
            case 2:
                fieldName = "yearToDatedRates";
                break;
            case 3:
                fieldName = "timeLevel";
                break;
            case 4:
                fieldName = "currencyConversion";
                break;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
        return fieldName;
    }

    /**
     * No field is swapped, so every valid index returns false.
     */
    public boolean _ln_isSwappedField(int index) {
        boolean isSwapped;
        switch(index) {
            case 0:
                isSwapped = false;
                break;
            case 1:
                isSwapped = false;
                break;
            case 2:
                isSwapped = false;
                break;
            case 3:
                isSwapped = false;
                break;
            case 4:
                isSwapped = false;
                break;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
        return isSwapped;
    }

    /**
     * Reads a field through the change manager of the given transaction; the offset added to the
     * index is zero.
     */
    private Object getTransactionalFieldValue(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void setTransactionalFieldValue(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
    }

    /**
     * Swap data is addressed after the superclass's fields, so the index is shifted by the
     * superclass field count.
     */
    private Object readSwappedFieldValue(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedFieldValue(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Store constructors; they only delegate to the superclass.
     */
    public PersistentConversionRates(LogConstructorElement element) {
        super(element);
    }

    public PersistentConversionRates(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Sparse month-to-rate map in which an absent month means a rate of 1.0; keys are the Integer
     * form from Month.toPersistent, turned back into months with MonthFactory.createMonth.
     */
    @Persistent
    public static class RatesMap extends DefaultPersistentObject implements DefaultObjectGraphMember {

        /**
         * Through putRate it only ever gains rates other than 1.0, since storing 1.0 removes the
         * entry.
         */
        private PersistentMap<Integer, Double> rates;

        private static int ratesIndex = 0;
        private static int unusedIndex = 1;

        protected RatesMap() {
            rates = new PersistentHashMap();
        }

        /**
         * Returns null when the new rate equals the current one by Double.compare, else the
         * previous rate, which is 1.0 if none was stored, so a non-null result means a change.
         * Example: with 1.2 stored and 1.0 given, the entry is removed and 1.2 is returned.
         */
        private Double putRate(Month month, double rate) {
            double oldRate = getRate(month);

            if (Double.compare(rate, oldRate) == 0) {
                return null;
            } else if (Double.compare(rate, 1.0d) == 0) {
                rates.remove(month.toPersistent());
            } else {
                rates.put(month.toPersistent(), rate);
            }
            return oldRate;
        }

        /**
         * A missing entry reads as 1.0.
         */
        private double getRate(Month month) {
            Double rate = rates.get(month.toPersistent());
            return rate != null ? rate : 1.0;
        }

        /**
         * Holds the rates from the level's first month up to the last stored month, plus one extra
         * slot unless that month is the level's last month; slot i holds the rate of
         * firstMonth.createMonth(i). An empty map yields a zero-length array, not one filled with
         * 1.0.
         */
        private double[] toArray(TimeLevel timeLevel) {
            if (rates.isEmpty()) {
                return new double[0];
            }

            Month firstMonth = timeLevel.getMonthRange().getFirstMonth();
            // The TreeSet sorts the stored months, so last() gives the latest one.
            SortedSet<Month> orderedMonths = new TreeSet<>();
            for (Integer month : rates.keySet()) {
                orderedMonths.add(MonthFactory.createMonth(month.intValue()));
            }
            Month lastMonth = orderedMonths.last();
            double[] ratesArray;
            // Example: if lastMonth.subtract(firstMonth) is 2, the array has 3 slots when the last
            // stored month ends the range and 4 otherwise.
            if (lastMonth.equals(timeLevel.getMonthRange().getLastMonth())) {
                ratesArray = new double[(lastMonth.subtract(firstMonth)) + 1];
            } else {
                // one extra slot for the month after the last stored rate
                ratesArray = new double[(lastMonth.subtract(firstMonth)) + 2];
            }

            for (int i = 0; i < ratesArray.length; ++i) {
                ratesArray[i] = getRate(firstMonth.createMonth(i));
            }

            return ratesArray;
        }

        /**
         * Iterates over a copy of the key set so that entries can be removed from the map during
         * the loop; returns true when anything was removed.
         */
        private boolean removeOutOfRange(MonthRange validRange) {
            boolean monthsRemoved = false;
            Set<Integer> months = new HashSet<>(rates.keySet());
            for (Integer month : months) {
                if (!validRange.contains(MonthFactory.createMonth(month.intValue()))) {
                    rates.remove(month);
                    monthsRemoved = true;
                }
            }
            return monthsRemoved;
        }

        /**
         * Writes one Rate element per stored entry, with its Integer month key and its rate, in
         * the map's iteration order.
         */
        private LNElement toXml(String name) {
            LNElement xml = new LNElement(name);
            for (Map.Entry<Integer, Double> rate : rates.entrySet()) {
                LNElement rateChild = new LNElement("Rate");
                rateChild.setAttribute("month", XMLUtil.toString(rate.getKey().intValue()));
                rateChild.setAttribute("doubleRate", XMLUtil.toString(rate.getValue().doubleValue()));
                xml.addChild(rateChild);
            }
            return xml;
        }

        /**
         * Months outside newMonthRange are ignored; loading goes through putRate, so a 1.0 rate in
         * the XML stores nothing.
         */
        private void loadFromXml(LNElement xml, MonthRange newMonthRange) {
            for (LNElement child : xml.getChildren("Rate")) {
                Month month = MonthFactory.createMonth(XMLUtil.getInteger(child, "month"));
                if (newMonthRange.contains(month)) {
                    putRate(month, XMLUtil.getDouble(child, "doubleRate"));
                }
            }
        }

        /**
         * Single store field at index 0; other indexes throw.
         */
        public Object _ln_getFieldValue(int index) {
            Object value;
            switch(index) {
                case 0:
                    value = this.rates;
                    break;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
            return value;
        }

        public void _ln_setFieldValue(int index, Object value) {
            switch(index) {
                case 0:
                    this.rates = (PersistentMap)value;
                    break;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }

        @Override
        public int _ln_getFieldCount() {
            return 1;
        }

        public String _ln_getFieldName(int index) {
            String fieldName;
            switch(index) {
                case 0:
                    fieldName = "ratesMap";
                    break;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
            return fieldName;
        }

        public boolean _ln_isSwappedField(int index) {
            boolean isSwapped;
            switch(index) {
                case 0:
                    isSwapped = false;
                    break;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
            return isSwapped;
        }

        private Object getTransactionalFieldValue(int index, Transaction transaction) {
            return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
        }

        private void setTransactionalFieldValue(Object value, int index, Transaction transaction) {
            _ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
        }

        /**
         * Shifted by the superclass field count, as in the outer class.
         */
        private Object readSwappedFieldValue(int index, Transaction transaction) {
            return transaction.readSwapData(this, index + super._ln_getFieldCount());
        }

        private void writeSwappedFieldValue(Object value, int index, Transaction transaction) {
            transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
        }

        /**
         * Store constructors that only delegate to the superclass.
         */
        public RatesMap(LogConstructorElement element) {
            super(element);
        }

        public RatesMap(InstanceConstructorElement element) {
            super(element);
        }

    }

}
