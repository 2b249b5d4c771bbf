package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.BookingTreeViewModel;
import com.calnolio.summa.client.sections.journal.BusinessEventCreation;
import com.calnolio.summa.client.sections.journal.balanceleadover.BalanceLeadOverBETimeLevelSynchronizeValidation;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.BusinessEventDetailPanelDialogBuilder;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BalanceLeadOverBEDataContainer;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

/**
 * Action for starting a new manual business event for booking receivables and
 * liabilities directly from ledger.
 */
public final class NewBalanceLeadOverBEUserAction
        extends
        BusinessEventCreation<AccountOrPositionWizardItem, BalanceLeadOverBEDataContainer> {

    private static final UIText balanceLeadOverTitle = UIText
            .DE("Überleitung des Hauptbuchs");

    /**
     * Creates a manual business event action for receivables and liabilities
     * for booking from ledger.
     * 
     * @param uiContext
     *            the ui context to use
     * @param eventContext
     *            the financial section context
     * @param dimObjects
     *            the dimobjects to use
     * @return the created action object
     */
    public static NewBalanceLeadOverBEUserAction createNewBalanceLeadOverBEUserActionInFinancialSectionContext(
            UIContext uiContext, BusinessEventDetailPanelDialogBuilder eventContext, DimObjects dimObjects) {
        return new NewBalanceLeadOverBEUserAction(uiContext, eventContext, dimObjects);
    }

    /**
     * Creates a manual business event action for receivables and liabilities
     * for booking from ledger.
     * 
     * @param treeDataNode
     *            the tree data node for which the business event should be
     *            created
     * @param uiContext
     *            the ui context to use
     * @param model
     *            the tree model in which the new business event node should be
     *            added
     * @return the created action object
     */
    public static NewBalanceLeadOverBEUserAction createNewBalanceLeadOverBEUserActionInJournalContext(
            TreeDataNode treeDataNode, UIContext uiContext, BookingTreeViewModel model) {
        return new NewBalanceLeadOverBEUserAction(treeDataNode, uiContext, model);
    }

    /**
     * Creates a new action.
     * 
     * @param treeDataNode
     *            the tree data node for which the business event should be
     *            created
     * @param uiContext
     *            the ui context to use
     * @param treeDataModel
     *            the tree model in which the new business event node should be
     *            added
     */
    public NewBalanceLeadOverBEUserAction(TreeDataNode treeDataNode, UIContext uiContext,
            BookingTreeViewModel treeDataModel) {
        // Journal-context variant: the new node is added to the given booking tree model.
        super(uiContext, (Data) balanceLeadOverTitle, Symbol.BUSINESSEVENT_BALANCELEADOVERBE,
                treeDataNode, treeDataModel);
    }

    /**
     * Creates a new action.
     * 
     * @param uiContext
     *            the ui context to use
     * @param eventContext
     *            the financial context
     * @param dimObjects
     *            the dimobjects to use
     */
    public NewBalanceLeadOverBEUserAction(UIContext uiContext,
            BusinessEventDetailPanelDialogBuilder eventContext, DimObjects dimObjects) {
        // Financial-section variant: the event is built from the dialog builder and dim objects
        // instead of a tree.
        super(uiContext, (Data) balanceLeadOverTitle, Symbol.BUSINESSEVENT_BALANCELEADOVERBE,
                eventContext, dimObjects);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IdentifiableView createNewTreeDataNode(AccountOrPositionWizardItem wizardItem,
            BalanceLeadOverBEDataContainer container) {

        // Time level and financial area come from the action, and the name comes from the wizard
        // item.
        container.setBasicData(getTimeLevel(), getFinancialArea(), wizardItem.getName());
        container.setBaseValuationLevel(wizardItem.getBaseValuationLevel());
        container.setTargetValuationLevel(wizardItem.getTargetValuationLevel());

        container.setProfitCenter(wizardItem.getProfitCenter());

        container.setTransactionCurrency(wizardItem.getTransactionCurrency());

        container.getReceivableAndLiabilitiesDataContainer()
                .setAccountOrPosition(wizardItem.getAccountOrPosition());

        final NewBusinessEventTreeDataNode businessEventTreeDataNode = new NewBusinessEventTreeDataNode(
                -106L, (NameData) wizardItem.getName(),
                container.getBusinessEventType().getJavaClassName());

        // The business event symbol is cascaded with the small add symbol.
        businessEventTreeDataNode.setSymbol(Symbol.createCascadingSymbol(Symbol.BUSINESSEVENT_BALANCELEADOVERBE,
                Symbol.SMALL_ADD_16));
        // The filled container travels with the node under the key "defaultUserObject".
        businessEventTreeDataNode.setUserObject("defaultUserObject",
                container);
        businessEventTreeDataNode.setNameData((NameData) wizardItem.getName());

        return businessEventTreeDataNode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected UIName getDialogTitle() {
        return UIName.DE("Neue Überleitung des Hauptbuchs");
    }

    /**
     * Opens the balance lead over dialog and turns its result into a new event node.
     */
    protected void doExecute(ActionEvent event) {
        final ClarkAppFrameViewConfig clarkAppFrameViewConfig = (ClarkAppFrameViewConfig) this.context
                .getAppFrameViewConfig();

        ValuationLevelTreeDataNode valuationLevelTreeDataNode = this
                .getValuationLevel(clarkAppFrameViewConfig);
        final FinancialAreaTreeDataNode financialAreaNode = this.getFinancialArea();

        // Resolved before the dialog and may be null; it is passed to the builder as the profit
        // center.
        ConsolidatableElementTreeDataNode ce = resolveConsolidatableElement(financialAreaNode);
        
        // Re-read the time level by object ID from DimensionAccess so the synchronisation check
        // uses that instance, not the one held by the action.
        TimeLevelTreeDataNode timeLevelTreeDataNode = DimensionAccess.getInstance()
                .getTimeLevel(this.getTimeLevel().getObjectID());

        // Ask only when the re-fetched time level is unsynchronized; the dialog opens only if it
        // is synchronized or the user accepts synchronisation.
        boolean isSynchronized = true;
        if (!timeLevelTreeDataNode.isSynchronized()
                && !BalanceLeadOverBETimeLevelSynchronizeValidation.askForSynchronisation(
                        timeLevelTreeDataNode, this.context)) {
            isSynchronized = false;
        }
        if (isSynchronized) {
            AccountOrPositionWizardItem accountOrPosition = BEDialogResultFactory
                    .showBalanceLeadOverDialog(new BusinessEventCreationContext.BusinessEventCreationContextBuilder(
                            financialAreaNode,
                            timeLevelTreeDataNode,
                            this.getTransactionCurrency())
                            .setTargetValuationLevel(valuationLevelTreeDataNode)
                            .setBaseValuationTimeLevel(
                                    clarkAppFrameViewConfig.getLastSelectedBaseValuationLevel())
                            .setUIContext(this.context).setProfitCenter(ce).build());
            // A null result stores no choices and creates no node.
            if (accountOrPosition == null) {
                return;
            }
            // The chosen valuation levels are stored in the view config only after a non-null
            // dialog result.
            clarkAppFrameViewConfig.setLastSelectedBookingValuationLevel(accountOrPosition.getTargetValuationLevel());
            clarkAppFrameViewConfig.setDefaultBookingBaseValuationLevel(accountOrPosition.getBaseValuationLevel());

            // create view model data node for TreeView
            this.initNewEventNode(accountOrPosition, new BalanceLeadOverBEDataContainer());
        }
    }

    /**
     * In journal context the financial area is the element itself. Otherwise use the profit center
     * of the organisation element in the dim objects, then the area's default profit center.
     * Return null if the area has no profit centers.
     */
    private ConsolidatableElementTreeDataNode resolveConsolidatableElement(
            final FinancialAreaTreeDataNode financialAreaNode) {
        ConsolidatableElementTreeDataNode ce = null;

        if (isJournalContext()) {
            ce = financialAreaNode;
        } else {
            // The cast assumes the Consolidatables entry is an OrganisationElementTreeDataNode;
            // any other type throws ClassCastException.
            OrganisationElementTreeDataNode organisationElementTreeDataNode = (OrganisationElementTreeDataNode) this
                    .getDimObjects().getObject(SummaKeys.Constants.Dimension.Consolidatables);
            ce = ConsolidatableElementClientUtil
                    .getProfitCenterForReference(organisationElementTreeDataNode);

            if (ce == null) {
                if (financialAreaNode.hasProfitCenters()) {
                    ce = ConsolidatableElementClientUtil
                            .getConsolidatableElement(financialAreaNode
                                    .getDefaultProfitCenterOID());
                } else {
                    return null;
                }
            }
        }

        return ce;
    }
}
