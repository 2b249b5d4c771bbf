/*
 * Creates a new manual default business event (a booking) and hands it to the creation flow of the
 * superclass. doExecute resolves the valuation level and month range and shows the booking dialog.
 * It then builds a DefaultBEContainer from the result. When the dim objects are a split-up
 * BusinessEventWrapper, the wrapper's blocks and rows are copied into block containers. Otherwise
 * a single block is prepared for the selected account or position. Rows are filed under position
 * model OIDs, with the opposite debit or credit side registered too. updateAccessState works out,
 * from the selected dimensions and the user's permissions, whether the action is enabled and
 * permitted.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.misc.splitup.BusinessEventWrapper;
import com.calnolio.summa.client.sections.journal.BookingTreeViewModel;
import com.calnolio.summa.client.sections.journal.BusinessEventCreation;
import com.calnolio.summa.client.sections.journal.wizard.BusinessEventCreationContext.BusinessEventCreationContextBuilder;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.BusinessEventDetailPanelDialogBuilder;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.SubBlock;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ProfitCenterTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialUnitReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class NewDefaultBEUserAction extends BusinessEventCreation<DefaultBEDialogResult, DefaultBEContainer> {

    /**
     * Factory for use from a financial section, where the selected dimensions come from
     * dimObjects; this path also evaluates enablement and permissions at once.
     */
    public static NewDefaultBEUserAction createDefaultBEUserActionOnFinancialSectionContext(UIContext owner, BusinessEventDetailPanelDialogBuilder businessEventDetailPanelDialogBuilder, DimObjects dimObjects) {
        return new NewDefaultBEUserAction(owner, businessEventDetailPanelDialogBuilder, dimObjects);
    }

    /**
     * Factory for the journal booking tree; unlike the other factory it does not call
     * updateAccessState.
     */
    static NewDefaultBEUserAction createForTreeNode(TreeDataNode node, UIContext owner, BookingTreeViewModel viewModel) {
        return new NewDefaultBEUserAction(node, owner, viewModel);
    }
    
    private static final UIText bookingText = UIText.DE("Buchung");

    private NewDefaultBEUserAction(TreeDataNode node, UIContext owner, BookingTreeViewModel viewModel) {
        super(owner, bookingText, Symbol.BUSINESSEVENT_MANUAL, node, viewModel);
    }

    private NewDefaultBEUserAction(UIContext owner, BusinessEventDetailPanelDialogBuilder businessEventDetailPanelDialogBuilder, DimObjects dimObjects) {
        super(owner, bookingText, Symbol.BUSINESSEVENT_MANUAL, businessEventDetailPanelDialogBuilder, dimObjects);
        this.updateAccessState();
    }

    @Override
    protected void doExecute(ActionEvent e) {
        // The valuation level and month range read here are only dialog defaults; the values the
        // user confirms in the dialog replace them after it closes.
        ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) this.context.getAppFrameViewConfig();
        ValuationLevelTreeDataNode bookingValuationLevel = this.getValuationLevel(viewConfig);
        MonthRange monthRange = this.resolveMonthRange(viewConfig);
        FinancialAreaTreeDataNode financialAreaTreeDataNode = this.getFinancialArea();
        BusinessEventCreationContextBuilder creationContextBuilder = new BusinessEventCreationContextBuilder(
            financialAreaTreeDataNode, this.getTimeLevel(), this.getTransactionCurrency())
            .setBaseValuationTimeLevel(viewConfig.getLastSelectedBaseValuationLevel())
            .setTargetValuationLevel(bookingValuationLevel)
            .setPeriod(monthRange)
            .setUIContext(this.context);
        // A split-up wrapper supplies the booking name, the parent folder and the rows, and its
        // period is fixed, so the dialog must not let the user change it.
        boolean isSplitupWrapper = this.getDimObjects() instanceof BusinessEventWrapper;
        if (isSplitupWrapper) {
            BusinessEventWrapper wrapper = (BusinessEventWrapper) this.getDimObjects();
            creationContextBuilder.setDefaultBookingName(wrapper.getDefaultBookingName());
            creationContextBuilder.setPeriodEditable(false);
            creationContextBuilder.setParent(wrapper.findOptimalParentFolder());
        }
        DefaultBEDialogResult result = BEDialogResultFactory.showDefaultBEDialog(creationContextBuilder.build(), isJournalContext());
        // A null result means the dialog was cancelled, so nothing is stored in the view config
        // and no business event is created.
        if (result == null) {
            return;
        }
        bookingValuationLevel = result.getValuationLevel();
        monthRange = result.getMonthRange();
        // Storing the chosen values lets the next journal-context call of resolveMonthRange start
        // from the range the user picked this time.
        viewConfig.setLastSelectedBookingValuationLevel(bookingValuationLevel);
        viewConfig.setLastSelectedMonthRange(monthRange);
        DefaultBEContainer defaultBEContainer;

        if (isSplitupWrapper) {
            defaultBEContainer = new DefaultBEContainer(result.getBookingName(), financialAreaTreeDataNode, this.getTimeLevel(),
                    bookingValuationLevel, null, DefaultBEType.MANUAL, result.getTransactionCurrency());

            BusinessEventWrapper wrapper = (BusinessEventWrapper) this.getDimObjects();
            Map<String, List<BusinessEventWrapper.Row>> blocks = wrapper.getBlocks();

            // The placeholder block name is kept when it is the only block. With two or more
            // blocks, a placeholder-named block gets a visible name instead.
            final int numberOfBlocks = blocks.size();
            for (Map.Entry<String, List<BusinessEventWrapper.Row>> entry : blocks.entrySet()) {
                String blockName = entry.getKey();
                if (blockName.equals(SummaKeys.DPSectionParams.DefaultBEDPSection.SINGLE_BLOCK_EMPTY_NAME.stringValue())) {
                    if (numberOfBlocks > 1) {
                        blockName = DisplayDataFormatContextManager.toDisplayString(UIText.DE("Block"));
                    }
                }
                BlockContainer blockContainer = new BlockContainer(Name.safeValueOf(blockName), financialAreaTreeDataNode);

                // Each wrapper block becomes one BlockContainer holding one booking month
                // container per month of the chosen range, with its rows grouped and summed.
                this.fillBlockRows(blockContainer, monthRange, entry.getValue());
                defaultBEContainer.addBlockContainer(blockContainer);
            }
            defaultBEContainer.setParent(result.getJournalFolder());
            initNewEventNode(result, defaultBEContainer);
        } else {
            // The non-split path always creates exactly one block under the placeholder name;
            // initBlockContainer then decides whether it gets a prefilled row.
            BlockContainer blockContainer = new BlockContainer(SummaKeys.DPSectionParams.DefaultBEDPSection.SINGLE_BLOCK_EMPTY_NAME, financialAreaTreeDataNode);
            this.initBlockContainer(blockContainer, monthRange);
            defaultBEContainer = new DefaultBEContainer(result.getBookingName(), financialAreaTreeDataNode, this.getTimeLevel(),
                bookingValuationLevel, null, DefaultBEType.MANUAL, result.getTransactionCurrency());
            defaultBEContainer.setParent(result.getJournalFolder());
            defaultBEContainer.addBlockContainer(blockContainer);
            initNewEventNode(result, defaultBEContainer);
        }

    }

    @Override
    protected IdentifiableView createNewTreeDataNode(DefaultBEDialogResult dialogResult, DefaultBEContainer defaultBEContainer) {
        Name bookingName = dialogResult.getBookingName();
        IdentifiableView node;
        if (this.isJournalContext()) {
            node = createTreeNode(defaultBEContainer, bookingName);
        } else {
            node = new IdentifiableView(bookingName, "com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent");

        }
        return node;
    }

    @NotNull
    @Override
    protected UIName getDialogTitle() {
        return UIName.DE("Neue Buchung");
    }

    /**
     * Builds the rows of one block from wrapper rows. Wrapper rows that share the same partner
     * item, transaction type and profit center OIDs collapse into one Row. Each month maps to its
     * index in the range, so for January to March, January goes to 0, February to 1 and March to
     * 2. Each wrapper value is placed at the index of its month.
     */
    private void fillBlockRows(BlockContainer blockContainer, MonthRange monthRange, List<BusinessEventWrapper.Row> rows) {
        Map<Month, Integer> monthPositions = new HashMap<>();
        int monthPosition = 0;
        for (Month month : monthRange) {
            monthPositions.put(month, monthPosition++);
            blockContainer.addBookingMonthContainer(new BookingMonthContainer(month));
        }

        SubBlock subBlock = new SubBlock();

        // The account and the financial area come from the selected dimensions, not from the
        // wrapper rows, so every row of the block uses the same account.
        final IdentifiableView account = ((IdentifiableViewDimNode) this.getDimObjects().getObject(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView();
        final FinancialAreaTreeDataNode financialAreaTreeDataNode = getFinancialAreaTreeDataNode(((IdentifiableViewDimNode) this.getDimObjects().getObject(SummaKeys.Constants.Dimension.Consolidatables)).getIdentifiableView());

        // A LinkedHashMap keeps the rows in the order their keys first appear among the wrapper
        // rows.
        Map<BookingKey, Row> bookingRows = new LinkedHashMap<>();

        for (BusinessEventWrapper.Row wrapperRow : rows) {
            LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem = (LegalEntityPartnerItemTreeDataNode) (Object) wrapperRow.getLegalEntityPartner();
            TransactionTypeTreeDataNode tt = (TransactionTypeTreeDataNode) wrapperRow.getTransactionType();
            ProfitCenterTreeDataNode pc = (ProfitCenterTreeDataNode) wrapperRow.getProfitCenter();

            BookingKey key = new BookingKey(legalEntityPartnerItem.getObjectID(), tt.getObjectID(), pc.getObjectID());
            // The Row stored in the map is reused when its key has already been seen; otherwise a
            // fresh Row is created and put into the map below.
            Row bookingRow = bookingRows.getOrDefault(key, new Row());

            bookingRow.setLegalEntityPartnerItem(legalEntityPartnerItem);
            bookingRow.setTransactionType(tt);
            bookingRow.setProfitCenter(pc);

            bookingRows.putIfAbsent(key, bookingRow);

            long value = wrapperRow.getInvertedTechnicalValue();

            int multiplier;

            // Credit-side accounts flip the sign. For example, an inverted technical value of 500
            // on an account that is not a debit value holder is stored as -500. Positions and
            // debit accounts keep the sign.
            if (account instanceof AccountTreeDataNode) {
                if (((AccountTreeDataNode) account).isDebitValueHolder()) {
                    multiplier = 1;
                } else {
                    multiplier = -1;
                }
            } else {
                multiplier = 1;
            }

            // Values for the same key and month index go through putOrMergeBookingValueContainer
            // instead of being added as separate entries.
            bookingRow.putOrMergeBookingValueContainer(monthPositions.get(wrapperRow.getMonth()), new BookingValueContainer(multiplier * value));
        }

        // All grouped rows share one SubBlock, so each call adds its row to that same sub-block.
        bookingRows.forEach((bookingKey, row) -> this.addRowToBlock(blockContainer, account, row, subBlock, financialAreaTreeDataNode));
    }

    /**
     * Prepares the single block for a new booking that has no split-up data: one month container
     * for each month of the range, plus either both side position models or a first row.
     */
    private void initBlockContainer(BlockContainer blockContainer, MonthRange monthRange) {
        for (Month month : monthRange) {
            blockContainer.addBookingMonthContainer(new BookingMonthContainer(month));
        }

        // The journal booking tree has no selected account, so no row is created; the block is
        // only made ready for both sides.
        if (this.isJournalContext()) {
            // debit-side (1717) and credit-side (1818) position models
            blockContainer.addPositionModelOID(1717L);
            blockContainer.addPositionModelOID(1818L);
        } else {
            final IdentifiableView account = ((IdentifiableViewDimNode) this.getDimObjects().getObject(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView();

            Row row = new Row();
            SubBlock subBlock = new SubBlock();
            OrganisationElementTreeDataNode consolidatable = (OrganisationElementTreeDataNode) ((IdentifiableViewDimNode) this.getDimObjects().getObject(SummaKeys.Constants.Dimension.Consolidatables)).getIdentifiableView();
            // The financial area is looked up from the selected consolidatable's OID. It can be
            // null, and addRowToBlock then skips the ledger check.
            FinancialAreaTreeDataNode financialArea = ConsolidatableElementClientUtil.getFinancialArea(DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().findFinancialAreaOID(consolidatable.getObjectID()));

            this.addRowToBlock(blockContainer, account, row, subBlock, financialArea);

            // The profit center is preset only when the area uses profit centers, its OID differs
            // from its default profit center OID, and the consolidatable is a financial unit
            // reference; its target OID supplies the profit center element.
            if (financialArea != null && financialArea.hasProfitCenters()) {
                if ((financialArea.getObjectID() != financialArea.getDefaultProfitCenterOID() &&
                        consolidatable instanceof FinancialUnitReferenceTreeDataNode)) {
                    row.setProfitCenter((ProfitCenterTreeDataNode) ConsolidatableElementClientUtil.getConsolidatableElement(((FinancialUnitReferenceTreeDataNode) consolidatable).getTargetOID()));
                    subBlock.addRow(row);
                }
            }
        }
    }

    /**
     * Files a row under a position model OID. That OID normally comes from the account or
     * position. If it is one of the surrounding ledgers of the area's general ledger, it is
     * replaced by the debit-side or credit-side model. Accounts add the row directly, while
     * positions add the whole sub-block. Either way, the opposite side's model is then registered.
     */
    private void addRowToBlock(BlockContainer blockContainer, IdentifiableView account, Row row, SubBlock subBlock, FinancialAreaTreeDataNode financialAreaTreeDataNode) {

        long positionModelOID;
        if (account instanceof AccountTreeDataNode) {
            AccountTreeDataNode accountTreeDataNode = (AccountTreeDataNode) account;
            positionModelOID = accountTreeDataNode.getPositionModelOID();
            if (financialAreaTreeDataNode != null) {
                // The surrounding ledger OIDs are read through StatisticsUtil for every call, so
                // filling a block with many rows repeats this lookup once per row.
                Set<Long> surroundingLedgerOIDs = CollectionUtil.buildSet(StatisticsUtil.readSurroundingLedgerOIDs(financialAreaTreeDataNode.getGeneralLedgerOID(), this.getUIContext()));
                if (surroundingLedgerOIDs.contains(positionModelOID)) {
                    // Debit value holders go to 1717 and other accounts go to 1818.
                    positionModelOID = accountTreeDataNode.isDebitValueHolder() ? 1717L : 1818L;
                }
            }

            row.setAccount(accountTreeDataNode);
            subBlock.addRow(row);
            blockContainer.addRowForPositionModelOID(positionModelOID, row);
        } else {

            PositionTreeDataNode positionTreeDataNode = (PositionTreeDataNode) account;
            positionModelOID = positionTreeDataNode.getPositionModelOID();
            if (financialAreaTreeDataNode != null) {
                Set<Long> surroundingLedgerOIDs = CollectionUtil.buildSet(StatisticsUtil.readSurroundingLedgerOIDs(financialAreaTreeDataNode.getGeneralLedgerOID(), this.getUIContext()));
                if (surroundingLedgerOIDs.contains(positionModelOID)) {
                    DebitCreditType debitCreditType;
                    // Empty and calculated positions skip the server lookup and are treated as
                    // NONE, so they land on the debit-side model.
                    if (this.isRealPosition(positionTreeDataNode)) {
                        debitCreditType = this.readDebitCreditType2(positionTreeDataNode.getObjectID());
                    } else {
                        debitCreditType = DebitCreditType.NONE;
                    }
                    switch (debitCreditType) {
                        case DEBIT:
                            positionModelOID = 1717L;
                            break;
                        case CREDIT:
                            positionModelOID = 1818L;
                            break;
                        // NONE also covers the fallback from readDebitCreditType2 when the server
                        // call fails, so a failed lookup still yields the debit-side model instead
                        // of aborting.
                        case NONE:
                            positionModelOID = 1717L;
                            break;
                        default:
                            throw new IllegalStateException("should not happen: the specified position ["
                                    + positionTreeDataNode.getName() + ", " + positionTreeDataNode.getObjectID()
                                    + "] is neither credit nor debit.");
                    }
                }
            }
            // For positions the sub-block is registered rather than the row itself.
            blockContainer.addSubBlock(positionModelOID, subBlock);
        }

        // Registering the counterpart model makes a booking on either side also show the other
        // side's position model in the block. Any other OID adds nothing here.
        if (positionModelOID == 1717L) {
            blockContainer.addPositionModelOID(1818L);
        }

        if (positionModelOID == 1818L) {
            blockContainer.addPositionModelOID(1717L);
        }
    }

    /**
     * A position is treated as real unless its delegate class is one of the two named model
     * classes: the empty position or the calculated position.
     */
    private boolean isRealPosition(PositionTreeDataNode positionTreeDataNode) {
        String delegateClass = positionTreeDataNode.getDelegateClass();
        return !(delegateClass.equals("com.calnolio.summa.database.model.statistic.EmptyPosition")
                || delegateClass.equals("com.calnolio.summa.database.model.financial.calculated.CalculatedPosition"));
    }

    @NotNull
    private DebitCreditType readDebitCreditType2(long positionOID) {
        try {
            LedgerPanelServlet servlet = ServletAccess.get(LedgerPanelServlet.class);
            return servlet.readDebitCreditType(positionOID);
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(this.context, e);
            // use NONE as fallback
            return DebitCreditType.NONE;
        }
    }


    /**
     * Outside the journal, the range is the overlap of the visible period with the month range of
     * the booking time level. Say the visible period is January to June and the time level covers
     * July to December. There is no overlap, so if the actual time level covers January to
     * December, the overlap January to June is used. The whole time-level range is used only when
     * the time level already is the actual one or the visible period misses the actual level too.
     */
    private MonthRange resolveMonthRange(ClarkAppFrameViewConfig viewConfig) {
        MonthRange monthRange;
        if (this.isJournalContext()) {
            monthRange = viewConfig.getLastSelectedMonthRange();
        } else {
            Period boEPeriod = this.getDimObjects().<PeriodDimObject>getObject(SummaKeys.Constants.Dimension.Periods).getPeriod();
            TimeLevelTreeDataNode timeLevelTreeDataNode = this.getTimeLevel();
            MonthRange timeLevelMonthRange = DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevelTreeDataNode);
            Period intersectedPeriod = boEPeriod.getInterSection(timeLevelMonthRange);
            if (intersectedPeriod == null) {
                TimeLevelTreeDataNode currentTimeLevel = DimensionAccess.getInstance().getActualTimeLevel();
                if (currentTimeLevel.equals(timeLevelTreeDataNode) ||
                        boEPeriod.getInterSection(currentTimeLevel.getTimeLevelMonthRange()) == null) {
                    monthRange = timeLevelMonthRange;
                } else {
                    monthRange = boEPeriod.getInterSection(DimensionAccess.getInstance().getActualTimeLevelMonthRange()).toMonthRange();
                }
            } else {
                monthRange = intersectedPeriod.toMonthRange();
            }
        }
        return monthRange;
    }

    private TreeDataNode createTreeNode(DefaultBEContainer container, NameData bookingName) {

        // The node is created with a fixed negative OID and the name UIName.DE("Buchung"); the
        // chosen booking name replaces its name data right after.
        NewBusinessEventTreeDataNode node = new NewBusinessEventTreeDataNode(-101L, UIName.DE("Buchung"), container.getBusinessEventType().getJavaClassName());
        node.setSymbol(Symbol.createCascadingSymbol(new Symbol[]{Symbol.BUSINESSEVENT_MANUAL, Symbol.SMALL_ADD_16}));
        // The container is attached under the key "defaultUserObject", which is how it travels
        // with the node into the tree.
        node.setUserObject("defaultUserObject", container);
        node.setNameData(bookingName);

        return node;
    }

    /**
     * Enablement and permission are evaluated separately. The action is enabled only when a
     * financial area is found, the dimension combination is legal, and the consolidatable is a
     * financial unit reference or a financial area reference. Permission also depends on the time
     * level, the partner item, the financial area, the booking rights and the default booking
     * valuation level.
     */
    private void updateAccessState() {
        IdentifiableView timeLevel = this.getDimObjects().<IdentifiableViewDimNode>getObject(SummaKeys.Constants.Dimension.TimeLevels).getIdentifiableView();
        Period visiblePeriod = this.getDimObjects().<PeriodDimObject>getObject(SummaKeys.Constants.Dimension.Periods).getPeriod();
        IdentifiableViewDimNode o = this.getDimObjects().getObject(SummaKeys.Constants.Dimension.Consolidatables);
        long financialAreaOID = DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().findFinancialAreaOID(o);
        FinancialAreaTreeDataNode financialArea = null;
        // Only OIDs above 1 are looked up; any other value leaves the financial area null, and the
        // action is then disabled without any permission check.
        if (financialAreaOID > 1) {
            financialArea = ConsolidatableElementClientUtil.getFinancialArea(financialAreaOID);
        }

        // -1 marks that there is no target partner item, which skips the partner-item permission
        // check below; only financial unit references set it.
        long targetPartnerItemOID = -1;
        if (o instanceof FinancialUnitReferenceTreeDataNode) {
            targetPartnerItemOID = ((FinancialUnitReferenceTreeDataNode) o).getTargetOID();
        }

        // Returning early here leaves the access-permitted state unchanged, because
        // setAccessPermitted is never reached.
        if (financialArea == null) {
            this.setEnabled(false);
            return;
        }
        boolean isolatedMode = this.getDimObjects().isIllegalCombination();
        if (isolatedMode || !((o instanceof FinancialUnitReferenceTreeDataNode) || (o instanceof FinancialAreaReferenceTreeDataNode))) {
            this.setEnabled(false);
        } else {
            this.setEnabled(true);
        }

        // zeitniveau + time dimension 
        Period timeLevelViewPeriod = DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevel);
        Period intersectionPeriod = visiblePeriod.getInterSection(timeLevelViewPeriod);
        // Uses the same fallback as resolveMonthRange, so permission is checked against the time
        // level whose months the booking would actually cover.
        if (intersectionPeriod == null) {
            TimeLevelTreeDataNode currentTimeLevel = DimensionAccess.getInstance().getActualTimeLevel();
            if (!(currentTimeLevel.equals(timeLevel) || visiblePeriod.getInterSection(currentTimeLevel.getTimeLevelMonthRange()) == null)) {
                timeLevel = DimensionAccess.getInstance().getActualTimeLevel();
            }
        }

        // The checks are joined with &&, so they short-circuit, and each one must pass for the
        // action to be permitted.
        boolean accessPermitted = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(timeLevel.getObjectID(), true))
            && (targetPartnerItemOID == -1 || com.calnolio.permission.SecurityManager.current().hasPermission(ConsolidatableElementClientUtil.getPermission(financialArea, targetPartnerItemOID, true, true)))
            && com.calnolio.permission.SecurityManager.current().hasPermission(ConsolidatableElementClientUtil.getPermission(financialArea, true, true))
            && com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES)
            && SummaPermissions.isValuationLevelAccessPermissionGranted(((ClarkAppFrameViewConfig) this.context.getAppFrameViewConfig()).getDefaultBookingValuationLevel(), true);

        this.setAccessPermitted(accessPermitted);
    }

    /**
     * Groups the rows of one block by partner item, transaction type and profit center OIDs.
     */
    private static class BookingKey {

        private long legalEntityPartnerOID;
        private long transactionTypeOID;
        private long profitCenterOID;

        BookingKey(long legalEntityPartnerOID, long transactionTypeOID, long profitCenterOID) {
            this.legalEntityPartnerOID = legalEntityPartnerOID;
            this.transactionTypeOID = transactionTypeOID;
            this.profitCenterOID = profitCenterOID;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BookingKey that = (BookingKey) o;
            return legalEntityPartnerOID == that.legalEntityPartnerOID &&
                transactionTypeOID == that.transactionTypeOID &&
                profitCenterOID == that.profitCenterOID;
        }

        @Override
        public int hashCode() {
            return Objects.hash(legalEntityPartnerOID, transactionTypeOID, profitCenterOID);
        }
    }
}
