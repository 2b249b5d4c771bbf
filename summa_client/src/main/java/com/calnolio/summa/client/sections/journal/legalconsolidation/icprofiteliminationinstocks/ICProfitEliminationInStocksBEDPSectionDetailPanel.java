/*
 * Shows one selected consolidation relation container and lets the user edit it: a tree table of
 * its figures, percentage fields for profit additions, tax rate, the two regroup values and an
 * optional quote, and a toolbar with print/export and two optional-column buttons. The
 * single-relation context holds the selected container and is shared by the tree model, the format
 * model and the print handler. Each field edit is written back to that container (or, for the
 * quote, passed to the tree model), then a relations-changed event and a total reset redraw the
 * table. Whether the context reports a valid node selected decides which controls are shown and
 * whether printing is usable. init binds the column controllers and installs the models into the
 * table, selectContainer switches containers, and activate/deactivate start and stop the tree
 * model.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.LNTreeTableExcelExportTree;
import com.calnolio.lisa.useraction.LisaUserActions;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.util.print.AbstractAppFrameViewConfigScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.ScalablePrintHandler;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.treetable.LNExpandedNodesController;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionListener;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionalColumnController;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

final class ICProfitEliminationInStocksBEDPSectionDetailPanel extends FormPanel
    implements Usable.Callback
{
    
    private static final String PRINTING_KEY = "ICProfitEliminationInStocksBEDPSectionDetailPanelPrintingKey";
    private final LNButton printButton = LNButton.createToolbarButton(Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));
    private final OptionalColumnController legalEntityPartnerColumn = OptionalColumnController.createOptionalLegalEntityPartnerColumnController(OptionalColumnController.Visibility.USABLE_DEPENDENT);
    private final OptionalColumnController transactionTypeColumn = OptionalColumnController.createOptionalTransactionTypeColumnController(OptionalColumnController.Visibility.USABLE_DEPENDENT);
    private final LNCheckBox quotaConsolidationBox = new LNCheckBox(UIText.DE("Quotale Konsolidierung"));
    /**
     * Quote field: starts at 0.5 and accepts 1E-07 up to 1, so an entered quote can never be zero;
     * hidden until the quota checkbox is ticked.
     */
    private final PercentageNumberField quotaPercentageField = new PercentageNumberField(new PercentageNumber(0.5D, 7, false), 1E-07D, 1D);
    private final PercentageNumberField taxRateField = new PercentageNumberField(new PercentageNumber(0.0D, 4, true), 0.0D, 1D);
    private final LNLabel noDetailsLabel = new LNLabel(UIText.DE("Keine Details verfügbar."));
    private final LNLabel deferredTaxLabel = LNLabel.createCaption(UIText.DE("Latente Steuern:"));
    private final ScalablePrintHandler printHandler;
    private final LNTreeTable treeTable = new LNTreeTable();
    private final IcProfitEliminationInStocksTreeTableModel treeModel;
    private final ICProfitEliminationInStocksFormatModel formatModel;
    private final ICProfitEliminationInStocksSingleRelationContext sectionModel;
    private final LNLabel profitAdditionsLabel = LNLabel.createCaption(UIText.DE("Enthaltener Gewinn- bzw. Verlustanteil:"));
    private final LNLabel regroupGuVLabel = LNLabel.createCaption(UIText.DE("Umgliederung in der GuV:"));
    private final LNLabel regroupBalanceLabel = LNLabel.createCaption(UIText.DE("Umgliederung in der Bilanz:"));
    /**
     * Unlike the other percentage fields, this one has no lower bound, so any negative share is
     * accepted; the upper bound is still 1.0.
     */
    private final PercentageNumberField profitAdditionsField = new PercentageNumberField(new PercentageNumber(0.0D, 4, true), Double.NEGATIVE_INFINITY, 1.0D);
    private final PercentageNumberField regroupGuVField = new PercentageNumberField(new PercentageNumber(0.0D, 4, true), 0.0D, 1D);
    private final PercentageNumberField regroupBalanceField = new PercentageNumberField(new PercentageNumber(0.0D, 4, true), 0.0D, 1D);
    /**
     * Handles both the print button, which opens an export popup, and the quota checkbox, which
     * switches between full and partial consolidation.
     */
    private final ActionListener buttonListener = new ActionListener()
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if(e.getSource().equals(printButton))
            {
                // A fresh action list is built on each click, so the Excel export below always
                // reflects the table as it is at that moment.
                UserActionList list = new UserActionList();
                list.add(new LisaUserActions.PrintUserAction(sectionModel.getDetailPanelContext(), printHandler, null));
                list.addSeparator();
                list.add(new LisaUserActions.SaveAsGraphicUserAction(sectionModel.getDetailPanelContext(), printHandler));
                list.add(new LisaUserActions.CopyGraphicToClipboardUserAction(sectionModel.getDetailPanelContext(), printHandler));
                list.addSeparator();
                list.add(new LisaUserActions.ExportToExcelUserAction(sectionModel.getDetailPanelContext(), createExcelExport()));
                // The popup is anchored at x 0 and at the button's height, so it opens directly
                // below the print button.
                PopupManager.showPopup(list, printButton, 0, printButton.getHeight(), false);
            } else
            if(e.getSource() == quotaConsolidationBox)
                if(quotaConsolidationBox.isSelected())
                {
                    // Visibility is changed before the guard, so the field appears or disappears
                    // even when no valid node is selected.
                    quotaPercentageField.setVisible(true);
                    if(!sectionModel.isValidNodeSelected())
                        return;
                    double defaultQuote = 0.5D;
                    quotaPercentageField.setValue(new PercentageNumber(defaultQuote, 7, false));
                    treeModel.updateQuote(1.0D, defaultQuote);
                    sectionModel.fireRelationsChanged();
                    treeModel.fireTreeTableTotalReset();
                } else
                {
                    quotaPercentageField.setVisible(false);
                    if(!sectionModel.isValidNodeSelected())
                        return;
                    // Unticking passes the container's current quote as the old value and 1.0 as
                    // the new one, e.g. updateQuote(0.5, 1.0), which restores full consolidation.
                    double quote = sectionModel.getRelationContainer().getQuote();
                    treeModel.updateQuote(quote, 1.0D);
                    sectionModel.fireRelationsChanged();
                    treeModel.fireTreeTableTotalReset();
                }
        }

    };
    /**
     * Reacts to "value" changes of the five percentage fields registered in buildLayout and writes
     * each changed value back to the selected container.
     */
    private PropertyChangeListener valueListener = new PropertyChangeListener()
    {

        @Override
        public void propertyChange(PropertyChangeEvent e)
        {
            // Without a valid node the context's container cannot be edited, so field changes are
            // ignored.
            if(!sectionModel.isValidNodeSelected())
                return;
            if(e.getSource() == quotaPercentageField)
            {
                double newQuote = quotaPercentageField.getPercentageNumber().doubleValue();
                double oldQuote = sectionModel.getRelationContainer().getQuote();
                // The equality test stops loading from looping. When showContainer sets a field to
                // the container's own value, new and old match, so nothing is written and no
                // redraw is fired.
                if(oldQuote != newQuote)
                {
                    treeModel.updateQuote(oldQuote, newQuote);
                    sectionModel.fireRelationsChanged();
                    treeModel.fireTreeTableTotalReset();
                }
            } else
            if(e.getSource() == profitAdditionsField)
            {
                double newProfitAdditions = profitAdditionsField.getPercentageNumber().doubleValue();
                // A null stored value counts as 0.0, so a field showing 0 over an unset value
                // causes no write. The same rule applies to the tax rate and both regroup values
                // below.
                double oldProfitAdditions = sectionModel.getRelationContainer().getProfitAdditionsValue() != null ? sectionModel.getRelationContainer().getProfitAdditionsValue().doubleValue() : 0.0D;
                if(newProfitAdditions != oldProfitAdditions)
                {
                    sectionModel.getRelationContainer().setProfitAdditionsValue(newProfitAdditions);
                    sectionModel.fireRelationsChanged();
                    treeModel.fireTreeTableTotalReset();
                }
            } else
            if(e.getSource() == taxRateField)
            {
                double newTaxRate = taxRateField.getPercentageNumber().doubleValue();
                double oldTaxRate = sectionModel.getRelationContainer().getTaxRateValue() != null ? sectionModel.getRelationContainer().getTaxRateValue().doubleValue() : 0.0D;
                if(newTaxRate != oldTaxRate)
                {
                    sectionModel.getRelationContainer().setTaxRateValue(newTaxRate);
                    sectionModel.fireRelationsChanged();
                    treeModel.fireTreeTableTotalReset();
                }
            } else
            if(e.getSource() == regroupGuVField)
            {
                double newRegroupGuV = regroupGuVField.getPercentageNumber().doubleValue();
                double oldRegroupGuV = sectionModel.getRelationContainer().getRegroupGuVValue() != null ? sectionModel.getRelationContainer().getRegroupGuVValue().doubleValue() : 0.0D;
                if(newRegroupGuV != oldRegroupGuV)
                {
                    sectionModel.getRelationContainer().setRegroupGuVValue(newRegroupGuV);
                    sectionModel.fireRelationsChanged();
                    treeModel.fireTreeTableTotalReset();
                }
            } else
            {
                // Only the five fields registered in buildLayout can reach this listener; any
                // other source throws IllegalStateException.
                if(e.getSource() != regroupBalanceField)
                    throw new IllegalStateException("snh - unknown event source:" + e.getSource());
                double newRegroupBalance = regroupBalanceField.getPercentageNumber().doubleValue();
                double oldRegroupBalance = sectionModel.getRelationContainer().getRegroupBalanceValue() != null ? sectionModel.getRelationContainer().getRegroupBalanceValue().doubleValue() : 0.0D;
                if(newRegroupBalance != oldRegroupBalance)
                {
                    sectionModel.getRelationContainer().setRegroupBalanceValue(newRegroupBalance);
                    sectionModel.fireRelationsChanged();
                    treeModel.fireTreeTableTotalReset();
                }
            }
        }

    };
    /**
     * Keeps the print button's usable state in step with the table selection.
     */
    private LNTreeTableSelectionListener selectionListener = new LNTreeTableSelectionListener()
    {

        // Left empty, so a selection change is never vetoed.
        public void selectionWillChange(LNTreeTableSelectionEvent e)
            throws SelectionVetoException
        {
        }

        @Override
        public void selectionChanged(LNTreeTableSelectionEvent e)
        {
            updatePrintButton();
        }

    }
