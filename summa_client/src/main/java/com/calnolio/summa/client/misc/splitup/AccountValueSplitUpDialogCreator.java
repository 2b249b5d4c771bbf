/*
 * Builds and drives a non-modal dialog that shows how one account value splits into postings for
 * the dimensions held in a SplitUpKey. The two static entry points each build a dimension viewer
 * and a first key, and showDialogInternal opens the dialog only if the first server read succeeds.
 * Every reload goes through loadSplitUp: it resolves placeholder currencies, reads the split-up
 * from ValueManager, builds a ClientSplitUpKeyDimensionHolder and passes it to the filter, posting
 * and currency-difference panels. The instance keeps currentKey and dimensionHolder as shared
 * state, which the listener callbacks read and replace. createSplitUpKey reads dimensionHolder, so
 * it only works after one successful load.
 */
package com.calnolio.summa.client.misc.splitup;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.misc.DimObjectsViewer;
import com.calnolio.summa.client.misc.DimObjectsViewerFactory;
import com.calnolio.summa.client.misc.splitup.currencydifference.CurrencyDifferencePanelDelegate;
import com.calnolio.summa.client.sections.journal.wizard.NewBEUserActionListBuilder;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.serveraccess.ValueManager;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SplitUpKey;
import com.calnolio.summa.shared.container.DimensionsContainer;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.Iterator;
import java.util.function.Predicate;

import ln.base_data.i18n.UIText;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.ui_x.XComponent;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The constructor is private, so instances come only from showDialogInternal, one per dialog.
 */
public final class AccountValueSplitUpDialogCreator {

    private final UIContext uiContext;
    private final LNPanel panel;
    /**
     * Filter panel for period and dimensions; periodListener turns its changes into reloads.
     */
    private final SplitUpFilter dimensionsPanel;
    /**
     * Posting table; it reports commits, business-event creation and deletion, and content or
     * visibility changes through the listeners added in registerListeners.
     */
    private final CurrencyResolver postingPanel;
    private final CurrencyDifferencePanelDelegate currencyDifferencePanel;
    /**
     * Key of the split-up on screen; null until the first loadSplitUp, then replaced on each load
     * and put back when a server read fails.
     */
    private SplitUpKey currentKey;
    /**
     * Resolved tree nodes for currentKey, rebuilt only after a successful read; the business-event
     * listener and createSplitUpKey dereference it without a null check.
     */
    private ClientSplitUpKeyDimensionHolder dimensionHolder;

    /**
     * Entry point for a DimObjects bundle; the first key is built from that bundle plus the
     * hide-cancellation setting of the view config.
     */
    public static void showDialog(final XComponent owner,
                                  final UIContext uiContext,
                                  final ClarkAppFrameViewConfig viewConfig,
                                  final DimObjects dimObjects,
                                  final long startingDisplayCurrencyOID) {
        final SplitUpDimObjectsViewer dimObjectsViewer = DimObjectsViewerFactory.createForSplitUp(
                viewConfig,
                dimObjects,
                startingDisplayCurrencyOID,
                HelpID.create("AccountValueSplitUpDialog"),
                uiContext
        );
        SplitUpKey initialKey = new SplitUpKey(
                dimObjects,
                viewConfig.getAccountValueSplitupDialogViewProperties().isHideCancellationPostings()
        );
        showDialogInternal(owner, uiContext, viewConfig, dimObjectsViewer, initialKey);
    }

    /**
     * Entry point with each dimension as a tree node; each node must be non-null because its
     * object ID goes straight into the key, and the transaction type slot gets the fixed value
     * -9999L.
     */
    public static void showDialog(final XComponent owner,
                                  final UIContext uiContext,
                                  final ClarkAppFrameViewConfig viewConfig,
                                  final AccountTreeDataNode account,
                                  final IdentifiableView consolidatable,
                                  final IdentifiableView timeLevel,
                                  final IdentifiableView valuationLevel,
                                  final TransactionCurrencyTreeDataNode transactionCurrency,
                                  final DisplayCurrencyTreeDataNode displayCurrency,
                                  final LegalEntityPartnerItemTreeDataNode legalEntityPartner,
                                  final Period period) {
        final SplitUpDimObjectsViewer dimObjectsViewer = DimObjectsViewerFactory.createForSplitUp(
                viewConfig,
                account,
                consolidatable,
                timeLevel,
                valuationLevel,
                transactionCurrency,
                displayCurrency,
                period,
                legalEntityPartner,
                uiContext
        );
        SplitUpKey initialKey = new SplitUpKey(
                account.getObjectID(),
                consolidatable.getObjectID(),
                timeLevel.getObjectID(),
                valuationLevel.getObjectID(),
                transactionCurrency.getObjectID(),
                displayCurrency.getObjectID(),
                legalEntityPartner.getObjectID(),
                -9999L,
                period,
                viewConfig.getAccountValueSplitupDialogViewProperties().isHideCancellationPostings()
        );
        showDialogInternal(owner, uiContext, viewConfig, dimObjectsViewer, initialKey);
    }

