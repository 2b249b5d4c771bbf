/*
 * Settings for a booking report whose creator on the server side is named by a class-name string.
 * The settings are a time level, a period with its periodicity, flags choosing which kinds of
 * business-event bookings to include, a sort criterion and a list of financial areas. Instances
 * come only from getDefault, which sets the current month, turns manual bookings on and sorts by
 * booking date. Callers then change fields through the setters and the financial-area list
 * methods. strip replaces the time level and every financial area with their stripped forms,
 * sorting the areas by text and dropping any that compare equal.
 */
package com.calnolio.summa.shared.container.businessevent;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.summa.shared.container.excel.standardreporting.StandardReportContainer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Month;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;

public class BusinessEventReportContainer
		implements StandardReportContainer {

	public static final String ERROR_CODE_NO_BOOKINGS = "erorrNoBookings";

	/**
	 * Values for sortType; setSortType accepts any byte and does not check it against these three.
	 */
	public static final byte SORT_TYPE_BOOKING_DATE   = 1;
	public static final byte SORT_TYPE_CHANGE_DATE    = 2;
	public static final byte SORT_TYPE_BE_NUMBER      = 3;

	/* Time level */
	private IdentifiableView timeLevel;
	/* Period */
	private Period period;
	private Periodicity periodicity;
	/* Bookings from manual business event */
	private boolean    manualBookings;
	/* Bookings from form business events */
	private boolean    formBookings;
	/* Bookings from excel business events */
	private boolean    excelBookings;
	/* Bookings from wizard business events */
	private boolean    wizardBookings;
	/* Bookings from import business events */
	private boolean    importBookings;
	/* Bookings from leadover business events */
	private boolean    leadOverBookings;
	/* Bookings from closed business events only */
	private boolean    onlyClosedBusinessEvents;
	/* General and subledger Bookings only - excluding delta bookings */
	private boolean    onlyGeneralAndSubledgerBookings;
	/* Determine if the apps uses FI Consolidation 2 */
	private boolean    fiConso2Enabled;

	/* Sorting criterion */
	private byte sortType;

	/* The list of all Financial Areas which shall be iterated. */
	private List<IdentifiableView> financialAreaList = new ArrayList<>();

	/**
	 * The only way to get an instance, since the constructor is private; the time level is stored
	 * as given and is stripped only when strip runs.
	 */
	public static BusinessEventReportContainer getDefault( IdentifiableView timeLevel ) {
		return new BusinessEventReportContainer( timeLevel );
	}

	/**
	 * Only the time level, period, periodicity, manual-bookings flag and sort type get values
	 * here; every other flag starts false and the financial-area list starts empty.
	 */
	private BusinessEventReportContainer(IdentifiableView timeLevel) {
		super();
		this.timeLevel = timeLevel;
		// always set the period and periodicity as month
		this.period = LisaTimeLegacyUtil.dataMonthToLisaMonth( Month.current() );
		manualBookings = true;
		sortType = BusinessEventReportContainer.SORT_TYPE_BOOKING_DATE;
		// Fully qualified because ln.base_data.time.point.Month is imported under the same simple
		// name; this is the periodicity of the lisa Month type that the period was converted to.
		periodicity = com.calnolio.lisa.time.Month.periodicity;
	}

	public String getCreatorServerClassName() {
		return "com.calnolio.summa.database.model.excel.standardreporting.BusinessEventReportCreator";
	}

	/**
	 * Always throws, so callers must not ask this container for a settings-dialog generator.
	 */
	public String getStandardReportSettingsDialogGeneratorClassName() {
		throw new UnsupportedOperationException( "Unused here, will create settings dialog in other way." );
	}

	/**
	 * The report name is a fixed German text.
	 */
	public @NotNull UIText getName() {
		return UIText.DE( "Buchungsbericht" );
	}

	public IdentifiableView getTimeLevel() {
		return timeLevel;
	}

	public void setTimeLevel( IdentifiableView timeLevel ) {
		this.timeLevel = timeLevel;
	}

	public Period getPeriod() {
		return period;
	}

	public void setPeriod( Period period ) {
		this.period = period;
	}

	public Periodicity getPeriodicity() {
		return periodicity;
	}

	public void setPeriodicity( Periodicity periodicity ) {
		this.periodicity = periodicity;
	}

	public boolean isManualBookings() {
		return manualBookings;
	}

	public void setManualBookings( boolean manualBookings ) {
		this.manualBookings = manualBookings;
	}

	public boolean isFormBookings() {
		return formBookings;
	}

	public void setFormBookings( boolean formBookings ) {
		this.formBookings = formBookings;
	}

	public boolean isExcelBookings() {
		return excelBookings;
	}

	public void setExcelBookings( boolean excelBookings ) {
		this.excelBookings = excelBookings;
	}

	public boolean isWizardBookings() {
		return wizardBookings;
	}

	public void setWizardBookings( boolean wizardBookings ) {
		this.wizardBookings = wizardBookings;
	}

	public boolean isImportBookings() {
		return importBookings;
	}

	public void setImportBookings( boolean importBookings ) {
		this.importBookings = importBookings;
	}

	public boolean isLeadOverBookings() {
		return leadOverBookings;
	}

	public void setLeadOverBookings( boolean leadOverBookings ) {
		this.leadOverBookings = leadOverBookings;
	}

	public boolean isOnlyClosedBusinessEvents() {
		return onlyClosedBusinessEvents;
	}

	public void setOnlyClosedBusinessEvents( boolean onlyClosedBusinessEvents ) {
		this.onlyClosedBusinessEvents = onlyClosedBusinessEvents;
	}

	public boolean isOnlyGeneralAndSubledgerBookings() {
		return onlyGeneralAndSubledgerBookings;
	}

	/**
	 * Writes the flag that isOnlyGeneralAndSubledgerBookings reads.
	 */
	public void setOnlyBalanceAndDeltaBookings( boolean onlyGeneralAndSubledgerBookings ) {
		this.onlyGeneralAndSubledgerBookings = onlyGeneralAndSubledgerBookings;
	}

	public byte getSortType() {
		return sortType;
	}

	public void setSortType( byte sortType ) {
		this.sortType = sortType;
	}

	/**
	 * Returns the live list rather than a copy, so changes through it affect this container. strip
	 * installs a new list object, so a reference obtained earlier no longer tracks the container
	 * after strip.
	 */
	public List<IdentifiableView> getFinancialAreaList() {
		return financialAreaList;
	}

	public boolean isFiConso2Enabled() {
		return fiConso2Enabled;
	}

	public void setFiConso2Enabled( boolean fiConso2Enabled ) {
		this.fiConso2Enabled = fiConso2Enabled;
	}

	public void addFinancialArea(IdentifiableView financialArea) {
		this.financialAreaList.add(financialArea);
	}

	/**
	 * remove and contains rely on the views' equals; remove drops only the first match.
	 */
	public void removeFinancialArea(IdentifiableView financialArea) {
		this.financialAreaList.remove(financialArea);
	}

	public boolean containsFinancialArea(IdentifiableView financialArea) {
		return this.financialAreaList.contains(financialArea);
	}


	/**
	 * The time level is stripped only when non-null. Each financial area is stripped and collected
	 * in a TreeSet ordered by ViewComparator, then copied into a new ArrayList. The areas
	 * therefore end up sorted by toString under the locale string comparison, and of two areas
	 * with the same text only the first is kept. A null entry in the list throws
	 * NullPointerException at p.strip().
	 */
	public void strip() {
		try {
			if( timeLevel != null ) {
				timeLevel = timeLevel.strip();
			}
		}
		catch( UnsupportedOperationException e ) {
			// The UnsupportedOperationException from strip is rethrown unchanged.
			throw passThrough( e );
		}

		Set<IdentifiableView> sorted = new TreeSet<>( new ViewComparator() );
		for(IdentifiableView p : financialAreaList) {
			sorted.add(p.strip());
		}
		financialAreaList = new ArrayList<>(sorted);
	}

	private static UnsupportedOperationException passThrough( UnsupportedOperationException e ) {
		return e;
	}


	/**
	 * Orders views by toString through BaseLocaleManager.compareStrings, returning 0 at once for
	 * the same reference. For example, two distinct views whose toString gives the same text
	 * compare as 0, so the TreeSet in strip keeps only one of them.
	 */
	private static class ViewComparator
			implements Comparator<IdentifiableView> {
		@Override
		public int compare( IdentifiableView o1, IdentifiableView o2 ) {
			if( o1 == o2 ) {
				return 0;
			}
			else {
				return BaseLocaleManager.compareStrings( o1.toString(), o2.toString() );
			}
		}
	}
}
