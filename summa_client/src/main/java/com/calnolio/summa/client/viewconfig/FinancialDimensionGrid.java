/*
 * Builds and manages a two-row, eight-column grid of selection widgets for a toolbar dimension
 * area. The top row holds the view-config selector and the primary dimension fields, and the
 * bottom row holds the matching compare fields. The constructor creates the widgets, binds each
 * one to a selection model built over the shared ClarkAppFrameViewConfig, and places them in the
 * cell array that getComponent serves. activate registers property and data-model listeners and
 * activates every field; deactivate removes the same listeners and deactivates the fields. Every
 * listener leads to updateVisibility or updateCurrencyVisibility, which show or hide fields based
 * on the view config's enabled dimension properties and, for currency fields, on whether any
 * currencies exist.
 */
package com.calnolio.summa.client.viewconfig;

import static ln.base_data.i18n.UIText.DE;
import static ln.base_data.i18n.UIText.textGlobal;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.application.viewconfig.UserViewConfigComponentWidthController;
import com.calnolio.lisa.applicationframe.toolbar.DimensionGrid;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNKeyStrokeManager;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.util.ResizableComponent.ResizePosition;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModelEvent;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.DisplayCurrencySelectionField;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
import com.calnolio.summa.client.sections.viewconfig.FinancialViewConfigSectionGenerator;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkViewConfigurationSelectionModels.ConsolidatableSelectionModel;
import com.calnolio.summa.client.viewconfig.ClarkViewConfigurationSelectionModels.DisplayCurrencySelectionModel;
import com.calnolio.summa.client.viewconfig.ClarkViewConfigurationSelectionModels.FinancialViewConfigSelectionModel;
import com.calnolio.summa.client.viewconfig.ClarkViewConfigurationSelectionModels.LegalEntityPartnerSelectionModel;
import com.calnolio.summa.client.viewconfig.ClarkViewConfigurationSelectionModels.PeriodRangeChooserSelectionModel;
import com.calnolio.summa.client.viewconfig.ClarkViewConfigurationSelectionModels.TimeLevelSelectionModel;
import com.calnolio.summa.client.viewconfig.ClarkViewConfigurationSelectionModels.TransactionCurrencySelectionModel;
import com.calnolio.summa.client.viewconfig.ClarkViewConfigurationSelectionModels.ValuationLevelSelectionModel;
import com.calnolio.summa.client.widgets.FinancialViewConfigSelectionField;
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.shared.communication.datamodel.FinancialViewConfigDMG;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.SwingUtilities;

import ln.base_util.Util;

/**
 * Serves its widgets to the frame through the DimensionGrid row and column accessors. Row and
 * column positions are fixed at construction; only visibility changes afterwards.
 */
public final class FinancialDimensionGrid implements DimensionGrid
{

    /**
     * Number of grid columns. fillComponentGrid uses indices 0 to 7, one column per dimension, so
     * adding a dimension means raising this count and the array size that follows from it.
     */
    private static final byte columnCount = (byte)8;
    /**
     * Row 0 holds the primary fields and row 1 holds their compare counterparts.
     */
    private static final byte rowCount    = (byte)2;

    /**
     * Held as ClarkAppFrameViewConfig because isDimensionPropertyEnabled and
     * getFinancialViewConfig are called on it below. The constructor's cast supplies this type.
     */
    protected final ClarkAppFrameViewConfig viewConfig;

    /**
     * Passed to FinancialViewConfigSectionGenerator.show when the configure-views link is clicked.
     */
    private UIContext uiContext;

    /**
     * Placed at the bottom of the view-config popup. Its click listener is attached in
     * initSelectionFields.
     */
    private final LNHyperlink configureViewsLink = new LNHyperlink(DE("Ansichten konfigurieren"));

    private FinancialViewConfigSelectionField    viewConfigField;
    private OrganisationElementSelectionField    consolidatableField, compareConsolidatableField;
    private ValuationLevelSelectionField         valuationLevelField, compareValuationLevelField;
    private TimeLevelSelectionField              timeLevelField;
    private TimeLevelSelectionField              compareTimeLevelField;
    private PeriodRangeChooser                   periodRangeChooser, comparePeriodRangeChooser;
    private TransactionCurrencySelectionField    transactionCurrencyField, compareTransactionCurrencyField;
    private DisplayCurrencySelectionField        displayCurrencyField, compareDisplayCurrencyField;
    private LegalEntityPartnerSelectionField     legalEntityPartnerField, compareLegalEntityPartnerField;

