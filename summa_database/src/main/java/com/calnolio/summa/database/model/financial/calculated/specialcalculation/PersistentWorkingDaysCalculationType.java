/*
 * Produces, for each month of the model's total time range, a running total of working days, and
 * stores the one integer (the type) that selects which holiday codes count. getValueArray walks
 * the months in order: it adds the weekdays counted by countWorkingDays and subtracts holidays
 * that buildHolidayMap collected per calendar year. buildHolidayMap sends every holiday code
 * through findHoliday, which consults isHolidayApplicable and drops dates on a Saturday or Sunday.
 * The type is read and written through the current Transaction's change manager at field index 0,
 * and it round-trips through the XML attribute "type".
 */
package com.calnolio.summa.database.model.financial.calculated.specialcalculation;

import com.calnolio.lisa.time.Day;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.SinglePeriod;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.DefaultValueArray;
import com.calnolio.summa.shared.DelegateValueArray;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.calculatedposition.WorkingDaysCalculationType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * @see WorkingDaysCalculationType
 */
public class PersistentWorkingDaysCalculationType extends PersistentTimeSeriesCalculationType implements
		DefaultObjectGraphMember {

	/**
	 * Backing slot for field index 0, reached only through _ln_getFieldValue and
	 * _ln_setFieldValue; the rest of the class goes through readTypeField and writeTypeField.
	 */
	private int type;

	/**
	 * Rebuilds the instance from XML by writing the "type" attribute into the current transaction.
	 */
	public PersistentWorkingDaysCalculationType(LNElement elem) {
		loadFromElement(elem);
	}

	/**
	 * Copies the type from the serializable form; needs a current Transaction for the write.
	 */
	public PersistentWorkingDaysCalculationType(WorkingDaysCalculationType serializable) {
		super();

		Transaction txn = Transaction.current();

		writeTypeField(serializable.getType(), typeFieldIndex, txn);
	}

	@Override
	public WorkingDaysCalculationType makeSerializable() {
		Transaction txn = Transaction.current();

		// The type is read back as an Integer, so a value must have been written before this is
		// called.
		return new WorkingDaysCalculationType((Integer) readTypeField(typeFieldIndex, txn));
	}

	@Override
	public AccountType getAccountType() {
		// Returns a fixed account type that does not depend on the stored type.
		return DefaultAccountType.createAccountType((byte) 1, (byte) 13, 0);
	}

	@Override
	public ValueArray getValueArray() {
		MonthRange totalMonths = SummaRoot.current().getTimeLevelModel().getTotalTimeLevelMonthRange();

		// Holidays are built once per call for every calendar year the range touches, then looked
		// up month by month.
		Map<Period, Set<Day>> holidays = buildHolidayMap(totalMonths);

		long[] array = new long[totalMonths.getMonthCount()];

		for (int i = 0; i < totalMonths.getMonthCount(); i++) {
			Month m = totalMonths.getMonthAt(i);

			// Starting from the previous month's total makes each entry cumulative; for example,
			// 22 weekdays less 1 holiday gives 21, then 20 weekdays with no holiday gives 41.
			if (i > 0)
				array[i] = array[i - 1];

			array[i] += countWorkingDays(m);

			// Subtract holidays
			{
				// Expects an entry for this month's calendar year, which holds only if
				// buildHolidayMap ran over the same range.
				Set<Day> holidayDays = holidays.get(m.toYear(DeviantYear.calendarYear));
				Iterator<Day> it = holidayDays.iterator();
				while (it.hasNext()) {
					Day day = it.next();
					// A year's set holds dates from every month, so only those inside month m are
					// subtracted here.
					if (m.contains(day))
						array[i]--;
				}
			}
		}

		// The cumulative array is anchored at the range's first month; the other constructor
		// arguments are fixed constants.
		return new DelegateValueArray(new DefaultValueArray(0, array, totalMonths.getFirstMonth(), 0, false, 2, null,
				0), (byte) 23, true);
	}

	@Override
	public boolean isUserDefined() {
		return false;
	}

	/**
	 * Maps each calendar-year period of the range to the weekday holidays that apply to the stored
	 * type in that year.
	 */
	private Map<Period, Set<Day>> buildHolidayMap(MonthRange totalMonths) {
		Map<Period, Set<Day>> result = new HashMap<Period, Set<Day>>();

		for (int i = 0, ii = totalMonths.toYearRange(DeviantYear.calendarYear).getPeriodCount(); i < ii; i++) {
			SinglePeriod period = totalMonths.toYearRange(DeviantYear.calendarYear).getPeriodAt(i);
			// Being a set, it keeps equal Day values once, so two codes that yield the same date
			// are not subtracted twice.
			Set<Day> days = new HashSet<Day>();
			Day day = null;

			// Every code goes through the same filter, so the order of these calls does not change
			// the result.
			day = findHoliday(period, -52);
			if (day != null)
				days.add(day);

			day = findHoliday(period, -48);
			if (day != null)
				days.add(day);

			day = findHoliday(period, -47);
			if (day != null)
				days.add(day);

			day = findHoliday(period, -46);
			if (day != null)
				days.add(day);

			day = findHoliday(period, -2);
			if (day != null)
				days.add(day);

			day = findHoliday(period, -1);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 0);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 1);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 39);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 49);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 50);
			if (day != null)
				days.add(day);

			day = findHoliday(period, -80);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 60);
			if (day != null)
				days.add(day);

			day = findHoliday(period, -70);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10000);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10001);
			if (day != null)
				days.add(day);

			day = findHoliday(period, -10001);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10002);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10003);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10004);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10005);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10006);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10007);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10008);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10009);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10010);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10011);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10012);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10013);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10014);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10015);
			if (day != null)
				days.add(day);

			day = findHoliday(period, -10014);
			if (day != null)
				days.add(day);

			day = findHoliday(period, -10015);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10016);
			if (day != null)
				days.add(day);

			day = findHoliday(period, 10017);
			if (day != null)
				days.add(day);

			// A year whose holidays all fall on weekends or none apply still gets an empty set,
			// which keeps the lookup in getValueArray from failing.
			result.put(period, days);
		}

		return result;
	}

	/**
	 * Returns the date for one holiday code in the period's year, or null when the code does not
	 * apply to this type or the date lands on a weekend.
	 */
	private Day findHoliday(Period period, int dayOfYear) {
		if (isHolidayApplicable(period, dayOfYear)) {
			// The code is passed unchanged to LisaTimeUtil.calcHoliday along with the year of the
			// period's first day.
			Day holidayCandidate = LisaTimeUtil.calcHoliday(period.getFirstDay().getYear(), dayOfYear);

			// if it falls on a Saturday or Sunday don't return it
			if (holidayCandidate.getDayInWeek() == Calendar.SATURDAY)
				return null;
			// Weekend dates are already left out by countWorkingDays, so returning them would
			// subtract those days twice.
			if (holidayCandidate.getDayInWeek() == Calendar.SUNDAY)
				return null;

			return holidayCandidate;
		}

		return null;
	}

	// decides per calculation type (and partly per year) whether the given holiday counts
	private boolean isHolidayApplicable(Period period, int holidayDayOfYear) {

		// Each case that needs the type reads it fresh from the transaction rather than caching
		// it.
		Transaction txn = Transaction.current();

		// Codes -2 through 1 always apply and -52, -48, -47, -46 never do; the remaining codes
		// depend on the stored type and sometimes on the year, and unknown codes fall to false.
		switch (holidayDayOfYear) {
		case -10015:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() == 500;

		case -10014:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() == 500;

		case -10001:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() == 500;

		// With type 500, for example, this code applies while codes 39, 49 and 50 do not.
		case -80:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() == 500;

		case -70:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() == 500;

		case -52:
			return false;

		case -48:
			return false;

		case -47:
			return false;

		case -46:
			return false;

		case -3:
			return false;

		case -2:
			return true;

		case -1:
			return true;

		case 0:
			return true;

		case 1:
			return true;

		case 39:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() != 500;

		case 49:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() != 500;

		case 50:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() != 500;

		case 60: {
			int signature = ((Integer) readTypeField(typeFieldIndex, txn)).intValue();
			return //
			(signature == 200) //
					|| (signature == 103) //
					|| (signature == 104) //
					|| (signature == 106) //
					|| (signature == 109) //
					|| (signature == 111) //
					|| (signature == 114) //
			;
		}

		case 10000:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() == 115;

		case 10001:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() != 500;

		case 10002:
			return false;

		case 10003: {
			int signature = ((Integer) readTypeField(typeFieldIndex, txn)).intValue();
			return //
			(signature == 200) //
					|| (signature == 103) //
					|| (signature == 104) //
					|| (signature == 112) //
			;
		}
		case 10004:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() == 400;

		case 10005: {
			int signature = ((Integer) readTypeField(typeFieldIndex, txn)).intValue();
			return //
			(signature != 300) //
					&& (signature != 400) //
					&& (signature != 500) //
			;
		}
		case 10006:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() == 400;

		case 10007:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() == 300;

		case 10008: {
			int signature = ((Integer) readTypeField(typeFieldIndex, txn)).intValue();
			return //
			(signature == 200) //
					|| (signature == 104) //
					|| (signature == 114) //
			;
		}
		case 10009: {
			int signature = ((Integer) readTypeField(typeFieldIndex, txn)).intValue();
			return //
			(signature != 200) //
					&& (signature != 300) //
					&& (signature != 500) //
					&& (signature != 400) //
			;
		}
		case 10010:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() == 200;

		// This code depends on the year as well as the type: some types qualify in any year, some
		// only from a threshold year on, and the rest only in a single year when getWholeCountry
		// maps the type to 100.
		case 10011: {
			int signature = ((Integer) readTypeField(typeFieldIndex, txn)).intValue();
			int whoseHoliday = WorkingDaysCalculationType.getWholeCountry(signature);
			int year = period.getFirstDay().getYear();
			return //
			(signature == 102) //
					|| (signature == 108) //
					|| (signature == 115) //
					|| (signature == 112) //
					|| (signature == 116) //
					|| (signature == 110) && (year >= 2018) //
					|| (signature == 105) && (year >= 2018) //
					|| (signature == 107) && (year >= 2018) //
					|| (signature == 113) && (year >= 2018) //
					|| (whoseHoliday == 100) && (year == 2017) //
			;
		}
		case 10012: {
			int signature = ((Integer) readTypeField(typeFieldIndex, txn)).intValue();
			return //
			(signature == 200) //
					|| (signature == 103) //
					|| (signature == 104) //
					|| (signature == 109) //
					|| (signature == 111) //
					|| (signature == 114) //
			;
		}
		case 10013:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() == 200;

		case 10014:
			return ((Integer) readTypeField(typeFieldIndex, txn)).intValue() != 500;

		case 10015: {
			int signature = ((Integer) readTypeField(typeFieldIndex, txn)).intValue();
			return //
			(signature != 300) //
					&& (signature != 500) //
			;
		}

		// Applies only to type 101, and only from a threshold year on, judged by the year of the
		// period's first day.
		case 10016: {
			int signature = ((Integer) readTypeField(typeFieldIndex, txn)).intValue();
			return //
			(signature == 101) //
					&& (period.getFirstDay().getYear() >= 2019) //
			;
		}

		// Like the previous code, but limited to a single year for type 101.
		case 10017: {
			int signature = ((Integer) readTypeField(typeFieldIndex, txn)).intValue();
			return //
			(signature == 101) //
					&& (period.getFirstDay().getYear() == 2020) //
			;
		}

		default:
			return false;
		}
	}

	/**
	 * Returns the days of the month minus its Saturdays and Sundays, using Calendar constants
	 * where Sunday is 1 and Saturday is 7.
	 */
	private int countWorkingDays(Month month) {
		int lastDay = month.getLastDayOfMonth();

		// day is the zero-based offset of the first Saturday of the month
		// (first day of week is Sunday); the day after it is a Sunday
		int day = 7 - month.getFirstDay().getDayInWeek();
		int saturdays = 0;
		int sundays = 0;

		// A month that opens on a Sunday has a Sunday at offset 0, before the first Saturday,
		// which the loop never visits.
		if (month.getFirstDay().getDayInWeek() == Calendar.SUNDAY)
			sundays++;

		// For a 30-day month starting Wednesday (4), day begins at 3, and the Saturdays at offsets
		// 3, 10, 17 and 24 each have a Sunday after them, giving 30 - 4 - 4 = 22.
		while (day < lastDay) {
			saturdays++;
			// A Saturday on the last day has no Sunday after it inside the month.
			if (day + 1 < lastDay)
				sundays++;
			day += 7;
		}

		return lastDay - saturdays - sundays;
	}

	@Override
	protected void fillXMLElement(LNElement elem) {
		Transaction txn = Transaction.current();

		// Writes the same "type" attribute that loadFromElement reads back.
		elem.setAttribute("type", XMLUtil.toString(((Integer) readTypeField(typeFieldIndex, txn)).intValue()));
	}

	@Override
	public void removeFromIndex() {
	}

	private void loadFromElement(LNElement elem) {
		Transaction txn = Transaction.current();

		writeTypeField(XMLUtil.getInteger(elem, "type"), typeFieldIndex, txn);
	}

	/**
	 * Index 0 matches the single case handled by the _ln_ field accessors below.
	 */
	private static int typeFieldIndex = 0;
	private static int spareFieldIndex = 1;

	/**
	 * Reads go through the transaction's change manager, not the plain type field, so they see the
	 * value as the transaction sees it.
	 */
	private Object readTypeField(int loc, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, loc, txn);
	}

	private void writeTypeField(Object newValue, int loc, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, loc, newValue, txn);
	}

	/**
	 * Swap slots are numbered after the superclass's fields, so local index 0 becomes the
	 * superclass field count.
	 */
	private Object readSwapField(int loc, Transaction txn) {
		return txn.readSwapData(this, loc + super._ln_getFieldCount());
	}

	private void writeSwapField(Object newValue, int loc, Transaction txn) {
		txn.writeSwapData(this, loc + super._ln_getFieldCount(), (Data) newValue);
	}

	/**
	 * Both remaining constructors hand restoration entirely to the superclass.
	 */
	public PersistentWorkingDaysCalculationType(LogConstructorElement constructorElement) {
		super(constructorElement);
	}

	public PersistentWorkingDaysCalculationType(InstanceConstructorElement constructorElement) {
		super(constructorElement);
	}

	/**
	 * Only index 0 is valid; any other index throws IllegalStateException, as in the sibling
	 * accessors.
	 */
	public Object _ln_getFieldValue(int fieldIndex) {
		switch (fieldIndex) {
		case 0:
			return type;
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	public void _ln_setFieldValue(int fieldIndex, Object newValue) {
		switch (fieldIndex) {
		case 0:
			// Unboxing fails if newValue is not a non-null Integer.
			type = ((Integer) newValue).intValue();
			return;
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	@Override
	public int _ln_getFieldCount() {
		// Must stay in step with the number of cases handled in the _ln_ accessors.
		return 1;
	}

	public String _ln_getFieldName(int fieldIndex) {
		switch (fieldIndex) {
		case 0:
			return "type";
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	/**
	 * The type field is kept in the regular field storage, not in swap storage.
	 */
	public boolean _ln_isSwappedField(int fieldIndex) {
		switch (fieldIndex) {
		case 0:
			return false;
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

}
