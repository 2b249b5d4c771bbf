/*
 * Describes which input controls an import dialog panel shows, as a bit mask of TYPE_* flags
 * passed to the constructor, together with a few defaults such as import type, selectable
 * companies and the last fiscal period. Flags combine with bitwise OR; for example TYPE_MONTH |
 * TYPE_COMPANY = 1 + 4 = 5, and hasMonth and hasCompany are then true. Public setters configure
 * the optional values, while package-private getters and has-methods are read by code in the same
 * package. BookingPeriodLabelController is a callback that turns a booking-period span into label
 * text.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.summa.parser.util.datasource.Company;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public class DefaultImportDialogPanelConfig {

	/**
	 * Each constant is 2 raised to n, computed as a double and cast to int, so each is a single
	 * distinct bit: 1, 2, 4 and so on. Exponent 25 has no constant, and the highest, 2 to the
	 * 28th, still fits in a positive int.
	 */
	public static final int TYPE_MONTH = (int) Math.pow(2.0, 0.0);
	public static final int TYPE_MONTH_RANGE = (int) Math.pow(2.0, 1.0);
	public static final int TYPE_COMPANY = (int) Math.pow(2.0, 2.0);
	public static final int TYPE_MULTI_COMPANY_CHOOSER = (int) Math.pow(2.0, 3.0);
	public static final int TYPE_PROFIT_CENTER_AS_STRING = (int) Math.pow(2.0, 4.0);
	public static final int TYPE_SUSA_SALDO_OR_VERKEHRSZAHLEN = (int) Math.pow(2.0, 5.0);
	public static final int TYPE_BOOKING_DAY = (int) Math.pow(2.0, 6.0);
	public static final int TYPE_SQL_VIEW = (int) Math.pow(2.0, 7.0);
	public static final int TYPE_SQL_FUNCTION = (int) Math.pow(2.0, 8.0);
	public static final int TYPE_ALL_TIME_LEVELS = (int) Math.pow(2.0, 9.0);
	public static final int TYPE_ONLY_PLANNING_TIMELEVELS = (int) Math.pow(2.0, 10.0);
	public static final int TYPE_VALUATIONLEVELS  = (int) Math.pow(2.0, 11.0);
	public static final int TYPE_MULTI_SOURCE_FILES = (int) Math.pow(2.0, 12.0);
	public static final int TYPE_SINGLE_SOURCE_FILE = (int) Math.pow(2.0, 13.0);
	public static final int TYPE_SUSA_SOURCE_FILE = (int) Math.pow(2.0, 14.0);
	public static final int TYPE_PROFIT_CENTER_FILE = (int) Math.pow(2.0, 15.0);
	public static final int TYPE_ACCOUNT_NAMES_FILE = (int) Math.pow(2.0, 16.0);
	public static final int TYPE_YEAR = (int) Math.pow(2.0, 17.0);
	public static final int TYPE_FINANCIAL_YEAR = (int) Math.pow(2.0, 18.0);
	public static final int TYPE_FINANCIAL_YEAR_AND_BOOKING_PERIOD = (int) Math.pow(2.0, 19.0);
	public static final int TYPE_VALUATIONLEVELS_AND_GROUPS = (int) Math.pow(2.0, 20.0);
	public static final int TYPE_COST_UNIT_FILE = (int) Math.pow(2.0, 21.0);
	public static final int TYPE_SUSA_SALDO_OR_VERKEHRSZAHLEN_OR_AUTOBOOKING = (int) Math.pow(2.0, 22.0);
	public static final int TYPE_SUSA_SECOND_SOURCE_FILE = (int) Math.pow(2.0, 23.0);
	public static final int TYPE_SHOW_DEFAULT_IMPORT_TYPE = (int) Math.pow(2.0, 24.0);
	public static final int TYPE_VALUATIONLEVEL_FOR_PRIMARYCOSTS  = (int) Math.pow(2.0, 26.0);
	public static final int TYPE_ALL_TIME_LEVELS_PERIOD_RANGE  = (int) Math.pow(2.0, 27.0);
	public static final int TYPE_TRANSACTION_CURRENCY = (int) Math.pow(2.0, 28.0);
	
	/**
	 * Fixed at construction; this class has no setter for it.
	 */
	private int typeFlags;
	/**
	 * These three options start as true and have no setter here, so the Enabled methods always
	 * return true.
	 */
	private boolean showFiscalYearOption = true;
	private boolean showPeriodOption = true;
	private boolean showPeriodRangeOption = true;
	// 3 = "susaSaldo"
	private byte defaultImportType = 3;
	/**
	 * Null until setChoosableCompanies is called; the array reference is stored as given.
	 */
	private Company[] choosableCompanies;
	/**
	 * Defaults to 12 unless setMaxPeriodOfFiscalYear replaces it.
	 */
	private int maxPeriodOfFiscalYear = 12;
	private Data firstLabel = Text.NIL;
	private Data secondLabel = Text.NIL;
	private Data thirdLabel = Text.NIL;
	/**
	 * Null by default, so getBookingPeriodLabelController can return null.
	 */
	private BookingPeriodLabelController bookingPeriodLabelController = null;
	/**
	 * Both lists stay null until their setters store the given references.
	 */
	private List<String> timeLevelList;
	private List<String> adjustmentLevelList;

	public DefaultImportDialogPanelConfig(int flags) {
		this.typeFlags = flags;
	}

	public void setDefaultImportType(byte defaultImportType) {
		this.defaultImportType = defaultImportType;
	}
	
	public void setChoosableCompanies(Company[] companies) {
		this.choosableCompanies = companies;
	}
	
	public void setMaxPeriodOfFiscalYear(int maxPeriodOfFiscalYear) {
		this.maxPeriodOfFiscalYear = maxPeriodOfFiscalYear;
	}
	
	public void setTimeLevelList(List<String> timeLevelList) {
		this.timeLevelList = timeLevelList;
	}
	
	public void setAdjustmentLevelList(List<String> adjustmentLevelList) {
		this.adjustmentLevelList = adjustmentLevelList;
	}

	byte getDefaultImportType() {
		return defaultImportType;
	}

	boolean showFiscalYearOptionEnabled() {
		return showFiscalYearOption;
	}

	boolean showPeriodOptionEnabled() {
		return showPeriodOption;
	}

	boolean showPeriodRangeOptionEnabled() {
		return showPeriodRangeOption;
	}

	Company[] getChoosableCompanies() {
		return choosableCompanies;
	}

	int getMaxPeriodOfFiscalYear() {
		return maxPeriodOfFiscalYear;
	}

	@NotNull
	Data getFirstLabel() {
		return firstLabel;
	}

	@NotNull
	Data getSecondLabel() {
		return secondLabel;
	}

	@NotNull
	Data getThirdLabel() {
		return thirdLabel;
	}

	BookingPeriodLabelController getBookingPeriodLabelController() {
		return bookingPeriodLabelController;
	}

	/**
	 * Each has-method tests one flag; because every constant is a single bit, a nonzero AND means
	 * that bit was set.
	 */
	boolean hasSusaSaldoOrVerkehrszahlen() {
		return (typeFlags & TYPE_SUSA_SALDO_OR_VERKEHRSZAHLEN) != 0;
	}

	boolean hasSusaSaldoOrVerkehrszahlenOrAutoBooking() {
		return (typeFlags & TYPE_SUSA_SALDO_OR_VERKEHRSZAHLEN_OR_AUTOBOOKING) != 0;
	}

	boolean hasShowDefaultImportType() {
		return (typeFlags & TYPE_SHOW_DEFAULT_IMPORT_TYPE) != 0;
	}

	boolean hasMonth() {
		return (typeFlags & TYPE_MONTH) != 0;
	}

	boolean hasMonthRange() {
		return (typeFlags & TYPE_MONTH_RANGE) != 0;
	}

	boolean hasBookingDay() {
		return (typeFlags & TYPE_BOOKING_DAY) != 0;
	}
	
	boolean hasYear() {
		return (typeFlags & TYPE_YEAR) != 0;
	}

	boolean hasFinancialYear() {
		return (typeFlags & TYPE_FINANCIAL_YEAR) != 0;
	}

	boolean hasFinancialYearAndBookingPeriod() {
		return (typeFlags & TYPE_FINANCIAL_YEAR_AND_BOOKING_PERIOD) != 0;
	}
	
	boolean hasAllTimeLevels() {
		return (typeFlags & TYPE_ALL_TIME_LEVELS) != 0;
	}

	boolean hasOnlyPlanningTimeLevels() {
		return (typeFlags & TYPE_ONLY_PLANNING_TIMELEVELS) != 0;
	}

	boolean hasValuationLevels() {
		return (typeFlags & TYPE_VALUATIONLEVELS) != 0;
	}
	
	boolean hasTransactionCurrency() {
		return (typeFlags & TYPE_TRANSACTION_CURRENCY) != 0;
	}

	boolean hasCompany() {
		return (typeFlags & TYPE_COMPANY) != 0;
	}
	
	boolean hasMultiCompanyChooser() {
		return (typeFlags & TYPE_MULTI_COMPANY_CHOOSER) != 0;
	}
	
	boolean hasProfitCenterAsString() {
		return (typeFlags & TYPE_PROFIT_CENTER_AS_STRING) != 0;
	}
	
	boolean hasSqlView() {
		return (typeFlags & TYPE_SQL_VIEW) != 0;
	}

	boolean hasSqlFunction() {
		return (typeFlags & TYPE_SQL_FUNCTION) != 0;
	}

	boolean hasMultipleSourceFiles() {
		return (typeFlags & TYPE_MULTI_SOURCE_FILES) != 0;
	}

	boolean hasSingleSourceFile() {
		return (typeFlags & TYPE_SINGLE_SOURCE_FILE) != 0;
	}
	
	boolean hasSusaSourceFile() {
		return (typeFlags & TYPE_SUSA_SOURCE_FILE) != 0;
	}

	boolean hasSusaSecondSourceFile() {
		return (typeFlags & TYPE_SUSA_SECOND_SOURCE_FILE) != 0;
	}

	boolean hasProfitCenterFile() {
		return (typeFlags & TYPE_PROFIT_CENTER_FILE) != 0;
	}

	boolean hasCostUnitFile() {
		return (typeFlags & DefaultImportDialogPanelConfig.TYPE_COST_UNIT_FILE) != 0;
	}

	boolean hasAccountNamesFile() {
		return (typeFlags & DefaultImportDialogPanelConfig.TYPE_ACCOUNT_NAMES_FILE) != 0;
	}
	
	boolean hasValuationLevelsAndGroups() {
		return (typeFlags & DefaultImportDialogPanelConfig.TYPE_VALUATIONLEVELS_AND_GROUPS) != 0;
	}
	
	boolean hasValuationLevelForPrimaryCosts() {
		return (typeFlags & DefaultImportDialogPanelConfig.TYPE_VALUATIONLEVEL_FOR_PRIMARYCOSTS) != 0;
	}
	
	/**
	 * Public, unlike the other flag tests; it checks TYPE_ALL_TIME_LEVELS_PERIOD_RANGE.
	 */
	public boolean isAllTimeLevelsRange() {
		return (typeFlags & DefaultImportDialogPanelConfig.TYPE_ALL_TIME_LEVELS_PERIOD_RANGE) != 0;
	}


	/**
	 * The two constants are negative, so they lie outside any positive month number passed as the
	 * first month.
	 */
	public interface BookingPeriodLabelController {

		int FIRST_MONTH_NOT_DEFINED = -1;
		int FIRST_MONTH_DIFFERENT = -2;

		/**
		 * Implementations must return a non-null UIText for the span from year and
		 * firsMonthOfFiscalYear to year2 and lastMonthOfFiscalYear.
		 */
		@NotNull
		public UIText toUIText(int year, int firsMonthOfFiscalYear, int year2, int lastMonthOfFiscalYear);
	}
}