    /**
     * Indexed as [row][column]. Cells that fillComponentGrid does not assign keep the array
     * default of null, and getComponent returns that null unchanged.
     */
    private Component[][] cellComponents = new Component[rowCount][columnCount];

    /**
     * Recomputes only currency visibility, and only for data-model events whose action type is 11
     * or 12; other events on the currency tree are ignored. It is registered in activate and
     * removed in deactivate.
     */
    private final DataModelListener currencyDataModelListener = event -> {
        if(event.getActionType() == 12 || event.getActionType() == 11)
        {
            updateCurrencyVisibility();
        }
    };
    private final DataModelListener viewConfigDataModelListener = new DataModelListener()
    {
        @Override
        public void dataModelChanged(final DataModelEvent event) {
            // Checked only when assertions are enabled. Without them, a non-tree event with action
            // type 13 would fail at the cast below with a ClassCastException.
            assert event instanceof TreeDataModelEvent;

            // Only action type 13 is handled here; every other event type leaves visibility
            // unchanged.
            if(event.getActionType() == 13)
            {
                TreeDataModelEvent te = (TreeDataModelEvent)event;
                // Reacts only when the changed node is the config currently selected in the view
                // config. Changes to any other config leave visibility as it is.
                if(Util.equals(te.getTreeDataNode(), viewConfig.getFinancialViewConfig()))
                {
                    updateVisibility();
                }
            }
        }
    };

    /**
     * The cast throws ClassCastException for any other AppFrameViewConfig type. createComponents
     * must run first, because initSelectionFields and fillComponentGrid dereference and place the
     * fields it creates. The listener fields are instance initialisers, so they are already set
     * when this body runs. No listener is registered here; registration waits for activate.
     */
    public FinancialDimensionGrid(final AppFrameViewConfig viewConfig, final UIContext uiContext)
    {
        this.viewConfig = (ClarkAppFrameViewConfig)viewConfig;
        this.uiContext  = uiContext;
        createComponents();
        initSelectionFields();
        fillComponentGrid();
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public Component getComponent(final int rowIndex, final int columnIndex) {
        // Does no bounds check of its own. Indices outside 0..1 or 0..7 throw
        // ArrayIndexOutOfBoundsException, and unassigned cells such as [1][0] return null. Column
        // 3 also returns null when planning time levels are not licensed.
        return cellComponents[rowIndex][columnIndex];
    }

    @Override
    public void activate() {
        // A change to either the view type or the financial view config triggers a full
        // updateVisibility.
        viewConfig.getPropertyChangeFacade().addPropertyChangeListener("viewType", propertyChangeListener);
        viewConfig.getPropertyChangeFacade().addPropertyChangeListener("financialViewConfig", propertyChangeListener);
        // Listens on the FinancialViewConfigDMG data model, so action-type-13 tree events on the
        // selected config refresh visibility.
        DataModelAccess.addDataModelListener(DataModelAccess.get(FinancialViewConfigDMG.class), viewConfigDataModelListener);
        // Every field is activated whether or not fillComponentGrid placed it, so the time-level
        // and partner fields are activated even when their columns stay empty.
        timeLevelField                 .activate();
        compareTimeLevelField          .activate();
        valuationLevelField            .activate();
        compareValuationLevelField     .activate();
        consolidatableField            .activate();
        compareConsolidatableField     .activate();
        periodRangeChooser             .activate();
        comparePeriodRangeChooser      .activate();
        transactionCurrencyField       .activate();
        compareTransactionCurrencyField.activate();
        displayCurrencyField           .activate();
        compareDisplayCurrencyField    .activate();
        legalEntityPartnerField        .activate();
        compareLegalEntityPartnerField .activate();
        viewConfigField                .activate();
        // Changes to the currency tree reach updateCurrencyVisibility through
        // currencyDataModelListener.
        DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getCurrency2TreeDataModel(), currencyDataModelListener);
        // Brings visibility in line with the current state once, because the listeners only fire
        // on later changes.
        updateVisibility();
    }

