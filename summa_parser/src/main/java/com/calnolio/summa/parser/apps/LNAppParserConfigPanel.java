/*
 * Edits the parser configuration for an app-based import in a tabbed panel. A general tab holds
 * the app list, the general parser settings and the dimension and value-transformation panels. A
 * company-codes tab appears only when the internal parameters contain a financial area or
 * financial-areas table. initModel must run first, since it stores the section model and builds
 * every sub-panel that the other methods dereference. setSuSaParserAssignmentTableContext loads a
 * stored context into an LNScriptParserConfig and pushes its values into the sub-panels, while
 * saveUiToParserConfig copies the UI back into that config and getSuSaParserAssignmentTableContext
 * persists it.
 */
package com.calnolio.summa.parser.apps;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserAssignmentTableContextSource;
import com.calnolio.summa.parser.lnscript.LNScriptParserConfig;
import com.calnolio.summa.parser.lnscript.LNScriptParserGeneralPanel;
import com.calnolio.summa.parser.stagingarea.LNFWHDimensionPanel;
import com.calnolio.summa.parser.stagingarea.LNFWHValueTransformationPanel;
import com.calnolio.summa.parser.util.assignmenttable.AbstractTabbedParserConfigPanel;
import com.calnolio.summa.parser.util.assignmenttable.ReportingEntitiesAssignmentPanel;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.etl.fsa.InternalParameters;
import com.calnolio.summa.shared.parsers.lnscript.SplitImportOptions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;

import calnolio.api.dashboard.DashboardPanel;

public class LNAppParserConfigPanel extends AbstractTabbedParserConfigPanel {

    private final List<DashboardPanel> dashboardPanels = new ArrayList<>();
    private final FormPanel generalFormPanel = new FormPanel(UIText.DE("Allgemein"), true);
    private final FormPanel companyCodesFormPanel = new FormPanel(UIText.DE("Buchungskreise"), true);

    private LNProgramNodePanel programNodePanel;

    private LNScriptParserGeneralPanel generalParserPanel;
    private ReportingEntitiesAssignmentPanel reportingEntitiesPanel;

    private LNFWHDimensionPanel dimensionPanel;
    private LNFWHValueTransformationPanel valueTransformationPanel;

    private LNScriptParserConfig parserConfig;

    private DPSectionModel sectionModel;