    /**
     * Creates the creator, ties the hide-cancellation toggle to a forced reload with a key rebuilt
     * from the filter, and builds the dialog around the creator's panel.
     */
    private static void showDialogInternal(final XComponent owner,
                                    final UIContext uiContext,
                                    final ClarkAppFrameViewConfig viewConfig,
                                    final SplitUpDimObjectsViewer dimObjectsViewer,
                                    final SplitUpKey initialKey) {
        final AccountValueSplitUpDialogCreator creator =
                new AccountValueSplitUpDialogCreator(uiContext, viewConfig, dimObjectsViewer);
        dimObjectsViewer.addHideCancellationListener(event -> creator.loadSplitUp(creator.createSplitUpKey(), true));
        final XOKCancelDialog dialog = DialogBuilder.forOKCancel(uiContext)
                .owner(owner.getXWindowOrNull())
                .title(UIText.DE("Belege anzeigen"))
                .content(creator.panel)
                .notModal()
                .onShow(creator::layoutDialogAndRun)
                .onClose(creator::handleClose)
                .cancelButtonHidden()
                .defaultButton(null)
                .afterLocaleChanged(creator::refreshDialog)
                .create();
        // create() has already placed the panel in the dialog, so getDialog inside loadSplitUp
        // finds it; on a failed read the error has been shown and the dialog never opens.
        if(creator.loadSplitUp(initialKey, true)) {
            dialog.show();
        }
    }

    /**
     * The posting panel gets a supplier, so the dialog ancestor is looked up only when needed,
     * after DialogBuilder has attached the panel; no data is loaded here.
     */
    private AccountValueSplitUpDialogCreator(final UIContext uiContext,
                                             final ClarkAppFrameViewConfig viewConfig,
                                             final DimObjectsViewer dimObjectsViewer) {
        this.panel = new LNPanel();
        this.uiContext = uiContext;
        currencyDifferencePanel = new CurrencyDifferencePanelDelegate(viewConfig);
        dimensionsPanel = new SplitUpFilter(dimObjectsViewer);
        postingPanel = new CurrencyResolver(
                viewConfig,
                uiContext,
                () -> LNSwingUtilities.getXDialogAncestor(panel)
        );
        registerListeners();
        buildLayout();
    }

    /**
     * Walks the filtered organisation element tree in iterator order and returns the first
     * reference node that criteria accepts, or null when no reference node matches; loadSplitUp
     * uses it to find the reference pointing at a consolidatable element.
     */
    @Nullable
    public static OrganisationElementTreeDataNode findFirstReference(@NotNull final Predicate<OrganisationElementReferenceTreeDataNode> criteria) {
        final Iterator<TreeDataNode> iter = IteratorUtil.getTreeIterator(DimensionAccess.getInstance().getFilteredOrganisationElementDataModel());
        while (iter.hasNext()) {
            final TreeDataNode node = iter.next();
            if (node instanceof OrganisationElementReferenceTreeDataNode &&
                    criteria.test((OrganisationElementReferenceTreeDataNode) node)) {
                return (OrganisationElementReferenceTreeDataNode) node;
            }
        }
        return null;
    }

