package com.calnolio.sarah.database.model.time;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.search.SearchElement;

import ln.base_data.text.Name;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The financial years of a model: always the calendar year, plus the deviant years configured.
 * Each year offers months, quarters, trimesters, semesters and the year as periodicities. It is an
 * identifiable under a fixed object ID, by which the client's financial years section names it.
 */
public class PersistentPeriodModel extends DefaultIdentifiable implements PeriodModel, SearchElement, DefaultObjectGraphMember {

	public static final long OBJECT_ID = 3500L;
	public static final String PROPERTY_DEVIANT_YEARS = "deviantYears";

	private PersistentArrayList<PersistentDeviantYearConfig> configs;
	private transient PropertyChangeSupport changeSupport;

	public PersistentPeriodModel() {
		super(OBJECT_ID, Name.valueOf("Wirtschaftsjahre"));
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount(), new PersistentArrayList<PersistentDeviantYearConfig>(), txn);
	}

	public PersistentPeriodModel(LogConstructorElement element) {
		super(element);
	}

	public PersistentPeriodModel(InstanceConstructorElement element) {
		super(element);
	}

	@SuppressWarnings("unchecked")
	private List<PersistentDeviantYearConfig> configs() {
		return (List<PersistentDeviantYearConfig>) _ln_getChangeManager(Transaction.current()).getFieldValue(this, super._ln_getFieldCount(), Transaction.current());
	}

	/** The deviant years configured besides the calendar year. */
	@NotNull
	public List<PersistentDeviantYearConfig> getDeviantYearConfigs() {
		return new ArrayList<>(configs());
	}

	/** The root of its search: its deviant years. */
	@Override
	public SearchElement getParent() {
		return null;
	}

	@NotNull
	@Override
	public List<? extends SearchElement> getChildren() {
		return getDeviantYearConfigs();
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

	/** Takes the deviant year out of the model (its kill does). */
	void removeDeviantYear(@NotNull PersistentDeviantYearConfig config) {
		if (configs().remove(config)) {
			getChangeSupport().firePropertyChange(PROPERTY_DEVIANT_YEARS, config, null);
		}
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
		return super._ln_getFieldCount() + 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		return index < super._ln_getFieldCount() ? super._ln_getFieldValue(index) : configs;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < super._ln_getFieldCount()) {
			super._ln_setFieldValue(index, value);
		} else {
			configs = (PersistentArrayList<PersistentDeviantYearConfig>) value;
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		return index < super._ln_getFieldCount() ? super._ln_getFieldName(index) : "configs";
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		return index < super._ln_getFieldCount() && super._ln_isSwappedField(index);
	}
}
