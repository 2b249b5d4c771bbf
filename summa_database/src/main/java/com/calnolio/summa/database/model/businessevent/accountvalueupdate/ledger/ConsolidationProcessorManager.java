/*
 * Builds and orders the consolidation saldo-switch processors for one account-value update run.
 * Each general-ledger update is routed through the consolidation helper in the context to the
 * parent positions with activated consolidation and to the consolidation groups relevant there,
 * with one processor per debit switch account, group and time level kept in a shared map.
 * Depending on the factory used, further processors are registered without values for given debit
 * positions, for all debit positions, or for the groups of changed holders. Each processor is
 * created with a reference to this manager; sumReferenceBalances and updateValue turn balances
 * into quoted per-reference updates and feed them to the processors of the affected groups, and
 * getSortedProcessors hands them out bottom up.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AccountValueUpdate;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ProcessorKey;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.quoteconsolidation.ValuationLevelGroupChangeContext;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class ConsolidationProcessorManager extends ProcessorManager {
    /**
     * Keyed by debit switch account, group and time level, so each such combination has at most
     * one processor; the credit account is not part of the key.
     */
    private final Map<ProcessorKey, SaldoSwitchProcessor> processors;
    /**
     * Built lazily by getSortedProcessors and not rebuilt afterwards, so it holds the processors
     * that existed at its first call.
     */
    private List<SaldoSwitchProcessor> sortedProcessors;

    private final LedgerSaldoSwitchHandler saldoSwitchHandler;
    /**
     * All debit saldo-switch positions known to the handler; applyUpdate uses it to decide whether
     * a cached update counts as debit or credit.
     */
    private final Set<FinancialPosition> debitPositions;
    private final AVUpdateEnhancer.Context context;


    /**
     * Each factory picks its constructor by the static type of the context, so passing a subclass
     * context here still runs only the general constructor, without any extra registration.
     */
    static ConsolidationProcessorManager create(final AVUpdateMap generalLedgerAccountUpdates,
                                               final AVUpdateEnhancer.Context context) {
        return new ConsolidationProcessorManager(generalLedgerAccountUpdates, context);
    }

    static ConsolidationProcessorManager createForHierarchy(final AVUpdateMap generalLedgerAccountUpdates,
                                                           final ConsolidationHierarchyRecalculationContext context) {
        return new ConsolidationProcessorManager(generalLedgerAccountUpdates, context);
    }

    static ConsolidationProcessorManager createForRecalculation(final AVUpdateMap generalLedgerAccountUpdates,
                                                                final SaldoSwitchRecalculationContext context) {
        return new ConsolidationProcessorManager(generalLedgerAccountUpdates, context);
    }

    static ConsolidationProcessorManager createForGroupChange(final AVUpdateMap generalLedgerAccountUpdates,
                                                              final ValuationLevelGroupChangeContext context) {
        return new ConsolidationProcessorManager(generalLedgerAccountUpdates, context);
    }

    /**
     * Runs first in every constructor; the specialised constructors add their registrations only
     * after all updates have been distributed.
     */
    private ConsolidationProcessorManager(@NotNull final AVUpdateMap generalLedgerAccountUpdates,
                                         final AVUpdateEnhancer.Context context) {
        this.processors = new HashMap<>();
        this.saldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();
        this.debitPositions = saldoSwitchHandler.getAllDebitSaldoSwitchPositions();
        // Must be assigned before distributeUpdates, which reads the consolidation helper from the
        // context.
        this.context = context;
        distributeUpdates(generalLedgerAccountUpdates);
    }

    /**
     * This constructor expects a {@link AVUpdateMap} with all value updates in the database
     * and collects all to be processed consolidation processors.
     *
     * @param generalLedgerAccountUpdates The updates that need to be applied.
     * @param context                     The additional information about the consolidation calculation.
     *                                    The {@link SaldoSwitchRecalculationContext#getPositions()} are assumed
     *                                    to be debit saldo switch positions!
     */
    private ConsolidationProcessorManager(final AVUpdateMap generalLedgerAccountUpdates,
                                          final SaldoSwitchRecalculationContext context) {
        // The cast selects the general constructor; without it the call would resolve to this same
        // overload again.
        this(generalLedgerAccountUpdates, ((AVUpdateEnhancer.Context) context));

        // Creates empty processors for every dependent parent position of the given positions, so
        // they take part in the run even if no update reached them.
        registerDebitPositions(context.getPositions());
    }

    /**
     * This constructor assumes the same conditions as
     * {@link this#ConsolidationProcessorManager(AVUpdateMap, SaldoSwitchRecalculationContext)} but registers
     * all debit saldo switch positions.
     */
    private ConsolidationProcessorManager(final AVUpdateMap generalLedgerAccountUpdates,
                                          final ValuationLevelGroupChangeContext context) {
        this(generalLedgerAccountUpdates, ((AVUpdateEnhancer.Context) context));

        // Passes the handler's full set of debit positions, so every debit switch position gets
        // processors for all of its groups.
        registerDebitPositions(debitPositions);
    }


    /**
     * This constructor assumes the same conditions as
     * {@link this#ConsolidationProcessorManager(AVUpdateMap, SaldoSwitchRecalculationContext)}
     *
     * @param generalLedgerAccountUpdates The updates that need to be applied.
     * @param context                     The additional information about the consolidation calculation.
     *                                    The {@link ConsolidationHierarchyRecalculationContext#getHolders()} are
     *                                    assumed to be consolidation groups!
     */
    private ConsolidationProcessorManager(final AVUpdateMap generalLedgerAccountUpdates,
                                          final ConsolidationHierarchyRecalculationContext context) {
        this(generalLedgerAccountUpdates, ((AVUpdateEnhancer.Context) context));

        Set<FinancialValueHolder> holders = context.getHolders();

        // collect the consolidation groups of all holders
        Set<OrganisationGroup> groups = new HashSet<>();
        // A holder can belong to several consolidation groups; the set merges them so each group
        // is registered once.
        holders.forEach(holder -> groups.addAll(this.context.getConsolidationSaldoSwitchHelper().getConsolidationGroupsForFinancialValueHolder(holder)));

        // Only debit positions linked to these groups get processors, limiting the recalculation
        // to the hierarchy of the changed holders.
        registerGroups(groups);
    }

    /**
     * Sorting happens once; the caller gets a read-only view of the cached list.
     */
    Collection<SaldoSwitchProcessor> getSortedProcessors() {
        if (sortedProcessors == null) {
            sortedProcessors =  new ArrayList<>(processors.values());
            sortProcessors(sortedProcessors);
        }
        return Collections.unmodifiableCollection(sortedProcessors);
    }

    /**
     * During consolidation, the referencedBalances have two semantics.
     * If the {@link SaldoSwitchProcessor} has a Group this method needs to return the value for those references,
     * so the correct value is saved in the correct {@link ConsolidationSaldoSwitch}.
     * The same values belong to another {@link ConsolidationSaldoSwitch} of the leading Group of the
     * partner organisation element.
     *
     * @return the sum of the reference balances that belong to the group.
     *
     * @throws ClassCastException if financialValueHolder isn't a OrganisationGroup!
     */
    long sumReferenceBalances(int index, TransactionType type, ValuationLevel fv, @NotNull DisplayCurrency dc,
                              FinancialValueHolder financialValueHolder,
                              ConsolidationAccountingArea cAAoE,
                              LegalEntityPartnerItem legalEntityPartnerItem, long balance,
                              SaldoSwitchProcessor processor, BookableAccount sourceAccount) {
        // The assert runs only with assertions enabled; otherwise a holder that is not an
        // OrganisationGroup fails at the cast with ClassCastException.
        assert financialValueHolder instanceof OrganisationGroup
                : "ConsolidationProcessorManager snh: unexpected case " + financialValueHolder + " should be an OrganisationGroup!";
        OrganisationGroup group = (OrganisationGroup) financialValueHolder;

        // Each reference starts from the same balance; for quoted references the value already
        // booked under the quoted consolidation saldo-switch source is subtracted. Example:
        // balance 100, quoted reference A with 30 booked and unquoted reference B give 70 and 100;
        // if the group is a consolidation group of A only, the sum is 70.
        long sum = cAAoE.getReferences().stream().mapToLong(ref -> {
            long referenceBalance = balance;
            if (QuoteSupport.isQuoted(ref)) {
                referenceBalance -= processor.getBookedValue(type, fv, index, dc, legalEntityPartnerItem, ref,
                        ValueSource.QUOTED_CONSOLIDATION_SALDO_SWITCH, null, sourceAccount);
            }

            // A reference update is stored with the own group included whether or not this group
            // is responsible for the reference, so the partner group's processor also receives the
            // value.
            if (referenceBalance != 0) {
                // Store the update for the later calculation.
                addReferenceUpdate(ref, index, sourceAccount, fv, type, dc, true, legalEntityPartnerItem, referenceBalance, processor);
            }

            // If the group is responsible for the reference, return the balance, else return 0.
            return context.getConsolidationSaldoSwitchHelper().getConsolidationGroupsForFinancialValueHolder(ref).contains(group) ?
                    referenceBalance :
                    0;
        }).sum();

        return sum;
    }

    /**
     * Updates on consolidation area elements and updates in a technical transaction currency are
     * skipped entirely.
     */
    void distributeUpdates(AVUpdateMap generalLedgerAccountUpdates) {
        for (AccountValueUpdate update : generalLedgerAccountUpdates.getGeneralLedgerAccountUpdates()) {
            FinancialValueHolder financialValueHolder = update.getFinancialValueHolder();
            if (financialValueHolder instanceof ConsolidationAreaElement
                    || update.getTransactionCurrency().isTechnicalTransactionCurrency()) {
                continue;
            }
            Account valueHolder = update.getValueHolder();
            TimeLevel timeLevel = update.getTimeLevel();
            FinancialPosition parentPosition = valueHolder.getParentPosition();
            Set<FinancialPosition> directParentPositions = context.getConsolidationSaldoSwitchHelper()
                    .getDirectParentPositionsWithActivatedConso(parentPosition);
            // Processors are created for every dependent parent position so the whole hierarchy
            // takes part, but the update itself is cached only at direct parent positions.
            for (FinancialPosition position : context.getConsolidationSaldoSwitchHelper()
                    .getAllDependendParentPositionsWithActivatedConso(parentPosition)) {
                Set<OrganisationGroup> relevantGroups = context.getConsolidationSaldoSwitchHelper()
                        .getRelevantConsolidationGroupsForConsolidationSaldoSwitch(position, financialValueHolder);
                BookableAccount debitPositionSaldoSwitchAccount
                        = saldoSwitchHandler.getDebitPositionSaldoSwitchAccount(position);
                BookableAccount creditPositionSaldoSwitchAccount
                        = saldoSwitchHandler.getCreditPositionSaldoSwitchAccount(position);
                for (OrganisationGroup group : relevantGroups) {
                    // Called for each group even when the update is not applied, so the processor
                    // exists in the map for later sorting.
                    SaldoSwitchProcessor processor = getOrCreateProcessor(timeLevel, debitPositionSaldoSwitchAccount,
                            creditPositionSaldoSwitchAccount, group);
                    if (directParentPositions.contains(position)) {
                        applyUpdate(processor, position, update);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * This saves the value for the {@link OrganisationElementReference} by
     * way of a {@link AccountValueUpdate}.
     */
    @Override
    void updateValue(final int index, final ValuationLevel vl, final TransactionType tt, DisplayCurrency dc,
                     final LegalEntityPartnerItem partnerItem, final long value,
                     final SaldoSwitchProcessor processor,
                     final BookableAccount sourceAccount,
                     final FinancialValueHolder fvh) {
        // The accounting area is looked up for the source account's parent position and the
        // processor's holder, and its references receive the value.
        ConsolidationAccountingArea consAndGroupAccountingArea = saldoSwitchHandler
                .getConsolidationAccountingAreaOrNullFor(sourceAccount.getParentPosition(), processor.getFinancialValueHolder());

        // Own group excluded: the calling processor already holds this value, so only the other
        // groups' processors receive it.
        for (OrganisationElementReference ref : consAndGroupAccountingArea.getReferences()) {
            // Store the update for the later calculation.
            addReferenceUpdate(ref, index, sourceAccount, vl, tt, dc, false, partnerItem, value, processor);
        }
    }

    /**
     * The handler maps each debit position to the subset of the given groups that concern it; each
     * pair gets processors for all time levels.
     */
    private void registerGroups(Set<OrganisationGroup> groups) {
        Map<FinancialPosition, Set<OrganisationGroup>> relevantPositions
                = saldoSwitchHandler.retrieveDebitPositionsToConsolidationGroupsSubset(groups);
        relevantPositions.forEach(this::registerPositionGroups);
    }

    /**
     * The parameter shadows the field of the same name; the recalculation constructor passes the
     * context's positions here, the group-change constructor passes the field.
     */
    private void registerDebitPositions(final Set<FinancialPosition> debitPositions) {

        // take care to consider the complete depends on hierarchy
        debitPositions.forEach(debitPosition -> context.getConsolidationSaldoSwitchHelper()
                .getAllDependendParentPositionsWithActivatedConso(debitPosition)
                .forEach(p -> registerPositionGroups(p, saldoSwitchHandler.getConsolidationGroups(p))));

    }

    private void registerPositionGroups(FinancialPosition dependedDebitPosition, Set<OrganisationGroup> groups) {
        // One processor per group is created for each time level the model yields, without any
        // value being cached.
        SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false).forEachRemaining(
                tl -> {
                    BookableAccount debitPositionSaldoSwitchAccount
                            = saldoSwitchHandler.getDebitPositionSaldoSwitchAccount(dependedDebitPosition);
                    BookableAccount creditPositionSaldoSwitchAccount
                            = saldoSwitchHandler.getCreditPositionSaldoSwitchAccount(dependedDebitPosition);

                    groups.forEach(g -> getOrCreateProcessor(tl, debitPositionSaldoSwitchAccount,
                            creditPositionSaldoSwitchAccount, g));
                });
    }

    /**
     * Builds one update for the reference, valued as the source value times the reference's quote,
     * and feeds it to the processors of all groups relevant at the direct parent positions of the
     * source account.
     */
    private void addReferenceUpdate(OrganisationElementReference reference, final int index,
                                    final BookableAccount sourceAccount,
                                    final ValuationLevel vl, final TransactionType tt, final DisplayCurrency dc,
                                    final boolean includeOwnGroup /* specify if value for own group should be included or not*/,
                                    final LegalEntityPartnerItem partnerItem, final long value,
                                    final SaldoSwitchProcessor processor) {
        double quote = reference.getQuoteSupport().getQuote();
        TimeLevel sourceTimeLevel = processor.getTimeLevel();
        AccountValueUpdate referenceUpdate = new AccountValueUpdate(sourceAccount, reference, sourceTimeLevel, vl, dc.getTransactionCurrency());
        // The quoted value is rounded to a long by MathUtil.round; for example quote 0.5 and value
        // 200 give an entry of 100 at the given index.
        referenceUpdate.addEntry(index, dc, tt, partnerItem, MathUtil.round(quote * value));

        context.getConsolidationSaldoSwitchHelper().getDirectParentPositionsWithActivatedConso(sourceAccount.getParentPosition())
                .forEach(parentPosition -> {
                    Set<OrganisationGroup> relevantGroups = context.getConsolidationSaldoSwitchHelper()
                            .getRelevantConsolidationGroupsForConsolidationSaldoSwitch(parentPosition, reference);
                    BookableAccount debitPositionSaldoSwitchAccount
                            = saldoSwitchHandler.getDebitPositionSaldoSwitchAccount(parentPosition);
                    BookableAccount creditPositionSaldoSwitchAccount
                            = saldoSwitchHandler.getCreditPositionSaldoSwitchAccount(parentPosition);

                    relevantGroups.forEach(
                            g -> {
                                // Because getOrCreateProcessor returns the cached instance per
                                // key, this is the same object as the caller's processor when key
                                // fields match.
                                SaldoSwitchProcessor processor1 = getOrCreateProcessor(
                                        sourceTimeLevel,
                                        debitPositionSaldoSwitchAccount,
                                        creditPositionSaldoSwitchAccount, g);
                                // Identity comparison skips the caller's own processor unless
                                // includeOwnGroup is set, as it is from sumReferenceBalances but
                                // not from updateValue.
                                if (processor1 != processor || includeOwnGroup) {
                                    applyUpdate(processor1, parentPosition, referenceUpdate);
                                }
                            });
                });
    }

    private void applyUpdate(final SaldoSwitchProcessor processor,
                             final FinancialPosition financialPosition,
                             final AccountValueUpdate referenceUpdate) {
        // The side is chosen from the full debit-position set, not from the processor, so the same
        // update lands on the debit or credit side depending on the position it is applied to.
        processor.cacheValueUpdate(referenceUpdate,
                debitPositions.contains(financialPosition) ? SaldoSwitchInformationProviderCapable.DebitCreditType.DEBIT
                        : SaldoSwitchInformationProviderCapable.DebitCreditType.CREDIT);
    }

    private SaldoSwitchProcessor getOrCreateProcessor(TimeLevel timeLevel,
                                                      BookableAccount debit, BookableAccount credit,
                                                      OrganisationGroup group) {
        // The credit account is not part of the key, so it only matters when the processor is
        // first created.
        final ProcessorKey key = new ProcessorKey(debit, group, timeLevel);

        // Creating the processor passes this manager, which links the processor to this manager's
        // reference handling.
        return processors.computeIfAbsent(key, k ->
                SaldoSwitchProcessor.createConsolidationProcessor(debit, credit, group, timeLevel, context, this));
    }

    /**
     * First order the {@link SaldoSwitchProcessor} by the depth of {@link FinancialPosition}
     * of the debit position.
     * Second order by the depth of the consolidation group of the {@link FinancialValueHolder}.
     * Both orders are bottom up.
     */
    private void sortProcessors(List<SaldoSwitchProcessor> processors) {
        // Processors with deeper debit positions come first; ties are broken by putting deeper
        // consolidation groups first.
        processors.sort((p1, p2) -> {
            // Order bottom up! [vice versa compare]
            int comparison = compareDepth(p1, p2);
            if (comparison != 0) {
                return comparison;
            }

            // Order bottom up! [vice versa compare]
            FinancialValueHolder fvh1 = p1.getFinancialValueHolder();
            // works because for financialValueHolder only OrganisationGroups should be used
            // in the consolidation.
            assert fvh1 instanceof OrganisationGroup
                    : "unexpected case! ConsolidatinGroup for ConsolidationSaldoSwitch expected!";
            int depth1 = context.getConsolidationSaldoSwitchHelper().getConsolidationGroupDepth(fvh1);

            FinancialValueHolder fvh2 = p2.getFinancialValueHolder();
            assert fvh2 instanceof OrganisationGroup
                    : "unexpected case! ConsolidatinGroup for ConsolidationSaldoSwitch expected!";
            int depth2 = context.getConsolidationSaldoSwitchHelper().getConsolidationGroupDepth(fvh2);
            // Arguments are swapped so a larger group depth sorts earlier, e.g. depths 2 and 1 put
            // the depth-2 processor first.
            return Integer.compare(depth2, depth1);
        });
    }

    /**
     * Depth is the number of switch positions the cache returns for the debit position; a larger
     * set sorts earlier, e.g. sizes 3 and 1 give -2, placing the first processor ahead. Both sizes
     * are non-negative, so the subtraction cannot overflow.
     */
    private int compareDepth(SaldoSwitchProcessor p1, SaldoSwitchProcessor p2) {
        FinancialPosition pos1 = p1.getAccountByType(SaldoSwitchInformationProviderCapable.DebitCreditType.DEBIT).getParentPosition();
        FinancialPosition pos2 = p2.getAccountByType(SaldoSwitchInformationProviderCapable.DebitCreditType.DEBIT).getParentPosition();

        Set<FinancialPosition> positionDepth1 = context.getPositionDepthCache().getSwitchPositions(pos1);
        Set<FinancialPosition> positionDepth2 = context.getPositionDepthCache().getSwitchPositions(pos2);
        // Order bottom up! [vice versa compare]
        return positionDepth2.size() - positionDepth1.size();
    }
}
