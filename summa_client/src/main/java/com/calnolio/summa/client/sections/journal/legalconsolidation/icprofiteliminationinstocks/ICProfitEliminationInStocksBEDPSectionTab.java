/*
 * Shows the values tab of a detail-panel section for eliminating intercompany profit in stock: a
 * relation tree table sits on the left, and an entry detail panel sits above a description panel
 * on the right. The tab and its panels read and write a shared section model keyed by property
 * names such as "relationsList", "userMustUpdateBE" and "config". initUI builds the panels, which
 * initDPSection and activate then use. activate restores the divider positions and starts
 * listening to the model, and deactivate stops listening and saves the positions back to the view
 * config. A refresh runs a configuration dialog, then sends a container built from the model to
 * the server, and writes the server's answer back into the section container and the model.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.splitpane.TopDownSplitPane;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.journal.legalconsolidation.ConsolidationBEDPSectionDescriptionPanel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.ConsolidationRefreshDialogCreator;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationConfigSupport;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.ConsolidationSubType;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationUpdateType;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.LegalConsolidationConfigTreeDataNode;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;

final class ICProfitEliminationInStocksBEDPSectionTab extends DPSectionTab {

    /**
     * Created in initUI, so every method that touches these panels needs initUI to have run first.
     */
    private ICProfitEliminationInStocksBERelationsPanel relationTablePanel;
    private ICProfitEliminationInStocksBEDPSectionDetailPanel entryDetailPanel;
    private ConsolidationBEDPSectionDescriptionPanel descriptionPanel;
    private final LeftRightSplitPane leftRightSplitPane = new LeftRightSplitPane();
    private final TopDownSplitPane topDownSplitPane = new TopDownSplitPane();
    /**
     * Gives access to the shared model, the view config, the context and the section container
     * that the reload reads from and writes to.
     */
    private ICProfitEliminationInStocksBEDPSection section;
    /**
     * A single listener instance is kept so that deactivate removes exactly the object that
     * activate registered for both properties.
     */
    private final PropertyChangeListener propertyChangeListener = event -> updateBottomComponentVisibility();

    ICProfitEliminationInStocksBEDPSectionTab(ICProfitEliminationInStocksBEDPSection section) {
        super(UIName.DE("Werte"), true);
        this.section = section;
    }

    /**
     * Delegates to the relation table, so the export holds the relations as that table currently
     * shows them.
     */
    ExcelExportObject getExcelExportObject() {
        return relationTablePanel.createExcelExport();
    }

    /* (non-Javadoc)
     * @see com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab#initDPSection(com.calnolio.lisa.applicationframe.section.detailpanel.DPSection)
     */
    @Override
    protected void initDPSection(DPSection section) {
        // Runs after initUI, because the panels it calls are only created there.
        relationTablePanel.setUpTable();
        entryDetailPanel.init();
        descriptionPanel.init();
    }
    
    /* (non-Javadoc)
     * @see com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab#activate()
     */
    @Override
    protected void activate() {
        int verticalDividerLocation =
            section.getViewConfig().getPartnerAccountConsolidationBEVerticalDividerPosition();
        // A stored position of 0 or less counts as "never saved", so, for example, a value of 0
        // gives the default of 350, while 420 is used as it is.
        if (verticalDividerLocation > 0) {
            topDownSplitPane.setVerticalDividerLocation(verticalDividerLocation);
        } else {
            topDownSplitPane.setVerticalDividerLocation(350);
        }
        // Unlike the vertical divider, the horizontal position is applied with no default.
        leftRightSplitPane.setHorizontalDividerLocation(
            section.getViewConfig().getPartnerAccountConsolidationBEHorizontalDividerPosition());
        
        entryDetailPanel.activate();
        relationTablePanel.activate();
        descriptionPanel.activate();
        
        // Brings the description panel's visibility in line with the model before listening
        // starts, since changes made while the tab was inactive sent no event here.
        updateBottomComponentVisibility();
        
        section.getModel().getPropertyChangeFacade().addPropertyChangeListener("relationsList", propertyChangeListener);
        section.getModel().getPropertyChangeFacade().addPropertyChangeListener("userMustUpdateBE", propertyChangeListener);
    }

    /* (non-Javadoc)
     * @see com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab#deactivate()
     */
    @Override
    protected void deactivate() {
        // Listeners are removed first, so the panel teardown and the divider saves below cannot
        // trigger a visibility update.
        section.getModel().getPropertyChangeFacade().removePropertyChangeListener("relationsList", propertyChangeListener);
        section.getModel().getPropertyChangeFacade().removePropertyChangeListener("userMustUpdateBE", propertyChangeListener);
        
        entryDetailPanel.deactivate();
        relationTablePanel.deactivate();
        descriptionPanel.deactivate();
        
        // The positions are saved on every deactivate, so the next activate restores the layout
        // the user left.
        section.getViewConfig().setPartnerAccountConsolidationBEHorizontalDividerPosition(
            leftRightSplitPane.getHorizontalDividerLocation());
        section.getViewConfig().setPartnerAccountConsolidationBEVerticalDividerPosition(
            topDownSplitPane.getVerticalDividerLocation());
    }

    /* (non-Javadoc)
     * @see com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab#initUI()
     */
    @Override
    protected void initUI() {
        relationTablePanel = new ICProfitEliminationInStocksBERelationsPanel(section);
        entryDetailPanel = new ICProfitEliminationInStocksBEDPSectionDetailPanel(section);
        descriptionPanel = new ConsolidationBEDPSectionDescriptionPanel(section.getDPSectionModel());
        
        // A small minimum size lets the split pane dividers move almost all the way over each
        // panel.
        relationTablePanel.setMinimumSize(new Dimension(30, 30));
        entryDetailPanel.setMinimumSize(new Dimension(30, 30));
        descriptionPanel.setMinimumSize(new Dimension(30, 30));

        leftRightSplitPane.setLeftComponent(relationTablePanel);
        leftRightSplitPane.setRightComponent(topDownSplitPane);
        topDownSplitPane.setTopComponent(entryDetailPanel);
        topDownSplitPane.setBottomComponent(descriptionPanel);

        FormLayout contentPanelLayout = getContentPanelLayout();
        contentPanelLayout.add(0, 0, leftRightSplitPane, FormLayout.BOTH_FILL);
        // The split pane takes all spare height and width of the content panel.
        contentPanelLayout.addRowToFillIfSpaceAvailable(leftRightSplitPane);
        contentPanelLayout.addColumnToFillIfSpaceAvailable(leftRightSplitPane);
    }
    
    /** The selected relation changed: the detail and description panels follow it. */
    void onRelationSelectionChanged() {
        refreshSelection();
    }

    /** The user asked to refresh the booking: the refresh dialog is shown. */
    void refresh() {
        showRefreshDialog();
    }

    void refreshSelection() {
        LNTreeTableSelection selection = relationTablePanel.selectionModel().getSelection();
        List<ConsolidationBERelationContainer> topLevelNodes = section.getModel().get("relationsList");

        // The description and detail panels show data only when there are relations and no update
        // is pending; the flag is unboxed, so it must be set in the model.
        if (!topLevelNodes.isEmpty() && !(boolean)section.getModel().get("userMustUpdateBE")) {
            // With nothing selected, the first top-level relation is selected instead, and this
            // branch does not update the panels directly.
            if (selection.getSelectedNodes().length == 0 || selection.getSelectedNodes()[0] == null) {
                TreePath path = new TreePath(topLevelNodes.get(0));
                relationTablePanel.selectionModel().setSelection(new LNTreeTableSelection(path, 0), true, false);
            } else {
                // A selected entry row maps to its parent relation's container, so both row kinds
                // show the same relation.
                ConsolidationBERelationContainer container = getContainerForNode(selection.getSelectedNodes()[0]);
                entryDetailPanel.selectContainer(container);
                descriptionPanel.update(container);
            }
        } else {
            // The casts to the container type choose the container overloads of selectContainer
            // and update for the null argument.
            entryDetailPanel.selectContainer((ConsolidationBERelationContainer) null);
            descriptionPanel.update((ConsolidationBERelationContainer) null);
        }
    }
    
    void showRefreshDialog() {
        // Stops before any dialog if no in-stocks profit-elimination configuration can be chosen
        // for the section's accounting area.
        if (!LegalConsolidationConfigSupport.checkChoosableConfigurationExisting(
            section.getContext(),
            ConsolidationMainType.IC_PROFIT_ELIMINATION,
            ConsolidationSubType.IC_PROFIT_ELIMINATION_IN_STOCKS,
            (AccountingAreaTreeDataNode) section.getFinancialArea())) {
            return;
        }
        
        // The current model config is passed in as the dialog's starting configuration.
        LegalConsolidationConfigTreeDataNode config = section.getModel().get("config");

        ConsolidationRefreshDialogCreator.Result result = ConsolidationRefreshDialogCreator.showDialog(
            section.getContext(),
            config,
            ConsolidationRefreshDialogCreator.DialogConfig.IC_PROFIT_ELIMINATION_IN_STOCKS_CONFIGURATION,
            section.getFinancialArea());
        
        // A canceled dialog leaves both the model and the server untouched.
        if (result.wasDialogCanceled()) {
            return;
        }
        
        LegalConsolidationUpdateType updateType = result.getUpdateType();
        // The chosen config is stored before the reload because createContainerFromModel reads
        // "config" from the model to build the request.
        section.getModel().set("config", result.getConfig());

        this.reloadFromServer(updateType);
    }
    
    /**
     * All three refresh variants reload the relation table; they differ only in how much of the
     * detail panel is redone: a full refresh, its columns, or only its controls.
     */
    void refreshViews() {
        relationTablePanel.refresh();
        entryDetailPanel.refresh();
    }
    
    void refreshEntries() {
        relationTablePanel.refresh();
        entryDetailPanel.refreshColumns();
    }
    
    void refreshAmounts() {
        relationTablePanel.refresh();
        entryDetailPanel.updateControls();
    }
    
    /**
     * Reads "transactionCurrency" from the model, so that value must be set before this runs.
     */
    void updateDecimalDigits() {
        TransactionCurrencyTreeDataNode transactionCurrency = section.getModel().get("transactionCurrency");
        relationTablePanel.setDecimalDigits(transactionCurrency.getDecimalDigits());
        entryDetailPanel.setDecimalDigits(transactionCurrency.getDecimalDigits());
        relationTablePanel.refresh();
        // Clears the description before refreshSelection fills it again for the current or first
        // relation.
        descriptionPanel.update((ConsolidationBERelationContainer) null);
        refreshSelection();
    }

    void refreshEntryDetails() {
        // Drops the detail panel's cached period data and leaves the rest of it unchanged.
        entryDetailPanel.clearPeriodCache();
        relationTablePanel.updateState();
    }

    private void updateBottomComponentVisibility() {
        List<ConsolidationBERelationContainer> topLevelNodes = section.getModel().get("relationsList");
        boolean userMustUpdateBE = section.getModel().get("userMustUpdateBE");
        // For example, three relations with no pending update show the description panel, while an
        // empty list or a pending update hides it.
        boolean visible = !topLevelNodes.isEmpty() && !userMustUpdateBE;
        
        // Acts only on a real change, so repeated events with the same state do not touch the
        // split pane or reset the description panel's usable state.
        if (topDownSplitPane.isBottomComponentVisible() != visible) {
            topDownSplitPane.setBottomComponentVisible(visible);
            descriptionPanel.setUsable(entryDetailPanel.isUsable());
        }
    }
    
    private ConsolidationBERelationContainer getContainerForNode(Object selectedNode) {
        // Relation rows hold their container directly, and for an entry row the code takes the
        // container of its parent, treating that parent as a relation node.
        if (selectedNode instanceof ICProfitEliminationInStocksRelationNode) {
            return ((ICProfitEliminationInStocksRelationNode) selectedNode).getContainer();
        } else if (selectedNode instanceof ConsolidationDefaultEntryNode) {
            return ((ICProfitEliminationInStocksRelationNode) ((ConsolidationDefaultEntryNode) selectedNode).getParent()).getContainer();
        }
        
        // Any other node type, null included, yields no container.
        return null;
    }
    
    private void reloadFromServer(LegalConsolidationUpdateType updateType) {
        // On ServerAccessException the container is untouched; the model is marked as needing an
        // update and an error message is shown.
        try {
            DPSectionModel model = section.getDPSectionModel();
            // Only checked when assertions are enabled.
            assert section.getContext() != null;
            
            // The server call runs inside a please-wait dialog, and the lambda builds the request
            // container from the current model when it runs.
            ICProfitEliminationInStocksBEDataContainer updateResult =
                ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
                    section.getContext(),
                    UIText.DE("Der Konsolidierungsassistent wird aktualisiert. Bitte warten..."),
                    () -> ((LegalConsolidationServlet) ServletAccess.get(LegalConsolidationServlet.class)).readUpdatedDataContainer(
                        this.createContainerFromModel(),
                        updateType));
            
            // The section container is updated first, and every value the server returned is then
            // copied into the model one by one.
            section.getContainer().updateByContainer(updateResult);
            model.set("useBookingLogicUntil80", updateResult.useBookingLogicUntil80());
            model.set("profitCenter", updateResult.getProfitCenter());
            model.set("valuationLevel", updateResult.getTargetValuationLevel());
            model.set("baseValuationLevel", updateResult.getBaseValuationLevel());
            model.set("transactionCurrency", updateResult.getTransactionCurrency());
            // The pending-update flag is cleared before the relations list is replaced, so both
            // registered listeners see a consistent state when they fire.
            model.set("userMustUpdateBE", false);
            // A fresh ArrayList is filled from the server's relation iterator, so the model gets a
            // new list object and never the server container's own storage.
            model.set("relationsList", IteratorUtil.buildList(updateResult.getRelationsIterator(), new ArrayList<ConsolidationBERelationContainer>()));
            model.set("profitAdditionsMaterialCosts", updateResult.getProfitAdditionsMaterialCosts());
            model.set("useDeferredTaxes", updateResult.isUseDeferredTaxes());
            model.set("deferredTaxesBalanceOrDebit", updateResult.getDeferredTaxesBalanceOrDebit());
            model.set("deferredTaxesBalanceCredit", updateResult.getDeferredTaxesBalanceCredit());
            model.set("deferredTaxesDelta", updateResult.getDeferredTaxesDelta());
            model.set("useRegroupGuV", updateResult.isUseRegroupGuV());
            model.set("regroupGuVDebit", updateResult.getRegroupGuVDebit());
            model.set("regroupGuVCredit", updateResult.getRegroupGuVCredit());
            model.set("useRegroupBalance", updateResult.isUseRegroupBalance());
            model.set("regroupBalanceDebit", updateResult.getRegroupBalanceDebit());
            model.set("regroupBalanceCredit", updateResult.getRegroupBalanceCredit());
            // Marks the section as changed, so the reloaded data is treated as unsaved.
            this.section.getModel().propHasChanged().set(true);
            // Applies the new currency's decimal digits, refreshes the table and restores a valid
            // selection in one step.
            this.updateDecimalDigits();
        } catch (ServerAccessException ex) {
            // The update flag is raised so that the description panel is hidden and the panels
            // show no relation until a refresh succeeds.
            section.getModel().set("userMustUpdateBE", true);
            ServerAccessUIUtil.showErrorMessage(section.getContext(), ex);
        }
    }

    private ICProfitEliminationInStocksBEDataContainer createContainerFromModel() {
        DPSectionModel model = section.getModel();
        ICProfitEliminationInStocksBEDataContainer newContainer = new ICProfitEliminationInStocksBEDataContainer();
        // The basic data, the valuation levels, the profit center, the currency, the periods and
        // the config come from the model, and "name" must hold NameData.
        newContainer.setBasicData(
            model.get("timeLevel"),
            model.get("financialArea"),
            ((NameData) model.get("name")).translateToName());
        newContainer.setBaseValuationLevel(model.get("baseValuationLevel"));
        newContainer.setTargetValuationLevel(model.get("valuationLevel"));
        newContainer.setProfitCenter(model.get("profitCenter"));
        newContainer.setTransactionCurrency(model.get("transactionCurrency"));
        newContainer.setPeriods(model.get("periods"));
        newContainer.setConfig(model.get("config"));
        // The booking-logic, deferred-tax and regrouping values come from the section container
        // and not from the model, so whatever the server last returned is sent back as it is.
        newContainer.setUseBookingLogicUntil80(this.section.getContainer().useBookingLogicUntil80());
        newContainer.setProfitAdditionsMaterialCosts(this.section.getContainer().getProfitAdditionsMaterialCosts());
        newContainer.setUseDeferredTaxes(this.section.getContainer().isUseDeferredTaxes());
        newContainer.setDeferredTaxesBalanceOrDebit(this.section.getContainer().getDeferredTaxesBalanceOrDebit());
        newContainer.setDeferredTaxesBalanceCredit(this.section.getContainer().getDeferredTaxesBalanceCredit());
        newContainer.setDeferredTaxesDelta(this.section.getContainer().getDeferredTaxesDelta());
        newContainer.setUseRegroupGuV(this.section.getContainer().isUseRegroupGuV());
        newContainer.setRegroupGuVDebit(this.section.getContainer().getRegroupGuVDebit());
        newContainer.setRegroupGuVCredit(this.section.getContainer().getRegroupGuVCredit());
        newContainer.setUseRegroupBalance(this.section.getContainer().isUseRegroupBalance());
        newContainer.setRegroupBalanceDebit(this.section.getContainer().getRegroupBalanceDebit());
        newContainer.setRegroupBalanceCredit(this.section.getContainer().getRegroupBalanceCredit());
        
        // Relations are added in the order of the model list, and an empty list sends a container
        // with no relations.
        for (ConsolidationBERelationContainer relation : (List<ConsolidationBERelationContainer>) model.get("relationsList")) {
            newContainer.addRelation(relation);
        }
        
        return newContainer;
    }
}
