/*
 * Builds a non-modal form for analyzing stored values across eight dimensions: time level,
 * financial value holder, partner, value holder, valuation level, transaction type, display
 * currency and transaction currency. Each dimension has a list selector that picks an aggregation
 * level, and choosing SELECT reveals a paired tree field for picking one element. The start button
 * gathers the levels and the selected element IDs into two maps keyed by the same dimension
 * constants, adds a breakdown choice, and sends them to a server call. The returned table report
 * is shown in a viewer below the form, which each run reuses.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldBuilder;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.DisplayCurrencySelectionField;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.ValueAnalyzerAggregationLevel;
import com.calnolio.summa.shared.ValueSourceOrDimension;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * The instance is held only by the listeners attached to its own components; the start button's
 * listener calls runAnalysis, which keeps the object reachable while the dialog is shown.
 */
final class ValueAnalyzerDialog {

    /**
     * Passed to AccountSelectionFieldConfig.createLedger, so the account field offers accounts of
     * this one ledger only.
     */
    private static final long LEDGER_ID = 1800;
    /**
     * Sits at the bottom of the form; every analysis run replaces its table with the latest server
     * report and then refreshes it.
     */
    private final SimpleTableReportViewer reportViewer;
    /**
     * Aggregation-level selectors. Each starts at DefaultOptions.ALL, and putting it on SELECT
     * makes its paired tree field visible.
     */
    private ListSelectionField timeLevelSelector;
    private ListSelectionField financialValueHolderSelector;
    private ListSelectionField valueHolderSelector;
    private ListSelectionField partnerSelector;
    /**
     * Lists ValueSourceOrDimension values instead of aggregation levels. It gets no preset item
     * and has no paired tree field.
     */
    private ListSelectionField breakdownSelector;
    private ListSelectionField valuationLevelSelector;
    private ListSelectionField transactionTypeSelector;
    private ListSelectionField displayCurrencySelector;
    private ListSelectionField transactionCurrencySelector;
    /**
     * Tree fields paired with the selectors above. Each is hidden until its selector is set to
     * SELECT, and collectSelectedIds reads their selections without checking whether they are
     * visible.
     */
    private TimeLevelSelectionField timeLevelField;
    private ConsolidatableElementSelectionField consolidatableField;
    private final AccountSelectionField accountField;
    private LegalEntityPartnerSelectionField legalEntityPartnerField;
    private final ValuationLevelSelectionField valuationLevelField;
    private final TransactionTypeSelectionField transactionTypeField;
    private final DisplayCurrencySelectionField displayCurrencyField;
    private final TransactionCurrencySelectionField transactionCurrencyField;
    /**
     * Preferred width and height of the whole form panel. The report viewer takes whatever space
     * the rows above it leave.
     */
    private static final int DIALOG_WIDTH = 700;
    private static final int DIALOG_HEIGHT = 500;
    private final UIContext uiContext;
    /**
     * A single 120 by 18 preferred size shared by every selector and tree field, so the grid
     * columns stay uniform.
     */
    private final Dimension fieldSize;
    /**
     * Content of the dialog. It also supplies the window for error messages and the dialog
     * ancestor looked up by getOwner.
     */
    private final FormPanel formPanel;

    /**
     * Creates a fresh form and shows it in an OK-only dialog that is not modal, with the caller's
     * title; the Cancel button is hidden. The dialog stays open while the user runs analyses
     * repeatedly, and no result is returned to the caller.
     */
    static void showViewOldDialog(UIContext context, @NotNull Data title) {
        ValueAnalyzerDialog dialog = new ValueAnalyzerDialog(context);
        DialogBuilder.forOKCancel(context)
                     .owner(context)
                     .content(dialog.formPanel)
                     .cancelButtonHidden()
                     .title(title)
                     .notModal()
                     .create()
                     .show();
    }

