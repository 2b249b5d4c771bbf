/*
 * Drives the detail panel of a partner-account consolidation business event by keeping a section
 * model, its data container, a monthly period range chooser and the value and deferred-taxes tabs
 * in step. Tab creation and initDPSection must run before activate, because the listeners use the
 * tab and config fields they fill. activate attaches listeners to eleven model keys, to the
 * chooser's state and to the accounting-area data model, and deactivate removes the same ones. A
 * new chooser selection is written back as "consolidateEveryMonth" and "periods". The model
 * listener then updates the container, the sums, the tabs, the radio buttons and the
 * "userMustUpdateBE" flag.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.ExcelExportObjectHandler;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.sections.BEGeneralPanel;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * DetailPanelSection for PartnerAccountConsolidations.<br>
 */
public final class PartnerAccountConsolidationBEDPSection extends AbstractBEDPSection implements ExcelExportObjectHandler {

	/**
	 * Passed to the general panel when the current accounting area has no profit centers; unlike
	 * profitCenterInfoTableConfig, its first argument is null and it has no profit-center value
	 * handler.
	 */
	private static final BEInfoTableConfig defaultInfoTableConfig = new BEInfoTableConfig(null,
			BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
			BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS);

	// *************************************************************************
	// Members
	// *************************************************************************

	private final LNLabel captionLabel = LNLabel.createCaption(UIText.DE("Zeitraum:"));
	/**
	 * Holds the chooser's selection state; updatePeriodRangeChooser writes its state directly, and
	 * the chooser listener reads the selected month range back through the chooser.
	 */
	private final PeriodRangeChooserModel periodRangeChooserModel = new DefaultPeriodRangeChooserModel(
			DimensionAccess .getInstance() .getPeriodModel());
	/**
	 * The chooser is shown a MonthlyPeriodModel, so it offers only the month periodicity, while
	 * its state model above wraps the unrestricted period model.
	 */
	private final PeriodRangeChooser periodRangeChooser = new PeriodRangeChooser(
			new MonthlyPeriodModel(DimensionAccess.getInstance().getPeriodModel()), periodRangeChooserModel,
			PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TOTAL);

	/**
	 * Selects TRUE for "consolidateEveryMonth" through the radio model built in initDPSection; it
	 * is visible only when isPeriodAggregationNeeded holds.
	 */
	private final LNRadioButton everyMonthRadioButton = new LNRadioButton(
			UIText.DE("Konsolidierung f\u00fcr jeden Monat des Zeitraums durchf\u00fchren"));
	/**
	 * Selects FALSE for "consolidateEveryMonth"; shares the button group and visibility rule of
	 * everyMonthRadioButton.
	 */
	private final LNRadioButton wholePeriodRadioButton = new LNRadioButton(
			UIText.DE("Konsolidierung f\u00fcr den gesamten Zeitraum im letzten Monat durchf\u00fchren"));

	/**
	 * Created in createDPSectionTabManager and used by nearly every listener branch, so it must
	 * exist before activate registers the listeners.
	 */
	private PartnerAccountConsolidationBEMainTab valueTab;
	/**
	 * Shown only for liabilities consolidation (set in activate); several listener branches
	 * refresh its panels only while it is shown.
	 */
	private DeferredTaxesSettingsTab combinationListTab;
	/**
	 * Built in initDPSection; chosen over the default config by updateProfitCenterConfig when the
	 * accounting area has profit centers.
	 */
	private BEInfoTableConfig profitCenterInfoTableConfig;

	// *************************************************************************
	// Listeners
	// *************************************************************************