;

    ICProfitEliminationInStocksBEDPSectionDetailPanel(ICProfitEliminationInStocksBEDPSection section)
    {
        // The context must be created first, because the tree model, the format model and the
        // print handler all take it.
        super((Data) Text.NIL, true);
        sectionModel = new ICProfitEliminationInStocksSingleRelationContext(section.getDPSectionModel());
        treeModel = new IcProfitEliminationInStocksTreeTableModel(sectionModel);
        formatModel = new ICProfitEliminationInStocksFormatModel(sectionModel);
        printHandler = new DetailPanelPrintHandler("ICProfitEliminationInStocksBEDPSectionDetailPanelPrintingKey", sectionModel.getClarkAppFrameViewConfig());
        // The layout is built last, because the listeners it attaches refer to the fields assigned
        // above.
        buildLayout();
    }

    /**
     * After the superclass spreads the usable state, the column controllers and buttons are
     * re-evaluated. The table is reset only when a container is held.
     */
    @Override
	public void setUsable(boolean usable)
    {
        super.setUsable(usable);
        legalEntityPartnerColumn.update();
        transactionTypeColumn.update();
        if(sectionModel.getRelationContainer() != null)
            treeModel.fireTreeTableTotalReset();
        refreshButtons();
    }

    /**
     * Veto hook for Usable.Callback. The print button is always allowed to change, and
     * updatePrintButton later sets its real state from the selection. Each column button is usable
     * only when usable is requested and its column can be removed. All other components follow the
     * requested state.
     */
    @Override
	public boolean shouldSetUsable(Usable source, boolean usable)
    {
        if(source == printButton)
            return true;
        if(source == transactionTypeColumn.getButton())
            return usable && transactionTypeColumn.isColumnTypeRemoveable();
        if(source == legalEntityPartnerColumn.getButton())
            return usable && legalEntityPartnerColumn.isColumnTypeRemoveable();
        else
            return usable;
    }

    /**
     * Controls and buttons are brought up to date before the tree model is activated.
     */
    void activate()
    {
        updateControls();
        refreshButtons();
        treeModel.activate();
    }

    void deactivate()
    {
        treeModel.deactivate();
    }

    /**
     * Binds both column controllers to the context and to the tree model. With at least one
     * container, the first one is shown; an empty list leaves the context unchanged. The models
     * are installed into the table after that, and expandAll runs last so that it works on the
     * installed model.
     */
    void init()
    {
        legalEntityPartnerColumn.init(sectionModel, treeModel, treeModel, this);
        transactionTypeColumn.init(sectionModel, treeModel, treeModel, this);
        treeModel.setExpandedNodesController(new LNExpandedNodesController(treeTable));
        List containers = sectionModel.getRelationContainers();
        if(!containers.isEmpty())
            showContainer((ConsolidationBERelationContainer)containers.get(0));
        treeTable.setModel(treeModel);
        treeTable.setControlModel(treeModel);
        treeTable.setFormatModel(formatModel);
        treeTable.expandAll();
    }

    /**
     * Nodes are rebuilt and expanded only when the new container gives a valid node. Buttons are
     * refreshed in every case.
     */
    void selectContainer(ConsolidationBERelationContainer container)
    {
        showContainer(container);
        if(sectionModel.isValidNodeSelected())
        {
            treeModel.rebuildNodes();
            treeTable.expandAll();
        }
        refreshButtons();
    }

    void clearPeriodCache()
    {
        sectionModel.clearPeriodCache();
    }

    void setDecimalDigits(int decimalDigits)
    {
        sectionModel.setDecimalDigits(decimalDigits);
    }

    /**
     * Visibility is recomputed before the value is reloaded. loadTaxRate skips a null container or
     * a disabled tax feature, and the field then keeps its previous value. The two regroup refresh
     * methods below follow the same pattern.
     */
    void refreshTaxRateSection()
    {
        refreshColumns();
        setTaxRateVisible(sectionModel.isValidNodeSelected());
        loadTaxRate(sectionModel.getRelationContainer());
    }

    void refreshRegroupGuVSection()
    {
        refreshColumns();
        setRegroupGuVVisible(sectionModel.isValidNodeSelected());
        loadRegroupGuV(sectionModel.getRelationContainer());
    }

    void refreshRegroupBalanceSection()
    {
        refreshColumns();
        setRegroupBalanceVisible(sectionModel.isValidNodeSelected());
        loadRegroupBalance(sectionModel.getRelationContainer());
    }

    /** Rebuilds the columns and updates the controls. */
    void refresh() {
        refreshColumns();
        updateControls();
    }

    /**
     * Updates both optional columns before the total reset, so the reset redraws the table with
     * the current column set.
     */
    void refreshColumns()
    {
        transactionTypeColumn.update();
        legalEntityPartnerColumn.update();
        treeModel.fireTreeTableTotalReset();
        refreshButtons();
    }

    /**
     * Wires all listeners and builds three stacked areas: parameter fields, the toolbar, and a
     * shared cell holding the table or the no-details label.
     */
    private void buildLayout()
    {
        treeTable.setRootVisible(false);
        treeTable.setMinimumSize(new Dimension(0, 0));
        treeTable.getSelectionModel().addSelectionListener(selectionListener);
        // The quota box starts unticked and its field hidden. showContainer later sets both from
        // the container's quote.
        quotaConsolidationBox.setSelected(false);
        // The checkbox is given the field's preferred height as its minimum height, so the row
        // keeps its height when the field is hidden.
        quotaConsolidationBox.setMinimumSize(new Dimension(10, quotaPercentageField.getPreferredSize().height));
        quotaPercentageField.setVisible(false);
        quotaPercentageField.setMinimumSize(new Dimension(80, 0));
        printButton.addActionListener(buttonListener);
        quotaConsolidationBox.addActionListener(buttonListener);
        quotaPercentageField.addPropertyChangeListener("value", valueListener);
        taxRateField.addPropertyChangeListener("value", valueListener);
        profitAdditionsField.addPropertyChangeListener("value", valueListener);
        regroupGuVField.addPropertyChangeListener("value", valueListener);
        regroupBalanceField.addPropertyChangeListener("value", valueListener);
        InnerFormPanel protoBar = new InnerFormPanel();
        HorizontalFormFlowLayout protoBarLayout = HorizontalFormFlowLayout.createForToolBarButtons(protoBar);
        protoBarLayout.addColumn(printButton);
        protoBarLayout.addColumn(legalEntityPartnerColumn.getButton());
        protoBarLayout.addColumn(transactionTypeColumn.getButton());
        InnerFormPanel scrollPaneUpperGap = new InnerFormPanel();
        FormLayout scrollPaneUpperGapLayout = FormLayout.createEmbeddedDefault(scrollPaneUpperGap);
        scrollPaneUpperGapLayout.add(0, 0, profitAdditionsLabel, FormLayout.LABEL_WEST);
        scrollPaneUpperGapLayout.add(1, 0, profitAdditionsField, FormLayout.WEST);
        scrollPaneUpperGapLayout.add(0, 1, deferredTaxLabel, FormLayout.LABEL_WEST);
        scrollPaneUpperGapLayout.add(1, 1, taxRateField, FormLayout.WEST);
        scrollPaneUpperGapLayout.add(0, 2, regroupGuVLabel, FormLayout.LABEL_WEST);
        scrollPaneUpperGapLayout.add(1, 2, regroupGuVField, FormLayout.WEST);
        scrollPaneUpperGapLayout.add(0, 3, regroupBalanceLabel, FormLayout.LABEL_WEST);
        scrollPaneUpperGapLayout.add(1, 3, regroupBalanceField, FormLayout.WEST);
        scrollPaneUpperGapLayout.add(0, 4, quotaConsolidationBox, FormLayout.WEST);
        scrollPaneUpperGapLayout.add(1, 4, quotaPercentageField, FormLayout.WEST);
        // Row 4 holds the quota controls, which lets it take spare height and shrink to 40 when
        // space is short.
        scrollPaneUpperGapLayout.addRowToFillIfSpaceAvailable(4);
        scrollPaneUpperGapLayout.setRowToCrunchIfNecessary(4, 40);
        InnerFormPanel scrollPanelContainer = new InnerFormPanel();
        FormLayout scrollPanelContainerLayout = FormLayout.createEmbeddedDefault(scrollPanelContainer);
        scrollPanelContainer.setBackground(Color.white);
        scrollPanelContainerLayout.add(0, 0, treeTable, FormLayout.HORIZONTAL_FILL);
        scrollPanelContainerLayout.addColumnToFillIfSpaceAvailable(0);
        scrollPanelContainerLayout.addRowToFillIfSpaceAvailable(0);
        scrollPanelContainerLayout.setRowToCrunchIfNecessary(0, 0);
        add(0, 0, scrollPaneUpperGap, FormLayout.WEST);
        add(0, 1, protoBar, FormLayout.WEST);
        // Both components occupy cell (0,2). updateControls shows the table or the label, never
        // both.
        add(0, 2, noDetailsLabel, FormLayout.CENTER);
        add(0, 2, scrollPanelContainer, FormLayout.HORIZONTAL_FILL);
        addColToFillIfSpaceAvailable(0);
        // Row 2 may shrink to zero height, so the table area gives way first when the panel is
        // small.
        setRowToCrunchIfNecessary(2, 0);
    }

    /**
     * If the context rejects the update, only the controls are refreshed and no values are loaded.
     * A null container that is accepted clears the title. An accepted container resets the table,
     * sets the title and loads every field.
     */
    private void showContainer(ConsolidationBERelationContainer container)
    {
        boolean updateWasSuccessful = sectionModel.update(container);
        updateControls();
        if(updateWasSuccessful && container == null)
        {
            setTitle((Data) Text.NIL);
        } else
        if(updateWasSuccessful)
        {
            treeModel.fireTreeTableTotalReset();
            setTitle(Text.safeValueOf(container.getName()));
            // For example, a quote of 0.8 is copied into the field, the box is ticked and the
            // field is shown. With a quote of 1.0 the field keeps its previous value and both the
            // box and the field are hidden.
            if(container.getQuote() < 1.0D)
                quotaPercentageField.setValue(new PercentageNumber(container.getQuote(), 7, false));
            quotaConsolidationBox.setSelected(container.getQuote() < 1.0D);
            quotaPercentageField.setVisible(quotaConsolidationBox.isSelected());
            loadProfitAdditions(container);
            loadTaxRate(container);
            loadRegroupGuV(container);
            loadRegroupBalance(container);
        }
    }

    private void loadTaxRate(ConsolidationBERelationContainer selectedContainer)
    {
        if(selectedContainer != null && sectionModel.usesDeferredTaxes())
        {
            double taxRate = selectedContainer.getTaxRateValue() != null ? selectedContainer.getTaxRateValue().doubleValue() : 0.0D;
            taxRateField.setValue(new PercentageNumber(taxRate, 4, true));
        }
    }

    /**
     * Has no null check, so the caller must pass a container; showContainer reaches this call only
     * with a non-null one.
     */
    private void loadProfitAdditions(ConsolidationBERelationContainer selectedContainer)
    {
        double profitAdditions = selectedContainer.getProfitAdditionsValue() != null ? selectedContainer.getProfitAdditionsValue().doubleValue() : 0.0D;
        profitAdditionsField.setValue(new PercentageNumber(profitAdditions, 4, true));
    }

    private void loadRegroupGuV(ConsolidationBERelationContainer selectedContainer)
    {
        if(selectedContainer != null && sectionModel.usesRegroupGuV())
        {
            double regroupGuV = selectedContainer.getRegroupGuVValue() != null ? selectedContainer.getRegroupGuVValue().doubleValue() : 0.0D;
            regroupGuVField.setValue(new PercentageNumber(regroupGuV, 4, true));
        }
    }

    private void loadRegroupBalance(ConsolidationBERelationContainer selectedContainer)
    {
        if(selectedContainer != null && sectionModel.usesRegroupBalance())
        {
            double regroupBalance = selectedContainer.getRegroupBalanceValue() != null ? selectedContainer.getRegroupBalanceValue().doubleValue() : 0.0D;
            regroupBalanceField.setValue(new PercentageNumber(regroupBalance, 4, true));
        }
    }

    /**
     * One flag, a valid node selected, drives every control. The tax and regroup setters AND it
     * with their own feature switches, and noDetailsLabel gets the opposite value.
     */
    void updateControls()
    {
        boolean usesProfitAdditions = sectionModel.isValidNodeSelected();
        setProfitAdditionsVisible(usesProfitAdditions);
        setTaxRateVisible(usesProfitAdditions);
        setRegroupGuVVisible(usesProfitAdditions);
        setRegroupBalanceVisible(usesProfitAdditions);
        setQuotaVisible(usesProfitAdditions);
        treeTable.setVisible(usesProfitAdditions);
        noDetailsLabel.setVisible(!usesProfitAdditions);
        printButton.setVisible(usesProfitAdditions);
        legalEntityPartnerColumn.update();
        transactionTypeColumn.update();
    }

    private void setProfitAdditionsVisible(boolean isVisible)
    {
        profitAdditionsField.setVisible(isVisible);
        profitAdditionsLabel.setVisible(isVisible);
    }

    private void setTaxRateVisible(boolean isVisible)
    {
        isVisible = isVisible && sectionModel.usesDeferredTaxes();
        taxRateField.setVisible(isVisible);
        deferredTaxLabel.setVisible(isVisible);
    }

    private void setRegroupGuVVisible(boolean isVisible)
    {
        isVisible = isVisible && sectionModel.usesRegroupGuV();
        regroupGuVField.setVisible(isVisible);
        regroupGuVLabel.setVisible(isVisible);
    }

    private void setRegroupBalanceVisible(boolean isVisible)
    {
        isVisible = isVisible && sectionModel.usesRegroupBalance();
        regroupBalanceField.setVisible(isVisible);
        regroupBalanceLabel.setVisible(isVisible);
    }

    /**
     * The quote field is shown only when the box is both ticked and visible, so hiding the box
     * also hides the field.
     */
    private void setQuotaVisible(boolean isVisible)
    {
        quotaConsolidationBox.setVisible(isVisible);
        quotaPercentageField.setVisible(quotaConsolidationBox.isSelected() && quotaConsolidationBox.isVisible());
    }

    /**
     * Updates the print button from the selection and lets both column controllers re-evaluate
     * their buttons.
     */
    private void refreshButtons()
    {
        updatePrintButton();
        legalEntityPartnerColumn.update();
        transactionTypeColumn.update();
    }

    private void updatePrintButton()
    {
        printButton.setUsable(sectionModel.isValidNodeSelected());
    }

    /**
     * Exports the current tree table and uses the context's name as its title.
     */
    private ExcelExportObject createExcelExport()
    {
        return new LNTreeTableExcelExportTree(treeTable, false, sectionModel.getName());
    }

    /**
     * Print handler used by the print, graphic and clipboard actions. It renders the tree table
     * and uses a header whose centre part shows the context's name.
     */
    private class DetailPanelPrintHandler extends AbstractAppFrameViewConfigScalablePrintHandler
    {

        /**
         * The binding key and the view configuration are passed through to the base handler
         * unchanged.
         */
        private DetailPanelPrintHandler(String bindingKey, AppFrameViewConfig applicationViewConfiguration)
        {
            super(bindingKey, applicationViewConfiguration);
        }

        public PrintableComponent getPrintableComponent()
        {
            return treeTable;
        }

        public HeaderFooter getHeader()
        {
            // A new header is built on every call, so it picks up the context's current name.
            HeaderFooter header = new HeaderFooter(true);
            header.setCenterComponent(new StringHeaderFooterPart(sectionModel.getName()));
            return header;
        }

    }

}