    /**
     * Builds the new-business-event actions from the loaded dimensionHolder; the statistic flag
     * passed on is derived from the account's position model OID.
     */
    private final CurrencyResolver.BusinessEventListener businessEventListener = new CurrencyResolver.BusinessEventListener() {

        @Override
        public UserActionList businessEventCreationTriggered(final DPCommitListener commitListener) {
            final UserActionList userActions = new UserActionList(UIText.DE("Neu"), LNKeyStroke.NEW);

            final long positionModelOID = dimensionHolder.getAccount().getPositionModelOID();
            return NewBEUserActionListBuilder.createNewBusinessEventUserActionListForSplitUp(uiContext,
                    dimensionHolder,
                    commitListener,
                    userActions,
                    StatisticsUtil.isStatisticBookOrSpiegel(positionModelOID)
            );
        }

        @Override
        public void businessEventDeletionTriggered() {
            // The key is unchanged after a deletion, so force=true is needed; without it
            // loadSplitUp would return at once and show stale data.
            loadSplitUp(currentKey, true);
        }
    };

    private final CurrencyResolver.CommitListener commitListener = new CurrencyResolver.CommitListener() {
        @Override
        public void commitSucceed() {
            // Same reason as for deletion: only force=true makes loadSplitUp read the unchanged
            // key again.
            loadSplitUp(currentKey, true);
        }
    };

    /**
     * Keeps the currency-difference panel in step with the posting panel by forwarding content
     * updates and visibility or usability changes.
     */
    private final CurrencyResolver.PostingPanelListener postingPanelListener = new CurrencyResolver.PostingPanelListener() {
        @Override
        public void postingPanelUpdated() {
            currencyDifferencePanel.updateTableReport();
        }

        @Override
        public void postingPanelUsabilityOrVisibilityChanged() {
            currencyDifferencePanel.checkVisibilityAndUsability();
        }
    };

    /**
     * Valid only once the panel sits inside a dialog; every caller here runs after DialogBuilder
     * has attached it.
     */
    @NotNull
    private XDialog getDialog() {
        return LNSwingUtilities.getXDialogAncestor(panel);
    }

    /**
     * After a locale change the posting panel is always told, but content is rebuilt and repacked
     * only while the dialog is on screen.
     */
    private void refreshDialog() {
        postingPanel.onLocaleChanged();
        if(getDialog().isVisible()) {
            updateContent();
        }
    }

    /**
     * onShow hook: prepares the posting panel, packs so the size fits the content, centres on the
     * owner or on the screen, then runs the callback DialogBuilder handed in.
     */
    private void layoutDialogAndRun(@NotNull final Runnable runnable) {
        postingPanel.prepareShow();

        final XDialog dialog = LNSwingUtilities.getXDialogAncestor(panel);
        // Packing comes before positioning because centring uses the current size.
        dialog.pack();
        final XWindow owner = dialog.getOwner();
        if(owner != null) {
            dialog.setLocationRelativeTo(owner);
        } else {
            dialog.centerToScreen();
        }
        runnable.run();
    }

    /**
     * Close hook; only the posting panel is notified.
     */
    private void handleClose() {
        postingPanel.onClose();
    }

    /**
     * A period change keeps every other part of currentKey and swaps only the month range, while a
     * dimension change rebuilds the whole key from the filter; both pass force=false, so picking
     * the value already shown causes no server read.
     */
    private final SplitUpFilter.FilterListener periodListener = new SplitUpFilter.FilterListener() {

        @Override
        public void periodChanged(final MonthRange range) {
            final SplitUpKey newKey = currentKey.clone(range);
            loadSplitUp(newKey, false);
        }

        @Override
        public void dimensionChanged(String dimName) {
            final SplitUpKey newKey = createSplitUpKey();
            loadSplitUp(newKey, false);
        }
    };

    /**
     * Called once, from the constructor, before any load.
     */
    private void registerListeners() {
        postingPanel.addBusinessEventListener(businessEventListener);
        postingPanel.addCommitListener(commitListener);
        postingPanel.addPostingPanelListener(postingPanelListener);
        dimensionsPanel.addListener(periodListener);
    }

