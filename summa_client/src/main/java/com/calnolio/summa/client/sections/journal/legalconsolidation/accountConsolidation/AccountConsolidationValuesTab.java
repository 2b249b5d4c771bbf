/*
 * Shows account consolidation values in a tree table, with a threshold field, a "show only with
 * values" check box and toolbar buttons for refresh, print and export, expansion, adding and
 * deleting rows, and difference elimination. initDPSection takes the model, the calculator and the
 * section controller from the section, builds the table and format models, and runs an initial
 * refreshForKey before attaching them to the tree table; initUI registers the listeners and builds
 * the layout. activate and deactivate add and remove the model's transactionCurrency listener and
 * keep the check box in step with the view config. Threshold edits, tooltip changes and refreshes
 * reach the container through sectionController.fireContainerChanged and reach the table through
 * tableModel.fireTreeTableTotalReset, while updateButtonUsability recomputes the row buttons from
 * the current selection.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.accountConsolidation;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.explorer.DefaultExplorerExpansionMenuController;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.LNTreeTableExcelExportTree;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.useraction.LisaUserActions;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.print.AbstractAppFrameViewConfigScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNKeyStrokeManager;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNButtonFactory;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.treetable.LNExpandedNodesController;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionListener;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionalColumnController;
import com.calnolio.summa.client.sections.journal.tooltipperioddata.TooltipDataChangedCallback;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.tooltipperioddata.TooltipPeriodDataHolder;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Tuple;
import ln.base_util.Util;

final class AccountConsolidationValuesTab extends DPSectionTab
{
    /**
     * Storage prefix under which PrintHandler keeps its print settings in the view config.
     */
    private static final String printingKey = "AccountConsolidationBEDPSectionPrintingKey";

    private final LNTreeTable treeTable = new LNTreeTable();
    private final LNButton printButton = LNButton.createToolbarButton(Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));
    private final LNButton expansionControlButton = LNButtonFactory.createShowExpansionControlButton();
    private final LNButton refreshButton = LNButton.createToolbarButton(Text.NIL, Symbol.REFRESH_16, UIText.DE("Aktualisieren"));
    private final LNButton addRowButton = LNButton.createToolbarButton(Text.NIL, Symbol.ROW_ADD_16, UIText.DE("Zeile hinzufügen"));
    private final LNButton deleteRowButton = LNButton.createToolbarButton(Text.NIL, Symbol.ROW_DELETE_16, UIText.DE("Zeile löschen"));
    private final LNButton differenceEliminationButton = LNButton.createToolbarButton(Text.NIL, Symbol.DIFFERENCE_ELIMINATION_16,
            UIText.textGlobal("%1 %2")
                .param("%1", UIText.DE("Differenz auflösen"))
                .param("%2", LNKeyStroke.CALCULATOR.getTextInBrackets())
                .build());

    private final LNCheckBox showOnlyWithValuesCheckBox = new LNCheckBox(UIText.DE("nur Buchungskreise mit Werten anzeigen"));

    private final LNLabel thresholdLabel = LNLabel.createCaption(UIText.DE("Schwellenwert für die Anzeige:"));
    /**
     * Accepts any value from 0 upwards; initDPSection registers its "value" and
     * "transactionCurrency" listeners.
     */
    private final FormattedNumberField thresholdField = new FormattedNumberField(0, Double.POSITIVE_INFINITY);

    /**
     * Both optional column controllers use USABLE_DEPENDENT visibility, and shouldSetUsable
     * special-cases their buttons.
     */
    private final OptionalColumnController legalEntityPartnerColumnController = OptionalColumnController.createOptionalLegalEntityPartnerColumnController(OptionalColumnController.Visibility.USABLE_DEPENDENT);
    private final OptionalColumnController transactionTypeColumnController = OptionalColumnController.createOptionalTransactionTypeColumnController(OptionalColumnController.Visibility.USABLE_DEPENDENT);

    private AccountConsolidationTableModel tableModel;
    private AccountConsolidationFormatModel formatModel;
    /**
     * Holds the section's consolidation calculator, which fetches values on "validate" and loads
     * the unit map from the container's default entries.
     */
    private ConsolidationValueCalculator validator;
    private AccountConsolidationContext sectionController;
    private PrintHandler printHandler;
    private Explorer.ExpansionMenuController expansionMenuController;
    private DPSectionModel model;
    private TooltipDataChangedCallback tooltipDataChangedCallback = new TooltipDataChangedCallback()
    {
        @Override
        public void cellTooltipChanged(List<Tuple<TooltipPeriodDataHolder, Period>> changedValues)
        {
            // An empty change list is a no-op; otherwise the container is marked changed once and
            // the whole table is reset, not only the changed cells.
            if (!changedValues.isEmpty())
            {
                sectionController.fireContainerChanged();
                tableModel.fireTreeTableTotalReset();
            }
        }
    };

    /**
     * One listener serves three sources, and the branch order decides the routing: a "validate"
     * event is checked first, then anything coming from thresholdField (so the field's own
     * "transactionCurrency" event lands in the threshold branch), and only then the model's
     * "transactionCurrency" event.
     */
    private PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (evt.getPropertyName().equals("validate"))
            {
                // The table model's delay time is passed on, so the calculator waits that long
                // before fetching values.
                validator.ensureValuesFetched(tableModel.getDelayTime());
            }
            else if (evt.getSource() == thresholdField)
            {
                AccountConsolidationBEDataContainer containerData = sectionController.getContainer();
                // Without a container there is nothing to store the threshold in, so the edit is
                // dropped.
                if (containerData == null)
                    return;

                long defaultLimitValue = thresholdField.getFormattedNumber().longValue();
                // Comparing against the stored limit stops a programmatic setValue of an unchanged
                // value from marking the container changed or re-firing defaultCriticalValue.
                if (defaultLimitValue == containerData.getDefaultLimitValue())
                    return;

                containerData.setDefaultLimitValue(defaultLimitValue);

                sectionController.fireContainerChanged();

                // Tells other listeners on the section model that the critical value derived from
                // the threshold has changed.
                model.firePropertyChange("defaultCriticalValue");
            }
            else if (evt.getPropertyName().equals("transactionCurrency"))
            {
                sectionController.fireContainerChanged();
            }
        }
    };

    private ActionListener showOnlyActionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() == showOnlyWithValuesCheckBox)
            {
                // The check box state is pushed straight into the table model's row filter;
                // deactivate later persists it to the view config.
                tableModel.setShowOnlyWithValues(showOnlyWithValuesCheckBox.isSelected());
            }
        }
    };

    private LNTreeTableSelectionListener selectionListener = new LNTreeTableSelectionListener()
    {
        // No veto: any selection change is accepted.
        public void selectionWillChange(LNTreeTableSelectionEvent event) throws SelectionVetoException
        {
        }

        public void selectionChanged(LNTreeTableSelectionEvent event)
        {
            updateButtonUsability();
        }
    };

    private ActionListener toolbarActionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent arg0)
        {
            if (arg0.getSource().equals(expansionControlButton))
            {
                // The popup's y offset equals the button height, so the menu opens directly below
                // the button.
                PopupManager.showPopup(expansionMenuController.getUserActionList(
                                sectionController.getDetailPanelContext(),
                                treeTable),
                        expansionControlButton,
                        0,
                        expansionControlButton.getHeight(),
                        false);
            }
            else if (arg0.getSource().equals(printButton))
            {
                // Builds the print menu in groups: print, then save and copy as graphic (both
                // rendered through printHandler), then Excel export of the current tree table.
                UserActionList list = new UserActionList();
                list.add(new LisaUserActions.PrintUserAction(
                        sectionController.getDetailPanelContext(),
                        printHandler,
                        null));
                list.addSeparator();
                list.add(new LisaUserActions.SaveAsGraphicUserAction(
                        sectionController.getDetailPanelContext(),
                        printHandler));
                list.add(new LisaUserActions.CopyGraphicToClipboardUserAction(
                        sectionController.getDetailPanelContext(),
                        printHandler));
                list.addSeparator();
                list.add(new LisaUserActions.ExportToExcelUserAction(
                        sectionController.getDetailPanelContext(),
                        getExcelExportObject()));

                PopupManager.showPopup(list, printButton, 0, printButton.getHeight(), false);
            }
            else if (arg0.getSource().equals(refreshButton))
            {
                // A refresh discards the container's values and reloads the calculator's unit map
                // from the default entry containers before the table is reset.
                sectionController.getContainer().clearValues();
                validator.loadUnitMap(sectionController.getContainer().getDefaultEntryContainerList());

                tableModel.fireTreeTableTotalReset();

                // Flags the section model as changed after the values were cleared.
                model.propHasChanged().set(true);
            }
            else if (arg0.getSource().equals(addRowButton))
            {
                // Add, delete and difference elimination all act on the current selection;
                // updateButtonUsability enables each button only when the table model accepts that
                // selection.
                tableModel.addRow(treeTable.getSelectionModel().getSelection());
            }
            else if (arg0.getSource().equals(deleteRowButton))
            {
                tableModel.deleteRow(treeTable.getSelectionModel().getSelection());
            }
            else if (arg0.getSource().equals(differenceEliminationButton))
            {
                tableModel.eliminateDifference(treeTable.getSelectionModel().getSelection());
            }
        }
    };

    AccountConsolidationValuesTab()
	{
		super(UIText.DE("Werte"));
	}

	public void setUsable(boolean b)
    {
		// The base class applies usability first; the column controllers and row buttons are then
		// recomputed, because updateButtonUsability reads treeTable.isUsable().
		super.setUsable(b);

        legalEntityPartnerColumnController.update();
        transactionTypeColumnController.update();
        updateButtonUsability();
        tableModel.fireTreeTableTotalReset();
    }

	public boolean shouldSetUsable(Usable usable, boolean newUsableValue)
	{
		// The check box, expansion button and print button always follow the framework's request,
		// so they stay active in a read-only state.
		if (Util.equals(usable, showOnlyWithValuesCheckBox) ||
                Util.equals(usable, expansionControlButton) ||
                Util.equals(usable, printButton))
		{
			return true;
		}
        else if (usable == transactionTypeColumnController.getButton())
            return newUsableValue && transactionTypeColumnController.isColumnTypeRemoveable();
        else if (usable == legalEntityPartnerColumnController.getButton())
            return newUsableValue && legalEntityPartnerColumnController.isColumnTypeRemoveable();
        else
		    //otherwise use the default behaviour
		    return super.shouldSetUsable(usable, newUsableValue);
	}

    protected void initDPSection(DPSection section)
    {
        //initialise basic references
        model = ((AccountConsolidationBEDPSection)section).getModel();
        // The section must be an AccountConsolidationBEDPSection; these casts throw
        // ClassCastException for any other section type.
        validator = ((AccountConsolidationBEDPSection)section).getConsolidationController();
        sectionController = ((AccountConsolidationBEDPSection)section).getPanelState();

        // The "validate" listener stays registered for the tab's lifetime, unlike the
        // "transactionCurrency" listener, which activate and deactivate add and remove.
        model.getPropertyChangeFacade().addPropertyChangeListener("validate", propertyChangeListener);

        // Print settings are persisted in the section's view config under printingKey.
        printHandler = new PrintHandler(printingKey,
                sectionController.getClarkAppFrameViewConfig());

        // The check box starts from the persisted view-config value, overriding the false set in
        // initUI.
        boolean showOnly = sectionController.getClarkAppFrameViewConfig().getPartnerAccountConsolidationBEShowOnlyCombinationsWithValues();
        showOnlyWithValuesCheckBox.setSelected(showOnly);

        // The table model gets the tooltip callback, so tooltip edits mark the container changed
        // through this tab.
        tableModel = new AccountConsolidationTableModel(sectionController, validator, tooltipDataChangedCallback);
        formatModel = new AccountConsolidationFormatModel(sectionController, validator, model);

        LNExpandedNodesController expandedNodesController = new LNExpandedNodesController(treeTable);
        // Lets the table model keep track of which tree nodes are expanded.
        tableModel.setExpandedNodesController(expandedNodesController);

        expansionMenuController = new DefaultExplorerExpansionMenuController();

        //Initialise controllers
        legalEntityPartnerColumnController.init(sectionController, tableModel, tableModel, this);
        // Both controllers get the table model twice, in two roles, and this tab as owner.
        transactionTypeColumnController.init(sectionController, tableModel, tableModel, this);

        // Runs before the listeners at the end of this method are added, so the threshold value
        // set by the initial refresh does not mark the container changed.
        refreshForKey(null);

        // The tree table receives its models only after the initial refresh has reloaded the table
        // model.
        treeTable.setModel(tableModel);
        treeTable.setControlModel(tableModel);
        treeTable.setFormatModel(formatModel);

        thresholdField.addPropertyChangeListener("value", propertyChangeListener);
        thresholdField.addPropertyChangeListener("transactionCurrency", propertyChangeListener);
    }

    protected void activate()
    {
        // The check box is reloaded from the view config on every activation, because deactivate
        // writes the current state back.
        showOnlyWithValuesCheckBox.setSelected(sectionController.getClarkAppFrameViewConfig().
                getPartnerAccountConsolidationBEShowOnlyCombinationsWithValues());

        formatModel.activate();
        tableModel.setShowOnlyWithValues(showOnlyWithValuesCheckBox.isSelected());
        model.getPropertyChangeFacade().addPropertyChangeListener("transactionCurrency", propertyChangeListener);

        updateButtonUsability();

        // The table model is activated last, after its filter and the button states are set.
        tableModel.activate();
    }

    protected void deactivate()
    {
        formatModel.deactivate();
        tableModel.deactivate();
        // Removing the listener mirrors its addition in activate, so currency changes are ignored
        // while the tab is inactive.
        model.getPropertyChangeFacade().removePropertyChangeListener("transactionCurrency", propertyChangeListener);

        // Persists the check box state so that the next activate and initDPSection restore it.
        sectionController.getClarkAppFrameViewConfig().
                setPartnerAccountConsolidationBEShowOnlyCombinationsWithValues(showOnlyWithValuesCheckBox.isSelected());
    }

    protected void initUI()
    {
        refreshButton.addActionListener(toolbarActionListener);
        expansionControlButton.addActionListener(toolbarActionListener);
        printButton.addActionListener(toolbarActionListener);
        addRowButton.addActionListener(toolbarActionListener);
        deleteRowButton.addActionListener(toolbarActionListener);
        differenceEliminationButton.addActionListener(toolbarActionListener);
        // The calculator key stroke goes through the same listener with the button as source, so
        // it takes the same branch as a click.
        LNKeyStrokeManager.addKeyAccelerator(differenceEliminationButton, LNKeyStroke.CALCULATOR, toolbarActionListener);

        treeTable.setRootVisible(false);

        treeTable.getSelectionModel().addSelectionListener(selectionListener);

        showOnlyWithValuesCheckBox.addActionListener(showOnlyActionListener);
        // Initial state only; initDPSection and activate overwrite it from the view config.
        showOnlyWithValuesCheckBox.setSelected(false);

        InnerFormPanel toolbarButtonPanel = new InnerFormPanel();
        HorizontalFormFlowLayout toolbarButtonLayout = HorizontalFormFlowLayout.createForToolBarButtons(toolbarButtonPanel);

        toolbarButtonLayout.addColumn(refreshButton);
        toolbarButtonLayout.addColumn(printButton);
        toolbarButtonLayout.addColumn(expansionControlButton);
        toolbarButtonLayout.addColumn(addRowButton);
        toolbarButtonLayout.addColumn(deleteRowButton);
        toolbarButtonLayout.addColumn(differenceEliminationButton);

        toolbarButtonLayout.addColumn(legalEntityPartnerColumnController.getButton());
        toolbarButtonLayout.addColumn(transactionTypeColumnController.getButton());

        InnerFormPanel thresholdPanel = new InnerFormPanel();
        FormLayout thresholdLayout = FormLayout.createEmbeddedDefault(thresholdPanel);
        thresholdLayout.add(0, 0, thresholdLabel, FormLayout.LABEL_WEST);
        thresholdLayout.add(1, 0, thresholdField, FormLayout.WEST);

        // Row 0 holds the threshold panel across two columns, row 1 holds the toolbar and the
        // check box, and row 2 holds the tree table across both columns.
        FormLayout layout = getContentPanelLayout();
        layout.add(0, 0, 2, 1, thresholdPanel, FormLayout.HORIZONTAL_FILL);
        layout.add(0, 1, toolbarButtonPanel, FormLayout.WEST);
        layout.add(1, 1, showOnlyWithValuesCheckBox, FormLayout.HORIZONTAL_FILL);

        layout.add(0, 2, 2, 1, treeTable, FormLayout.HORIZONTAL_FILL);

        //define layout and resize behaviour for columns and rows
        layout.setHorizontalGapBefore(showOnlyWithValuesCheckBox, FormGap.GAP_BETWEEN_COLUMNS);
        // Column 1 (the check box) takes spare width and may shrink to 20, while row 2 (the table)
        // may shrink to 0.
        layout.addColumnToFillIfSpaceAvailable(1);
        layout.setColumnToCrunchIfNecessary(1, 20);
        layout.setRowToCrunchIfNecessary(2, 0);
    }

    protected ExcelExportObject getExcelExportObject()
    {
        // Exports the tree table as currently shown, titled with the model's name.
        return new LNTreeTableExcelExportTree(treeTable, false, getModelName());
    }

    private Data getModelName()
    {
        // A Data name is used as is, a missing name becomes Text.NIL, and anything else is
        // converted from its string form.
        Object name = model.get("name");
        return (name instanceof Data) ? (Data)name :
                (name == null) ? Text.NIL : Text.safeValueOf(name.toString());
    }

    /**
     * The section controller decides between a full reload from the model and a repaint of the
     * representation; button usability is updated in every case, even when neither applies.
     */
    void refreshForKey(String key)
    {
        //Check if a full refresh is needed or only the representation has to be updated
        if (sectionController.needsRefresh(key))
        {
            //Sync controller with model
            sectionController.syncFromModel(key);
            //Forward the BE Container to the Consolidation Calculator
            validator.loadUnitMap(sectionController.getContainer().getDefaultEntryContainerList());
            //Set up display behaviour for the threshold and fill in the current BE limit value
            TransactionCurrencyTreeDataNode currencyNode = (TransactionCurrencyTreeDataNode) model.get("transactionCurrency");
            int decimalDigits = currencyNode.getDecimalDigits();
            thresholdField.setValue(new FormattedNumber(sectionController.getDefaultLimit(), decimalDigits, true));
            // Reloads the table only after the calculator has its unit map and the threshold field
            // shows the current limit.
            tableModel.reload();
        }
        else if (sectionController.isNotifying())
        {
            //Notify table to update its representation
            tableModel.fireTreeTableTotalReset();
        }

        //Adapt enablings of buttons
        updateButtonUsability();
    }

    private void updateButtonUsability()
    {
        // Each row button needs both the table model's consent for this selection and a usable
        // tree table, so a read-only tab disables all three.
        LNTreeTableSelection selection = treeTable.getSelectionModel().getSelection();
        //Adapt enablings of buttons
        addRowButton.setUsable(tableModel.canAddRow(selection) && treeTable.isUsable());
        deleteRowButton.setUsable(tableModel.canDeleteRow(selection) && treeTable.isUsable());
        differenceEliminationButton.setUsable(tableModel.canEliminateDifference(selection) && treeTable.isUsable());

        //Update column controller
        legalEntityPartnerColumnController.update();
        transactionTypeColumnController.update();
    }

    /**
     * Prints the tree table with a centred header showing the model name and keeps its scaling
     * settings in the view config under the given prefix.
     */
    private class PrintHandler extends AbstractAppFrameViewConfigScalablePrintHandler
    {
        private PrintHandler(String storagePrefix, AppFrameViewConfig warehouseForPersistableParameters)
        {
            super(storagePrefix, warehouseForPersistableParameters);
        }

        public PrintableComponent getPrintableComponent()
        {
            return treeTable;
        }

        public HeaderFooter getHeader()
        {
            HeaderFooter headerFooter = new HeaderFooter(true);
            // The header shows the same name that the Excel export uses as its title.
            headerFooter.setCenterComponent(new StringHeaderFooterPart(getModelName()));
            return headerFooter;
        }
    }
}
