/*
 * Drives the detail panel of an inter-company consolidation business event, with a month-only
 * period range chooser and two radio buttons that pick per-month or whole-range consolidation.
 * initDPSection builds the context and the value distributor from the section model, picks the
 * table config, binds the radios to "consolidateEveryMonth" and registers one listener for the
 * relevant model properties. That listener refreshes the value tab, the period chooser, the radio
 * visibility and the general panel's table config. Chooser state changes are written back into the
 * model as "periods" and "consolidateEveryMonth", which the model listener then sees. activate and
 * deactivate add and remove the chooser, data-model and runner listeners, so initDPSection must
 * have run before activate.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.intercompanyconsolidation;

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
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBEDataContainer;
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

public class InterCompanyConsolidationBEDPSection extends AbstractBEDPSection implements ExcelExportObjectHandler {
    
    /**
     * Created from the section model in initDPSection, so it and runner are null until then.
     */
    private InterCompanyConsolidationContext dataHolder;
    private InterCompanyValueDistributor runner;
    /**
     * Used by updateFinancialArea when the financial area has no profit centers; it has no
     * consolidatable selection type.
     */
    private final static BEInfoTableConfig defaultTableConfig = new BEInfoTableConfig(null,
                                                                                     BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
                                                                                     BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS
    );
    /**
     * Built in initDPSection and chosen by updateFinancialArea only when the financial area has
     * profit centers.
     */
    private BEInfoTableConfig unitTableConfig;
    
    // UI
    private final LNLabel periodLabel = LNLabel.createCaption((Data) UIText.DE("Zeitraum:"));
    /**
     * The same model instance backs the chooser and is reset by updatePeriodRange, while
     * periodRangeListener reads it back through the chooser.
     */
    private final PeriodRangeChooserModel periodRangeModel = new DefaultPeriodRangeChooserModel(DimensionAccess.getInstance().getPeriodModel());
    /**
     * The chooser gets a month-only wrapper of the period model, so only month periods can be
     * picked, while the state model above keeps the full period model.
     */
    private final PeriodRangeChooser periodRangeChooser = new PeriodRangeChooser(new MonthOnlyPeriodModel(DimensionAccess.getInstance().getPeriodModel()), periodRangeModel,
            PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TOTAL);
    private final LNRadioButton everyMonthRadio = new LNRadioButton((Data) UIText.DE("Konsolidierung für jeden Monat des Zeitraums durchführen"));
    private final LNRadioButton lastMonthRadio = new LNRadioButton((Data) UIText.DE("Konsolidierung für den gesamten Zeitraum im letzten Monat durchführen"));
    
    /**
     * Assigned as a side effect of createDPSectionTabManager; fieldChangeListener dereferences it
     * on every event, so it must be set before any watched property changes.
     */
    private InterCompanyConsolidationBEValueDPSectionTab valueTab;
    
    public InterCompanyConsolidationBEDPSection() {
        initUI();
    }
    
    @Override
    public void initDPSection() {
        // Both objects are created before super.initDPSection, so they already exist while the
        // superclass setup runs.
        dataHolder = new InterCompanyConsolidationContext(this.model);
        runner = new InterCompanyValueDistributor(dataHolder);
        super.initDPSection();
        
        // the unit config only has relevance if we actually have profit centers
        unitTableConfig =
                new BEInfoTableConfig(BEInfoTableConfig.ConsolidatableSelectionType.UNIT_AND_NULL,
                                      BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
                                      BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS,
                                      new BEInfoTableConfig.DefaultProfitCenterValueHandler() {
                                          @Override
                                          public ConsolidatableElementTreeDataNode getReplacementProfitCenterForNull() {
                                              // A null profit center is replaced by the default
                                              // profit center of the model's current financial
                                              // area, looked up in the accounting-area data model.
                                              AccountingAreaTreeDataNode financialArea = (AccountingAreaTreeDataNode) InterCompanyConsolidationBEDPSection.this.model.get("financialArea");
                                              return DimensionAccess.getInstance().getAccountingAreaDataModel().getConsolidatable(financialArea.getDefaultProfitCenterOID());
                                          }
                                      });
        // The panel starts with the unit config; updateFinancialArea later swaps in the default
        // config when the area has no profit centers.
        getGeneralPanel().initValues(this.model, unitTableConfig);
        
        this.model.getPropertyChangeFacade().addPropertyChangeListener("financialArea", fieldChangeListener);
        this.model.getPropertyChangeFacade().addPropertyChangeListener("timeLevel", fieldChangeListener);
        this.model.getPropertyChangeFacade().addPropertyChangeListener("periods", fieldChangeListener);
        this.model.getPropertyChangeFacade().addPropertyChangeListener("container", fieldChangeListener);
        this.model.getPropertyChangeFacade().addPropertyChangeListener("baseValuationLevel", fieldChangeListener);
        this.model.getPropertyChangeFacade().addPropertyChangeListener("valuationLevel", fieldChangeListener);
        this.model.getPropertyChangeFacade().addPropertyChangeListener("consolidateEveryMonth", fieldChangeListener);
        
        // Both radio models bind the same "consolidateEveryMonth" property, one for true and one
        // for false, so selecting a radio writes its boolean into the model and the group keeps
        // exactly one selected.
        ButtonGroup group = new ButtonGroup();
        PanelRadioButtonModel everyMonthModel = new PanelRadioButtonModel(this.model, "consolidateEveryMonth", true);
        group.add(everyMonthRadio);
        everyMonthModel.setGroup(group);
        everyMonthRadio.setModel(everyMonthModel);
        PanelRadioButtonModel lastMonthModel = new PanelRadioButtonModel(this.model, "consolidateEveryMonth", false);
        group.add(lastMonthRadio);
        lastMonthModel.setGroup(group);
        lastMonthRadio.setModel(lastMonthModel);
    }
    
    private PropertyChangeListener fieldChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Each watched property gets its own reaction; names that match none of the branches
            // are ignored.
            if (evt.getPropertyName().equals("financialArea")) {
                updateFinancialArea();
                valueTab.refreshValues("financialArea");
            }
            else if (evt.getPropertyName().equals("timeLevel")) {
                updatePeriodRange();
                updateRadioVisibility();
                valueTab.refreshValues("timeLevel");
            }
            else if (evt.getPropertyName().equals("periods")) {
                updateName();
                updatePeriodRange();
                updateRadioVisibility();
                valueTab.refreshValues("periods");
                // The value tab refresh runs on every "periods" event, but the full recalculation
                // only runs when the old and new period arrays actually differ.
                if (!Util.equals(evt.getOldValue(), evt.getNewValue())) {
                    runner.recalculateAll();
                }
            }
            else if (evt.getPropertyName().equals("container")) {
                valueTab.refreshValues("container");
            }
            else if (evt.getPropertyName().equals("baseValuationLevel")) {
                valueTab.refreshValues("baseValuationLevel");
            }
            else if (evt.getPropertyName().equals("valuationLevel")) {
                // keep the container's target valuation level in sync with the selection
                InterCompanyConsolidationBEDataContainer container = getContainer();
                // Writes only on a real change, so repeated events leave the container untouched.
                if (!Util.equals(container.getTargetValuationLevel(), getValuationLevel())) {
                    container.setTargetValuationLevel(getValuationLevel());
                }
            }
            else if (evt.getPropertyName().equals("consolidateEveryMonth")) {
                // Re-setting the same flag does nothing; only a true change clears tooltips and
                // updates the container.
                if (!Util.equals(evt.getOldValue(), evt.getNewValue())) {
                    // clear tooltips outside range:
                    runner.clearTooltipsOutside(getContainer(), null);
                    InterCompanyConsolidationBEDataContainer container = getContainer();
                    valueTab.refreshValues("consolidateEveryMonth");
                    container.setConsolidateEveryMonth((Boolean) evt.getNewValue());
                }
            }
        }
    };
    
    private PropertyChangeListener periodRangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("periodRangeChooserModelStateChanged".equals(evt.getPropertyName())) {
                // The chooser's current selection becomes the new period array.
                Month[] months = periodRangeChooser.getPeriodRangeChooserModel().getSelectedMonthRange().toArray();
                
                // consolidating every month only applies to a range of more than one month
                boolean consolidateEveryMonth = months.length != 1 && isConsolidateEveryMonth();
                // Example: with three months selected and the every-month radio set, tooltips
                // outside those three months are cleared; with one month selected, or the radio
                // off, tooltips move from the old aggregated range to the new one.
                if (consolidateEveryMonth) {
                    runner.clearTooltipsOutside(getContainer(), months);
                }
                else {
                    // The move needs both an old range and a new one, so it is skipped when either
                    // the stored periods or the new selection is empty.
                    if (getPeriods().length > 0 && months.length > 0) {
                        runner.moveTooltips(getContainer(), LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(getPeriods()),
                                LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(months));
                    }
                }
                
                // The flag is written before "periods", so when the "periods" handler runs its
                // updates and recalculation the model already holds the adjusted flag.
                model.set("consolidateEveryMonth", consolidateEveryMonth);
                model.set("periods", months);
            }
            else {
                // Only "periodRangeChooserModelStateChanged" is registered for this listener, so
                // any other name is treated as impossible.
                throw new IllegalStateException("snh: " + evt.getPropertyName());
            }
        }
    };
    
    @Override
    public Data getTitle() {
        // The container's type description doubles as the section title.
        return (Data) getContainer().getTypeDescription();
    }
    
    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("InterCompanyConsolidationBEDPSection");
    }
    
    @Override
    public void activate() {
        // The chooser listener is added last, so the chooser state set by updatePeriodRange during
        // activation is not written back into the model as a user change.
        super.activate();
        runner.startListening();
        periodRangeChooser.activate();
        DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getAccountingAreaDataModel(), dataModelListener);
        updateFinancialArea();
        updateRadioVisibility();
        updatePeriodRange();
        periodRangeChooser.getPeriodRangeChooserModel().getPropertyChangeFacade().addPropertyChangeListener(
                "periodRangeChooserModelStateChanged", periodRangeListener);
    }
    
    @Override
    public void deactivate() {
        // The chooser listener is removed first, the reverse of activate, so tearing down the
        // chooser cannot push state into the model.
        periodRangeChooser.getPeriodRangeChooserModel().getPropertyChangeFacade().removePropertyChangeListener(
                "periodRangeChooserModelStateChanged", periodRangeListener);
        super.deactivate();
        DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getAccountingAreaDataModel(), dataModelListener);
        periodRangeChooser.deactivate();
        runner.stopListening();
    }
    
    public Class getDPSectionModelClass() {
        return InterCompanyConsolidationBEDPSectionModel.class;
    }
    
    @Override
    public ExcelExportObject getExcelExportObject() {
        // Export is delegated entirely to the value tab, which must already have been created by
        // createDPSectionTabManager.
        return valueTab.getExcelExportObject();
    }
    
    /**
     * Null until initDPSection has run.
     */
    InterCompanyValueDistributor getRunner() {
        return runner;
    }
    
    InterCompanyConsolidationContext getDataHolder() {
        return dataHolder;
    }
    
    @Override
    protected DPSectionTabManager createDPSectionTabManager() {
        // Besides building the manager, this stores the value tab in valueTab for the listeners
        // and the Excel export.
        return new DPSectionTabManager(valueTab =
                                               new InterCompanyConsolidationBEValueDPSectionTab(),
                                       new DPSectionTab[] { new DescriptionDPSectionTab("descriptionMediaDocument", "name") });
    }
    
    @Override
    protected void fillGeneralPanelNorthFormLayout(FormLayout layout) {
        // The chooser and both radios are stacked in one inner panel, which goes into row 2 of the
        // form beside the period caption.
        InnerFormPanel panel = new InnerFormPanel();
        VerticalFormFlowLayout radioLayout = VerticalFormFlowLayout.createForRadioButtons(panel);
        radioLayout.addRow(periodRangeChooser, VerticalFormFlowLayout.WEST);
        radioLayout.addRow(everyMonthRadio, VerticalFormFlowLayout.WEST);
        radioLayout.addRow(lastMonthRadio, VerticalFormFlowLayout.WEST);
        layout.add(0, 2, periodLabel, FormLayout.LABEL_WEST);
        layout.add(1, 2, panel, FormLayout.WEST);
    }
    
    InterCompanyConsolidationBEDataContainer getContainer() {
        return (InterCompanyConsolidationBEDataContainer) model.get("container");
    }
    
    private boolean isConsolidateEveryMonth() {
        // The stored Boolean is unboxed, so this throws NullPointerException if the property is
        // unset.
        return (Boolean) model.get("consolidateEveryMonth");
    }
    
    private boolean hasMultiplePeriods() {
        // The two radios are shown only when this is true, so a single-month or empty selection
        // hides them.
        return getPeriods().length > 1;
    }
    
    private IdentifiableView getTimeLevel() {
        return (IdentifiableView) model.get("timeLevel");
    }
    
    private IdentifiableView getValuationLevel() {
        return (IdentifiableView) model.get("valuationLevel");
    }
    
    private void updateFinancialArea() {
        // The model value is dereferenced without a null check, so a financial area must be set
        // before this runs.
        AccountingAreaTreeDataNode financialArea = (AccountingAreaTreeDataNode) model.get("financialArea");
        
        // prefer the accounting area known to the dimension access, if there is one
        AccountingAreaTreeDataNode areaFromAccessModel =
                DimensionAccess.getInstance().getAccountingAreaDataModel().getAccountingArea(financialArea.getObjectID());
        if (areaFromAccessModel != null) {
            financialArea = areaFromAccessModel;
        }
        
        getGeneralPanel().setConfig(financialArea.hasProfitCenters() ? unitTableConfig : defaultTableConfig);
    }
    
    private void updatePeriodRange() {
        TimeLevelTreeDataNode timeLevel = (TimeLevelTreeDataNode) getTimeLevel();
        
        // Stays null when no time level is selected, and the chooser state is then built without a
        // persisted range.
        MonthRange persistedRange = null;
        if (timeLevel != null) {
            persistedRange = timeLevel.getTimeLevelMonthRange();
        }
        
        // The current periods are merged into one month range, which becomes the initial
        // selection.
        MonthRange periodRange = LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(getPeriods());
        
        // build the PeriodRangeChooserModel according to Configuration:
        PeriodRangeChooserConfig config = PeriodRangeChooserConfig.createPeriodCountRestriction(-1, Month.periodicity,
                (byte) 2);
        periodRangeChooser.setConfig(config);
        
        // The state combines the time level's range with the current range and the month
        // periodicity, both validated against the new config.
        PeriodRangeChooserModelState modelState =
                new PeriodRangeChooserModelState(persistedRange,
                                                 config.validateMonthRange(periodRange),
                                                 config.validatePeriodicity(Month.periodicity));
        periodRangeModel.setPeriodRangeChooserState(modelState);
    }
    
    private void updateRadioVisibility() {
        // Both radios are shown or hidden together.
        boolean hasMultiOnes = hasMultiplePeriods();
        everyMonthRadio.setVisible(hasMultiOnes);
        lastMonthRadio.setVisible(hasMultiOnes);
    }
    
    /**
     * This model offers only the month periodicity.
     */
    private static class MonthOnlyPeriodModel implements PeriodModel {
        
        /**
         * All methods except getActivatedPeriodicities forward to this delegate.
         */
        PeriodModel delegate;
        
        public MonthOnlyPeriodModel(PeriodModel periodModel) {
            super();
            this.delegate = periodModel;
        }
        
        @Override
        public DeviantYear[] getDeviantYears() {
            return delegate.getDeviantYears();
        }
        
        @Override
        public Periodicity[] getActivatedPeriodicities(DeviantYear year) {
            // The year is ignored; every year reports month as its only periodicity.
            return new Periodicity[] { Month.periodicity };
        }
        
        @Override
        public PropertyChangeFacade getPropertyChangeFacade() {
            return delegate.getPropertyChangeFacade();
        }
        
        @Override
        public String getDeviantYearMnemonic(DeviantYear deviantYear) {
            return delegate.getDeviantYearMnemonic(deviantYear);
        }
        
    }
    
    private DataModelListener dataModelListener =
            event -> {
                // Only events from the accounting-area generator are expected and trigger a table
                // config refresh; any other generator key throws.
                if (event.getDataModelGeneratorParameter().getClassKey()
                    == DataModelAccess.getClassKey(AccountingAreaFilteredDelegatingTreeDataModelGenerator.class)) {
                    updateFinancialArea();
                } else {
                    throw new IllegalStateException("snh: unknown data model key: " + event.getDataModelGeneratorParameter());
                }
            };
}