    /**
     * Returns true without work when the key equals the current one and force is false. It returns
     * false only when the server read fails. The new key is stored before the read, and the
     * previous key is restored when that read fails.
     */
    private boolean loadSplitUp(final SplitUpKey key, final boolean force) {
        if (Util.equals(currentKey, key) && !force) {
            return true;
        }
        final SplitUpKey previousKey = currentKey;
        currentKey = key;

        DisplayCurrencyTreeDataNode displayCurrency = CurrencyClientUtil.findDisplayCurrency(currentKey.getDisplayCurrencyOID());

        // The consolidatable OID may name an organisation element directly; if not, it is looked
        // up as a consolidatable element and mapped to the first reference whose target OID equals
        // that element's ID, and organisationElement stays null when both lookups fail.
        OrganisationElementTreeDataNode organisationElement = DimensionAccess.getInstance().getFilteredOrganisationElementDataModel()
                .getTreeDataNodeForOID(currentKey.getConsolidatableOID());
        if (organisationElement == null) {
            ConsolidatableElementTreeDataNode consolidatableElement = ConsolidatableElementClientUtil.getConsolidatableElement(currentKey.getConsolidatableOID());
            if (consolidatableElement != null) {
                final long targetOID = consolidatableElement.getObjectID();
                organisationElement = findFirstReference(x -> x.getTargetOID() == targetOID);
            }
        }

        // display currency 1320 is resolved from the organisation element's default transaction currency
        if (displayCurrency.getObjectID() == 1320L) {
            TransactionCurrencyTreeDataNode transactionCurrency = null;
            if (organisationElement != null) {
                transactionCurrency = CurrencyClientUtil.findTransactionCurrency(organisationElement.getDefaultTransactionCurrencyOID());
            }
            if (transactionCurrency != null) {
                displayCurrency = CurrencyClientUtil.findDisplayCurrency(transactionCurrency.getDisplayCurrencyOID());
            }
            currentKey = currentKey.clone(displayCurrency.getObjectID(), SplitUpKey.CurrencyType.DISPLAY_CURRENCY);
        }

        // A default-transaction-currency placeholder is replaced by the organisation element's
        // default; without an organisation element the placeholder's own OID is cloned back.
        TransactionCurrencyTreeDataNode transactionCurrency = CurrencyClientUtil.findTransactionCurrency(currentKey.getTransactionCurrencyOID());
        if (transactionCurrency.isDefaultTransactionCurrencyPlaceHolder()) {
            if (organisationElement != null) {
                transactionCurrency = CurrencyClientUtil.findTransactionCurrency(organisationElement.getDefaultTransactionCurrencyOID());
            }
            currentKey = currentKey.clone(transactionCurrency.getObjectID(), SplitUpKey.CurrencyType.TRANSACTION_CURRENCY);
        }

        SplitUpFacade fromServer;
        try {
            // currentKey already carries the currency substitutions, so restoring previousKey on
            // failure discards them too.
            fromServer = ValueManager.getInstance().readAccountValueSplitUp(uiContext, currentKey);
        } catch (final ServerAccessException e) {
            currentKey = previousKey;
            ServerAccessUIUtil.showErrorMessage(uiContext, e);
            return false;
        }

        // The holder is built from the final, substituted key; the consolidatable is the
        // organisation element found above and may be null.
        ClientSplitUpKeyDimensionHolder.Builder keyBuilder = new ClientSplitUpKeyDimensionHolder.Builder();
        keyBuilder.account(AccountManager.getInstance().getAccount(currentKey.getAccountOID()));
        keyBuilder.consolidatable(organisationElement);
        keyBuilder.timeLevel(DimensionAccess.getInstance().getTimeLevel(currentKey.getTimeLevelOID()));
        keyBuilder.actualTimeLevel(DimensionAccess.getInstance().getActualTimeLevel());
        keyBuilder.valuationLevel((ValuationLevelTreeDataNode) DimensionAccess.getInstance().getValuationLevelTreeDataModel().getValuationLevelOrFolder(currentKey.getValuationLevelOID()));
        keyBuilder.period(currentKey.getPeriod());
        keyBuilder.transactionCurrency(transactionCurrency);
        // For the all-transaction-currencies placeholder no corresponding display currency is set.
        if (!transactionCurrency.isAllTransactionCurrenciesPlaceHolder()) {
            keyBuilder.displayCurrencyOfTransactionCurrency(CurrencyClientUtil.findCorrespondingDisplayCurrency(transactionCurrency));
        }
        keyBuilder.displayCurrency(displayCurrency);
        this.dimensionHolder = keyBuilder.build();
        // Both panels get the same server data and holder before the filter panel is updated and
        // the layout refreshed.
        postingPanel.setSplitUpInformation(fromServer, dimensionHolder);
        currencyDifferencePanel.setSplitUpInformation(fromServer, dimensionHolder);

        dimensionsPanel.setKeyDimensionHolder(dimensionHolder);

        updateContent();

        // Repacks only when visible; on the first load before showing, layoutDialogAndRun does the
        // packing instead.
        XDialog dialog = getDialog();
        if (dialog.isVisible()) {
            dialog.pack();
        }

        // finishLoading is the last step, after data, filter and layout are all updated.
        postingPanel.finishLoading();
        return true;
    }

