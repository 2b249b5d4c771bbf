/*
 * Builds a configurable Swing form for setting up an import, and turns the user's choices into a
 * DefaultImportContext. Flags on DefaultImportDialogPanelConfig decide which rows buildLayout
 * adds. Each getter reads its control only when its flag is set and otherwise returns a fallback
 * such as null, 0, NIL, the actual time level or the root valuation level. The constructor lays
 * out the rows and fills the company and SQL view lists from the context properties or the config.
 * It then pushes a default context through applyContext and only after that registers the
 * time-level, company and multi-company listeners. From then on those listeners, the import-type
 * radios and the period fields re-run the apply* methods and updateVisibility so that dependent
 * lists, ranges and visibilities follow the current selection. createImportContext collects the
 * current state, and validateInput checks the required choices and reports only the first one that
 * is missing.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.base.collection.list.IList;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.PeriodRangeComboBox;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.AbstractNumberField;
import com.calnolio.lisa.widgets.field.DayField;
import com.calnolio.lisa.widgets.field.NaturalFormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FlowPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.periodrange.DefaultPeriodRangeComboBoxModel;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
import com.calnolio.summa.client.sections.importconfiguration.ImportDialogPanel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.parser.stagingarea.LNFWHImportType;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_log.Logger;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultImportDialogPanel extends FormPanel implements ImportDialogPanel
{
	/**
	 * Created only in buildLayout when the config has all time levels or only planning time
	 * levels, so it stays null otherwise; every use is guarded by the same two flags.
	 */
	private TimeLevelChooser timeLevelChooser;
	/**
	 * The three valuation-level fields get their selection config in buildLayout. Each is read
	 * only when its flag is set; otherwise the getters fall back to the root valuation level or
	 * null.
	 */
	private ValuationLevelSelectionField valuationLevelField = new ValuationLevelSelectionField();
	private ValuationLevelSelectionField valuationLevelAndGroupField = new ValuationLevelSelectionField();

	private ValuationLevelSelectionField primaryCostValuationLevelField = new ValuationLevelSelectionField();
	private TransactionCurrencySelectionField transactionCurrencyField = TransactionCurrencySelectionField.createWithDefaultTransactionCurrencyPlaceHolder(true);
	/**
	 * Shown only while movementsRadio is selected, and it toggles primaryCostValuationLevelField;
	 * getPrimaryCostValuationLevel returns a level only when both this box and movementsRadio are
	 * selected.
	 */
	private LNCheckBox primaryCostCheckBox = new LNCheckBox(UIText.DE("Bewertungsebene f\u00fcr Prim\u00e4rkosten:"));

	private CompanyChooser companyChooser = new CompanyChooser();
	private MultiCompanyChooser multiCompanyChooser = new MultiCompanyChooser();
	private StringField profitCenterField = new StringField();

	private LNLabel sqlViewLabel = LNLabel.createEmptyText();
	private SQLViewChooser sqlViewChooser = new SQLViewChooser();

	private ListSelectionField monthField = new ListSelectionField();
	private DayField bookingDateField = new DayField();
	private ListSelectionField yearField = new ListSelectionField();
	private PeriodRangeComboBox periodRangeField = new PeriodRangeComboBox();

	private ListSelectionField fiscalYearField = new ListSelectionField();
	/**
	 * Occupies the same form cell as fiscalYearField; applyFiscalYear shows this hint instead of
	 * the year list when the config requires a company and none is selected yet.
	 */
	private HintLabel hintLabel = new HintLabel(UIText.DE("Bitte w\u00e4hlen Sie zuerst einen Buchungskreis."));

	/**
	 * First month of the fiscal year used for the FinancialYear entries when the config has no
	 * company chooser; it is set only for fiscal-year configs, and with a company chooser it is -1
	 * because the month then comes from the selected company.
	 */
	private int defaultFirstMonth;
	private ListSelectionField periodField = new ListSelectionField();
	/**
	 * Booking period numbers for the from/to range; the constructor lowers their maximum to the
	 * config's maximum period, and periodListener keeps from no greater than to.
	 */
	private NaturalFormattedNumberField fromNumberField = new NaturalFormattedNumberField(new NaturalFormattedNumber(1L, true), 1.0, 16.0);
	private NaturalFormattedNumberField toNumberField = new NaturalFormattedNumberField(new NaturalFormattedNumber(1L, true), 1.0, 16.0);
	private LNLabel periodLabel = LNLabel.createEmptyText();
	private LNLabel toLabel = LNLabel.createText(UIText.DE("bis"));
	/**
	 * Filled by updateInfoText with the text that the config's booking period label controller
	 * produces.
	 */
	private LNLabel infoLabel = LNLabel.createEmptyText();

	private LNRadioButton balancesRadio = new LNRadioButton(UIText.DE("Salden (kumulierte Werte)"));
	private LNRadioButton movementsRadio = new LNRadioButton(UIText.DE("Verkehrszahlen"));
	/**
	 * Only laid out in the three-option configuration, and timeLevelListener makes it usable only
	 * for planning time levels.
	 */
	private LNRadioButton movementsCounterRadio = new LNRadioButton(UIText.DE("Verkehrszahlen und automatische Gegenbuchung"));
	private LNLabel multiFileLabel = LNLabel.createEmptyText();
	private LNButton multiFileButton = new LNButton(UIText.DE("Datei(en) wählen"), Symbol.OPEN_16);
	/**
	 * Each chosen file stays null until the user picks one; null makes its label show the red
	 * prompt and makes validateInput reject the required source.
	 */
	private File[] multiFiles = null;
	private LNLabel sumListLabel = LNLabel.createEmptyText();
	private LNButton sumListButton = new LNButton(UIText.DE("Datei wählen"), Symbol.OPEN_16);
	private File sumListFile = null;
	private LNLabel prevMonthSumLabel = LNLabel.createEmptyText();
	private LNButton prevMonthSumButton = new LNButton(UIText.DE("Datei wählen"), Symbol.OPEN_16);
	private File prevMonthSumFile = null;
	private LNLabel sourceLabel = LNLabel.createEmptyText();
	private LNButton sourceButton = new LNButton(UIText.DE("Datei wählen"), Symbol.OPEN_16);
	private File sourceFile = null;
	private LNLabel costCenterCaption = LNLabel.createCaption(UIText.DE("Aufriss nach Kostenstellen:"));
	private LNLabel costCenterLabel = LNLabel.createEmptyText();
	private LNButton costCenterButton = new LNButton(UIText.DE("Datei w\u00e4hlen"), Symbol.OPEN_16);
	/**
	 * Cost centre and cost carrier files are reset to null by updateVisibility whenever balances
	 * are imported in a fiscal-year SuSa configuration.
	 */
	private File costCenterFile = null;
	private LNLabel costCarrierCaption = LNLabel.createCaption(UIText.DE("Aufriss nach Kostentr\u00e4gern:"));
	private LNLabel costCarrierLabel = LNLabel.createEmptyText();
	private LNButton costCarrierButton = new LNButton(UIText.DE("Datei w\u00e4hlen"), Symbol.OPEN_16);
	private File costCarrierFile = null;
	private LNLabel accountNamesLabel = LNLabel.createEmptyText();
	private LNButton accountNamesButton = new LNButton(UIText.DE("Datei w\u00e4hlen"), Symbol.OPEN_16);
	private File accountNamesFile = null;

	private DefaultImportDialogPanelConfig config;
	private UIText companyMessage;
	/**
	 * Becomes false only in updateVisibility for balances in fiscal-year SuSa configurations; it
	 * then disables the breakdown-file rows and exempts them from validation. Every
	 * updateVisibility call starts by resetting it to true.
	 */
	private boolean filesEnabled = true;
	/**
	 * Passed as-is to the file choosers together with fileFilterIndex; the four-argument
	 * constructor replaces both, and chooseCostCarrierFile uses its own fixed list instead.
	 */
	private String[] fileExtensions = { "txt", "xml", "xls", "xlsx" };
	private int fileFilterIndex = -1;
	/**
	 * Next free form row. The row helpers advance it, so rows stack in the order of the config
	 * checks in buildLayout.
	 */
	private int rowIndex = 0;

	/**
	 * Rebuilds every time-dependent list from the newly selected level's month range. Each apply
	 * call reads the current value first, so a selection inside the new range survives and one
	 * outside it falls back to the range's first entry.
	 */
	private TimeLevelChooser.SelectionListener timeLevelListener = new TimeLevelChooser.SelectionListener() {

		@Override
		public void selectedTimeLevelChanged(IdentifiableView selectedTimeLevel) {
			if (config.hasMonthRange()) {
				applyMonthRange(getMonthRange());
			}

			if (config.hasMonth()) {
				applyMonth(getMonth());
			}

			if (config.hasBookingDay()) {
				applyBookingDate(getBookingDate());
			}

			if (config.hasYear()) {
				applyYear(getYear2());
			}

			// With a planning level in the two-option configuration, movements is selected here.
			// updateVisibility then makes both radios unusable because the level is not the actual
			// one, which leaves movements fixed.
			if (config.hasSusaSaldoOrVerkehrszahlen() && !config.showPeriodRangeOptionEnabled()) {
				// planning time levels preselect the import type 'movements'
				final String planningTimeLevel = "com.calnolio.summa.database.model.datalevel.PlanningTimeLevel";
				if (selectedTimeLevel.getDelegateClass().equals(planningTimeLevel)) {
					movementsRadio.setSelected(true);
				}
				updateVisibility();
			}
			// Counter-booking is usable only for planning levels; switching to another level while
			// it is selected moves the selection to balances, so no unusable option stays
			// selected.
			if (config.hasSusaSaldoOrVerkehrszahlenOrAutoBooking()) {
				boolean isPlanning = selectedTimeLevel.getDelegateClass().equals(
						"com.calnolio.summa.database.model.datalevel.PlanningTimeLevel");
				if (!isPlanning && movementsCounterRadio.isSelected()) {
					balancesRadio.setSelected(true);
				}
				movementsCounterRadio.setUsable(isPlanning);
			}

			// Re-reads year and periods before rebuilding, because the year list of the period row
			// depends on the selected level's range.
			if (config.hasFinancialYearAndBookingPeriod()) {
				applyPeriod(getYear2(), getFirstPeriod(), getLastPeriod());
				updateVisibility();
			}
		}
	};

	/**
	 * Registered only when the config has both a company and a financial year. The fiscal years
	 * depend on the selected company's first month, so the list is rebuilt around the current
	 * year, and the info text is refreshed with the new company.
	 */
	private CompanyChooser.SelectionListener companyListener = new CompanyChooser.SelectionListener() {

		@Override
		public void selectedCompanyChanged(Company selectedCompany) {
			applyFiscalYear(getYear2());
			updateInfoText();
		}
	};

	/**
	 * With several companies only the info text depends on the selection, because all that changes
	 * is the first month passed to the label controller.
	 */
	private MultiCompanyChooser.SelectionListener multiCompanyListener = new MultiCompanyChooser.SelectionListener() {

		@Override
		public void selectedCompanyChanged(Company[] selectedCompanies) {
			updateInfoText();
		}
	};

	/**
	 * Listens to the selection property of each radio and checks which radio is selected now
	 * rather than using the event, so any notification from the group leads to the same result.
	 */
	private PropertyChangeListener importTypeListener = event -> {
		if (movementsRadio.isSelected()) {
			updateVisibility();

			// The primary-cost level applies only to movements. The checkbox keeps its state while
			// hidden, and getPrimaryCostValuationLevel ignores it unless movements is selected.
			if (config.hasValuationLevelForPrimaryCosts()) {
				primaryCostCheckBox.setVisible(true);
				primaryCostValuationLevelField.setVisible(primaryCostCheckBox.isSelected());
			}
			return;
		} else if (balancesRadio.isSelected()) {
			updateVisibility();
			if (config.hasValuationLevelForPrimaryCosts()) {
				primaryCostCheckBox.setVisible(false);
				primaryCostValuationLevelField.setVisible(false);
			}
			return;
		} else if (movementsCounterRadio.isSelected()) {
			updateVisibility();
		}
	};

	/**
	 * Attached to both number fields and to every year model that applyPeriod creates. An edit
	 * that makes from exceed to is corrected toward the edited field: from=5, to=3 after editing
	 * from gives 5..5, and after editing to gives 3..3.
	 */
	private PropertyChangeListener periodListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			int newFirstPeriod = getFirstPeriod();
			int newLastPeriod = getLastPeriod();
			int year = getYear2();

			// A change from the year combo passes the periods through unchanged; only number-field
			// edits are corrected.
			if ((event.getSource() == fromNumberField || event.getSource() == toNumberField)
					&& newFirstPeriod > newLastPeriod) {
				if (event.getSource() == fromNumberField) {
					newLastPeriod = newFirstPeriod;
				} else {
					newFirstPeriod = newLastPeriod;
				}
			}

			// applyPeriod rebuilds the year list, writes both numbers back and, for non-flow
			// imports, forces last to equal first.
			applyPeriod(year, newFirstPeriod, newLastPeriod);
		}
	};

	/**
	 * Creates a new default import panel instance according to the given
	 * configuration. The context provides the lists of companies and SQL
	 * views. Optionally a list of source file extensions can be set.
	 * 
	 * @param context
	 *            the import context
	 * @param config
	 *            the import panel configuration
	 * @param knownExtensions
	 *            the source file name extensions that can be imported
	 */
	DefaultImportDialogPanel(@NotNull UIText newCompanyMsg, SuSaParserAssignmentTableContext context,
			DefaultImportDialogPanelConfig config, String[] knownExtensions) {
		// Delegates to the three-argument constructor, then replaces the extension list and passes
		// filter index 0 instead of -1 to the file choosers that use these fields.
		this(newCompanyMsg, context, config);
		fileExtensions = knownExtensions;
		fileFilterIndex = 0;
	}

	/**
	 * Creates a new default import panel instance according to the given
	 * configuration. The context provides the lists of companies and SQL
	 * views.
	 * 
	 * @param context
	 *            the import context
	 * @param config
	 *            the import panel configuration
	 */
	DefaultImportDialogPanel(@NotNull UIText newCompanyMsg, SuSaParserAssignmentTableContext context,
			DefaultImportDialogPanelConfig config) {
		super(UIText.DE("Konfiguration"), true);
		this.config = config;
		companyMessage = newCompanyMsg;

		// Without a company chooser the fiscal years use the first month of the first accounting
		// area; with one, applyFiscalYear takes the month from the selected company, or 1 when
		// none is selected.
		if (config.hasFinancialYear()) {
			if (config.hasCompany()) {
				defaultFirstMonth = -1;
			} else {
				DimensionAccess timeLevelAccess = DimensionAccess.getInstance();
				defaultFirstMonth = timeLevelAccess.getFirstMonthOfFinancialYearOfFirstAccountingArea();
			}
		}

		// Caps both period fields at the config's maximum period and hooks periodListener to their
		// value property before the layout and defaults are applied.
		if (config.hasFinancialYearAndBookingPeriod()) {
			fromNumberField.setMaxValue(config.getMaxPeriodOfFiscalYear());
			toNumberField.setMaxValue(config.getMaxPeriodOfFiscalYear());

			fromNumberField.addPropertyChangeListener("value", periodListener);
			toNumberField.addPropertyChangeListener("value", periodListener);
		}

		buildLayout();

		// try to get the company list passed as a string
		String companyListString = context.getProperty("companyList");
		// The context property is tried first; when it yields null or an empty list, the config's
		// choosable companies are used, and if those are null too, setCompanyList is not called.
		List<Company> companyList = Company.fromString(companyListString);

		// otherwise use the companies from the configuration
		if (companyList == null || companyList.size() == 0) {
			if (config.getChoosableCompanies() != null) {
				List<Company> companies = Arrays.asList(config.getChoosableCompanies());
				companyChooser.setCompanyList(companies);
			}
		} else {
			companyChooser.setCompanyList(companyList);
		}

		// The SQL view list is always loaded from the context property, even when neither an SQL
		// view nor an SQL function row is shown.
		String sqlList = context.getProperty("sqlViewList");
		List<SQLView> sqlViews = SQLView.fromString(sqlList);
		sqlViewChooser.setValueItemList(sqlViews);

		/*
		 * set default values
		 */
		// time level
		IdentifiableView timeLevelToUse;
		if (config.hasOnlyPlanningTimeLevels()) {
			timeLevelToUse = DefaultImportContext.getFirstPlanningTimeLevel();
		} else {
			timeLevelToUse = DefaultImportContext.getActualTimeLevel();
		}

		// multi company chooser
		if (config.hasMultiCompanyChooser()) {
			multiCompanyChooser.setCompanies(config.getChoosableCompanies());
		}

		// Defaults to the previous calendar month, and its year becomes the default year; for
		// example, in January this gives December of the prior year.
		Month defaultMonth = LisaTimeLegacyUtil.dataMonthToLisaMonth(ln.base_data.time.point.Month.current().previous());
		int defaultYear = defaultMonth.getYear();

		// For planning-only levels the month is the next one, but the year is always this year
		// plus one; for example, in June the month is July of this year while the year is next
		// year.
		if (config.hasOnlyPlanningTimeLevels()) {
			defaultMonth = LisaTimeLegacyUtil.dataMonthToLisaMonth(ln.base_data.time.point.Month.current().next());
			defaultYear = Date.today().getYear() + 1;
		}

		// The booking period range starts as that single month number, for example 2..2 for
		// February.
		int defaultPeriod = defaultMonth.getMonthOfYear();
		int defaultEndPeriod = defaultMonth.getMonthOfYear();

		// Seeds the form: the root valuation level in both valuation slots, the last day of the
		// default month as booking day and that month alone as range. Companies, SQL view and
		// files are null, so their controls start empty or show the prompt.
		applyContext(new DefaultImportContext(timeLevelToUse, DefaultImportContext.getRootValuationLevel(),
				DefaultImportContext.getRootValuationLevel(), //
				null, null, config.getDefaultImportType(), //
				defaultMonth, LisaTimeUtil.toDate(defaultMonth.getLastDay()), // day
				defaultYear, //
				defaultPeriod, defaultEndPeriod, defaultMonth.toMonthRange(), // range
				null, null, null, //
				null, null, null, null, null, null, null, null));

		// Because these listeners are registered after applyContext, setting the defaults does not
		// run them.
		if (config.hasAllTimeLevels() || config.hasOnlyPlanningTimeLevels()) {
			timeLevelChooser.addSelectionListener(timeLevelListener);
		}

		if (config.hasCompany() && config.hasFinancialYear()) {
			companyChooser.addSelectionListener(companyListener);
		}

		if (config.hasMultiCompanyChooser() && config.hasFinancialYearAndBookingPeriod()) {
			multiCompanyChooser.addSelectionListener(multiCompanyListener);
		}
	}

	/**
	 * Returns that user's choices as an import context
	 * 
	 * @return the import context
	 */
	DefaultImportContext createImportContext() {
		// A null time level or valuation level is only logged here with a stack trace and still
		// put into the context; validateInput is what blocks a missing time level.
		IdentifiableView timelevel = getTimeLevel3();
		if (timelevel == null)
			Logger.debug("LNP-12843", //
					Text.valueOf("getTimeLevel() delivered [NULL]"), //
					new Throwable());
		ValuationLevelTreeDataNode valuationLevel = getValuationLevel3();
		if (valuationLevel == null)
			Logger.debug("LNP-12843", //
					Text.valueOf("getValuationLevel() delivered [NULL]"), //
					new Throwable());
		// Each getter returns a fallback when its flag is off, so the context carries real choices
		// only for the controls that are shown.
		return new DefaultImportContext(timelevel, valuationLevel, //
				getValuationLevelAndGroup(), getPrimaryCostValuationLevel(), getTransactionCurrency(), //
				getImportType(), getMonth(), getBookingDate(), //
				getYear2(), getFirstPeriod(), getLastPeriod(), getMonthRange(), //
				getCompany(), getCompanies(), getProfitCenterValue(), getSqlView(), //
				getMultipleSourceFiles(), getSingleSourceFile(), getSusaFile(), getSecondSusaFile(), //
				getProfitCenterFile(), getCostUnitFile(), getAccountNamesFile());
	}

	/**
	 * Sets the given context as the current dialog state.
	 * 
	 * @param context
	 *            the import context
	 */
	void applyContext(DefaultImportContext context) {
		// The time level is applied first because the month, booking date, year, fiscal year and
		// period methods all compute their ranges from getTimeLevel3.
		if (config.hasAllTimeLevels() || config.hasOnlyPlanningTimeLevels()) {
			timeLevelChooser.setSelectedTimeLevel(context.getTimeLevel());
		}

		if (config.hasValuationLevels()) {
			valuationLevelField.setValuationLevel(context.getValuationLevel());
		}

		if (config.hasValuationLevelsAndGroups()) {
			valuationLevelAndGroupField.setValuationLevel(context.getValuationLevelAndGroup());
		}

		if (config.hasTransactionCurrency()) {
			transactionCurrencyField.setSelectedCurrency((TransactionCurrencyTreeDataNode) context.getTransactionCurrency());
		}

		// The company is set before applyFiscalYear runs, because that method takes the fiscal
		// year's first month from the selected company.
		if (config.hasCompany()) {
			companyChooser.setSelectedCompany(context.getCompany());
		}

		if (config.hasMultiCompanyChooser()) {
			multiCompanyChooser.setSelectedCompanies(context.getCompanies());
		}

		if (config.hasProfitCenterAsString()) {
			profitCenterField.setStringValue(context.getProfitCenterAsString());
		}

		if (config.hasSqlView()) {
			sqlViewChooser.setSelectedItem(context.getSQLView());
			sqlViewLabel.setText(UIText.DE("SQL-Tabelle bzw. View:"));
		}

		// Both flags share one chooser and label; if both are set, the label ends up with the SQL
		// function text.
		if (config.hasSqlFunction()) {
			sqlViewChooser.setSelectedItem(context.getSQLView());
			sqlViewLabel.setText(UIText.DE("SQL-Funktion:"));
		}

		if (config.hasMonth()) {
			applyMonth(context.getMonth());
		}

		if (config.hasBookingDay()) {
			applyBookingDate(context.getBookingDay());
		}

		if (config.hasYear()) {
			applyYear(context.getYear());
		}

		// With both year flags set, both lists are seeded from the same context year.
		if (config.hasFinancialYear()) {
			applyFiscalYear(context.getYear());
		}

		if (config.hasMonthRange()) {
			applyMonthRange(context.getMonthRange());
		}
		// In the two-option configuration, any import type other than movements selects balances.
		if (config.hasSusaSaldoOrVerkehrszahlen()) {
			if (context.getImportType() == SuSaDocument.TYPE_VERKEHRSZAHLEN) {
				movementsRadio.setSelected(true);
			} else {
				balancesRadio.setSelected(true);
			}
		}
		// Here only an actual level makes counter-booking unusable; timeLevelListener later sets
		// its usability from whether the level is a planning level. The context's time level must
		// be non-null on this path.
		if (config.hasSusaSaldoOrVerkehrszahlenOrAutoBooking()) {
			boolean datalevelIsActual = context.getTimeLevel().getDelegateClass()
					.equals("com.calnolio.summa.database.model.datalevel.ActualTimeLevel");
			if (datalevelIsActual) {
				movementsCounterRadio.setUsable(false);
			}
			if (context.getImportType() == SuSaDocument.TYPE_VERKEHRSZAHLEN) {
				movementsRadio.setSelected(true);
			} else if (context.getImportType() == SuSaDocument.TYPE_AUTOBOOKING) {
				movementsCounterRadio.setSelected(true);
			} else {
				balancesRadio.setSelected(true);
			}
		}

		// Runs after the radios are set, because applyPeriod calls isFlowImport to decide whether
		// the last period is forced to equal the first.
		if (config.hasFinancialYearAndBookingPeriod()) {
			applyPeriod(context.getYear(), context.getFirstPeriod(), context.getLastPeriod());
		}

		// A non-null primary-cost level in the context ticks the box and shows the field; a null
		// one leaves the box's current state unchanged.
		if (config.hasValuationLevelForPrimaryCosts()) {
			if (movementsRadio.isSelected()) {
				primaryCostCheckBox.setVisible(true);
				if (context.getValuationLevelForPrimaryCosts() != null) {
					primaryCostCheckBox.setSelected(true);
					primaryCostValuationLevelField.setVisible(true);
					primaryCostValuationLevelField.setValuationLevel(context.getValuationLevelForPrimaryCosts());
				}
			} else {
				primaryCostCheckBox.setVisible(false);
			}
		}

		// sources
		if (config.hasMultipleSourceFiles()) {
			multiFiles = context.getMultipleSourceFiles();
		}
		if (config.hasSingleSourceFile() || config.hasMultipleSourceFiles()) {
			sourceFile = context.getSingleSourceFile();
		}
		if (config.hasSusaSourceFile()) {
			sumListFile = context.getSusaFile();
		}
		if (config.hasSusaSecondSourceFile()) {
			prevMonthSumFile = context.getSecondSuSaFile();
		}
		if (config.hasProfitCenterFile()) {
			costCenterFile = context.getProfitCenterFile();
		}
		if (config.hasCostUnitFile()) {
			costCarrierFile = context.getCostUnitFile();
		}
		if (config.hasAccountNamesFile()) {
			accountNamesFile = context.getAccountNamesFile();
		}
		updateFileLabels();
		// updateVisibility runs last and may immediately clear the cost centre and cost carrier
		// files that were just loaded, if the import type is balances.
		updateVisibility();
	}

	/**
	 * Validates all user choices shown in this panel.
	 * 
	 * @return whether all validations were successful
	 */
	boolean validateInput() {
		// The checks run in a fixed order; the first failure shows a modal error and returns
		// false, so later problems are reported only on the next attempt.
		if (getTimeLevel3() == null) {
			LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"),
					UIText.DE("Bitte w\u00e4hlen Sie zuerst eine Datenebene!"));
			return false;
		}

		if (config.hasProfitCenterAsString()) {
			String profitCenter = getProfitCenterValue();
			if (profitCenter == null || profitCenter.length() == 0) {
				LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"),
						UIText.DE("Bitte geben Sie zuerst ein Profit-Center an!"));
				return false;
			}
		}

		if (config.hasCompany() && getCompany() == null) {
			LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"),
					UIText.DE("Bitte w\u00e4hlen Sie zuerst einen zu importierenden Buchungskreis!"));
			return false;
		}

		// An empty selection fails just like a null single company.
		if (config.hasMultiCompanyChooser() && getCompanies().length == 0) {
			LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"),
					UIText.DE("Bitte w\u00e4hlen Sie zuerst einen zu importierenden Buchungskreis!"));
			return false;
		}

		if (config.hasSqlView() && getSqlView() == null) {
			LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"),
					UIText.DE("Bitte w\u00e4hlen Sie zuerst eine SQL-Tabelle bzw. einen SQL-View!"));
			return false;
		}

		if (config.hasSqlFunction() && getSqlView() == null) {
			LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"),
					UIText.DE("Bitte w\u00e4hlen Sie zuerst eine SQL-Funktion!"));
			return false;
		}

		if (config.hasBookingDay() && getBookingDate().isNIL()) {
			LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"),
					UIText.DE("Bitte geben Sie zuerst ein Buchungsdatum an!"));
			return false;
		}

		// A year of 0 means nothing is selected, because getYear2 returns 0 when the fiscal year
		// or period combo has no selection.
		if (config.hasYear() && getYear2() == 0) {
			LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"), UIText.DE("Bitte w\u00e4hlen Sie zuerst ein Jahr!"));
			return false;
		}

		if (config.hasFinancialYear() && getYear2() == 0) {
			LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"),
					UIText.DE("Bitte w\u00e4hlen Sie zuerst ein Wirtschaftsjahr!"));
			return false;
		}

		if (config.hasMultipleSourceFiles() && getMultipleSourceFiles() == null) {
			LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"),
					UIText.DE("Bitte w\u00e4hlen Sie eine oder mehrere Datenquellen!"));
			return false;
		}

		if (config.hasSingleSourceFile() && getSingleSourceFile() == null) {
			LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"),
					UIText.DE("Bitte w\u00e4hlen Sie eine Datenquelle!"));
			return false;
		}

		if (config.hasSusaSourceFile() && getSusaFile() == null) {
			LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"),
					UIText.DE("Bitte w\u00e4hlen Sie die Datei, die die Summen- und Saldenliste enth\u00e4lt!"));
			return false;
		}

		// The breakdown files are required only while filesEnabled is true, which means they are
		// not required when balances are imported.
		if (config.hasProfitCenterFile() && getProfitCenterFile() == null && filesEnabled) {
			LNOptionPane.showErrorMessage(
					this,
					UIName.DE("Hinweis"),
					UIText.DE("Bitte w\u00e4hlen Sie die Datei, die den Aufriss der Sachkontensalden nach Kostenstellen enth\u00e4lt!"));
			return false;
		}

		if (config.hasCostUnitFile() && getCostUnitFile() == null && filesEnabled) {
			LNOptionPane.showErrorMessage(
					this,
					UIName.DE("Hinweis"),
					UIText.DE("Bitte w\u00e4hlen Sie die Datei, die den Aufriss der Sachkontensalden nach Kostentr\u00e4gern enth\u00e4lt!"));
			return false;
		}
		// The account names file is required whenever it is configured, whatever the import type.
		if (config.hasAccountNamesFile() && getAccountNamesFile() == null) {
			LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"),
					UIText.DE("Bitte w\u00e4hlen Sie die Datei, die die Kontobezeichnungen enth\u00e4lt!"));
			return false;
		}
		return true;
	}

	/**
	 * Adds one row per configured control in a fixed order, using column 0 for the caption, column
	 * 1 for the control, column 2 for a filler panel that takes spare width, and column 3 for file
	 * buttons.
	 */
	private void buildLayout() {
		FormLayout formLayout = getFormLayout();
		formLayout.addColumnToFillIfSpaceAvailable(2);
		valuationLevelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_WRITE);
		valuationLevelAndGroupField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_AND_GROUPS);
		primaryCostValuationLevelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_WRITE);
		transactionCurrencyField.initSelectionField();

		// A NIL company message means no message row is added.
		if (!companyMessage.isNIL()) {
			LNLabel msgLabel = LNLabel.createMessageLabel(companyMessage);

			formLayout.add(0, rowIndex, LNLabel.createCaption(UIText.DE("Buchungskreis(e):")));
			formLayout.add(1, rowIndex, msgLabel, FormAlignment.HORIZONTAL_FILL);
			formLayout.add(2, rowIndex, new InnerFormPanel(), FormAlignment.HORIZONTAL_FILL);
			rowIndex++;
		}

		if (config.hasAllTimeLevels() || config.hasOnlyPlanningTimeLevels()) {
			if (config.hasAllTimeLevels()) {
				// The time level chooser is created only here, so it exists only when one of the
				// two time-level flags is set.
				timeLevelChooser = new TimeLevelChooser((byte) 1);
			} else {
				timeLevelChooser = new TimeLevelChooser((byte) 2);
			}
			UIText fieldLabel;
			if (config.hasAllTimeLevels()) {
				fieldLabel = UIText.DE("Datenebene:");
			} else {
				fieldLabel = UIText.DE("Plan-Datenebene:");
			}
			addLabeledRow(formLayout, fieldLabel, timeLevelChooser);
		}

		if (config.hasValuationLevels()) {
			addLabeledRow(formLayout, UIText.DE("Bewertungsebene:"), valuationLevelField);
		}

		if (config.hasValuationLevelsAndGroups()) {
			addLabeledRow(formLayout, UIText.DE("Bewertungsebene:"), valuationLevelAndGroupField);
		}

		if (config.hasTransactionCurrency()) {
			addLabeledRow(formLayout, UIText.DE("Transaktionsw\u00e4hrung:"), transactionCurrencyField);
		}

		if (config.hasCompany()) {
			addLabeledRow(formLayout, UIText.DE("Buchungskreis:"), companyChooser);
		}

		if (config.hasMultiCompanyChooser()) {
			formLayout.add(0, rowIndex, LNLabel.createCaption(UIText.DE("Buchungskreis(e):")),
					FormAlignment.LABEL_WEST);
			formLayout.add(1, rowIndex, 2, 1, multiCompanyChooser, FormAlignment.BOTH_FILL);
			rowIndex++;
		}

		if (config.hasProfitCenterAsString()) {
			profitCenterField.setMinimumSize(new Dimension(200, 0));
			addLabeledRow(formLayout, UIText.DE("Profit-Center:"), profitCenterField);
		}

		if (config.hasSqlView() || config.hasSqlFunction()) {
			formLayout.add(0, rowIndex, sqlViewLabel, FormAlignment.LABEL_WEST);
			formLayout.add(1, rowIndex, sqlViewChooser, FormAlignment.HORIZONTAL_FILL);
			formLayout.add(2, rowIndex, new InnerFormPanel(), FormAlignment.HORIZONTAL_FILL);
			rowIndex++;
		}

		if (config.hasMonth()) {
			addLabeledRow(formLayout, UIText.DE("Import-Monat:"), monthField);
		}

		if (config.hasBookingDay()) {
			addLabeledRow(formLayout, UIText.DE("Buchungsdatum:"), bookingDateField);
		}

		if (config.hasYear()) {
			addLabeledRow(formLayout, UIText.DE("Import-Jahr:"), yearField);
		}

		// The fiscal year field is added without advancing the row, so addComponentRow puts
		// hintLabel into the same cell. applyFiscalYear keeps exactly one of the two visible, and
		// HintLabel matches the field's height.
		if (config.hasFinancialYear()) {
			hintLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
			formLayout.add(0, rowIndex, LNLabel.createCaption(UIText.DE("Wirtschaftsjahr:")), FormAlignment.LABEL_WEST);
			formLayout.add(1, rowIndex, fiscalYearField, FormAlignment.HORIZONTAL_FILL);
			addComponentRow(formLayout, hintLabel);
		}

		if (config.hasMonthRange()) {
			addLabeledRow(formLayout, UIText.DE("Import-Zeitraum:"), periodRangeField);
		}

		// The ButtonGroup keeps exactly one radio selected. Labels taken from the config replace
		// the default captions unless they are NIL.
		if (config.hasSusaSaldoOrVerkehrszahlen()) /* für SuSa */
		{
			ButtonGroup importTypeGroup = new ButtonGroup();
			importTypeGroup.add(balancesRadio);
			importTypeGroup.add(movementsRadio);

			addLabeledRow(formLayout, UIText.DE("Importart:"), balancesRadio);
			addComponentRow(formLayout, movementsRadio);

			balancesRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", importTypeListener);
			movementsRadio.getPropertyChangeFacade()
					.addPropertyChangeListener("property/selection", importTypeListener);

			if (!config.getFirstLabel().isNIL()) {
				balancesRadio.setText(config.getFirstLabel());
			}
			if (!config.getSecondLabel().isNIL()) {
				movementsRadio.setText(config.getSecondLabel());
			}

		} else if (config.hasSusaSaldoOrVerkehrszahlenOrAutoBooking()) {

			ButtonGroup importTypeGroup = new ButtonGroup();
			importTypeGroup.add(balancesRadio);
			importTypeGroup.add(movementsRadio);
			importTypeGroup.add(movementsCounterRadio);

			addLabeledRow(formLayout, UIText.DE("Importart:"), balancesRadio);
			addComponentRow(formLayout, movementsRadio);
			addComponentRow(formLayout, movementsCounterRadio);

			balancesRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", importTypeListener);
			movementsRadio.getPropertyChangeFacade()
					.addPropertyChangeListener("property/selection", importTypeListener);
			movementsCounterRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection",
					importTypeListener);

			if (!config.getFirstLabel().isNIL()) {
				balancesRadio.setText(config.getFirstLabel());
			}
			if (!config.getSecondLabel().isNIL()) {
				movementsRadio.setText(config.getSecondLabel());
			}
			if (!config.getThirdLabel().isNIL()) {
				movementsCounterRadio.setText(config.getThirdLabel());
			}
		} else if (config.hasShowDefaultImportType()) {
			formLayout.add(0, rowIndex, LNLabel.createCaption(UIText.DE("Importart:")), FormAlignment.LABEL_WEST);
			UIText messageDE;
			switch (config.getDefaultImportType()) {

			case 1:
				messageDE = LNFWHImportType.DURATION_AUTOBOOKING.getDescription();
				break;

			case 2:
				messageDE = LNFWHImportType.DURATION.getDescription();
				break;

			case 3:
				messageDE = LNFWHImportType.INSTANT.getDescription();
				break;

			case 4:
				messageDE = LNFWHImportType.INSTANT_TRANSACTIONCATEGORY.getDescription();
				break;

			case 5:
				messageDE = LNFWHImportType.OPENING_BALANCE.getDescription();
				break;

			default:
				throw new IllegalStateException("unknown default import type");
			}

			LNLabel msgLabel = LNLabel.createMessageLabel(messageDE);

			formLayout.add(1, rowIndex, msgLabel);
			formLayout.add(2, rowIndex, new InnerFormPanel(), FormAlignment.HORIZONTAL_FILL);
			rowIndex++;
		}

		// Sets the caption once in each form and keeps the wider preferred width as its minimum,
		// so switching between singular and plural later does not shift the fields beside it.
		if (config.hasFinancialYearAndBookingPeriod()) {
			fromNumberField.setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(), 0);
			toNumberField.setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(), 0);
			periodLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
			setBookingPeriodCaption(false);
			int pixels = periodLabel.getPreferredSize().width;
			setBookingPeriodCaption(true);
			pixels = Math.max(pixels, periodLabel.getPreferredSize().width);
			periodLabel.setMinimumSize(new Dimension(pixels, 0));
			infoLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_BLUE);

			formLayout.add(0, rowIndex, LNLabel.createCaption(UIText.DE("Wirtschaftsjahr:")), FormAlignment.LABEL_WEST);
			// Year combo, caption, from field, "bis", to field and info text share one flow row;
			// updateVisibility hides parts of it according to the import type.
			FlowPanel panel = new FlowPanel(10, new Component[] { periodField, periodLabel, fromNumberField, toLabel,
					toNumberField, infoLabel });
			panel.setOpaque(false);
			addComponentRow(formLayout, panel);
		}

		// Occupies columns 2 and 3 of its own row. The initial visibility follows the current
		// checkbox and radio state, and the action listener keeps the level field in step with the
		// checkbox.
		if (config.hasValuationLevelForPrimaryCosts()) {
			primaryCostCheckBox.setMinimumSize(new Dimension(0, primaryCostValuationLevelField.getPreferredSize().height));
			InnerFormPanel subPanel = new InnerFormPanel();
			HorizontalFormFlowLayout subLayout = HorizontalFormFlowLayout.createEmbeddedDefault(subPanel);
			subLayout.addColumn(primaryCostCheckBox);
			subLayout.addFillableColumn(primaryCostValuationLevelField, FormAlignment.WEST);
			subLayout.setCrunchableColumn(primaryCostValuationLevelField, 20);
			formLayout.add(2, rowIndex, 2, 1, subPanel, FormAlignment.HORIZONTAL_FILL);
			primaryCostValuationLevelField.setVisible(primaryCostCheckBox.isSelected());
			primaryCostCheckBox.setVisible(movementsRadio.isSelected());
			primaryCostCheckBox.addActionListener(event -> primaryCostValuationLevelField.setVisible(primaryCostCheckBox.isSelected()));
			rowIndex++;
		}

		// The file-name label is capped at 50 pixels wide so that long lists of names cannot
		// stretch the form.
		if (config.hasMultipleSourceFiles()) {
			multiFileLabel.setMaximumSize(new Dimension(50, Integer.MAX_VALUE));
			addFileRow(formLayout, LNLabel.createCaption(UIText.DE("Datenquelle(n):")), multiFileLabel, null, multiFileButton);
			multiFileButton.addActionListener(event -> chooseSourceFiles());
		}

		if (config.hasSingleSourceFile()) {
			addFileRow(formLayout, LNLabel.createCaption(UIText.DE("Datenquelle:")), sourceLabel, null, sourceButton);
			sourceButton.addActionListener(event -> chooseSourceFile());
		}

		if (config.hasSusaSourceFile()) {
			addFileRow(formLayout, LNLabel.createCaption(UIText.DE("Summen- und Saldenliste:")), sumListLabel, FormAlignment.EAST,
					sumListButton);
			sumListButton.addActionListener(event -> chooseSumListFile());
		}

		if (config.hasSusaSecondSourceFile()) {
			addFileRow(formLayout, LNLabel.createCaption(UIText.DE("Summen- und Saldenliste des Vormonats:")),
					prevMonthSumLabel, FormAlignment.EAST, prevMonthSumButton);
			prevMonthSumButton.addActionListener(event -> choosePrevMonthSumFile());
		}

		if (config.hasProfitCenterFile()) {
			addFileRow(formLayout, costCenterCaption, costCenterLabel, null, costCenterButton);
			costCenterButton.addActionListener(event -> chooseCostCenterFile());
		}

		if (config.hasCostUnitFile()) {
			addFileRow(formLayout, costCarrierCaption, costCarrierLabel, null, costCarrierButton);
			costCarrierButton.addActionListener(event -> chooseCostCarrierFile());
		}

		// The account names row does not advance rowIndex; it is the last row built, so nothing
		// else is placed on it.
		if (config.hasAccountNamesFile()) {
			addFileRowAdvancing(formLayout, LNLabel.createCaption(UIText.DE("Kontobezeichnungen:")), accountNamesLabel, null,
					accountNamesButton, false);
			accountNamesButton.addActionListener(event -> chooseAccountNamesFile());
		}
	}

	private void addFileRow(FormLayout formLayout, LNLabel label, LNLabel fileLabel, FormAlignment buttonAlignment,
			LNButton fileButton) {
		addFileRowAdvancing(formLayout, label, fileLabel, buttonAlignment, fileButton, true);
	}

	/**
	 * The caption goes in column 0, the file-name label spans columns 1 and 2, and the button goes
	 * in column 3, with the alignment applied only when one is given.
	 */
	private void addFileRowAdvancing(FormLayout formLayout, LNLabel label, LNLabel fileLabel, FormAlignment buttonAlignment,
			LNButton fileButton, boolean addPadding) {
		formLayout.add(0, rowIndex, label);
		formLayout.add(1, rowIndex, 2, 1, fileLabel, FormAlignment.HORIZONTAL_FILL);
		if (buttonAlignment != null) {
			formLayout.add(3, rowIndex, fileButton, buttonAlignment);
		} else {
			formLayout.add(3, rowIndex, fileButton);
		}
		if (addPadding) {
			rowIndex++;
		}
	}

	/**
	 * A null result from the chooser, such as a cancelled dialog, keeps the previously chosen
	 * file.
	 */
	private void chooseAccountNamesFile() {
		XWindow xWindow = getXWindow();
		File selectedFile = LisaFileSupport.displayOpenFileChooser(fileExtensions, fileFilterIndex, //
				UIText.DE("Kontobezeichnungen wählen"), xWindow);
		if (selectedFile != null) {
			accountNamesFile = selectedFile;
			updateFileLabels();
		}
	}

	/**
	 * The cost carrier chooser always uses its own three extensions with filter index -1 and
	 * ignores the extensions set by the constructor.
	 */
	private void chooseCostCarrierFile() {
		XWindow xWindow = getXWindow();
		File selectedFile = LisaFileSupport.displayOpenFileChooser( //
				new String[] { "txt", "xml", "xls" }, -1, //
				UIText.DE("Kostentr\u00e4ger-Datei w\u00e4hlen"), xWindow);
		if (selectedFile != null) {
			costCarrierFile = selectedFile;
			updateFileLabels();
		}
	}

	private void chooseCostCenterFile() {
		XWindow xWindow = getXWindow();
		File selectedFile = LisaFileSupport.displayOpenFileChooser(fileExtensions, fileFilterIndex, //
				UIText.DE("Kostenstellen-Datei w\u00e4hlen"), xWindow);
		if (selectedFile != null) {
			costCenterFile = selectedFile;
			updateFileLabels();
		}
	}

	private void choosePrevMonthSumFile() {
		XWindow xWindow = getXWindow();
		File selectedFile = LisaFileSupport.displayOpenFileChooser(fileExtensions, fileFilterIndex, //
				UIText.DE("Summen- und Saldenliste des Vormonats wählen"), xWindow);
		if (selectedFile != null) {
			prevMonthSumFile = selectedFile;
			updateFileLabels();
		}
	}

	private void chooseSumListFile() {
		XWindow xWindow = getXWindow();
		File selectedFile = LisaFileSupport.displayOpenFileChooser(fileExtensions, fileFilterIndex, //
				UIText.DE("Summen- und Saldenliste wählen"), xWindow);
		if (selectedFile != null) {
			sumListFile = selectedFile;
			updateFileLabels();
		}
	}

	/**
	 * The chooser starts in the previous file's folder only while that file still exists as a
	 * regular file.
	 */
	private void chooseSourceFile() {
		XWindow xWindow = getXWindow();
		// start in the directory of the previously chosen source file
		if (sourceFile != null && sourceFile.exists() && sourceFile.isFile()) {
			LisaFileSupport.setFileChooserDirectory(sourceFile.getParentFile());
		}

		File selectedFile = LisaFileSupport.displayOpenFileChooser(fileExtensions, fileFilterIndex, //
				UIText.DE("Datenquelle wählen"), xWindow);
		if (selectedFile != null) {
			sourceFile = selectedFile;
			updateFileLabels();
		}
	}

	/**
	 * The stored array is replaced only when isPresent reports a selection, so the previous files
	 * remain otherwise.
	 */
	private void chooseSourceFiles() {
		XWindow xWindow = getXWindow();
		IList<File> selectedFiles = LisaFileSupport.displayOpenMultiFileChooser( //
				fileExtensions, fileFilterIndex, UIText.DE("Datenquelle wählen"), xWindow);
		if (selectedFiles.isPresent()) {
			multiFiles = selectedFiles.toArray(File.class);
			updateFileLabels();
		}
	}

	private void addComponentRow(FormLayout formLayout, Component component) {
		addLabeledRow(formLayout, Text.NIL, component);
	}

	/**
	 * A NIL label leaves column 0 empty, which is how addComponentRow builds continuation rows
	 * under a caption.
	 */
	private void addLabeledRow(FormLayout formLayout, @NotNull Data label, Component component) {
		if (!label.isNIL()) {
			formLayout.add(0, rowIndex, LNLabel.createCaption(label), FormAlignment.LABEL_WEST);
		}
		formLayout.add(1, rowIndex, component, FormAlignment.HORIZONTAL_FILL);
		formLayout.add(2, rowIndex, new InnerFormPanel(), FormAlignment.HORIZONTAL_FILL);
		rowIndex++;
	}

	/**
	 * Without a chooser this always falls back to the actual time level, so null is possible only
	 * when the chooser has no selection.
	 */
	@Nullable
	private IdentifiableView getTimeLevel3() {
		if (config.hasAllTimeLevels() || config.hasOnlyPlanningTimeLevels()) {
			return timeLevelChooser.getSelectedTimeLevel();
		}

		return DefaultImportContext.getActualTimeLevel();
	}

	@Nullable
	private ValuationLevelTreeDataNode getValuationLevel3() {
		if (config.hasValuationLevels()) {
			return valuationLevelField.getSelectedValuationLevel();
		}
		return DefaultImportContext.getRootValuationLevel();
	}

	private TransactionCurrencyTreeDataNode getTransactionCurrency() {
		return config.hasTransactionCurrency() ? transactionCurrencyField.getSelectedCurrency() : null;
	}

	private ValuationLevelTreeDataNode getValuationLevelAndGroup() {
		if (config.hasValuationLevelsAndGroups()) {
			return valuationLevelAndGroupField.getSelectedValuationLevel();
		}

		return DefaultImportContext.getRootValuationLevel();
	}

	/**
	 * Returns null unless both movements and the checkbox are selected, even if the level field
	 * still holds a value.
	 */
	private ValuationLevelTreeDataNode getPrimaryCostValuationLevel() {
		if (!movementsRadio.isSelected())
			return null;
		else if (!primaryCostCheckBox.isSelected())
			return null;
		else
			return primaryCostValuationLevelField.getSelectedValuationLevel();
	}

	private Company getCompany() {
		if (config.hasCompany()) {
			return companyChooser.getSelectedCompany();
		}

		return null;
	}

	private Company[] getCompanies() {
		if (config.hasMultiCompanyChooser()) {
			return multiCompanyChooser.getSelectedCompanies();
		}

		return null;
	}

	private String getProfitCenterValue() {
		if (config.hasProfitCenterAsString()) {
			return profitCenterField.getStringValue();
		}

		return null;
	}

	private SQLView getSqlView() {
		if (config.hasSqlView() || config.hasSqlFunction()) {
			return sqlViewChooser.getSelectedValueItem();
		} else {
			return null;
		}
	}

	/**
	 * Maps the radios to SuSaDocument types, uses the config's default type when it is only
	 * displayed, and returns 0 when the config has no import type.
	 */
	private byte getImportType() {
		if (config.hasSusaSaldoOrVerkehrszahlen()) {
			if (movementsRadio.isSelected()) {
				return SuSaDocument.TYPE_VERKEHRSZAHLEN;
			} else {
				return SuSaDocument.TYPE_SUSA_SALDO;
			}
		} else if (config.hasSusaSaldoOrVerkehrszahlenOrAutoBooking()) {
			if (movementsRadio.isSelected()) {
				return SuSaDocument.TYPE_VERKEHRSZAHLEN;
			} else if (movementsCounterRadio.isSelected()) {
				return SuSaDocument.TYPE_AUTOBOOKING;
			} else {
				return SuSaDocument.TYPE_SUSA_SALDO;
			}
		} else if (config.hasShowDefaultImportType()) {
			return config.getDefaultImportType();
		} else {
			return 0;
		}
	}

	private Month getMonth() {
		if (config.hasMonth()) {
			return (Month) monthField.getSelectedItem();
		} else {
			return null;
		}
	}

	private MonthRange getMonthRange() {
		if (config.hasMonthRange()) {
			return (MonthRange) periodRangeField.getSelectedPeriodRange();
		} else {
			return null;
		}
	}

	private Date getBookingDate() {
		if (config.hasBookingDay()) {
			return bookingDateField.getDate();
		}

		return Date.NIL;
	}

	/**
	 * The flags are checked in the order year, financial year, booking-period year, and the first
	 * one set wins. The two calendar-year combos give the year of the selected period's first day,
	 * while the fiscal year combo gives FinancialYear.getYear, or 0 when empty.
	 */
	private int getYear2() {
		if (config.hasYear()) {
			Period period = (Period) yearField.getSelectedItem();
			return period.getFirstDay().getYear();
		} else if (config.hasFinancialYear()) {
			FinancialYear financialYear = (FinancialYear) fiscalYearField.getSelectedItem();

			return financialYear != null ? financialYear.getYear() : 0;
		} else if (config.hasFinancialYearAndBookingPeriod()) {
			Period yearPeriod = (Period) periodField.getSelectedItem();
			return yearPeriod != null ? yearPeriod.getFirstDay().getYear() : 0;
		}

		return 0;
	}

	/**
	 * Both periods are truncated to int from the fields' formatted numbers.
	 */
	private int getFirstPeriod() {
		if (config.hasFinancialYearAndBookingPeriod()) {
			return fromNumberField.getFormattedNumber().intValue();
		} else {
			return 0;
		}
	}

	private int getLastPeriod() {
		if (config.hasFinancialYearAndBookingPeriod()) {
			return toNumberField.getFormattedNumber().intValue();
		} else {
			return 0;
		}
	}

	private File[] getMultipleSourceFiles() {
		if (config.hasMultipleSourceFiles()) {
			return multiFiles;
		}
		return null;
	}

	private File getSingleSourceFile() {
		if (config.hasSingleSourceFile()) {
			return sourceFile;
		}
		return null;
	}

	private File getSusaFile() {
		if (config.hasSusaSourceFile()) {
			return sumListFile;
		}
		return null;
	}

	private File getSecondSusaFile() {
		if (config.hasSusaSecondSourceFile()) {
			return prevMonthSumFile;
		}
		return null;
	}

	private File getProfitCenterFile() {
		if (config.hasProfitCenterFile()) {
			return costCenterFile;
		}
		return null;
	}

	private File getCostUnitFile() {
		if (config.hasCostUnitFile()) {
			return costCarrierFile;
		}
		return null;
	}

	private File getAccountNamesFile() {
		if (config.hasAccountNamesFile()) {
			return accountNamesFile;
		}
		return null;
	}

	/**
	 * Intersects the requested range with the level's own range; for example, requesting November
	 * to next February on a level covering one calendar year selects November to December. When
	 * the intersection is null, the whole level range is selected.
	 */
	private void applyMonthRange(MonthRange range) {
		IdentifiableView timeLevel = getTimeLevel3();
		if (timeLevel != null) {
			DimensionAccess timeLevelAccess = DimensionAccess.getInstance();
			MonthRange actualRange = timeLevelAccess.getTimeLevelMonthRange(timeLevel);
			MonthRange defaultRange = range.getInterSection(actualRange);

			if (defaultRange == null) {
				defaultRange = actualRange;
			}

			DefaultPeriodRangeComboBoxModel model = new DefaultPeriodRangeComboBoxModel(actualRange, defaultRange);
			periodRangeField.setPeriodRangeComboBoxModel(model);
		}
	}

	/**
	 * Lists every month of the level's range and falls back to its first month for a month outside
	 * it. Without a level, the list is empty.
	 */
	private void applyMonth(Month month) {
		IdentifiableView timeLevel = getTimeLevel3();
		if (timeLevel != null) {
			DimensionAccess timeLevelAccess = DimensionAccess.getInstance();
			MonthRange range = timeLevelAccess.getTimeLevelMonthRange(timeLevel);
			DefaultLNComboBoxModel model = new DefaultLNComboBoxModel(Arrays.asList(range.getPeriods()));

			monthField.setModel(model);

			if (!range.contains(month)) {
				month = range.getFirstMonth();
			}

			model.setSelectedItem(month);
		} else {
			DefaultLNComboBoxModel model = new DefaultLNComboBoxModel(new ArrayList<Month>());

			monthField.setModel(model);
		}
	}

	/**
	 * Limits the field to the level's first and last day and moves an out-of-range date to the
	 * first day. Without a level, the field is left unchanged.
	 */
	private void applyBookingDate(Date bookingDay) {
		IdentifiableView timeLevel = getTimeLevel3();
		if (timeLevel != null) {
			DimensionAccess timeLevelAccess = DimensionAccess.getInstance();
			MonthRange range = timeLevelAccess.getTimeLevelMonthRange(timeLevel);

			bookingDateField.setBounds(LisaTimeUtil.toDate(range.getFirstDay()), LisaTimeUtil.toDate(range.getLastDay()));

			if (!range.contains(LisaTimeUtil.dateToLisaDay(bookingDay))) {
				bookingDay = LisaTimeUtil.toDate(range.getFirstDay());
			}

			bookingDateField.setDayValue(bookingDay);
		}
	}

	/**
	 * Lists the calendar years that the level's range spans and selects the first one when the
	 * requested year is not among them.
	 */
	private void applyYear(int year) {
		IdentifiableView timeLevel = getTimeLevel3();
		if (timeLevel != null) {
			DimensionAccess timeLevelAccess = DimensionAccess.getInstance();
			MonthRange timeLevelMonthRange = timeLevelAccess.getTimeLevelMonthRange(timeLevel);
			Period range = timeLevelMonthRange.toYearRange(DeviantYear.calendarYear);
			DefaultLNComboBoxModel model = new DefaultLNComboBoxModel(range.getPeriods());

			yearField.setModel(model);

			Period yearRange = PeriodFactory.createYear(year, DeviantYear.calendarYear);
			if (!range.contains(yearRange)) {
				yearRange = range.getFirstPeriod();
			}

			model.setSelectedItem(yearRange);
		} else {
			DefaultLNComboBoxModel model = new DefaultLNComboBoxModel(new ArrayList<Period>());

			yearField.setModel(model);
		}
	}

	/**
	 * The fiscal year list is hidden, and the hint shown, only when the config needs a company and
	 * none is selected.
	 */
	private void applyFiscalYear(int year) {
		Company selectedCompany = getCompany();

		// handle the case - no company has been selected (yet)
		hintLabel.setVisible(config.hasCompany() && selectedCompany == null);
		fiscalYearField.setVisible(!config.hasCompany() || selectedCompany != null);

		int fiscalYearMonth;
		if (config.hasCompany()) {
			fiscalYearMonth = (selectedCompany == null) ? 1 : selectedCompany.getFirstMonthOfFinancialYear();
		} else {
			fiscalYearMonth = defaultFirstMonth;
		}

		// Candidate years come from the actual time level's range whatever level is selected; the
		// selected level only has to be non-null. A year is listed only if the actual range
		// contains its whole month range.
		List<FinancialYear> years = new ArrayList<FinancialYear>();

		IdentifiableView timeLevel = getTimeLevel3();
		if (timeLevel != null) {
			DimensionAccess timeLevelAccess = DimensionAccess.getInstance();
			MonthRange actualRange = timeLevelAccess.getActualTimeLevelMonthRange();
			int firstYear = actualRange.getFirstMonth().getYear();
			int lastYear = actualRange.getLastMonth().getYear();

			for (int i = firstYear; i <= lastYear; i++) {
				FinancialYear financialYear = new FinancialYear(i, fiscalYearMonth);

				if (actualRange.contains(financialYear.toMonthRange())) {
					years.add(financialYear);
				}
			}
		}

		DefaultLNComboBoxModel model = new DefaultLNComboBoxModel(years);
		fiscalYearField.setModel(model);

		// Keeps the requested year if it is listed, otherwise selects the first listed year, or
		// null when the list is empty.
		FinancialYear selectYear = new FinancialYear(year, fiscalYearMonth);

		if (!years.contains(selectYear)) {
			if (years.isEmpty()) {
				selectYear = null;
			} else {
				selectYear = years.get(0);
			}
		}

		model.setSelectedItem(selectYear);
	}

	/**
	 * For non-flow imports the range collapses to the first period, so 3..7 becomes 3..3.
	 */
	private void applyPeriod(int year, int firstPeriod, int lastPeriod) {
		if (!isFlowImport()) {
			lastPeriod = firstPeriod;
		}

		MonthRange timeLevelMonthRange = null;
		// Either joins the ranges of all time levels that are not closed, or takes the selected
		// level's range; a null result from either path throws.
		if (config.isAllTimeLevelsRange()) {
			List<TimeLevelTreeDataNode> timeLevelList = DimensionAccess.getInstance().getTimeLevelDataModel()
					.getAllTimeLevelTDNList();
			for (TimeLevelTreeDataNode timeLevel : timeLevelList) {
				if (!timeLevel.isClosed()) {
					MonthRange range = DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevel);
					if (timeLevelMonthRange == null) {
						timeLevelMonthRange = range;
					} else {
						timeLevelMonthRange = timeLevelMonthRange.join(range);
					}
				}
			}
		} else {
			timeLevelMonthRange = DimensionAccess.getInstance().getTimeLevelMonthRange(getTimeLevel3());
		}
		if (timeLevelMonthRange == null) {
			throw new IllegalStateException("snh: no time-level-range set!");
		}

		// The year combo lists calendar years, and a year outside the range is replaced by the
		// range's first year.
		Period range = timeLevelMonthRange.toYearRange(DeviantYear.calendarYear);

		DefaultLNComboBoxModel model = new DefaultLNComboBoxModel(Arrays.asList(range.getPeriods()));
		periodField.setModel(model);

		if (!range.contains(PeriodFactory.createYear(year, DeviantYear.calendarYear))) {
			year = range.getFirstMonth().getYear();
		}

		model.setSelectedItem(PeriodFactory.createYear(year, DeviantYear.calendarYear));
		// Each call creates a new model, and periodListener is attached to that model so that
		// picking another year re-runs applyPeriod.
		model.getPropertyChangeFacade().addPropertyChangeListener(periodListener);
		fromNumberField.setFormattedNumber(new NaturalFormattedNumber(firstPeriod, false));
		toNumberField.setFormattedNumber(new NaturalFormattedNumber(lastPeriod, false));

		updateInfoText();
	}

	/**
	 * Refreshes the info text only when booking periods are shown and the config has a label
	 * controller.
	 */
	private void updateInfoText() {
		// update info label
		if (config.hasFinancialYearAndBookingPeriod() && config.getBookingPeriodLabelController() != null) {
			Company[] companies = new Company[0];
			if (config.hasCompany()) {
				companies = getCompany() != null ? new Company[] { getCompany() } : new Company[0];
			} else if (config.hasMultiCompanyChooser()) {
				companies = getCompanies();
			}

			// -1: no company, -2: companies with different first months
			int fiscalYearMonth = -1;
			for (int i = 0; i < companies.length; i++) {
				int fiscalMonth = companies[i].getFirstMonthOfFinancialYear();
				if (fiscalYearMonth == -1) {
					fiscalYearMonth = fiscalMonth;
				} else if (fiscalYearMonth != fiscalMonth) {
					fiscalYearMonth = -2;
				}
			}

			infoLabel.setText(config.getBookingPeriodLabelController().toUIText(fiscalYearMonth, getYear2(),
					getFirstPeriod(), getLastPeriod()));
		}
	}

	/**
	 * Single files are wrapped in one-element arrays so that one display routine serves all rows.
	 * When filesEnabled is false, the breakdown rows are disabled and show a fixed note instead of
	 * a file name.
	 */
	private void updateFileLabels() {
		if (config.hasMultipleSourceFiles()) {
			File[] files = multiFiles;
			showFileNames(files, multiFileLabel);
		}

		if (config.hasSingleSourceFile()) {
			File[] files = null;
			if (sourceFile != null) {
				files = new File[] { sourceFile };
			}
			showFileNames(files, sourceLabel);
		}

		if (config.hasSusaSourceFile()) {
			File[] files = null;
			if (sumListFile != null) {
				files = new File[] { sumListFile };
			}
			showFileNames(files, sumListLabel);
		}

		if (config.hasSusaSecondSourceFile()) {
			File[] files = null;
			if (prevMonthSumFile != null) {
				files = new File[] { prevMonthSumFile };
			}
			showFileNames(files, prevMonthSumLabel);
		}

		if (config.hasProfitCenterFile()) {
			costCenterCaption.setEnabled(filesEnabled);
			costCenterLabel.setEnabled(filesEnabled);
			costCenterButton.setUsable(filesEnabled);
			if (filesEnabled) {
				File[] files = null;
				if (costCenterFile != null) {
					files = new File[] { costCenterFile };
				}
				showFileNames(files, costCenterLabel);
			} else {
				costCenterLabel.setText(UIText.DE("Nicht verf\u00fcgbar f\u00fcr die Importart 'Salden'."));
			}
		}

		if (config.hasCostUnitFile()) {
			costCarrierCaption.setEnabled(filesEnabled);
			costCarrierLabel.setEnabled(filesEnabled);
			costCarrierButton.setUsable(filesEnabled);
			if (filesEnabled) {
				File[] files = null;
				if (costCarrierFile != null) {
					files = new File[] { costCarrierFile };
				}
				showFileNames(files, costCarrierLabel);
			} else {
				costCarrierLabel.setText(UIText.DE("Nicht verf\u00fcgbar f\u00fcr die Importart 'Salden'."));
			}
		}
		if (config.hasAccountNamesFile()) {
			File[] files = null;
			if (accountNamesFile != null) {
				files = new File[] { accountNamesFile };
			}
			showFileNames(files, accountNamesLabel);
		}
	}

	/**
	 * Joins the file names with commas in blue, or shows the red prompt for null. An empty array
	 * gives an empty blue label.
	 */
	private void showFileNames(File[] files, LNLabel label) {
		if (files != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < files.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(files[i].getName());
			}

			label.setText(Text.safeValueOf(sb.toString()));
			label.setForeground(LookAndFeel.COLOR_FOREGROUND_BLUE);
		} else {
			label.setText(UIText.DE("Bitte w\u00e4hlen..."));
			label.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
		}
	}

	/**
	 * Clears both breakdown files when balances are imported, so switching back to movements
	 * requires choosing them again.
	 */
	private void updateVisibility() {
		filesEnabled = true;
		if (config.hasFinancialYear()
				&& (config.hasSusaSaldoOrVerkehrszahlen() || config.hasSusaSaldoOrVerkehrszahlenOrAutoBooking())) {
			if (config.hasProfitCenterFile()) {
				// the breakdown files are not available for balances
				if (getImportType() == SuSaDocument.TYPE_SUSA_SALDO) {
					filesEnabled = false;
					costCenterFile = null;
					costCarrierFile = null;
				}
				updateFileLabels();
			}
		}
		// Without the period range option, both radios are usable only for the actual time level;
		// getTimeLevel3 must return a level here.
		if (!config.showPeriodRangeOptionEnabled()) {
			IdentifiableView timeLevel = getTimeLevel3();
			boolean enableImportTypes = timeLevel.getDelegateClass().equals(
					"com.calnolio.summa.database.model.datalevel.ActualTimeLevel");
			movementsRadio.setUsable(enableImportTypes);
			balancesRadio.setUsable(enableImportTypes);
		}

		// For non-flow imports the "bis" part is hidden and the from field takes the to value, so
		// 3 and 7 become 7 and 7.
		if (config.hasFinancialYearAndBookingPeriod()) {
			boolean visible = isFlowImport();

			toLabel.setVisible(visible);
			toNumberField.setVisible(visible);

			if (!visible) {
				fromNumberField.setFormattedNumber(toNumberField.getFormattedNumber());
			}

			// The && binds first: the numbers and caption are hidden for balances without the
			// fiscal year option, and for opening balance in every case. The else branch does not
			// touch toNumberField, whose visibility was set above from isFlowImport.
			if (getImportType() == SuSaDocument.TYPE_SUSA_SALDO
					&& !config.showFiscalYearOptionEnabled()
					|| getImportType() == SuSaDocument.TYPE_OPENING_BALANCE) {
				fromNumberField.setVisible(false);
				toNumberField.setVisible(false);
				periodLabel.setVisible(false);
			} else {
				fromNumberField.setVisible(true);
				periodLabel.setVisible(true);
			}
			setBookingPeriodCaption(visible);
		}
	}

	private void setBookingPeriodCaption(boolean isFlowImport) {
		if (isFlowImport) {
			periodLabel.setText(UIText.DE("Buchungsperioden:"));
		} else {
			periodLabel.setText(UIText.DE("Buchungsperiode:"));
		}
	}

	/**
	 * The radios decide the type only in the two-option configuration; otherwise the config's
	 * default type is used. The balance, analysis balance and opening balance types count as
	 * non-flow.
	 */
	private boolean isFlowImport() {
		byte importType;

		if (config.hasSusaSaldoOrVerkehrszahlen()) {
			importType = getImportType();
		} else {
			importType = config.getDefaultImportType();
		}

		return !(importType == SuSaDocument.TYPE_SUSA_SALDO
				|| importType == SuSaDocument.TYPE_ANALYSIS_SALDO
				|| importType == SuSaDocument.TYPE_OPENING_BALANCE);
	}

	/**
	 * Activation is forwarded to all four selection fields, whether or not their rows are shown.
	 */
	public void activate() {
		valuationLevelField.activate();
		valuationLevelAndGroupField.activate();
		primaryCostValuationLevelField.activate();
		transactionCurrencyField.activate();
	}

	public void deactivate() {
		valuationLevelField.deactivate();
		valuationLevelAndGroupField.deactivate();
		primaryCostValuationLevelField.deactivate();
		transactionCurrencyField.deactivate();
	}

	@Override
	public LNPanel getJPanel() {
		return this;
	}

	/**
	 * A label that serves as a hint to the user. Its preferred height is at
	 * least that of the financial year field.
	 */
	private class HintLabel extends LNLabel {

		private HintLabel(@NotNull UIText text) {
			super(text);
		}

		/**
		 * Because this label shares a cell with the fiscal year field, taking the larger height
		 * keeps the row from changing size when the two swap visibility.
		 */
		@Override
		public Dimension getPreferredSize() {
			Dimension dim = new Dimension(super.getPreferredSize());
			int fiscalYearSelectSize = fiscalYearField.getPreferredSize().height;
			dim.height = Math.max(dim.height, fiscalYearSelectSize);
			return dim;
		}
	}
}
