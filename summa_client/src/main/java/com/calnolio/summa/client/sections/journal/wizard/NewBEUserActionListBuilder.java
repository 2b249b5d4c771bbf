/*
 * Builds the "Neu" menu of actions for creating business events, in two settings: the journal tree
 * and the financial section, where the split-up view first turns its key into a DimObjects set. In
 * the journal, checks on the financial area, time level, booking rights, valuation levels and
 * sections decide which actions are enabled. In the financial section, one booking-permission
 * check on the resolved time level and position or account decides whether any actions are built
 * at all. Both paths add a default action, a license-dependent formula action, planning wizards
 * only off the actual time level, and consolidation wizards only when the financial area's
 * delegate class names the consolidation accounting area.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.misc.splitup.ClientSplitUpKeyDimensionHolder;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.client.sections.journal.BookingTreeViewModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.BusinessEventDetailPanelDialogBuilder;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.datamodel.ValuationLevelTreeDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationUnitReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;

public final class NewBEUserActionListBuilder {

    /**
     * Throws so the class can't be instantiated, even through reflection.
     */
    private NewBEUserActionListBuilder() {
        throw new AssertionError("do not touch");
    }

    /**
     * Each call builds a new list. The actual-time-level flag taken from the model's time level is
     * what keeps the planning wizards out of the journal menu.
     */
    public static UserActionList createNewBusinessEventUserActionListForJournal(final TreeDataNode selectedNode, final ExplorerContext context,
                                                                                final BookingTreeViewModel bookingTreeViewModel) {

        UserActionList userActionList = new UserActionList(UIText.DE("Neu"), LNKeyStroke.NEW);

        final License license = getSarahAccessBridge().getLicense();
        final boolean actualTimeLevel = bookingTreeViewModel.getTimeLevel().isActualTimeLevel();

        addJournalActions(userActionList, license, selectedNode, context, bookingTreeViewModel, actualTimeLevel);

        return userActionList;
    }

    /**
     * The caller's list is filled and returned, or the shared empty list is returned instead, so
     * callers must use the return value rather than their own list.
     */
    public static UserActionList createNewBusinessEventUserActionListForFinancialSection(final UIContext context,
                                                                   final DimObjects dimObjects,
                                                                   final DPCommitListener commitListener,
                                                                   final UserActionList userActionList,
                                                                   boolean suppressActionListWithContent) {

        return getFinancialSectionActions(context, dimObjects, commitListener, userActionList, suppressActionListWithContent);
    }

    /**
     * Same as the financial-section variant, except that the dimension set comes from the split-up
     * key, with its period clipped to the time level's range.
     */
    public static UserActionList createNewBusinessEventUserActionListForSplitUp(final UIContext context,
                                                                               final ClientSplitUpKeyDimensionHolder currentSplitUpKey,
                                                                               final DPCommitListener commitListener,
                                                                               final UserActionList userActionList,
                                                                               boolean suppressActionListWithContent) {

        DimObjects dimObjects = buildDimObjects(currentSplitUpKey);

        return getFinancialSectionActions(context, dimObjects, commitListener, userActionList, suppressActionListWithContent);
    }

    private static UserActionList getFinancialSectionActions(final UIContext context,
                                                             final DimObjects dimObjects,
                                                             final DPCommitListener commitListener,
                                                             final UserActionList userActionList,
                                                             boolean suppressActionListWithContent) {

        // The booking check runs before anything is added. When it fails, the passed list stays
        // untouched and the license is never read.
        boolean generateContent = isBookingGranted(dimObjects);

        if (generateContent) {
            final License license = getSarahAccessBridge().getLicense();
            addFinancialSectionActions(userActionList, license, context, dimObjects, commitListener, suppressActionListWithContent);
        } else {
            return UserActionList.EMPTY_USER_ACTION_LIST;
        }
        return userActionList;
    }

    /**
     * Unlike the financial-section path, this never returns an empty list: the default action is
     * always added and is only disabled when rights are missing.
     */
    private static void addJournalActions(final UserActionList userActionList, final License license,
                                          final TreeDataNode selectedNode, final UIContext context,
                                          BookingTreeViewModel bookingTreeViewModel, boolean isActualTimeLevel) {
        FinancialAreaTreeDataNode fa = bookingTreeViewModel.getFinancialArea();
        // Starts from the create permission on the financial area's model for its OID. Each
        // following check is combined with &=, so all must pass, and every one is still queried
        // even after an earlier one has failed.
        boolean enableNewBE = SecurityManager.current().hasPermission(
                ConsolidatableElementClientUtil.getFinancialAreaModel(fa).createPermission(
                        fa.getObjectID(),
                        true,
                        true));
        enableNewBE &= SecurityManager.current().hasPermission(
                SummaPermissions.createTimeLevelAccessPermission(bookingTreeViewModel.getTimeLevel().getObjectID(),
                        true));
        enableNewBE &= SecurityManager.current().hasPermission(
                SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES);
        enableNewBE &= isAnyValuationLevelAccessible();

        // Section access is first checked on the financial area's general ledger. Statistic books
        // are only a fallback.
        long rootItemOID = fa.getGeneralLedgerOID();

        boolean booksAccessibleBySection = SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions
                .createSectionAccessPermission(rootItemOID));
        // The statistic book OIDs are read even when the ledger check already passed and the loop
        // is skipped.
        long[] statisticBookOIDs = StatisticsUtil.getAllStatisticBooksAndSpiegelOIDs();
        boolean booksAccessibleByStatisticBook = false;
        if (!booksAccessibleBySection) {
            // Stops at the first accessible statistic book. An empty array leaves the flag false.
            for (long bookOID : statisticBookOIDs) {
                booksAccessibleByStatisticBook = SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions
                        .createSectionAccessPermission(bookOID));
                if (booksAccessibleByStatisticBook) {
                    break;
                }
            }
        }
        // The default action is always shown. It is enabled only when all permission checks pass
        // and some section is accessible; for example, full rights with no accessible ledger or
        // statistic book give a visible but disabled entry.
        UserAction newAction = NewDefaultBEUserAction.createForTreeNode(selectedNode, context, bookingTreeViewModel);
        boolean isSectionAccessible = booksAccessibleBySection || booksAccessibleByStatisticBook;
        newAction.setEnabled(enableNewBE && isSectionAccessible);
        userActionList.add(newAction);
        // The formula action is left out entirely, rather than shown disabled, unless rights, the
        // license and the action's own enabled state all allow it.
        if (enableNewBE) {
            if (license.isPlanningFormulasEnabled()) {
                UserAction newFormUserAction = NewFormUserAction.createNewFormUserActionInJournalContext(selectedNode, context, bookingTreeViewModel,
                        license);
                if (newFormUserAction.isEnabled()) {
                    userActionList.add(newFormUserAction);
                }
            }
        }
        // Depends on a server query. On a server error the helper shows the message and returns
        // false, so the historical-rate action is simply omitted. When present, it follows
        // enableNewBE only; section accessibility is not considered here.
        if (hasActiveCurrencyConversion(context, bookingTreeViewModel.getFinancialArea())) {
            NewHistoricalRateJournalHandlerUserAction newHistoricalRateBEUserAction = new NewHistoricalRateJournalHandlerUserAction(
                    context, selectedNode, bookingTreeViewModel);
            newHistoricalRateBEUserAction.setEnabled(enableNewBE);
            userActionList.add(newHistoricalRateBEUserAction);
        }

        // The planning wizards need rights, a non-actual time level, the license flag and a
        // financial area that is an AccountingAreaTreeDataNode. They are added enabled as created,
        // after a bold heading framed by separators.
        if (enableNewBE && !isActualTimeLevel && license.isPlanningWizardsEnabled() && bookingTreeViewModel.getFinancialArea() instanceof AccountingAreaTreeDataNode) {
            userActionList.addSeparator();
            // "%1" appears twice in the template, so the dashes frame the heading on both sides,
            // giving "--- heading ---".
            userActionList.addLabel(UIText.textGlobal("%1 %2 %1").param("%1", Text.valueOf("---")).param("%2", UIText.DE("Planungsassistenten")).build(),
                    false, LookAndFeel.FONT_STANDARD_BOLD);
            userActionList.addSeparator();
            userActionList.add(NewCreditBEUserAction.createNewCreditBEUserActionInJournalContext(selectedNode, context, bookingTreeViewModel));
            userActionList.add(NewCreditLineInterestBEUserAction.createNewCreditLineInterestBEUserActionInJournalContext(selectedNode, context, bookingTreeViewModel));
            userActionList.add(NewBalanceLeadOverBEUserAction.createNewBalanceLeadOverBEUserActionInJournalContext(selectedNode, context, bookingTreeViewModel));
        }

        // The consolidation wizards are chosen by comparing the financial area's delegate class
        // name with this exact string. They add the three consolidation types in a fixed order.
        if (enableNewBE && Util.equals(bookingTreeViewModel.getFinancialArea().getDelegateClass(),
                "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea")) {
            userActionList.addSeparator();
            userActionList.addLabel(UIText.textGlobal("%1 %2 %1").param("%1", Text.valueOf("---")).param("%2", UIText.DE("Konsolidierungsassistenten")).build(),
                    false, LookAndFeel.FONT_STANDARD_BOLD);
            userActionList.addSeparator();
            userActionList.add(
                    NewLegalConsolidationBookingUserAction.createLegalConsolidationBookingUserActionInJournalContext(
                            ConsolidationMainType.LIABILITIES_CONSOLIDATION, selectedNode, context, bookingTreeViewModel));
            userActionList.add(
                    NewLegalConsolidationBookingUserAction.createLegalConsolidationBookingUserActionInJournalContext(
                            ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION, selectedNode, context, bookingTreeViewModel));
            userActionList.add(
                    NewLegalConsolidationBookingUserAction.createLegalConsolidationBookingUserActionInJournalContext(
                            ConsolidationMainType.IC_PROFIT_ELIMINATION, selectedNode, context, bookingTreeViewModel));
        }
    }

    /**
     * Reads the selected time level and falls back to the actual time level only when the period
     * lies outside the selected level's month range but overlaps the actual one. For example, a
     * plan level covering Jan–Jun with a period in October moves to the actual level if that level
     * covers October; otherwise the selected level is kept even without overlap.
     */
    private static TimeLevelTreeDataNode resolveTimeLevel(DimObjects dimObjects) {
        // determine time level
        IdentifiableView timeLevelView = ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.TimeLevels)).getIdentifiableView();
        TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(timeLevelView.getObjectID());
        // if period not fits to timeLevel => take actual time level
        MonthRange timeLevelRange = DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevel);
        Period period = ((PeriodDimObject) dimObjects.getObject(SummaKeys.Constants.Dimension.Periods)).getPeriod();

        if (period.getInterSection(timeLevelRange) == null) {
            TimeLevelTreeDataNode actualTimeLevel = DimensionAccess.getInstance().getActualTimeLevel();
            // Skips the switch when the selected level already is the actual one, since nothing
            // would change.
            if (!actualTimeLevel.equals(timeLevel) && period
                    .getInterSection(actualTimeLevel.getTimeLevelMonthRange()) != null) {
                timeLevel = actualTimeLevel;
            }
        }
        return timeLevel;
    }

    private static void addFinancialSectionActions(final UserActionList userActionList, final License license,
                                                   final UIContext context, final DimObjects dimObjects,
                                                   final DPCommitListener commitListener,
                                                   boolean suppressActionListWithContent) {
        // Resolves the time level a second time (isBookingGranted already did), so both use the
        // same rule.
        final boolean actualTimeLevel = resolveTimeLevel(dimObjects).isActualTimeLevel();
        // Requires a DetailPanelContext whose view config is a ClarkAppFrameViewConfig. Any other
        // context fails with a ClassCastException here.
        ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) ((DetailPanelContext) context).getAppFrameViewConfig();
        // One dialog builder is shared by every action in this list, so their dialogs use the same
        // window, view config and commit listener.
        BusinessEventDetailPanelDialogBuilder creator = new BusinessEventDetailPanelDialogBuilder(
                context.getUiContainer().getXWindow(), context, viewConfig, commitListener);
        final UserAction newDefaultBEUserAction = NewDefaultBEUserAction.createDefaultBEUserActionOnFinancialSectionContext(context,
                creator, dimObjects);
        userActionList.add(newDefaultBEUserAction);
        // For consolidation area and unit references, the formula action and the planning wizards
        // are left out, while the default action above stays.
        if (!(dimObjects.getObject(SummaKeys.Constants.Dimension.Consolidatables) instanceof ConsolidationAreaReferenceTreeDataNode)
            && !(dimObjects.getObject(SummaKeys.Constants.Dimension.Consolidatables) instanceof ConsolidationUnitReferenceTreeDataNode)) {
            if (license.isPlanningFormulasEnabled()) {
                final UserAction newFormUserAction = NewFormUserAction.createNewFormUserActionInFinancialSectionContext(context, creator, dimObjects);
                if (newFormUserAction.isEnabled()) {
                    userActionList.add(newFormUserAction);
                }
            }
            // suppressActionListWithContent only removes the wizard blocks. The default and
            // formula actions are still added.
            if (!actualTimeLevel && license.isPlanningWizardsEnabled() && !suppressActionListWithContent) {
                userActionList.addSeparator();
                userActionList.addLabel(UIText.textGlobal("%1 %2 %1").param("%1", Text.valueOf("---")).param("%2", UIText.DE("Planungsassistenten")).build(),
                        false, LookAndFeel.FONT_STANDARD_BOLD);
                userActionList.addSeparator();
                userActionList.add(NewCreditBEUserAction.createNewCreditBEUserActionInFinancialSectionContext(context, creator, dimObjects));
                userActionList.add(NewCreditLineInterestBEUserAction.createNewCreditLineInterestBEUserActionInFinancialSectionContext(context, creator, dimObjects));
                userActionList.add(NewBalanceLeadOverBEUserAction.createNewBalanceLeadOverBEUserActionInFinancialSectionContext(context, creator, dimObjects));
            }
        }

        // The consolidatable dimension must be an IdentifiableViewDimNode here, since the cast is
        // unconditional.
        IdentifiableView consolidatableView = ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.Consolidatables)).getIdentifiableView();

        ConsolidatableElementTreeDataNode consolidatableElement = ConsolidatableElementClientUtil.getConsolidatableElement(consolidatableView.getObjectID());
        // A reference is replaced by its target financial area, so the delegate-class test below
        // applies to the area it points at.
        if (consolidatableElement instanceof FinancialAreaReferenceTreeDataNode) {
            consolidatableElement = ConsolidatableElementClientUtil.getFinancialArea(((FinancialAreaReferenceTreeDataNode) consolidatableElement).getTargetOID());
        }

        // A null element, for example an unresolved reference target, just skips the consolidation
        // wizards.
        if (consolidatableElement != null && consolidatableElement.getDelegateClass().equals(
                "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea") && !suppressActionListWithContent) {
            userActionList.addSeparator();
            userActionList.addLabel(UIText.textGlobal("%1 %2 %1").param("%1", Text.valueOf("---")).param("%2", UIText.DE("Konsolidierungsassistenten")).build(),
                    false, LookAndFeel.FONT_STANDARD_BOLD);
            userActionList.addSeparator();
            userActionList.add(
                    NewLegalConsolidationBookingUserAction.createLegalConsolidationBookingUserActionInFinancialSectionContext(
                            ConsolidationMainType.LIABILITIES_CONSOLIDATION, context, creator, dimObjects));
            userActionList.add(
                    NewLegalConsolidationBookingUserAction.createLegalConsolidationBookingUserActionInFinancialSectionContext(
                            ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION, context, creator, dimObjects));
            userActionList.add(
                    NewLegalConsolidationBookingUserAction.createLegalConsolidationBookingUserActionInFinancialSectionContext(
                            ConsolidationMainType.IC_PROFIT_ELIMINATION, context, creator, dimObjects));
        }
    }

    private static boolean isAccountView(IdentifiableView view) {
        return view instanceof AccountTreeDataNode;
    }

    /**
     * Used as the gate for the whole financial-section list. It checks rights against the resolved
     * time level, which can differ from the one in the dimension set.
     */
    private static boolean isBookingGranted(DimObjects dimObjects) {
        // check permission with correct time-level (time could differ from real time level)
        TimeLevelTreeDataNode timeLevel = resolveTimeLevel(dimObjects);

        long consolidatableOID = ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.Consolidatables)).getIdentifiableView().getObjectID();
        IdentifiableView positionView = ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView();
        long positionOID = positionView.getObjectID();

        // Anything that is not an AccountTreeDataNode is treated as a position and cast to
        // PositionTreeDataNode. Positions need both the booking permission and the position right;
        // accounts need only the account booking right.
        boolean sectionIsPositionSection = !isAccountView(positionView);
        if (sectionIsPositionSection) {
            // -> Buchungsberechtigung und Berechtigung auf der Position prüfen
            return BookingUtil.isBookingPermissionGranted(timeLevel, consolidatableOID) && BookingUtil.isBookingGrantedForPostition((PositionTreeDataNode) positionView, consolidatableOID);
        } else {
            // -> dann in den Konto/GuV-Bereichen nur die Buchungsberechtigung auf dem Konto prüfen, nicht auf den Positionen des
            //    Kontos
            return BookingUtil.isAccountBookingGranted(timeLevel, positionOID, consolidatableOID);
        }
    }

    /**
     * Copies the split-up key's dimensions into a fresh DimObjects set and adds a period that
     * always lies within the key's time level range.
     */
    private static DimObjects buildDimObjects(ClientSplitUpKeyDimensionHolder splitUpKey) {
        DimObjects dimObjects = new DimObjects();
        dimObjects.add(splitUpKey.getAccount());
        dimObjects.add(splitUpKey.getConsolidatable());
        dimObjects.add(splitUpKey.getTimeLevel());
        dimObjects.add(splitUpKey.getValuationLevel());
        dimObjects.add(splitUpKey.getTransactionCurrency());
        dimObjects.add(splitUpKey.getDisplayCurrency());

        // Clips the period to the time level's month range, or uses the whole range if they don't
        // overlap. For example, Jan–Dec against a Jul–Dec range gives Jul–Dec, and a period wholly
        // outside it gives Jul–Dec as well.
        MonthRange timeLevelMonthRange = splitUpKey.getTimeLevel().getTimeLevelMonthRange();
        Period intersection = splitUpKey.getPeriod().getInterSection(timeLevelMonthRange);
        if (intersection == null) {
            intersection = timeLevelMonthRange;
        }
        dimObjects.add(new PeriodDimObject(intersection));
        return dimObjects;
    }

    /**
     * Returns true at the first valuation level, delta levels included, with granted access. An
     * empty list gives false, which disables new business events in the journal.
     */
    private static boolean isAnyValuationLevelAccessible() {

        // The raw double cast re-types the returned list as ValuationLevelTreeDataNode elements.
        List<ValuationLevelTreeDataNode> valuationLevelList = (List<ValuationLevelTreeDataNode>) (List) DimensionAccess.getInstance().getValuationLevelTreeDataModel()
                .createValuationLevelList(ValuationLevelTreeDataModel.Include.DELTA_VALUATION_LEVELS);

        for (ValuationLevelTreeDataNode valuationLevel : valuationLevelList) {
            if (SummaPermissions.isValuationLevelAccessPermissionGranted(valuationLevel, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the server whether at least one active currency conversion exists for the financial
     * area. A ServerAccessException is shown to the user and treated as false.
     */
    private static boolean hasActiveCurrencyConversion(final UIContext context, FinancialAreaTreeDataNode rootFinancialArea) {
        try {
            return ((Currency2PanelServlet) ServletAccess.get(Currency2PanelServlet.class))
                    .readIsAtLeastOneActiveCurrencyConversionExisting(rootFinancialArea.getObjectID());
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
            return false;
        }
    }

    private static SarahAccessBridge getSarahAccessBridge() {
        // The access bridge is fetched inside a privileged action, so the lookup runs with this
        // class's own permissions.
        return AccessController.doPrivileged(new PrivilegedAction<SarahAccessBridge>() {

            public SarahAccessBridge run() {
                return SarahAccessBridge.getInstance();
            }
        });
    }
}