    /**
     * The final fields are created first, and uiContext is assigned before setUp runs.
     * createAdvancedFields reads uiContext to configure the account field, so moving this
     * assignment after setUp would break that step.
     */
    private ValueAnalyzerDialog(UIContext uiContext) {
        this.reportViewer = new SimpleTableReportViewer();
        this.accountField = new AccountSelectionField();
        this.valuationLevelField = new ValuationLevelSelectionField();
        this.transactionTypeField = new TransactionTypeSelectionField();
        this.displayCurrencyField = DisplayCurrencySelectionField.createWithDefaultDisplayCurrency(true);
        this.transactionCurrencyField = TransactionCurrencySelectionField.create();
        this.fieldSize = new Dimension(120, 18);
        this.formPanel = new FormPanel();
        this.uiContext = uiContext;
        this.setUp();
    }

    /**
     * The order is required. The list selectors must exist before createAdvancedFields attaches
     * visibility listeners to them, and layoutComponents adds every selector, field and the start
     * button to the grid.
     */
    private void setUp() {
        this.createSelectionFields();
        this.createAdvancedFields();
        LNButton button = this.createStartButton();
        this.layoutComponents(button);
    }

    /**
     * Every selector is built the same way: from its dimension's selection list, preset to ALL on
     * the original model, and given the shared size. With ALL preset, every tree field starts
     * hidden until the user picks SELECT.
     */
    private void createSelectionFields() {
        this.timeLevelSelector = new ListSelectionField(ValueAnalyzerAggregationLevel.TimeLevel.getSelectionList());
        this.timeLevelSelector.getOriginalModel().setSelectedItem(ValueAnalyzerAggregationLevel.DefaultOptions.ALL);
        this.timeLevelSelector.setPreferredSize(this.fieldSize);
        this.financialValueHolderSelector =
                new ListSelectionField(ValueAnalyzerAggregationLevel.FinancialValueHolder.getSelectionList());
        this.financialValueHolderSelector.getOriginalModel()
                                         .setSelectedItem(ValueAnalyzerAggregationLevel.DefaultOptions.ALL);
        this.financialValueHolderSelector.setPreferredSize(this.fieldSize);
        this.valueHolderSelector = new ListSelectionField(ValueAnalyzerAggregationLevel.ValueHolder.getSelectionList());
        this.valueHolderSelector.getOriginalModel().setSelectedItem(ValueAnalyzerAggregationLevel.DefaultOptions.ALL);
        this.valueHolderSelector.setPreferredSize(this.fieldSize);
        this.partnerSelector = new ListSelectionField(ValueAnalyzerAggregationLevel.Partner.getSelectionList());
        this.partnerSelector.getOriginalModel().setSelectedItem(ValueAnalyzerAggregationLevel.DefaultOptions.ALL);
        this.partnerSelector.setPreferredSize(this.fieldSize);
        this.valuationLevelSelector =
                new ListSelectionField(ValueAnalyzerAggregationLevel.ValuationLevel.getSelectionList());
        this.valuationLevelSelector.getOriginalModel().setSelectedItem(ValueAnalyzerAggregationLevel.DefaultOptions.ALL);
        this.valuationLevelSelector.setPreferredSize(this.fieldSize);
        this.transactionTypeSelector =
                new ListSelectionField(ValueAnalyzerAggregationLevel.TransactionType.getSelectionList());
        this.transactionTypeSelector.getOriginalModel().setSelectedItem(ValueAnalyzerAggregationLevel.DefaultOptions.ALL);
        this.transactionTypeSelector.setPreferredSize(this.fieldSize);
        this.displayCurrencySelector =
                new ListSelectionField(ValueAnalyzerAggregationLevel.DisplayCurrency.getSelectionList());
        this.displayCurrencySelector.getOriginalModel().setSelectedItem(ValueAnalyzerAggregationLevel.DefaultOptions.ALL);
        this.displayCurrencySelector.setPreferredSize(this.fieldSize);
        this.transactionCurrencySelector =
                new ListSelectionField(ValueAnalyzerAggregationLevel.TransactionCurrency.getSelectionList());
        this.transactionCurrencySelector.getOriginalModel()
                                        .setSelectedItem(ValueAnalyzerAggregationLevel.DefaultOptions.ALL);
        this.transactionCurrencySelector.setPreferredSize(this.fieldSize);
    }