	private final PropertyChangeListener modelPropertyListener = new PropertyChangeListener() {
		// Dispatches on the property name. Any key without a branch throws IllegalStateException,
		// so each key registered in activate needs a branch here.
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("financialArea")) {
				updateProfitCenterConfig();
				// Compares the container's stored area with the model's. If they differ, the event
				// must be recalculated. If they match, only the value tab's currency display is
				// refreshed.
				if (!Util.equals(
						PartnerAccountConsolidationBEDPSection.this.getContainer().getFinancialAreaIdentifiable(),
						PartnerAccountConsolidationBEDPSection.this.getFinancialArea()))
					markUserMustUpdateBE();
				else
					valueTab.onTransactionCurrencyChanged();
			} else if (evt.getPropertyName().equals("timeLevel")) {
				updatePeriodRangeChooser();
				updateRadioButtonVisibility();
				if (!Util.equals(getContainer().getTimeLevel(), getTimeLevel3()))
					markUserMustUpdateBE();
			} else if (evt.getPropertyName().equals("baseValuationLevel")) {
				updatePeriodRangeChooser();
				updateRadioButtonVisibility();
				if (!Util.equals(getContainer().getBaseValuationLevel(), getBaseValuationLevel3()))
					markUserMustUpdateBE();
			} else if (evt.getPropertyName().equals("consolidateEveryMonth")) {
				// Ignores events that do not change the flag, so re-setting the same value from
				// the chooser listener does not rebuild the sums again.
				if (Util.equals(evt.getOldValue(), evt.getNewValue()))
					return;
				// The sums are rebuilt per month in every-month mode, otherwise reset, and the
				// combinations refreshed before the container takes the new mode.
				PartnerAccountConsolidationSums.updateSums(getContainer(),
						Boolean.TRUE.equals(evt.getNewValue())
								? periodRangeChooser.getPeriodRangeChooserModel().getSelectedMonthRange().toArray() : null);
				valueTab.onCombinationsChanged();
				getContainer().setConsolidateEveryMonth((Boolean) evt.getNewValue());
				valueTab.onTransactionCurrencyChanged();
			} else if (evt.getPropertyName().equals("periods")) {
				// A period change always renames, resyncs the chooser and radio buttons, stores
				// the new months in the container and flags that the event must be recalculated.
				updateName();
				updatePeriodRangeChooser();
				updateRadioButtonVisibility();
				valueTab.onCombinationsChanged();
				getContainer().setPeriods(getPeriods());
				markUserMustUpdateBE();
			} else if (evt.getPropertyName().equals("combinationList")) {
				valueTab.onTransactionCurrencyChanged();
				// The deferred-taxes tab refreshes its panel visibility only while it is shown.
				if (combinationListTab.isShow()) {
					combinationListTab.updatePanelVisibility();
				}
			} else if (evt.getPropertyName().equals("useDeferredTaxes")) {
				// Takes the new value from the model rather than from the event, then redraws the
				// whole value tab.
				getContainer().setUseDeferredTaxes((Boolean) model.get("useDeferredTaxes"));
				valueTab.refreshAll();
				if (combinationListTab.isShow()) {
					combinationListTab.updatePanelVisibility();
				}
			} else if (evt.getPropertyName().equals("deferredTaxesBalanceOrDebit")) {

				getContainer().setDeferredTaxesBalanceOrDebit((ExtendedBookingDataDetailContainer) model
						.get("deferredTaxesBalanceOrDebit"));
				// The container is always updated, but the value tab is redrawn only while
				// deferred taxes are enabled; the two sibling branches below follow the same rule.
				if (getContainer().isUseDeferredTaxes()) {
					valueTab.refreshAll();
				}
			} else if (evt.getPropertyName().equals("deferredTaxesBalanceCredit")) {

				getContainer().setDeferredTaxesBalanceCredit((ExtendedBookingDataDetailContainer) model
						.get("deferredTaxesBalanceCredit"));
				if (getContainer().isUseDeferredTaxes()) {
					valueTab.refreshAll();
				}
			} else if (evt.getPropertyName().equals("deferredTaxesDelta")) {
				getContainer().setDeferredTaxesDelta((ExtendedBookingDataDetailContainer) model
						.get("deferredTaxesDelta"));
				if (getContainer().isUseDeferredTaxes()) {
					valueTab.refreshAll();
				}
			} else if ("userMustUpdateBE".equals(evt.getPropertyName())) {
				// Reached also through markUserMustUpdateBE, so any branch that flags a
				// recalculation also refreshes the currency display and the deferred-taxes panels.
				valueTab.onTransactionCurrencyChanged();
				
				if (combinationListTab.isShow()) {
					combinationListTab.updatePanelVisibility();
				}
				
			} else {
				// Thrown for any property name this listener was not meant to receive.
				throw new IllegalStateException("snh: " + evt.getPropertyName());
			}
		}
	};

	private final PropertyChangeListener periodRangeChooserListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if ("periodRangeChooserModelStateChanged".equals(evt.getPropertyName())) {
				Month[] months = periodRangeChooser.getPeriodRangeChooserModel().getSelectedMonthRange().toArray();
				// Parsed as (profit-loss && count != 1) ? current flag : count != 1. For a
				// profit-loss event with 3 months, the current model flag is kept. For any other
				// type with 3 months the result is true, and for 1 month it is always false.
				boolean consolidateEveryMonth = isProfitLossConsolidation() && months.length != 1 ? isConsolidateEveryMonth()
						: months.length != 1;
				if (consolidateEveryMonth) {
					PartnerAccountConsolidationSums.updateSums(getContainer(), months);
				} else if (getPeriods().length > 0 && months.length > 0) {
					MonthRange oldPeriod = LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(getPeriods());
					MonthRange newPeriod = LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(months);
					PartnerAccountConsolidationSums.transferSums(getContainer(), oldPeriod, newPeriod);
				}
				// The flag is set before the periods. In the flag branch above, the sums are
				// rebuilt from the chooser's already-changed selection, and only then does the
				// periods branch store the months in the container.
				model.set("consolidateEveryMonth", consolidateEveryMonth);

				model.set("periods", months);
			} else {
				throw new IllegalStateException("snh: " + evt.getPropertyName());
			}
		}
	};

	/**
	 * Re-evaluates the profit-center config when the accounting-area data changes. Events from any
	 * other generator class key throw IllegalStateException.
	 */
	private final DataModelListener dataModelListener = (DataModelEvent evt) -> {
		if (evt.getDataModelGeneratorParameter().getClassKey() == DataModelAccess
				.getClassKey(AccountingAreaFilteredDelegatingTreeDataModelGenerator.class)) {
			updateProfitCenterConfig();
		} else {
			throw new IllegalStateException("snh: unknown data model key: "
					+ evt.getDataModelGeneratorParameter());
		}
	};

	// *************************************************************************
	// Overriding AbstractBEDPSection
	// *************************************************************************

	@Override
	public void initDPSection() {
		initUI();

		super.initDPSection();

		// Profit-center config whose handler replaces a null profit center with the default profit
		// center of the model's current financial area. The handler looks that center up in the
		// accounting-area data model each time it is called.
		profitCenterInfoTableConfig = new BEInfoTableConfig(BEInfoTableConfig.ConsolidatableSelectionType.UNIT_AND_NULL,
				BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
				BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS,
				new BEInfoTableConfig.DefaultProfitCenterValueHandler() {
					@Override
					public ConsolidatableElementTreeDataNode getReplacementProfitCenterForNull() {
						AccountingAreaTreeDataNode financialArea = (AccountingAreaTreeDataNode) model
								.get("financialArea");

						return DimensionAccess.getInstance().getAccountingAreaDataModel()
								.getConsolidatable(financialArea.getDefaultProfitCenterOID());
					}
				});

		getGeneralPanel().initValues(model, profitCenterInfoTableConfig);

		// Both radio buttons share one group, and their models bind to "consolidateEveryMonth"
		// with TRUE and FALSE. Choosing one writes that value to the model, and the model
		// listener's flag branch reacts to it.
		ButtonGroup buttonGroup = new ButtonGroup();
		PanelRadioButtonModel hintButtonModel = new PanelRadioButtonModel(model, "consolidateEveryMonth",
				Boolean.TRUE);
		buttonGroup.add(everyMonthRadioButton);
		hintButtonModel.setGroup(buttonGroup);
		everyMonthRadioButton.setModel(hintButtonModel);

		PanelRadioButtonModel convertToGroupCurrencyButtonModel = new PanelRadioButtonModel(model,
				"consolidateEveryMonth", Boolean.FALSE);
		buttonGroup.add(wholePeriodRadioButton);
		convertToGroupCurrencyButtonModel.setGroup(buttonGroup);
		wholePeriodRadioButton.setModel(convertToGroupCurrencyButtonModel);

	}

	@Override
	public void activate() {
		super.activate();

		// The deferred-taxes tab is shown only for liabilities consolidation.
		combinationListTab.setShow(isLiabilitiesConsolidation());

		// Each of these eleven registrations is matched by a removal in deactivate; a key added
		// here must also be added there and handled in modelPropertyListener.
		model.getPropertyChangeFacade().addPropertyChangeListener("financialArea", modelPropertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("timeLevel", modelPropertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("periods", modelPropertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("baseValuationLevel", modelPropertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("consolidateEveryMonth", modelPropertyListener);

		model.getPropertyChangeFacade().addPropertyChangeListener("combinationList", modelPropertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("userMustUpdateBE", modelPropertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("useDeferredTaxes", modelPropertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("deferredTaxesBalanceOrDebit", modelPropertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("deferredTaxesBalanceCredit", modelPropertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("deferredTaxesDelta", modelPropertyListener);

		// Brings the value tab in line with the model once before any change events arrive.
		valueTab.onTransactionCurrencyChanged();
		valueTab.onCombinationsChanged();
		valueTab.refreshSelectedCombination();

		DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getAccountingAreaDataModel(),
				dataModelListener);

		updateProfitCenterConfig();

		// The chooser is synchronised with the model before its listener is attached, so that
		// initial synchronisation runs with no chooser listener in place.
		periodRangeChooser.activate();
		updateRadioButtonVisibility();
		updatePeriodRangeChooser();
		periodRangeChooser.getPeriodRangeChooserModel().getPropertyChangeFacade().addPropertyChangeListener(
				"periodRangeChooserModelStateChanged", periodRangeChooserListener);

	}

	@Override
	public void deactivate() {
		super.deactivate();

		periodRangeChooser.deactivate();
		// Detaches the same chooser, model and data-model listeners that activate attached, so an
		// inactive section no longer reacts to changes.
		periodRangeChooser.getPeriodRangeChooserModel().getPropertyChangeFacade().removePropertyChangeListener(
				"periodRangeChooserModelStateChanged", periodRangeChooserListener);

		model.getPropertyChangeFacade().removePropertyChangeListener("financialArea", modelPropertyListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("timeLevel", modelPropertyListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("periods", modelPropertyListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("baseValuationLevel", modelPropertyListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("consolidateEveryMonth", modelPropertyListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("combinationList", modelPropertyListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("userMustUpdateBE", modelPropertyListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("useDeferredTaxes", modelPropertyListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("deferredTaxesBalanceOrDebit", modelPropertyListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("deferredTaxesBalanceCredit", modelPropertyListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("deferredTaxesDelta", modelPropertyListener);

		DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getAccountingAreaDataModel(),
				dataModelListener);

	}

	@Override
	public Data getTitle() {
		return (Data)getContainer().getTypeDescription();
	}

	@Nullable
	public HelpID getHelpID() {
		// Picks the help topic by consolidation main type; every type other than liabilities
		// consolidation gets the second topic.
		return isLiabilitiesConsolidation() ? HelpID.create("PartnerAccountConsolidationBEDPSection_Schuko")
				: HelpID.create("PartnerAccountConsolidationBEDPSection_A_E");
	}

	public Class getDPSectionModelClass() {
		return PartnerAccountConsolidationBEDPSectionModel.class;
	}

	@Override
	public ExcelExportObject getExcelExportObject() {
		return valueTab.createExcelExport();
	}

	// *************************************************************************
	// Getters
	// *************************************************************************
	protected PartnerAccountConsolidationBEMainTab getPartnerAccountConsolidationBEValueTab() {
		return valueTab;
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager() {
		// Fills the tab fields that the listeners and getExcelExportObject rely on; the value tab
		// is the main tab, followed by the deferred-taxes tab and a description tab.
		valueTab = new PartnerAccountConsolidationBEMainTab(this);
		combinationListTab = new DeferredTaxesSettingsTab();

		return new DPSectionTabManager(valueTab, new DPSectionTab[] {
				combinationListTab, new DescriptionDPSectionTab("descriptionMediaDocument", "name") });
	}

	IdentifiableView getTimeLevel3() {
		// Raw model values; the listeners compare them with the container's values to decide
		// whether the event must be recalculated.
		return (IdentifiableView) model.get("timeLevel");
	}

	IdentifiableView getBaseValuationLevel3() {
		return (IdentifiableView) model.get("baseValuationLevel");
	}
	
	/** The legal unit (accounting area) the business event books in; same as getFinancialArea. */
	AccountingAreaTreeDataNode getBusinessEvent() {
		return getFinancialArea();
	}

	AccountingAreaTreeDataNode getFinancialArea() {
		return (AccountingAreaTreeDataNode) model.get("financialArea");
	}

	// *************************************************************************
	// Helpers
	// *************************************************************************

	@Override
	protected void fillGeneralPanelNorthFormLayout(FormLayout formLayout) {
		// Stacks the period chooser and both radio buttons in one inner panel, placed in form row
		// 2 next to the caption label.
		InnerFormPanel formPanel = new InnerFormPanel();

		VerticalFormFlowLayout riskButtonLayout = VerticalFormFlowLayout.createForRadioButtons(formPanel);
	
		riskButtonLayout.addRow(periodRangeChooser, VerticalFormFlowLayout.WEST);

		riskButtonLayout.addRow(everyMonthRadioButton, VerticalFormFlowLayout.WEST);
		riskButtonLayout.addRow(wholePeriodRadioButton, VerticalFormFlowLayout.WEST);

		formLayout.add(0, 2, captionLabel, FormLayout.LABEL_WEST);
		formLayout.add(1, 2, formPanel, FormLayout.WEST);
	}

	boolean isLiabilitiesConsolidation() {
		return getContainer().getConsolidationMainType() == ConsolidationMainType.LIABILITIES_CONSOLIDATION;
	}

	boolean isProfitLossConsolidation() {
		return getContainer().getConsolidationMainType() == ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION;
	}

	PartnerAccountConsolidationBEDataContainer getContainer() {
		return (PartnerAccountConsolidationBEDataContainer) model.get("container");
	}

	boolean isPeriodAggregationNeeded() {
		// True only for profit-loss consolidation with more than one selected period; it decides
		// whether the radio buttons are visible.
		return isProfitLossConsolidation() && getPeriods().length > 1;
	}

	private void updateProfitCenterConfig() {
		// Reloads the area by object ID from the accounting-area data model so its profit-center
		// flag is current. If that lookup returns null, the model's own node is used.
		AccountingAreaTreeDataNode currentFinancialArea = (AccountingAreaTreeDataNode) model
				.get("financialArea");
		currentFinancialArea = DimensionAccess.getInstance().getAccountingAreaDataModel().getAccountingArea(
				currentFinancialArea.getObjectID());

		boolean accountingAreaHasProfitCenter = (currentFinancialArea != null ? currentFinancialArea:(AccountingAreaTreeDataNode) model
				.get("financialArea")).hasProfitCenters();

		BEGeneralPanel beGeneralPanel = getGeneralPanel();
		BEInfoTableConfig config = accountingAreaHasProfitCenter ? profitCenterInfoTableConfig : defaultInfoTableConfig;
		beGeneralPanel.setConfig(config);
	}

	private void updatePeriodRangeChooser() {
		// The time level's month range (or null without a time level) becomes the chooser's
		// available range. The model periods, aggregated into one range, become the selection.
		TimeLevelTreeDataNode timeLevel = (TimeLevelTreeDataNode) getTimeLevel3();
		MonthRange timeRange = timeLevel != null ? timeLevel.getTimeLevelMonthRange() : null;
		MonthRange selectedRange = LegalConsolidationValueAggregationHelper
				.createAggregatedMonthRange(getPeriods());
		PeriodRangeChooserConfig config = PeriodRangeChooserConfig.createPeriodCountRestriction(-1,
				Month.periodicity, (byte) 2);
		periodRangeChooser.setConfig(config);
		// The selected range and the periodicity are passed through the new config's validation
		// before they become the chooser state.
		PeriodRangeChooserModelState state = new PeriodRangeChooserModelState(timeRange,
				config.validateMonthRange(selectedRange), config.validatePeriodicity(Month.periodicity));
		periodRangeChooserModel.setPeriodRangeChooserState(state);

	}

	private void markUserMustUpdateBE() {
		// Setting this flag notifies modelPropertyListener through its "userMustUpdateBE" branch.
		model.set("userMustUpdateBE", true);
	}

	private boolean isConsolidateEveryMonth() {
		// Unboxes the model value, so the model must hold a non-null Boolean here or a
		// NullPointerException is thrown.
		return (Boolean) model.get("consolidateEveryMonth");
	}

	private void updateRadioButtonVisibility() {
		// Both buttons are shown or hidden together.
		boolean isAggregation = isPeriodAggregationNeeded();
		everyMonthRadioButton.setVisible(isAggregation);
		wholePeriodRadioButton.setVisible(isAggregation);
	}

	// *************************************************************************
	// Static Classes
	// *************************************************************************
	private static class MonthlyPeriodModel implements PeriodModel {
		/**
		 * Period model that forwards everything to the wrapped model except the activated
		 * periodicities, which it restricts to months only.
		 */
		PeriodModel delegate;

		public MonthlyPeriodModel(PeriodModel delegate) {
			this.delegate = delegate;
		}

		public DeviantYear[] getDeviantYears() {
			return delegate.getDeviantYears();
		}

		public Periodicity[] getActivatedPeriodicities(DeviantYear deviantYear) {
			// Returns only the month periodicity for every deviant year, so the chooser cannot
			// offer other periodicities.
			return new Periodicity[] { Month.periodicity };
		}

		public PropertyChangeFacade getPropertyChangeFacade() {
			return delegate.getPropertyChangeFacade();
		}

		public String getDeviantYearMnemonic(DeviantYear deviantYear) {
			return delegate.getDeviantYearMnemonic(deviantYear);
		}
	}
}