    /**
     * Registered in initComponents for changes to blueprintContainers; the null check skips saving
     * until the first setSuSaParserAssignmentTableContext, because before that there is no config
     * to write into.
     */
    private final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (parserConfig != null) {
                saveUiToParserConfig();
            }
        }
    };

    public LNAppParserConfigPanel(DetailPanelContext detailPanelContext) {
        super(detailPanelContext);
    }

    @Override
    public void initModel(DPSectionModel dpSectionModel) {
        super.initModel(dpSectionModel);
        // Stored before initComponents because the sub-panels and getInternalParameters read this
        // field.
        this.sectionModel = dpSectionModel;

        initComponents();
    }

    @Override
    public SuSaParserAssignmentTableContext getSuSaParserAssignmentTableContext() {
        // Flushes the current UI state into parserConfig first, so the persisted context matches
        // what is on screen.
        saveUiToParserConfig();

        SuSaParserAssignmentTableContext tc = parserConfig.toPersistent();
        // Re-applies the persisted context with source DATABASE, which rebuilds parserConfig and
        // reloads the sub-panels from it; because the source is not USER_IMPORT, the section
        // model's splitImportOptions stay as they are.
        setSuSaParserAssignmentTableContext(tc, SuSaParserAssignmentTableContextSource.DATABASE);

        return tc;
    }

    @Override
    public void setSuSaParserAssignmentTableContext(SuSaParserAssignmentTableContext context,
            SuSaParserAssignmentTableContextSource contextSource) {
        // A null context falls back to the persisted form of a default LNScriptParserConfig, so
        // the steps below always have a config to load.
        if (context == null) {
            context = createDefaultContext();
        }

        parserConfig = new LNScriptParserConfig(context);

        // Key/value model that the config loads into and that the dimension and
        // value-transformation panels are bound to; each set fires a property change for its key.
        AbstractPanelModel panelModel = new AbstractPanelModel() {

            private Map<String, Object> values = new HashMap<>();

            @Override
            public void set(String key, Object value) {
                values.put(key, value);
                firePropertyChange(key);
            }

            @Override
            public Object get(String key) {
                return values.get(key);
            }
        };
        // Fills panelModel before the dimension and value-transformation panels are bound to it
        // below.
        parserConfig.loadData(panelModel);

        reportingEntitiesPanel.setCompanyList(parserConfig.getCompanyList());
        // Split import options are written into the section model only for a user import; a
        // context coming from the database leaves that value untouched.
        if (contextSource == SuSaParserAssignmentTableContextSource.USER_IMPORT) {
            sectionModel.set("splitImportOptions", parserConfig.getSplitImportOptions());
        }

        dimensionPanel.initModel(panelModel);
        valueTransformationPanel.initModel(panelModel);

        generalParserPanel.setConfig(parserConfig.getDimensionConfig());
        generalParserPanel.setBookingPeriods(parserConfig.getBookingPeriodsPerYear());
        generalParserPanel.setAdjustmentLevelSuffixList(parserConfig.getAdjustmentLevelSuffixList());
    }

    @Override
    public boolean validateProperties() {
        // The four sub-panel checks run in this order and stop at the first ValidationException;
        // any such failure focuses the general panel, shows the message in an error dialog and
        // rejects the properties.
        try {
            dimensionPanel.validateProperties();
            valueTransformationPanel.validateProperties();
            generalParserPanel.validateProperties();
            programNodePanel.validateProperties();
        } catch (ValidationException vex) {
            requestFocus(generalParserPanel);
            LNOptionPane.showErrorMessage(this, UIText.DE("Allgemein"), LNException.getMessageDataFrom(vex));
            return false;
        }

        // Company assignments are checked only when the company-codes tab exists, using the same
        // condition as updateTabs.
        InternalParameters internalParameters = getInternalParameters();
        if (internalParameters.containsFinancialArea() || internalParameters.containsFinancialAreasTable()) {
            if (!reportingEntitiesPanel.validateProperties(true)) {
                requestFocus(reportingEntitiesPanel);
                return false;
            }
        }

        return true;
    }

    @Override
    public void activate() {
        super.activate();

        generalParserPanel.activate();
        generalParserPanel.refreshUI();

        reportingEntitiesPanel.activate();

        // Rebuilds the tabs on each activation, so the tab set follows the current internal
        // parameters.
        updateTabs();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        generalParserPanel.deactivate();

        reportingEntitiesPanel.deactivate();
    }

    /**
     * Callers dereference the result without a null check, so the section model must hold an
     * internalParameters value.
     */
    private InternalParameters getInternalParameters() {
        return (InternalParameters) sectionModel.get("internalParameters");
    }

    /**
     * Builds all sub-panels against the section model and lays them out: the four configuration
     * panels stack in one scrollable column on the general tab, and the reporting-entities panel
     * fills the company-codes tab.
     */
    private void initComponents() {
        programNodePanel = new LNProgramNodePanel(sectionModel);

        generalParserPanel = new LNScriptParserGeneralPanel(sectionModel);
        dimensionPanel = new LNFWHDimensionPanel();
        valueTransformationPanel = new LNFWHValueTransformationPanel();
        generalParserPanel.refreshUI();

        InnerFormPanel ifp = new InnerFormPanel();
        FormLayout layout = FormLayout.createEmbeddedDefault(ifp);
        layout.add(0, 0, programNodePanel, FormPanel.BOTH_FILL);
        layout.add(0, 1, generalParserPanel, FormPanel.BOTH_FILL);
        layout.add(0, 2, dimensionPanel, FormPanel.BOTH_FILL);
        layout.add(0, 3, valueTransformationPanel);
        layout.setVerticalGapBefore(dimensionPanel, FormGap.GAP_BETWEEN_ROWS);
        layout.setVerticalGapBefore(valueTransformationPanel, FormGap.GAP_BETWEEN_ROWS);
        // Column 0 and row 0 absorb spare space, so the app list panel in row 0 grows with the
        // window.
        layout.addColumnToFillIfSpaceAvailable(0);
        layout.addRowToFillIfSpaceAvailable(0);

        LNScrollPane scrollPane = LNScrollPane.createForInnerFormPanel(ifp);
        scrollPane.setViewportView(ifp);
        scrollPane.setViewportBorder(null);
        scrollPane.setBorder(null);
        generalFormPanel.add(0, 0, scrollPane, FormPanel.BOTH_FILL);
        generalFormPanel.addColToFillIfSpaceAvailable(scrollPane);

        reportingEntitiesPanel = ReportingEntitiesAssignmentPanel.createDataSourceIDFirstMonthOfFinancialYearAllowingNegativeDeviation(this, true);
        // Initialised from the same section model as the other sub-panels.
        reportingEntitiesPanel.initModel(sectionModel);
        companyCodesFormPanel.add(0, 0, reportingEntitiesPanel, FormPanel.BOTH_FILL);
        companyCodesFormPanel.addColToFillIfSpaceAvailable(0);
        companyCodesFormPanel.addRowToFillIfSpaceAvailable(0);

        // Every later change of the app list re-saves the UI into parserConfig; updateTabs then
        // builds the initial tab set.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("blueprintContainers", propertyChangeListener);
        updateTabs();
    }

    /**
     * Copies every sub-panel's state into parserConfig. Without a financial area or
     * financial-areas table, the company list and split options are cleared in the config, in the
     * reporting-entities panel and in the section model, so settings from the hidden tab are not
     * persisted.
     */
    private void saveUiToParserConfig() {
        InternalParameters internalParameters = getInternalParameters();
        if (!internalParameters.containsFinancialArea() && !internalParameters.containsFinancialAreasTable()) {
            parserConfig.setCompaniesList(new ArrayList<>());
            parserConfig.setSplitImportOptions(new SplitImportOptions());

            reportingEntitiesPanel.setCompanyList(new ArrayList<>());
            sectionModel.set("splitImportOptions", new SplitImportOptions());
        } else {
            parserConfig.setCompaniesList(reportingEntitiesPanel.getCompanyList());
            parserConfig.setSplitImportOptions(reportingEntitiesPanel.getSplitImportOptions());
        }

        parserConfig.setBookingPeriodsPerYear(generalParserPanel.getBookingPeriods());
        parserConfig.setAdjustmentLevelSuffixList(generalParserPanel.getAdjustmentLevelSuffixList());

        // A fresh dimension config is filled by the dimension, value-transformation and general
        // panels in that order and then replaces the config's previous one.
        LNFWHParserDimensionConfig dimensionConfig = new LNFWHParserDimensionConfig();
        dimensionPanel.fillConfig(dimensionConfig);
        valueTransformationPanel.fillConfig(dimensionConfig);
        generalParserPanel.fillConfig(dimensionConfig);
        parserConfig.setDimensionConfig(dimensionConfig);
    }

    private SuSaParserAssignmentTableContext createDefaultContext() {
        return new LNScriptParserConfig().toPersistent();
    }

    /**
     * Rebuilds the tab list from scratch and restores the previous selection only if it was past
     * the first tab and still exists; for example, with index 1 selected and the company-codes tab
     * no longer added, the tab count is 1 and the selection is not restored.
     */
    private void updateTabs() {
        int currentTabIndex = getCurrentTabIndex();
        removeAllTabs();

        addTab(generalFormPanel, UIText.DE("Allgemein"));
        InternalParameters internalParameters = getInternalParameters();
        if (internalParameters.containsFinancialArea() || internalParameters.containsFinancialAreasTable()) {
            addTab(companyCodesFormPanel, UIText.DE("Buchungskreise"));
        }

        if (currentTabIndex > 0 && currentTabIndex < getTabCount()) {
            setCurrentTab(currentTabIndex);
        }
    }
}
