/*
 * Keeps the year-to-date begin months used for currency conversion as a persistent set of month
 * integers in Month.toPersistent form, beside a set of InvalidBeginMonth records that pair a month
 * with an INVALID_STATE. The constructors, loadFromElement, timeLevelMonthRangeChanged and
 * updateYearToDateBegin each leave the valid set non-empty by adding the first month of a time
 * level's range when needed. Data comes in from XML or from a YearToDateBeginContainer. It goes
 * out through getYearToDateBeginContainer, getBeginMonths and isBeginMonth, and through
 * getXMLElement, which merges invalid months whose state is not REMOVED into the written
 * YTDBeginMonth list. The ln.imdb blocks expose both classes' fields by index 0 and 1 to the
 * persistence layer.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.YearToDateBeginContainer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import ln.base_data.Data;
import ln.base_util.IteratorUtil;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public final class PersistentYearToDateBeginMonthManager extends DefaultPersistentObject implements DefaultObjectGraphMember {
    /**
     * A new manager starts with exactly one valid begin month, the first month of the actual time
     * level, and no invalid records.
     */
    PersistentYearToDateBeginMonthManager() {
        validBeginMonths = new PersistentHashSet<>();
        invalidBeginMonths = new PersistentHashSet<>();
        validBeginMonths.add(SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getMonthRange().getFirstMonth().toPersistent());
    }

    /**
     * Only valid months are read back from XML, so the invalid set of a loaded manager is empty
     * and isUsedForBooking returns false until it is updated.
     */
    PersistentYearToDateBeginMonthManager(LNElement element) {
        validBeginMonths = new PersistentHashSet<>();
        invalidBeginMonths = new PersistentHashSet<>();
        loadFromElement(element);
    }

    /**
     * Becomes true as soon as any invalid record exists, whatever its state.
     */
    boolean isUsedForBooking() {
        return !invalidBeginMonths.isEmpty();
    }

    /**
     * Builds a new container on every call, turning each stored integer back into a Month through
     * MonthFactory.
     */
    YearToDateBeginContainer getYearToDateBeginContainer() {
        YearToDateBeginContainer container = new YearToDateBeginContainer();
        for (InvalidBeginMonth invalidBeginMonth : invalidBeginMonths) {
            container.addInvalidBeginMonth(invalidBeginMonth.toContainer());
        }
        for (int month : validBeginMonths) {
            container.addValidBeginMonth(MonthFactory.createMonth(month));
        }
        return container;
    }

    /**
     * Drops valid months outside the new range and tracks the earliest valid month seen, including
     * the ones dropped. If none remain, the range's first month is added; otherwise it is added
     * unless that earliest month already equals it. Example: with valid Jan 2023 and Jul 2023 and
     * a new range of Apr 2023 to Mar 2024, Jan is removed, and since the earliest month Jan 2023
     * is not Apr 2023, the result is Jul 2023 and Apr 2023.
     */
    void timeLevelMonthRangeChanged(TimeLevel currTL) {
        Transaction txn = Transaction.current();
        MonthRange monthRange = currTL.getMonthRange();

        Month firstYTDBegin = null;
        for (final Iterator<Integer> it = validBeginMonths.iterator(); it.hasNext();) {
            final Month month = MonthFactory.createMonth(it.next());
            if (firstYTDBegin == null || firstYTDBegin.after(month)) {
                firstYTDBegin = month;
            }
            if (!monthRange.contains(month)) {
                it.remove();
            }
        }
        if (validBeginMonths.isEmpty()) {
            validBeginMonths.add(monthRange.getFirstMonth().toPersistent());
        } else {
            if (firstYTDBegin != null && !firstYTDBegin.equals(monthRange.getFirstMonth())) {
                validBeginMonths.add(monthRange.getFirstMonth().toPersistent());
            }
        }
        // Invalid records are dropped, regardless of state, when they fall outside the range or
        // sit on its first month.
        for (final Iterator<InvalidBeginMonth> it = invalidBeginMonths.iterator(); it.hasNext();) {
            // The month is read through the current transaction's change manager, not from the
            // field directly.
            final Month month = MonthFactory.createMonth((int) it.next().readField(InvalidBeginMonth.monthFieldIndex, txn));
            if (!monthRange.contains(month) || monthRange.getFirstMonth().equals(month)) {
                it.remove();
            }
        }
    }

    /**
     * Both sets are replaced completely. The actual time level's first month is always added
     * again, so the valid set is never empty, and if the container repeats it the set keeps a
     * single copy.
     */
    void updateYearToDateBegin(YearToDateBeginContainer yearToDateBeginContainer) {
        validBeginMonths.clear();
        validBeginMonths.add(SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getMonthRange().getFirstMonth().toPersistent());
        for (final Month m : yearToDateBeginContainer.getValidYTDBeginMonths()) {
            validBeginMonths.add(m.toPersistent());
        }
        invalidBeginMonths.clear();
        // Each container entry becomes a new persistent InvalidBeginMonth carrying the container's
        // state unchanged.
        for (final YearToDateBeginContainer.InvalidBeginMonthContainer m : yearToDateBeginContainer.getInvalidBeginMonths()) {
            invalidBeginMonths.add(new InvalidBeginMonth(m.getMonth().toPersistent(), m.getState()));
        }
    }

    /**
     * Iterates the live valid set and converts each integer lazily; the order follows the set and
     * is not sorted by date.
     */
    Iterator<Month> getBeginMonths() {
        return new IteratorUtil.UnwrapIterator<Month, Integer>(validBeginMonths.iterator()){
            @Override
            public Month unwrap(Integer minimalMonth) {
                return MonthFactory.createMonth(minimalMonth);
            }
        };
    }

    /**
     * Expects the same integer form that Month.toPersistent produces, because that is what the set
     * stores.
     */
    boolean isBeginMonth(int minimalMonth) {
        return validBeginMonths.contains(minimalMonth);
    }

    private void loadFromElement(LNElement element) {
        for (LNElement ytdBegin : element.getChildren("YTDBeginMonth")) {
            validBeginMonths.add(XMLUtil.getInteger(ytdBegin, "month"));
        }
        if (validBeginMonths.isEmpty()) {
            // Used only when the element has no YTDBeginMonth children.
            validBeginMonths.add(SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getMonthRange().getFirstMonth().toPersistent());
        }
    }

    /**
     * Invalid months are written first, in ascending month order, and then every valid month that
     * is not in invalidMonthsToDelete. currYears collects the getMonthOfYear value of each valid
     * month, and addedYears collects the same kind of value for invalid months already written.
     */
    @Override
    public LNElement getXMLElement(String elementName) {
        Transaction txn = Transaction.current();
        LNElement element = new LNElement(elementName);

        // Valid months contained here are not written out
        Set<Integer> invalidMonthsToDelete = new HashSet<>();

        Set<Integer> currYears = new HashSet<>();
        for (Integer validBeginMonth : validBeginMonths) {
            Month month = MonthFactory.createMonth(validBeginMonth);
            currYears.add(month.getMonthOfYear());
        }

        // compareTo looks only at month, so two records with the same month but different states
        // count as one here and only one of them is kept.
        SortedSet<InvalidBeginMonth> invalidMonthsSorted = new TreeSet<>(invalidBeginMonths);


        Set<Integer> addedYears = new HashSet<>();
        SortedSet<Month> validMonthsSorted = new TreeSet<>();
        for (Integer vbm : validBeginMonths) {
            validMonthsSorted.add(MonthFactory.createMonth(vbm));
        }

        Month lastInvalidBM = null;
        for (InvalidBeginMonth month : invalidMonthsSorted) {
            // REMOVED records are never written, and their month also suppresses a valid month
            // with the same integer in the final loop.
            if (month.readField(InvalidBeginMonth.stateFieldIndex, txn) == YearToDateBeginContainer.INVALID_STATE.REMOVED) {
                invalidMonthsToDelete.add((Integer) month.readField(InvalidBeginMonth.monthFieldIndex, txn));
            } else {
                Month monthObject = MonthFactory.createMonth((int) month.readField(InvalidBeginMonth.monthFieldIndex, txn));
                int year = monthObject.getYear();
                int yearOfYear = monthObject.getMonthOfYear();

                boolean validFound = false;

                // Some valid month shares this month of year. If one of them lies in a later year,
                // the invalid month is written and that later valid month is suppressed. Example:
                // invalid Apr 2022 (ADDED) with valid Apr 2023 writes Apr 2022 and skips Apr 2023.
                if (currYears.contains(yearOfYear)) {
                    for (Month month1 : validMonthsSorted) {
                        int yearOfYear1 = month1.getMonthOfYear();
                        int year1 = month1.getYear();


                        // Add the invalid month if a valid month with the same month of year lies in a later year
                        if (monthObject.getMonthOfYear() == yearOfYear1 && year < year1) {
                            invalidMonthsToDelete.add(month1.toPersistent());
                            element.addChild(month.toElement("YTDBeginMonth"));
                            lastInvalidBM = MonthFactory.createMonth((int) month.readField(InvalidBeginMonth.monthFieldIndex, txn));
                            addedYears.add(yearOfYear);
                            validFound = true;
                            break;
                        }
                    }
                    if (!validFound) {
                        // The subset runs from the earliest valid month up to, but not including,
                        // the invalid month, so last() is the latest valid month before it.
                        Month last = validMonthsSorted.subSet(validMonthsSorted.first(), monthObject).last();

                        // The month is written if none has been written yet, or if the last
                        // written invalid month is not after last and last falls in a different
                        // month of year. If the last written invalid month is after last, it is
                        // written only when that earlier month's month of year differs from this
                        // one.
                        if (lastInvalidBM == null || !lastInvalidBM.after(last)) {
                            if (lastInvalidBM == null || last.getMonthOfYear() != yearOfYear) {
                                element.addChild(month.toElement("YTDBeginMonth"));
                                lastInvalidBM = MonthFactory.createMonth((int) month.readField(InvalidBeginMonth.monthFieldIndex, txn));
                                addedYears.add(yearOfYear);
                            }
                        } else if (lastInvalidBM.getMonthOfYear() != yearOfYear) {
                            element.addChild(month.toElement("YTDBeginMonth"));
                            lastInvalidBM = MonthFactory.createMonth((int) month.readField(InvalidBeginMonth.monthFieldIndex, txn));
                            addedYears.add(yearOfYear);
                        }
                    }
                } else {
                    // No valid month shares this month of year, so only the first invalid month
                    // for each month of year is written. Example: ADDED Feb 2022 and Feb 2023 with
                    // no valid February writes only Feb 2022.
                    if (!addedYears.contains(yearOfYear)) {
                        addedYears.add(yearOfYear);
                        element.addChild(month.toElement("YTDBeginMonth"));
                        lastInvalidBM = MonthFactory.createMonth((int) month.readField(InvalidBeginMonth.monthFieldIndex, txn));
                    }
                }
            }
        }

        // Valid months are written with only a month attribute, the same shape that
        // loadFromElement reads back.
        for (Integer currMonth : validBeginMonths) {
            if (!invalidMonthsToDelete.contains(currMonth)) {
                LNElement validMonthElement = new LNElement("YTDBeginMonth");
                validMonthElement.setAttribute("month", XMLUtil.toString(currMonth));
                element.addChild(validMonthElement);
            }
        }
        return element;
    }

    /**
     * Pairs a month integer with an INVALID_STATE. equals and hashCode use both fields, but the
     * ordering uses month alone.
     */
    @Persistent
    public static final class InvalidBeginMonth extends DefaultPersistentObject implements Comparable, DefaultObjectGraphMember {
        InvalidBeginMonth(int month, YearToDateBeginContainer.INVALID_STATE state) {
            this.month = month;
            this.state = state;
        }

        @Override
        @SuppressWarnings("RedundantIfStatement")
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            InvalidBeginMonth that = (InvalidBeginMonth) o;

            if (month != that.month) return false;
            if (state != that.state) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = month;
            result = 31 * result + (state != null ? state.hashCode() : 0);
            return result;
        }

        YearToDateBeginContainer.InvalidBeginMonthContainer toContainer() {
            return new YearToDateBeginContainer.InvalidBeginMonthContainer(MonthFactory.createMonth(month), state);
        }

        /**
         * The assertion admits only ADDED records; getXMLElement filters out REMOVED ones before
         * calling this. Only the month is written, and the state is lost on output.
         */
        LNElement toElement(String elementName) {
            assert (state == YearToDateBeginContainer.INVALID_STATE.ADDED);
            LNElement element = new LNElement(elementName);
            element.setAttribute("month", XMLUtil.toString(month));
            return element;
        }

        /**
         * Ordering compares the month integers alone, so sorted collections put records in
         * chronological month order.
         */
        public int compareTo(InvalidBeginMonth o) {
            return Integer.compare(month, o.month);
        }

        @Override
        public int compareTo(Object o) {
            return compareTo((InvalidBeginMonth) o);
        }

        // Attention: when adding fields also adapt the Unused field below
        private int month;
        private YearToDateBeginContainer.INVALID_STATE state;

        /**
         * These indices match the case labels of the ln.imdb accessors below and are what
         * getXMLElement passes to readField.
         */
        private static int monthFieldIndex = 0;
        private static int stateFieldIndex = 1;
        /**
         * Evaluates to 2, one above the highest field index and equal to _ln_getFieldCount.
         */
        private static int unusedFieldIndex = monthFieldIndex + 2; // index of highest field + 1

        /*%x ln.imdb-start%*/
        public Object _ln_getFieldValue(int index) {
            switch (index) {
                case 0:
                    return month;
                case 1:
                    return state;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }

        public void _ln_setFieldValue(int index, Object value) {
            switch (index) {
                case 0:
                    month = (Integer) value;
                    return;
                case 1:
                    state = (YearToDateBeginContainer.INVALID_STATE) value;
                    return;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }

        @Override
        public int _ln_getFieldCount() {
            return 2;
        }

        public String _ln_getFieldName(int index) {
            switch (index) {
                case 0:
                    return "month";
                case 1:
                    return "state";
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }

        public boolean _ln_isSwappedField(int index) {
            switch (index) {
                case 0:
                    return false;
                case 1:
                    return false;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }

        /**
         * Field indices pass through unchanged (index + 0), while the swap accessors below shift
         * theirs by the superclass field count.
         */
        private Object readField(int index, Transaction transaction) {
            return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
        }

        private void writeField(Object value, int index, Transaction transaction) {
            _ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
        }

        private Object readSwapField(int index, Transaction transaction) {
            return transaction.readSwapData(this, index + super._ln_getFieldCount());
        }

        private void writeSwapField(Object value, int index, Transaction transaction) {
            transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
        }

        public InvalidBeginMonth(LogConstructorElement element) {super(element);}
        public InvalidBeginMonth(InstanceConstructorElement element) {super(element);}
        /*%x ln.imdb-end%*/
    }

    // Attention: when adding fields also adapt the Unused field below
    private PersistentSet<Integer> validBeginMonths;
    private PersistentSet<InvalidBeginMonth> invalidBeginMonths;

    /**
     * Index 0 maps to validBeginMonths and 1 to invalidBeginMonths in the ln.imdb switch
     * statements.
     */
    private static int validMonthFieldIndex = 0;
    private static int invalidMonthFieldIndex = 1;
    /**
     * One above the highest field index, matching _ln_getFieldCount.
     */
    private static int unusedFieldIndex = 2;

    /*%x ln.imdb-start%*/
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return validBeginMonths;
            case 1:
                return invalidBeginMonths;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                validBeginMonths = (PersistentSet) value;
                return;
            case 1:
                invalidBeginMonths = (PersistentSet) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 2;
    }

    /**
     * The reported names are validYTDBeginMonths and invalidYTDBeginMonths, not the Java field
     * names.
     */
    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "validYTDBeginMonths";
            case 1:
                return "invalidYTDBeginMonths";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
    }

    private Object readSwapField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    public PersistentYearToDateBeginMonthManager(LogConstructorElement element) {super(element);}
    public PersistentYearToDateBeginMonthManager(InstanceConstructorElement element) {super(element);}
    /*%x ln.imdb-end%*/
}