    @Override
    public void deactivate()
    {
        // Removes the same listener instances that activate added. Because they are final fields,
        // removal matches exactly what was registered. Unlike activate, this method does not
        // update visibility afterwards.
        viewConfig.getPropertyChangeFacade().removePropertyChangeListener("viewType", propertyChangeListener);
        viewConfig.getPropertyChangeFacade().removePropertyChangeListener("financialViewConfig", propertyChangeListener);
        DataModelAccess.removeDataModelListener(DataModelAccess.get(FinancialViewConfigDMG.class), viewConfigDataModelListener);
        timeLevelField                 .deactivate();
        compareTimeLevelField          .deactivate();
        valuationLevelField            .deactivate();
        compareValuationLevelField     .deactivate();
        consolidatableField            .deactivate();
        compareConsolidatableField     .deactivate();
        periodRangeChooser             .deactivate();
        comparePeriodRangeChooser      .deactivate();
        transactionCurrencyField       .deactivate();
        compareTransactionCurrencyField.deactivate();
        displayCurrencyField           .deactivate();
        compareDisplayCurrencyField    .deactivate();
        legalEntityPartnerField        .deactivate();
        compareLegalEntityPartnerField .deactivate();
        viewConfigField                .deactivate();
        DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getCurrency2TreeDataModel(), currencyDataModelListener);
    }


    /**
     * Delegates to the view config's current view type.
     */
    protected int getViewType() {
        return viewConfig.getViewType();
    }

    //
    // private members
    //
    private final PropertyChangeListener propertyChangeListener = event -> updateVisibility();

    /**
     * Handles clicks on configureViewsLink. It first closes the view-config popup, then uses
     * invokeLater to defer opening the view configuration section. The section therefore opens in
     * a later event-dispatch cycle, after this handler has returned.
     */
    private ActionListener configureViewsListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            viewConfigField.getUI().setPopupVisible(viewConfigField, false); // hide the popup
            SwingUtilities.invokeLater(() -> FinancialViewConfigSectionGenerator.show(uiContext));
        }
    };

    private void initSelectionFields()
    {
        // Each field gets its own selection model over the same viewConfig. A type constant or
        // grid type distinguishes each primary model from its compare counterpart, so the two rows
        // are bound separately.
        final FinancialViewConfigSelectionModel viewSelectionModel = new FinancialViewConfigSelectionModel(viewConfig);
        viewConfigField.initSelectionField(viewSelectionModel);

        // The link sits inside the view-config field's popup, which is why configureViewsListener
        // closes that popup before opening the configuration section.
        viewConfigField.setPopupBottomComponent(configureViewsLink);
        configureViewsLink.addActionListener(configureViewsListener);

        final TimeLevelSelectionModel timeLevelSelectionModel = new TimeLevelSelectionModel(viewConfig, TimeLevelSelectionModel.TYPE_FINANCIAL_TIME_LEVEL);
        timeLevelField.initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_EXCLUDED_DEACTIVATED, timeLevelSelectionModel);
        // Primary and compare fields each get a new controller but pass the same width key string.
        // ResizePosition.LEFT is used for every resizable field in this grid.
        timeLevelField.setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthDimensionTimeLevel"), ResizePosition.LEFT);

        final TimeLevelSelectionModel compareTimeLevelSelectionModel = new TimeLevelSelectionModel(viewConfig, TimeLevelSelectionModel.TYPE_FINANCIAL_TIME_LEVEL_COMPARE);
        compareTimeLevelField.initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_EXCLUDED_DEACTIVATED, compareTimeLevelSelectionModel);
        compareTimeLevelField.setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthDimensionTimeLevel"), ResizePosition.LEFT);

        final ConsolidatableSelectionModel consolidatableSelectionModel = new ConsolidatableSelectionModel(ConsolidatableSelectionModel.TYPE_CONSOLIDATABLE, viewConfig);
        consolidatableField.initSelectionField(OrganisationElementSelectionFieldConfig.ALL_BUT_FOLDER_FILTERED, consolidatableSelectionModel, false, null);
        consolidatableField.setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthDimensionConsolidatable"), ResizePosition.LEFT);

        final ConsolidatableSelectionModel compareConsolidatableSelectionModel = new ConsolidatableSelectionModel(ConsolidatableSelectionModel.TYPE_COMPARE_CONSOLIDATABLE, viewConfig);
        compareConsolidatableField.initSelectionField(OrganisationElementSelectionFieldConfig.ALL_BUT_FOLDER_FILTERED, compareConsolidatableSelectionModel, false);
        compareConsolidatableField.setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthDimensionConsolidatable"), ResizePosition.LEFT);

        // Period choosers select primary or compare with a grid type, FIRST_GRID or SECOND_GRID,
        // rather than a type constant, and their model is set through setPeriodRangeChooserModel
        // rather than initSelectionField.
        final PeriodRangeChooserSelectionModel monthRangeSelectionModel = new PeriodRangeChooserSelectionModel(viewConfig, FinancialViewConfig.DimensionGridType.FIRST_GRID);
        periodRangeChooser.setPeriodRangeChooserModel(monthRangeSelectionModel);
        periodRangeChooser.setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthDimensionPeriod"), ResizePosition.LEFT);

        final PeriodRangeChooserSelectionModel compareMonthRangeSelectionModel = new PeriodRangeChooserSelectionModel(viewConfig, FinancialViewConfig.DimensionGridType.SECOND_GRID);
        comparePeriodRangeChooser.setPeriodRangeChooserModel(compareMonthRangeSelectionModel);
        comparePeriodRangeChooser.setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthDimensionPeriod"), ResizePosition.LEFT);

        final ValuationLevelSelectionModel valuationLevelSelectionModel = new ValuationLevelSelectionModel(viewConfig, ValuationLevelSelectionModel.TYPE_FINANCIAL_VALUATION_LEVEL);
        valuationLevelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_AND_GROUPS, valuationLevelSelectionModel);
        valuationLevelField.setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthDimensionValuationlevel"), ResizePosition.LEFT);
        // The popup does not expand the whole valuation tree when shown, and the compare field
        // uses the same setting.
        valuationLevelField.setExpandAllOnPopupShow(false);

        final ValuationLevelSelectionModel compareValuationLevelSelectionModel = new ValuationLevelSelectionModel(viewConfig, ValuationLevelSelectionModel.TYPE_FINANCIAL_VALUATION_LEVEL_COMPARE);
        compareValuationLevelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_AND_GROUPS, compareValuationLevelSelectionModel);
        compareValuationLevelField.setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthDimensionValuationlevel"), ResizePosition.LEFT);
        compareValuationLevelField.setExpandAllOnPopupShow(false);

        // Transaction, display and partner models are picked by enum constants, numbered 1 and 2
        // or plain and COMPARE, to separate the two rows.
        final TransactionCurrencySelectionModel financialTransactionCurrencyModel = new TransactionCurrencySelectionModel(viewConfig, TransactionCurrencySelectionModel.Type.FINANCIAL_TRANSACTION_CURRENCY1);
        transactionCurrencyField.initSelectionField(financialTransactionCurrencyModel);
        transactionCurrencyField.setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthDimensionTransactionCurrency"), ResizePosition.LEFT);

        final TransactionCurrencySelectionModel compareFinancialTransactionCurrencyModel = new TransactionCurrencySelectionModel(viewConfig, TransactionCurrencySelectionModel.Type.FINANCIAL_TRANSACTION_CURRENCY2);
        compareTransactionCurrencyField.initSelectionField(compareFinancialTransactionCurrencyModel);
        compareTransactionCurrencyField.setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthDimensionTransactionCurrency"), ResizePosition.LEFT);

        final DisplayCurrencySelectionModel displayCurrencyModel = new DisplayCurrencySelectionModel(viewConfig, DisplayCurrencySelectionModel.Type.FINANCIAL_DISPLAY_CURRENCY1);
        displayCurrencyField.initSelectionField(displayCurrencyModel);
        displayCurrencyField.setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthDimensionDisplayCurrency"), ResizePosition.LEFT);

        final DisplayCurrencySelectionModel compareDisplayCurrencyModel = new DisplayCurrencySelectionModel(viewConfig, DisplayCurrencySelectionModel.Type.FINANCIAL_DISPLAY_CURRENCY2);
        compareDisplayCurrencyField.initSelectionField(compareDisplayCurrencyModel);
        compareDisplayCurrencyField.setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthDimensionDisplayCurrency"), ResizePosition.LEFT);

        final LegalEntityPartnerSelectionModel legalEntityPartnerModel = new LegalEntityPartnerSelectionModel(viewConfig, LegalEntityPartnerSelectionModel.FinancialType.LEGALENTITYPARTNER);
        legalEntityPartnerField.initSelectionField(legalEntityPartnerModel);
        legalEntityPartnerField.setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthDimensionLegalEntityPartner"), ResizePosition.LEFT);

        final LegalEntityPartnerSelectionModel compareLegalEntityPartnerModel = new LegalEntityPartnerSelectionModel(viewConfig, LegalEntityPartnerSelectionModel.FinancialType.LEGALENTITYPARTNER_COMPARE);
        compareLegalEntityPartnerField.initSelectionField(compareLegalEntityPartnerModel);
        compareLegalEntityPartnerField.setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthDimensionLegalEntityPartner"), ResizePosition.LEFT);
    }

    /**
     * Each field is visible exactly when its dimension property is enabled in viewConfig. Currency
     * fields are handled by updateCurrencyVisibility because they also depend on available
     * currencies. Fields whose grid columns were left empty are still toggled here.
     */
    private void updateVisibility()
    {
        periodRangeChooser             .setVisible(viewConfig.isDimensionPropertyEnabled("monthRange"));
        comparePeriodRangeChooser      .setVisible(viewConfig.isDimensionPropertyEnabled("compareMonthRange"));
        valuationLevelField            .setVisible(viewConfig.isDimensionPropertyEnabled("valuationLevel"));
        compareValuationLevelField     .setVisible(viewConfig.isDimensionPropertyEnabled("compareValuationLevel"));
        timeLevelField                 .setVisible(viewConfig.isDimensionPropertyEnabled("timeLevel"));
        compareTimeLevelField          .setVisible(viewConfig.isDimensionPropertyEnabled("compareTimeLevel"));
        consolidatableField            .setVisible(viewConfig.isDimensionPropertyEnabled("consolidatable"));
        compareConsolidatableField     .setVisible(viewConfig.isDimensionPropertyEnabled("compareConsolidatable"));
        updateCurrencyVisibility();
        legalEntityPartnerField        .setVisible(viewConfig.isDimensionPropertyEnabled("legalEntityPartner1"));
        compareLegalEntityPartnerField .setVisible(viewConfig.isDimensionPropertyEnabled("legalEntityPartner2"));
    }

    private void fillComponentGrid()
    {
        // Column 0 has no compare counterpart, so row 1 stays empty there.
        cellComponents[0][0] = viewConfigField;
        cellComponents[1][0] = null;

        cellComponents[0][1] = periodRangeChooser;
        cellComponents[1][1] = comparePeriodRangeChooser;

        cellComponents[0][2] = valuationLevelField;
        cellComponents[1][2] = compareValuationLevelField;

        // The license check runs once, during construction. If planning time levels are disabled,
        // column 3 stays null in both rows, and the time-level fields are created and activated
        // but never placed.
        if(getAccessBridge().getLicense().isPlanningTimeLevelsEnabled()){
            cellComponents[0][3] = timeLevelField;
            cellComponents[1][3] = compareTimeLevelField;
        }

        cellComponents[0][4] = consolidatableField;
        cellComponents[1][4] = compareConsolidatableField;

        cellComponents[0][5] = transactionCurrencyField;
        cellComponents[1][5] = compareTransactionCurrencyField;

        cellComponents[0][6] = displayCurrencyField;
        cellComponents[1][6] = compareDisplayCurrencyField;

        // Checked once at construction, like the license above. When the partner dimension is
        // disabled, column 7 stays null in both rows.
        if(LegalEntityPartnerUtil.isPartnerDimensionEnabled()){
            cellComponents[0][7] = legalEntityPartnerField;
            cellComponents[1][7] = compareLegalEntityPartnerField;
        }
    }

    private void createComponents()
    {
        // Only creates and decorates the widgets; initSelectionFields binds them to models
        // afterwards.
        viewConfigField = new FinancialViewConfigSelectionField();

        // Both choosers share the single period model from DimensionAccess and use the same
        // right-button configuration.
        periodRangeChooser  = new PeriodRangeChooser(DimensionAccess.getInstance().getPeriodModel(), PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TODAY);
        comparePeriodRangeChooser = new PeriodRangeChooser(DimensionAccess.getInstance().getPeriodModel(), PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TODAY);

        valuationLevelField = new ValuationLevelSelectionField();
        LNKeyStrokeManager.addFocusAccelerator(valuationLevelField, LNKeyStroke.FOCUS_VALUATIONLEVEL);

        compareValuationLevelField = new ValuationLevelSelectionField();

        timeLevelField = new TimeLevelSelectionField();
        compareTimeLevelField = new TimeLevelSelectionField();

        consolidatableField = new OrganisationElementSelectionField();
        compareConsolidatableField = new OrganisationElementSelectionField();

        // Currency fields come from factory methods rather than constructors, with the same
        // boolean flags for both rows.
        transactionCurrencyField        = TransactionCurrencySelectionField.createWithDefaultTransactionCurrencyAndAllTransactionCurrenciesPlaceHolder(true, true);
        compareTransactionCurrencyField = TransactionCurrencySelectionField.createWithDefaultTransactionCurrencyAndAllTransactionCurrenciesPlaceHolder(true, true);
        displayCurrencyField            = DisplayCurrencySelectionField    .createWithDefaultDisplayCurrency(true);
        compareDisplayCurrencyField     = DisplayCurrencySelectionField    .createWithDefaultDisplayCurrency(true);
        legalEntityPartnerField = new LegalEntityPartnerSelectionField(LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_QUERY_OR_DEFAULT_OR_GROUP);
        compareLegalEntityPartnerField = new LegalEntityPartnerSelectionField(LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_QUERY_OR_DEFAULT_OR_GROUP);
        // Keyboard accelerators are registered only for the primary-row fields; the compare fields
        // get none.
        LNKeyStrokeManager.addFocusAccelerator(viewConfigField, LNKeyStroke.FOCUS_FINANCIAL_VIEW_CONFIG);
        LNKeyStrokeManager.addFocusAccelerator(periodRangeChooser, LNKeyStroke.FOCUS_PERIOD_CHOOSER);
        // The period chooser gets both a focus accelerator and a key accelerator on the same
        // keystroke. The key accelerator is wired to the chooser's popup menu action listener.
        LNKeyStrokeManager.addKeyAccelerator(periodRangeChooser, LNKeyStroke.FOCUS_PERIOD_CHOOSER, periodRangeChooser.getPopupMenuActionListener());
        LNKeyStrokeManager.addFocusAccelerator(valuationLevelField, LNKeyStroke.FOCUS_VALUATIONLEVEL);
        LNKeyStrokeManager.addFocusAccelerator(timeLevelField, LNKeyStroke.FOCUS_TIMELEVEL);
        LNKeyStrokeManager.addFocusAccelerator(consolidatableField, LNKeyStroke.FOCUS_CONSOLIDATBLE);

        // Tooltips fill the %1 %2 template with a label and the bracketed keystroke text, and the
        // compare fields show the same text as their primary counterparts. Currency and partner
        // fields have no accelerator, so they get a plain label.
        viewConfigField               .setToolTipText(textGlobal("%1 %2").param("%1", DE("Ansicht"                   )).param("%2", LNKeyStroke.FOCUS_FINANCIAL_VIEW_CONFIG.getTextInBrackets()).build());
        periodRangeChooser            .setToolTipText(textGlobal("%1 %2").param("%1", DE("Zeit"           )).param("%2", LNKeyStroke.FOCUS_PERIOD_CHOOSER      .getTextInBrackets()).build());
        comparePeriodRangeChooser     .setToolTipText(textGlobal("%1 %2").param("%1", DE("Zeit"           )).param("%2", LNKeyStroke.FOCUS_PERIOD_CHOOSER      .getTextInBrackets()).build());
        valuationLevelField           .setToolTipText(textGlobal("%1 %2").param("%1", DE("Bewertungsebene")).param("%2", LNKeyStroke.FOCUS_VALUATIONLEVEL       .getTextInBrackets()).build());
        compareValuationLevelField    .setToolTipText(textGlobal("%1 %2").param("%1", DE("Bewertungsebene")).param("%2", LNKeyStroke.FOCUS_VALUATIONLEVEL       .getTextInBrackets()).build());
        timeLevelField                .setToolTipText(textGlobal("%1 %2").param("%1", DE("Datenebene"     )).param("%2", LNKeyStroke.FOCUS_TIMELEVEL           .getTextInBrackets()).build());
        compareTimeLevelField         .setToolTipText(textGlobal("%1 %2").param("%1", DE("Datenebene"     )).param("%2", LNKeyStroke.FOCUS_TIMELEVEL           .getTextInBrackets()).build());
        consolidatableField           .setToolTipText(textGlobal("%1 %2").param("%1", DE("Organisationselement")).param("%2", LNKeyStroke.FOCUS_CONSOLIDATBLE .getTextInBrackets()).build());
        compareConsolidatableField    .setToolTipText(textGlobal("%1 %2").param("%1", DE("Organisationselement")).param("%2", LNKeyStroke.FOCUS_CONSOLIDATBLE .getTextInBrackets()).build());
        transactionCurrencyField      .setToolTipText(DE("Transaktionswährung"));
        compareTransactionCurrencyField.setToolTipText(DE("Transaktionswährung"));
        displayCurrencyField          .setToolTipText(DE("Anzeigewährung"));
        compareDisplayCurrencyField   .setToolTipText(DE("Anzeigewährung"));
        legalEntityPartnerField       .setToolTipText(DE("Partner"));
        compareLegalEntityPartnerField.setToolTipText(DE("Partner"));

        // Every widget gets the same preferred size of 120 by 18.
        viewConfigField               .setPreferredSize(new Dimension(120, 18));
        periodRangeChooser            .setPreferredSize(new Dimension(120, 18));
        comparePeriodRangeChooser     .setPreferredSize(new Dimension(120, 18));
        valuationLevelField           .setPreferredSize(new Dimension(120, 18));
        compareValuationLevelField    .setPreferredSize(new Dimension(120, 18));
        timeLevelField                .setPreferredSize(new Dimension(120, 18));
        compareTimeLevelField         .setPreferredSize(new Dimension(120, 18));
        consolidatableField           .setPreferredSize(new Dimension(120, 18));
        compareConsolidatableField    .setPreferredSize(new Dimension(120, 18));
        transactionCurrencyField      .setPreferredSize(new Dimension(120, 18));
        compareTransactionCurrencyField.setPreferredSize(new Dimension(120, 18));
        displayCurrencyField          .setPreferredSize(new Dimension(120, 18));
        compareDisplayCurrencyField   .setPreferredSize(new Dimension(120, 18));
        legalEntityPartnerField       .setPreferredSize(new Dimension(120, 18));
        compareLegalEntityPartnerField.setPreferredSize(new Dimension(120, 18));
    }

    private void updateCurrencyVisibility()
    {
        // hasNext only tests whether at least one display currency exists. For example, with no
        // display currencies both display fields are hidden even when displayCurrency1 and
        // displayCurrency2 are enabled; with one or more, each field follows its own property.
        final boolean isDisplayCurrencyAvailable = CurrencyClientUtil.getDisplayCurrencyIterator(false).hasNext();
        displayCurrencyField       .setVisible(isDisplayCurrencyAvailable && viewConfig.isDimensionPropertyEnabled("displayCurrency1"));
        compareDisplayCurrencyField.setVisible(isDisplayCurrencyAvailable && viewConfig.isDimensionPropertyEnabled("displayCurrency2"));

        // Runs the same existence check for transaction currencies, then combines it with each
        // row's transactionCurrency property in the same way.
        final boolean isFinancialTransactionCurrencyAvailable = CurrencyClientUtil.getTransactionCurrencyIterator(false, false).hasNext();
        transactionCurrencyField                   .setVisible(isFinancialTransactionCurrencyAvailable && viewConfig.isDimensionPropertyEnabled("transactionCurrency1"));
        compareTransactionCurrencyField.setVisible(isFinancialTransactionCurrencyAvailable && viewConfig.isDimensionPropertyEnabled("transactionCurrency2"));
    }


    /**
     * Fetches the bridge instance inside AccessController.doPrivileged. The cast selects the
     * PrivilegedAction overload for the method reference. Only fillComponentGrid calls this
     * method, for the license check.
     */
    private static SarahAccessBridge getAccessBridge()
    {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

}