    /**
     * One column of three rows: filter, posting table, currency difference; only column 0 and the
     * posting row take spare space, and the posting row is the one that shrinks when space is
     * short, with 150 as its argument.
     */
    private void buildLayout() {
        final FormLayout layout = FormLayout.createEmbeddedDefault(panel);

        panel.setBackground(LookAndFeel.COLOR_APPLICATION_BACKGROUND_BLUE);
        layout.add(0, 0, dimensionsPanel.getComponent(), FormLayout.HORIZONTAL_FILL);
        layout.add(0, 1, postingPanel.getComponent(), FormLayout.BOTH_FILL);
        layout.add(0, 2, currencyDifferencePanel.getUIComponent(), FormLayout.HORIZONTAL_FILL);

        layout.addColumnToFillIfSpaceAvailable(0);
        layout.addRowToFillIfSpaceAvailable(1);
        layout.setRowToCrunchIfNecessary(1, 150);
    }

    /**
     * Refreshes and revalidates the posting panel, then packs the dialog so its size follows the
     * new content.
     */
    private void updateContent() {
        postingPanel.refresh();
        postingPanel.revalidate();
        getDialog().pack();
    }

    /**
     * A reference position is replaced by the value holder OID of its container; the period comes
     * from dimensionHolder, not the filter, so it keeps the last loaded range, and the
     * cancellation flag is read fresh, which lets the hide-cancellation listener reuse this
     * method.
     */
    private SplitUpKey createSplitUpKey() {
        DimensionsContainer dimensions = dimensionsPanel.getConfiguredDimensions();
        IdentifiableView valueHolder = dimensions.getValueHolderTreeDataNode();
        long selectedAccountOID = valueHolder.getObjectID();

        if (valueHolder instanceof ReferencePositionTreeDataNode) {
            selectedAccountOID = ((ReferencePositionTreeDataNode) valueHolder).getContainer().getValueHolderOID();
        }

        long timeLevelOID = dimensions.getTimeLevelTreeDataNode().getObjectID();
        long consolidatableOID = dimensions.getConsolidatableTreeDataNode().getObjectID();
        long valuationLevelOID = dimensions.getValuationLevelTreeDataNode().getObjectID();
        long displayCurrencyOID = dimensions.getDisplayCurrencyTreeDataNode().getObjectID();
        long transactionCurrencyOID = dimensions.getTransactionCurrencyTreeDataNode().getObjectID();
        long legalEntityPartnerOID = dimensions.getLegalEntityPartnerValueProviderTreeDataNode().getObjectID();
        long transactionTypeOID = findTransactionType(dimensions).getObjectID();
        boolean suppressCancellations = isHideCancellations();
        return new SplitUpKey(selectedAccountOID,
                consolidatableOID,
                timeLevelOID,
                valuationLevelOID,
                transactionCurrencyOID,
                displayCurrencyOID,
                legalEntityPartnerOID,
                transactionTypeOID,
                dimensionHolder.getPeriod(),
                suppressCancellations);

    }

    /**
     * The filter's transaction type is kept only when the selected node equals the loaded account,
     * compared before any reference-position mapping; for another account the default transaction
     * type is used.
     */
    private TransactionTypeTreeDataNode findTransactionType(DimensionsContainer dimensions) {
        if (dimensions.getValueHolderTreeDataNode().equals(dimensionHolder.getAccount())) {
            return (TransactionTypeTreeDataNode) dimensions.getTransactionTypeTreeDataNode();
        }
        return TransactionTypeHandler.getInstance().getDefaultTransactionType();
    }

    /**
     * Read from the context's view config on each call, not from the config passed at creation.
     */
    private boolean isHideCancellations() {
        ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) uiContext.getAppFrameViewConfig();
        return viewConfig.getAccountValueSplitupDialogViewProperties().isHideCancellationPostings();
    }

}