    /**
     * Each tree field is initialised with its config, sized, activated and hidden, and a listener
     * on its selector then toggles its visibility. The breakdown selector is created last and gets
     * no listener.
     */
    private void createAdvancedFields() {
        this.timeLevelField = new TimeLevelSelectionField();
        this.timeLevelField.initSelectionField(TimeLevelSelectionFieldConfig.ONLY_TIME_LEVELS);
        this.timeLevelField.setPreferredSize(this.fieldSize);
        this.timeLevelField.activate();
        this.timeLevelField.setVisible(false);
        // Preselects the current actual time level, so the field already holds a value when the
        // user switches its selector to SELECT.
        this.timeLevelField.setTimeLevel(DimensionAccess.getInstance().getActualTimeLevel());
        ActionListener timeLevelVisibilityListener =
                this.createVisibilityListener(this.timeLevelSelector, this.timeLevelField);
        this.timeLevelSelector.addActionListener(timeLevelVisibilityListener);
        // Only elements whose delegate class can store values may be selected
        ConsolidatableElementSelectionFieldConfig.SelectionValidator validator = node -> {
            // The list is rebuilt on every validation call. getDelegateClass() is compared by
            // exact string equality, so a subclass name or a null delegate is not in the list and
            // the node is rejected.
            List<String> valueHolderClassNames =
                    Arrays.asList("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic" +
                                          ".PersistentAccountingArea",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic" +
                                          ".PersistentAccountingAreaReference",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic" +
                                          ".PersistentBusinessUnit",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic" +
                                          ".PersistentBusinessUnitGroup",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic" +
                                          ".PersistentBusinessUnitGroupIndividual",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic" +
                                          ".PersistentBusinessUnitGroupReference",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic" +
                                          ".PersistentBusinessUnitReference",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic" +
                                          ".PersistentConsolidationAccountingArea",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic" +
                                          ".PersistentConsolidationAccountingAreaReference",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic" +
                                          ".consolidationarea.PersistentConsolidationArea",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic" +
                                          ".PersistentConsolidationAreaReference",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic" +
                                          ".consolidationarea.PersistentConsolidationUnit",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic" +
                                          ".consolidationarea.PersistentConsolidationUnitGroup",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic" +
                                          ".PersistentConsolidationUnitGroupAuto",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic" +
                                          ".PersistentConsolidationUnitGroupIndividual",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic" +
                                          ".PersistentConsolidationUnitGroupReference",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic" +
                                          ".PersistentConsolidationUnitReference",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic" +
                                          ".PersistentOrganisationGroup",
                                  "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic" +
                                          ".PersistentResidualValue");
            if (!valueHolderClassNames.contains(node.getDelegateClass())) {
                // Throwing SelectionException is how the validator refuses a node; the field does
                // not accept that node as its selection.
                throw new SelectionException(Text.valueOf("Please choose an element that might store values."));
            }
        };
        // Combines three tree sources into one picker. The accounting-area and filtered
        // organisation-element models need no extra license, while the consolidation-area model
        // depends on FI_CONSO_2. The validator above applies to nodes from all three.
        this.consolidatableField = (new ConsolidatableElementSelectionFieldBuilder())
                .setSelectionValidator(validator).addTreeDataModel(DimensionAccess.getInstance().getAccountingAreaDataModel(),
                                                                   ConsolidatableElementSelectionFieldBuilder.DependentLicense.NONE).addTreeDataModel(DimensionAccess.getInstance().getFilteredOrganisationElementDataModel(),
                                                                                                           ConsolidatableElementSelectionFieldBuilder.DependentLicense.NONE).addTreeDataModel(DimensionAccess.getInstance().getConsolidationAreaDataModel(),
                                                                                                                                                   ConsolidatableElementSelectionFieldBuilder.DependentLicense.FI_CONSO_2).build();
        this.consolidatableField.setPreferredSize(this.fieldSize);
        this.consolidatableField.activate();
        this.consolidatableField.setVisible(false);
        // Links the financial value holder selector to the consolidatable element picker, which is
        // keyed as Consolidatables when the analysis is collected.
        ActionListener groupElementVisibilityListener =
                this.createVisibilityListener(this.financialValueHolderSelector, this.consolidatableField);
        this.financialValueHolderSelector.addActionListener(groupElementVisibilityListener);
        // Casts the app frame view config to ClarkAppFrameViewConfig, so any other config type
        // raises ClassCastException here, during construction. The validator admits accounts and
        // bookable positions of the LEDGER_ID ledger.
        this.accountField.initSelectionField((ClarkAppFrameViewConfig) this.uiContext.getUiContainer().getAppFrameViewConfig(),
                                             AccountSelectionFieldConfig.createLedger(LEDGER_ID),
                                             AccountSelectionFieldValidatorFactory.createAccountsAndBookablePositionsValidator());
        this.accountField.setPreferredSize(this.fieldSize);
        this.accountField.activate();
        this.accountField.setVisible(false);
        // The value holder dimension is chosen through the account field. Both maps key it as
        // ValueHolders.
        ActionListener accountFieldVisibilityListener =
                this.createVisibilityListener(this.valueHolderSelector, this.accountField);
        this.valueHolderSelector.addActionListener(accountFieldVisibilityListener);
        // The LEGAL_ENTITY_PARTNER_OR_DEFAULT_OR_NULL config decides which partner choices the
        // field offers.
        this.legalEntityPartnerField =
                new LegalEntityPartnerSelectionField(LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_DEFAULT_OR_NULL);
        this.legalEntityPartnerField.initSelectionField();
        this.legalEntityPartnerField.setPreferredSize(this.fieldSize);
        this.legalEntityPartnerField.activate();
        this.legalEntityPartnerField.setVisible(false);

        ActionListener legalEntityPartnerVisibilityListener =
                this.createVisibilityListener(this.partnerSelector, this.legalEntityPartnerField);
        this.partnerSelector.addActionListener(legalEntityPartnerVisibilityListener);
        // Offers valuation levels and their groups.
        this.valuationLevelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_AND_GROUPS);
        this.valuationLevelField.setPreferredSize(this.fieldSize);
        this.valuationLevelField.activate();
        this.valuationLevelField.setVisible(false);
        ActionListener valuationLevelFieldVisibilityListener =
                this.createVisibilityListener(this.valuationLevelSelector, this.valuationLevelField);
        this.valuationLevelSelector.addActionListener(valuationLevelFieldVisibilityListener);
        // The ALL config offers every transaction type.
        this.transactionTypeField.initSelectionField(TransactionTypeSelectionFieldConfig.ALL);
        this.transactionTypeField.setPreferredSize(this.fieldSize);
        this.transactionTypeField.activate();
        this.transactionTypeField.setVisible(false);
        ActionListener transactionTypeFieldVisibilityListener =
                this.createVisibilityListener(this.transactionTypeSelector, this.transactionTypeField);
        this.transactionTypeSelector.addActionListener(transactionTypeFieldVisibilityListener);
        // Both currency fields are built by static factories in the constructor, so here they only
        // need initialising, sizing, activating and hiding.
        this.displayCurrencyField.initSelectionField();
        this.displayCurrencyField.setPreferredSize(this.fieldSize);
        this.displayCurrencyField.activate();
        this.displayCurrencyField.setVisible(false);
        ActionListener displayCurrencyFieldVisibilityListener =
                this.createVisibilityListener(this.displayCurrencySelector, this.displayCurrencyField);
        this.displayCurrencySelector.addActionListener(displayCurrencyFieldVisibilityListener);
        this.transactionCurrencyField.initSelectionField();
        this.transactionCurrencyField.setPreferredSize(this.fieldSize);
        this.transactionCurrencyField.activate();
        this.transactionCurrencyField.setVisible(false);
        ActionListener transactionCurrencyFieldVisibilityListener =
                this.createVisibilityListener(this.transactionCurrencySelector, this.transactionCurrencyField);
        this.transactionCurrencySelector.addActionListener(transactionCurrencyFieldVisibilityListener);
        // No item is preset. runAnalysis casts whatever item is selected to
        // ValueSourceOrDimension, and a null selection passes that cast unchanged.
        this.breakdownSelector = new ListSelectionField(ValueSourceOrDimension.getSelectionList());
        this.breakdownSelector.setPreferredSize(this.fieldSize);
    }

    @NotNull
    private LNButton createStartButton() {
        LNButton startButton = new LNButton(Name.valueOf("start"));
        // Each press starts a new server round trip. A press before any field is set still runs,
        // sending only the dimensions whose selectors hold an aggregation level.
        startButton.addActionListener(e -> runAnalysis());
        return startButton;
    }

    /**
     * The first index of each add call groups a dimension and the second places its parts. For
     * example, Time Level has its label at (0,0), its selector at (0,1) and its field at (0,2).
     * The lower block repeats this pattern in slots 3 to 5. Breakdown at index 4 has no field; the
     * start button takes (4,4) instead.
     */
    private void layoutComponents(LNButton startButton) {
        this.formPanel.add(0, 0, LNLabel.createText(Name.valueOf("Time Level")));
        this.formPanel.add(1, 0, LNLabel.createText(Name.valueOf("Financial Value Holder")));
        this.formPanel.add(2, 0, LNLabel.createText(Name.valueOf("Partner")));
        this.formPanel.add(3, 0, LNLabel.createText(Name.valueOf("Value Holder")));
        this.formPanel.add(4, 0, LNLabel.createText(Name.valueOf("Breakdown")));
        this.formPanel.add(0, 1, this.timeLevelSelector);
        this.formPanel.add(1, 1, this.financialValueHolderSelector);
        this.formPanel.add(2, 1, this.partnerSelector);
        this.formPanel.add(3, 1, this.valueHolderSelector);
        this.formPanel.add(4, 1, this.breakdownSelector);
        this.formPanel.add(0, 2, this.timeLevelField);
        this.formPanel.add(1, 2, this.consolidatableField);
        this.formPanel.add(2, 2, this.legalEntityPartnerField);
        this.formPanel.add(3, 2, this.accountField);
        this.formPanel.add(0, 3, LNLabel.createText(Name.valueOf("Valuation Level")));
        this.formPanel.add(1, 3, LNLabel.createText(Name.valueOf("Transaction Type")));
        this.formPanel.add(2, 3, LNLabel.createText(Name.valueOf("Display Currency")));
        this.formPanel.add(3, 3, LNLabel.createText(Name.valueOf("Transaction Currency")));
        this.formPanel.add(0, 4, this.valuationLevelSelector);
        this.formPanel.add(1, 4, this.transactionTypeSelector);
        this.formPanel.add(2, 4, this.displayCurrencySelector);
        this.formPanel.add(3, 4, this.transactionCurrencySelector);
        this.formPanel.add(0, 5, this.valuationLevelField);
        this.formPanel.add(1, 5, this.transactionTypeField);
        this.formPanel.add(2, 5, this.displayCurrencyField);
        this.formPanel.add(3, 5, this.transactionCurrencyField);

        this.formPanel.add(4, 4, startButton, FormAlignment.EAST);

        // The report viewer starts at (0,6) and spans 9 by 1, so it runs below every dimension
        // row.
        this.formPanel.add(0, 6, 9, 1, this.reportViewer, FormLayout.WEST);
        this.formPanel.setPreferredSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
    }

    /**
     * Returns a listener that reads the selector's current item each time it fires. Only
     * DefaultOptions.SELECT shows the field, and any other item hides it, including ALL or a
     * specific aggregation level. For example, ALL to SELECT shows the field, and SELECT back to
     * ALL hides it again. Hiding leaves the field's selection in place.
     */
    private ActionListener createVisibilityListener(final ListSelectionField selector,
                                                    final TreeSelectionField component) {
        ActionListener actionListener = e -> {
            Object selectedItem = selector.getModel().getSelectedItem();
            if (selectedItem instanceof ValueAnalyzerAggregationLevel.DefaultOptions && selectedItem.equals(
                    ValueAnalyzerAggregationLevel.DefaultOptions.SELECT)) {
                component.setVisible(true);
            } else {
                component.setVisible(false);
            }
        };
        return actionListener;
    }

    /**
     * Reads the current form state, then runs the servlet call behind a please-wait dialog. The
     * result is cast to SimpleTableReport before the viewer shows it. The maps and breakdown are
     * captured before the call, so the request reflects the form as it was when start was pressed.
     */
    private void runAnalysis() {
        Map<SummaKeys.Constants.Dimension, Long> selectedIds = this.collectSelectedIds();
        Map<SummaKeys.Constants.Dimension, ValueAnalyzerAggregationLevel> aggregationLevels = this.collectAggregationLevels();
        ValueSourceOrDimension breakdown = (ValueSourceOrDimension) this.breakdownSelector.getOriginalModel().getSelectedItem();
        // Wrapped in a ServerAccessCall lambda so the UI utility decides when the servlet request
        // runs while its wait dialog is showing.
        ServerAccessCall call = () -> ServletAccess.get(DevelopActionsServlet.class).readValueDatabaseAnalyzer(selectedIds,
                                                                                                               aggregationLevels,
                                                                                                               breakdown);
        SimpleTableReport report;
        try {
            report = (SimpleTableReport) ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(this.uiContext,
                                                                                                                Text.valueOf(
                                                                                                                        "Analyse der Werte wird erstellt..."),
                                                                                                                call);
        } catch (ServerAccessException exception) {
            // Shows the failure's message data to the user first, then rethrows it as a
            // RuntimeException. That ends runAnalysis before the viewer is touched, so the
            // previous report stays on screen.
            LNOptionPane.showErrorMessage(this.formPanel.getXWindow(), UIText.DE("Fehler"),
                                          LNException.getMessageDataFrom(exception));
            throw new RuntimeException(exception);
        }

        // The true flag is passed through to the viewer unchanged, and refresh follows so the new
        // table is repainted.
        this.reportViewer.setSimpleTable(report, true);
        this.reportViewer.refresh();
    }

    /**
     * Uses the same dimension keys as collectSelectedIds, pairing each selector with its tree
     * field. For example, valueHolderSelector and accountField both map to ValueHolders. Breakdown
     * is not included here; runAnalysis sends it as a separate argument.
     */
    private Map<SummaKeys.Constants.Dimension, ValueAnalyzerAggregationLevel> collectAggregationLevels() {
        Map<SummaKeys.Constants.Dimension, ValueAnalyzerAggregationLevel> aggregationLevels = new HashMap<>();
        this.putAggregationLevel(this.timeLevelSelector, SummaKeys.Constants.Dimension.TimeLevels, aggregationLevels);
        this.putAggregationLevel(this.financialValueHolderSelector, SummaKeys.Constants.Dimension.Consolidatables, aggregationLevels);
        this.putAggregationLevel(this.partnerSelector, SummaKeys.Constants.Dimension.LegalEntityPartner, aggregationLevels);
        this.putAggregationLevel(this.valueHolderSelector, SummaKeys.Constants.Dimension.ValueHolders, aggregationLevels);
        this.putAggregationLevel(this.valuationLevelSelector, SummaKeys.Constants.Dimension.ValuationLevels, aggregationLevels);
        this.putAggregationLevel(this.transactionTypeSelector, SummaKeys.Constants.Dimension.TransactionTypes, aggregationLevels);
        this.putAggregationLevel(this.displayCurrencySelector, SummaKeys.Constants.Dimension.DisplayCurrencies, aggregationLevels);
        this.putAggregationLevel(this.transactionCurrencySelector, SummaKeys.Constants.Dimension.TransactionCurrencies, aggregationLevels);
        return aggregationLevels;
    }

    /**
     * Adds an entry only when the selected item is a ValueAnalyzerAggregationLevel. A null
     * selection or any other item type leaves the dimension out of the map.
     */
    private void putAggregationLevel(ListSelectionField selector,
                                     SummaKeys.Constants.Dimension dimension,
                                     Map<SummaKeys.Constants.Dimension, ValueAnalyzerAggregationLevel> aggregationLevels) {
        Object selection = selector.getSelectedItem();
        if (selection instanceof ValueAnalyzerAggregationLevel) {
            aggregationLevels.put(dimension, (ValueAnalyzerAggregationLevel) selection);
        }

    }

    /**
     * Gives at most one object ID per dimension, taken from the end of each field's selection
     * path. A field with no selection adds nothing, so the server receives only the dimensions
     * that have a chosen element.
     */
    private Map<SummaKeys.Constants.Dimension, Long> collectSelectedIds() {
        Map<SummaKeys.Constants.Dimension, Long> selectionIds = new HashMap<>();
        this.putSelectedId(this.timeLevelField, SummaKeys.Constants.Dimension.TimeLevels, selectionIds);
        this.putSelectedId(this.consolidatableField, SummaKeys.Constants.Dimension.Consolidatables, selectionIds);
        this.putSelectedId(this.legalEntityPartnerField, SummaKeys.Constants.Dimension.LegalEntityPartner, selectionIds);
        this.putSelectedId(this.accountField, SummaKeys.Constants.Dimension.ValueHolders, selectionIds);
        this.putSelectedId(this.valuationLevelField, SummaKeys.Constants.Dimension.ValuationLevels, selectionIds);
        this.putSelectedId(this.transactionTypeField, SummaKeys.Constants.Dimension.TransactionTypes, selectionIds);
        this.putSelectedId(this.displayCurrencyField, SummaKeys.Constants.Dimension.DisplayCurrencies, selectionIds);
        this.putSelectedId(this.transactionCurrencyField, SummaKeys.Constants.Dimension.TransactionCurrencies, selectionIds);
        return selectionIds;
    }

    /**
     * A null or empty path is skipped. Otherwise the last path component is used, and a
     * MultiDimNode is first replaced by its view node. The result must be an IdentifiableView, or
     * the cast throws ClassCastException. For example, a path ending in a MultiDimNode wrapping an
     * account view stores that account's ID under ValueHolders.
     */
    private void putSelectedId(TreeSelectionField component, SummaKeys.Constants.Dimension dimension,
                               Map<SummaKeys.Constants.Dimension, Long> selectionIds) {
        TreeSelectionFieldTreePath path = component.getTreeSelectionFieldModel().getSelection();
        if (path != null && !path.isEmpty()) {
            Object entry = path.getTreePath().getLastPathComponent();
            if (entry instanceof MultiDimNode) {
                entry = ((MultiDimNode) entry).getViewNode();
            }

            selectionIds.put(dimension, ((IdentifiableView) entry).getObjectID());
        }

    }

    /**
     * Finds the dialog that contains formPanel and returns that dialog's owner. This needs
     * formPanel to be inside a dialog already, which showViewOldDialog sets up.
     */
    public XWindow getOwner() {
        return LNSwingUtilities.getXDialogAncestor(this.formPanel).getOwner();
    }
}
