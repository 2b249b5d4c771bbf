package com.calnolio.sarah.database.model.time;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;

import ln.base_data.text.Name;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The financial years of a model: always the calendar year, plus the deviant years configured.
 * Each year offers months, quarters, trimesters, semesters and the year as periodicities.
 */
public class PersistentPeriodModel extends DefaultPersistentObject implements PeriodModel, DefaultObjectGraphMember {

	public static final String PROPERTY_DEVIANT_YEARS = "deviantYears";

	private PersistentArrayList<PersistentDeviantYearConfig> configs;
	private transient PropertyChangeSupport changeSupport;

	public PersistentPeriodModel() {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, 0, new PersistentArrayList<PersistentDeviantYearConfig>(), txn);
	}

	public PersistentPeriodModel(LogConstructorElement element) {
		super(element);
	}

	public PersistentPeriodModel(InstanceConstructorElement element) {
		super(element);
	}

	@SuppressWarnings("unchecked")
	private List<PersistentDeviantYearConfig> configs() {
		return (List<PersistentDeviantYearConfig>) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 0, Transaction.current());
	}

	/** The deviant years configured besides the calendar year. */
	@NotNull
	public List<PersistentDeviantYearConfig> getDeviantYearConfigs() {
		return new ArrayList<>(configs());
	}

	/** The same as {@link #getDeviantYearConfigs()}. */
	@NotNull
	public List<PersistentDeviantYearConfig> getDeviantYearConfigList() {
		return getDeviantYearConfigs();
	}

	/** Adds the deviant year; a year that starts in a month already configured is refused. */
	@NotNull
	public PersistentDeviantYearConfig addDeviantYear(@NotNull Name name, int firstMonthOfCalendarYear) {
		if (firstMonthOfCalendarYear == 1 || findConfig(DeviantYear.getDeviantYear(firstMonthOfCalendarYear)) != null) {
			throw new IllegalArgumentException("deviant year starting in month " + firstMonthOfCalendarYear + " exists");
		}
		PersistentDeviantYearConfig config = new PersistentDeviantYearConfig(name, firstMonthOfCalendarYear);
		configs().add(config);
		getChangeSupport().firePropertyChange(PROPERTY_DEVIANT_YEARS, null, config);
		return config;
	}

	@Nullable
	private PersistentDeviantYearConfig findConfig(@NotNull DeviantYear year) {
		for (PersistentDeviantYearConfig config : configs()) {
			if (config.getDeviantYear().equals(year)) {
				return config;
			}
		}
		return null;
	}

	@Override
	public DeviantYear[] getDeviantYears() {
		List<DeviantYear> years = new ArrayList<>();
		years.add(DeviantYear.calendarYear);
		for (PersistentDeviantYearConfig config : configs()) {
			years.add(config.getDeviantYear());
		}
		return years.toArray(new DeviantYear[0]);
	}

	@Override
	public Periodicity[] getActivatedPeriodicities(DeviantYear deviantYear) {
		return activatedPeriodicitiesOf(deviantYear);
	}

	/** Every financial year has months, quarters, trimesters, semesters and the year activated. */
	@NotNull
	static Periodicity[] activatedPeriodicitiesOf(@NotNull DeviantYear deviantYear) {
		return new Periodicity[]{Month.periodicity, deviantYear.getQuarterPeriodicity(),
				deviantYear.getTrimesterPeriodicity(), deviantYear.getSemesterPeriodicity(),
				deviantYear.getYearPeriodicity()};
	}

	@Override
	public String getDeviantYearMnemonic(DeviantYear deviantYear) {
		PersistentDeviantYearConfig config = findConfig(deviantYear);
		return config != null ? config.getNameAsString() : deviantYear.toString();
	}

	/**
	 * The periodicity itself where its financial year is one of the model's; else the periodicity
	 * of the same kind in the calendar year.
	 */
	@NotNull
	public Periodicity validate(@NotNull Periodicity periodicity) {
		DeviantYear year = periodicity.getDeviantYear();
		if (year.equals(DeviantYear.calendarYear) || findConfig(year) != null) {
			return periodicity;
		}
		DeviantYear calendar = DeviantYear.calendarYear;
		switch (periodicity.getType()) {
			case Periodicity.QUARTER: return calendar.getQuarterPeriodicity();
			case Periodicity.TRIMESTER: return calendar.getTrimesterPeriodicity();
			case Periodicity.SEMESTER: return calendar.getSemesterPeriodicity();
			case Periodicity.YEAR: return calendar.getYearPeriodicity();
			default: return periodicity;
		}
	}

	private PropertyChangeSupport getChangeSupport() {
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		return changeSupport;
	}

	@Override
	public PropertyChangeFacade getPropertyChangeFacade() {
		return new PropertyChangeFacade(getChangeSupport());
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object _ln_getFieldValue(int index) {
		if (index == 0) {
			return configs;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index != 0) {
			throw new IllegalStateException("wrong index: " + index);
		}
		configs = (PersistentArrayList<PersistentDeviantYearConfig>) value;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index == 0) {
			return "configs";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index == 0) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
