/*
 * Computes quote-weighted consolidation values and adds them to an account value update map, as
 * one link in a chain of update enhancers. enhance picks one of three paths from the held Context:
 * a changed quote on one reference, changed valuation level groups, or the updates already in the
 * map grouped by profit center ancestors. Every path feeds applyQuoteUpdates, which takes source
 * values from a processor on the quoted target, quotes them, subtracts what a second processor
 * holds for the reference, and writes the difference. A RoundingErrorCalculator created per
 * enhance call collects entries and flushes them into the map at the end. The context's
 * consolidation saldo switch state selects the value sources throughout, and getNextEnhancer
 * resets it when the chain ends.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.database.accountvalue.database.AdditionalValueSourceDataMap;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.DefaultAccountSaldoSwitchEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.DefaultPositionSaldoSwitchEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.quoteconsolidation.QuoteChangeContext;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.quoteconsolidation.ValuationLevelGroupChangeContext;
import com.calnolio.summa.database.model.businessevent.transactiontype.CurrencyDifferenceTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationAccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Holds one Context for its whole life. enhance reads it to choose a path and the saldo switch
 * state, and getNextEnhancer may change that state.
 */
public class QuoteConsolidationUpdateEnhancer implements AVUpdateEnhancer {

    /**
     * Builds an enhancer for a changed quote on one reference. enhance takes the reference path
     * only if isApplicableQuoteChange accepts it; otherwise it falls back to grouping the map's
     * own updates.
     */
    public static QuoteConsolidationUpdateEnhancer createQuoteChangeEnhancer(OrganisationElementReference change) {
        return new QuoteConsolidationUpdateEnhancer(new QuoteChangeContext(change));
    }

    /**
     * Builds an enhancer that recomputes quoted values only for the given valuation level groups.
     * getNextEnhancer ends the chain after it.
     */
    public static QuoteConsolidationUpdateEnhancer createValuationLevelGroupChangeEnhancer(
            Set<ValuationLevelGroup> changedValuationLevelGroups) {
        return new QuoteConsolidationUpdateEnhancer(new ValuationLevelGroupChangeContext(changedValuationLevelGroups));
    }

    /**
     * Shared with every processor and saldo switch enhancer created here. Its saldo switch state
     * is read on each computation and set to DISABLED in getNextEnhancer.
     */
    private Context context;

    public QuoteConsolidationUpdateEnhancer(Context context) {
        this.context = context;
    }

    /**
     * The rounding calculator is created fresh on each call, so the errors recorded by the chosen
     * path belong only to this update map.
     */
    @Override
    public void enhance(AVUpdateMap avUpdate) {

        RoundingErrorCalculator roundingErrorCalculator = new RoundingErrorCalculator();

        // A quote change that is not applicable falls through to the final branch, not the
        // valuation level group branch, because the instanceof test there fails for it.
        if (context instanceof QuoteChangeContext &&
                isApplicableQuoteChange((QuoteChangeContext) context)) {
            enhanceForReference(((QuoteChangeContext) context).getQuoteChangeReference(), roundingErrorCalculator,
                    avUpdate);
        } else if (context instanceof ValuationLevelGroupChangeContext) {
            enhanceForValuationLevelGroups(((ValuationLevelGroupChangeContext) context).getChangedValuationLevelGroups(),
                    roundingErrorCalculator,
                    avUpdate);
        } else {
            // Generic path. Each grouped processor has accumulated the map's values for one
            // holder. Each quoted reference of that holder gets its own change processor, which is
            // reused across all combinations of the holder processor.
            Map<PostUpdateValueProcessorKey, PostUpdateValueProcessorData> processorDataByKey
                    = groupUpdatesByProcessor(avUpdate);

            for (PostUpdateValueProcessorData postUpdateValueProcessorData : processorDataByKey.values()) {
                QuotePostUpdateValuesProcessor processor = postUpdateValueProcessorData.getProcessor();
                BookableAccount account = processor.getAccount();
                TimeLevel timeLevel = processor.getTimeLevel();
                TransactionCurrency transactionCurrency = processor.getTransactionCurrency();
                Set<OrganisationElementReference> references = postUpdateValueProcessorData.getReferences();
                // groupUpdatesByProcessor sets references right after creating each entry, so for
                // maps it builds this guard only skips entries whose set was never assigned.
                if (references != null) {

                    for (OrganisationElementReference reference : references) {

                        QuotePostUpdateValuesProcessor changeProcessor = new QuotePostUpdateValuesProcessor(account,
                                timeLevel, reference, transactionCurrency, context);
                        // Each combination supplies the valuation level, partner item and display
                        // currency for one applyQuoteUpdates call, with the holder processor as
                        // source and the change processor as target.
                        Iterator<QuotePostUpdateValuesProcessor.UpdateCombination> it = processor.getCombinations();
                        while (it.hasNext()) {
                            QuotePostUpdateValuesProcessor.UpdateCombination combination = it.next();
                            applyQuoteUpdates(account, timeLevel, reference, combination.getLevel(),
                                    combination.getItem(), transactionCurrency, combination.getCurrency(),
                                    processor, changeProcessor, roundingErrorCalculator, avUpdate);
                        }
                    }
                }
            }
        }
        // Runs after whichever path was taken, so the amounts recorded in addEntryWithCarryForward
        // become entries of avUpdate.
        roundingErrorCalculator.addRoundingErrorEntries(avUpdate);
    }

    /**
     * Ends the chain after a saldo switch pass or a valuation level group change, and disables the
     * switch state in the shared context. Otherwise it continues with an account or a position
     * saldo switch enhancer, chosen by context.isEnabled(), and both share this context.
     */
    @Override
    public AVUpdateEnhancer getNextEnhancer() {
        if (context.isConsolidationSaldoSwitchState() || context instanceof ValuationLevelGroupChangeContext) {
            context.setConsolidationSaldoSwitchState(ConsolidationSaldoSwitchState.DISABLED);
            return null;
        } else {
            if (context.isEnabled()) {
                return new DefaultAccountSaldoSwitchEnhancer(context);
            } else {
                return new DefaultPositionSaldoSwitchEnhancer(context);
            }
        }
    }

    /**
     * Every quote change outside the consolidation saldo switch state is accepted. Inside that
     * state, only references to a consolidation accounting area qualify.
     */
    private boolean isApplicableQuoteChange(QuoteChangeContext quoteChange) {
        boolean isConsolidationReference = quoteChange.getQuoteChangeReference()
                instanceof ConsolidationAccountingAreaReference;
        return !quoteChange.isConsolidationSaldoSwitchState() || isConsolidationReference;
    }

    /**
     * Builds one processor per key of time level, holder, account and transaction currency. The
     * holders are the profit center of each eligible update and each of its value parents that has
     * quoted references, so one update can feed several processors, one per qualifying ancestor.
     */
    @SuppressWarnings("MethodWithMultipleLoops")
    private Map<PostUpdateValueProcessorKey, PostUpdateValueProcessorData> groupUpdatesByProcessor(
            AVUpdateMap avUpdate) {
        Map<PostUpdateValueProcessorKey, PostUpdateValueProcessorData> processorDataByKey =
                new HashMap<PostUpdateValueProcessorKey, PostUpdateValueProcessorData>();

        boolean consolidationSaldoSwitchState = context.isConsolidationSaldoSwitchState();
        for (AccountValueUpdate accountValueUpdate : avUpdate.getUpdates()) {
            BookableAccount account = accountValueUpdate.getValueHolder();
            // && binds tighter than ||. Outside the switch state every update passes; inside it,
            // only profit center updates whose financial area is a ConsolidationAccountingArea
            // pass.
            if (!consolidationSaldoSwitchState || accountValueUpdate.isProfitCenterUpdate() &&
                    accountValueUpdate.getProfitCenter().getFinancialArea() instanceof ConsolidationAccountingArea) {
                FinancialValueHolder processorHolder = accountValueUpdate.getProfitCenter();
                TimeLevel timeLevel = accountValueUpdate.getTimeLevel();
                TransactionCurrency transactionCurrency = accountValueUpdate.getTransactionCurrency();
                // walk up the value parent chain of the profit center
                while (processorHolder != null) {
                    // Each holder on the chain is cast to QuoteDependentReferenceTarget, so the
                    // chain must consist of such targets or the cast throws ClassCastException.
                    Set<OrganisationElementReference> references =
                            context.getQuotedConsolidationReferenceCache()
                                    .getQuotedConsolidationReferences((QuoteDependentReferenceTarget) processorHolder);

                    // Holders without quoted references get no processor, but the walk still
                    // continues to their parents.
                    if (!references.isEmpty()) {
                        PostUpdateValueProcessorKey key = new PostUpdateValueProcessorKey(timeLevel, processorHolder,
                                account, transactionCurrency);
                        PostUpdateValueProcessorData data = processorDataByKey.get(key);
                        if (data == null) {
                            data = new PostUpdateValueProcessorData(new QuotePostUpdateValuesProcessor(account,
                                    timeLevel, processorHolder, transactionCurrency, context));
                            processorDataByKey.put(key, data);
                        }

                        // Overwrites the stored set on every hit for this key, so enhance iterates
                        // the set from the last update processed for that key.
                        data.setReferences(references);

                        // Adds this update's values to the holder's processor. The same update is
                        // accumulated once for each ancestor key it reaches.
                        data.getProcessor().accumulate(accountValueUpdate, avUpdate, references);
                    }

                    // The walk stops at the top of the chain, where getValueParent returns null.
                    processorHolder = processorHolder.getValueParent();
                }
            }
        }

        return processorDataByKey;
    }

    /**
     * Full recomputation for one changed reference. It revisits every booked account, limited to
     * position saldo switch accounts in the switch state, and each journal in the target's
     * financial area, across all delta valuation levels and all valuation level groups. This
     * recomputes every stored quoted value of the reference against the current quote, not only
     * the values touched by avUpdate.
     */
    private void enhanceForReference(OrganisationElementReference reference,
            RoundingErrorCalculator roundingErrorCalculator, AVUpdateMap avUpdate) {
        QuoteDependentReferenceTarget target = reference.getTarget();
        FinancialArea financialArea = target.getFinancialArea();

        // Delta levels and groups are fetched once, outside the account loop, and reused for every
        // account.
        Set<ValuationLevelDelta> valuationLevelsDelta = SummaRoot.current().getValuationLevelModel()
                .getAllDeltaValuationLevels();
        Set<ValuationLevelGroup> allValuationLevelGroups = SummaRoot.current().getValuationLevelModel()
                .getAllValuationLevelGroups();

        boolean consolidationSaldoSwitchState = context.isConsolidationSaldoSwitchState();

        for (Account account : SummaRoot.current().getValueStorage().getBookedDimensionUsage().getBookedAccounts()) {
            // In the switch state, only accounts that the ledger saldo switch handler marks as
            // position saldo switch accounts are recomputed.
            if (consolidationSaldoSwitchState &&
                    !LedgerSaldoSwitchHandler.getInstance().isPositionSaldoSwitchAccount(account)) {
                continue;
            }
            // Transaction currencies are looked up once per account and area and reused for each
            // matching journal.
            Set<TransactionCurrency> transactionCurrencies = context.bookedTransactionCurrencies(account,
                    financialArea);
            Iterator<Journal> journalIter = context.bookedJournals(account);
            while (journalIter.hasNext()) {
                Journal journal = journalIter.next();
                // Journals in other financial areas are skipped, so only the target's area
                // contributes time levels.
                if (!journal.getFinancialArea().equals(financialArea)) {
                    continue;
                }
                for (TransactionCurrency transactionCurrency : transactionCurrencies) {

                    Set<DisplayCurrency> displayCurrencies = new HashSet<DisplayCurrency>();
                    // A technical transaction currency is processed under a single null display
                    // currency. Otherwise the set holds the area's active conversion targets plus
                    // the currency's own display currency, and the HashSet drops that one if it is
                    // already among them.
                    if (transactionCurrency.isTechnicalTransactionCurrency()) {
                        displayCurrencies.add(((DisplayCurrency) null));
                    } else {
                        displayCurrencies.addAll(financialArea.getCurrencySupport()
                                .getDisplayCurrenciesExcludingInactiveCurrencyConversions(transactionCurrency));
                        displayCurrencies.add(transactionCurrency.getDisplayCurrency());
                    }

                    TimeLevel timeLevel = journal.getTimeLevel();
                    // One processor pair per journal and currency. The first reads source values
                    // on the quoted target; the second reads and tracks values stored under the
                    // reference. Both are shared by all partner items, display currencies and
                    // valuation levels below.
                    QuotePostUpdateValuesProcessor quotedConsoAreaProcessor =
                            new QuotePostUpdateValuesProcessor(
                                    (BookableAccount) account, timeLevel, target, transactionCurrency, context);
                    QuotePostUpdateValuesProcessor quoteProcessor =
                            new QuotePostUpdateValuesProcessor(
                                    (BookableAccount) account, timeLevel, reference, transactionCurrency, context);
                    // Partner items are looked up per account, journal time level and area.
                    for (LegalEntityPartnerItem partnerItem : context.bookedLegalEntityPartnerItems(account,
                            timeLevel, financialArea)) {
                        for (DisplayCurrency displayCurrency : displayCurrencies) {
                            // Only the delta levels in this loop make isDelta true in
                            // applyQuoteUpdates and so trigger its currency difference step.
                            for (ValuationLevelDelta valuationLevel : valuationLevelsDelta) {
                                applyQuoteUpdates(
                                        (BookableAccount) account, timeLevel,
                                        reference, valuationLevel, partnerItem, transactionCurrency, displayCurrency,
                                        quotedConsoAreaProcessor, quoteProcessor, roundingErrorCalculator, avUpdate);
                            }
                            for (ValuationLevelGroup valuationLevelGroup : allValuationLevelGroups) {
                                applyQuoteUpdates(
                                        (BookableAccount) account, timeLevel,
                                        reference, valuationLevelGroup, partnerItem, transactionCurrency, displayCurrency,
                                        quotedConsoAreaProcessor, quoteProcessor, roundingErrorCalculator, avUpdate);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes quoted values for every quoted reference, but only for the changed valuation
     * level groups. No delta level is passed, so the currency difference step in applyQuoteUpdates
     * never runs on this path.
     */
    private void enhanceForValuationLevelGroups(final Set<ValuationLevelGroup> changedValuationLevelGroups,
            RoundingErrorCalculator roundingErrorCalculator,
            AVUpdateMap avUpdate) {
        // The references are collected into a set once, because the inner loop iterates them for
        // every journal of every account.
        Set<OrganisationElementReference> references = IteratorUtil.buildSet(SummaRoot.current()
                .getOrganisationElementFacade().getAllQuotedOrganisationElementReferences());

        // Every account from AccountUtil.getAllAccounts is cast to BookableAccount, so the
        // iterator must yield only bookable accounts.
        for (Iterator<?> accountIter = AccountUtil.getAllAccounts(); accountIter.hasNext();) {
            BookableAccount account = (BookableAccount) accountIter.next();

            Iterator<Journal> journalIter = account.getBookedJournals();
            while (journalIter.hasNext()) {
                Journal journal = journalIter.next();

                for (OrganisationElementReference reference : references) {
                    QuoteDependentReferenceTarget target = reference.getTarget();
                    FinancialArea financialArea = target.getFinancialArea();
                    // A reference is processed for a journal only when its target lies in that
                    // journal's financial area.
                    if (!journal.getFinancialArea().equals(financialArea)) {
                        continue;
                    }

                    TimeLevel timeLevel = journal.getTimeLevel();
                    // Unlike the reference path, currencies here come directly from the value
                    // storage per journal and reference, with the third argument true, and
                    // accounts are not filtered by position saldo switch.
                    Set<TransactionCurrency> transactionCurrencies =
                            LNValueStorage.current().getBookedDimensionUsage()
                                    .getBookedTransactionCurrencies(account, financialArea, true);

                    for (TransactionCurrency transactionCurrency : transactionCurrencies) {
                        // Display currencies come from the target's currency support here, not
                        // from the area's.
                        Set<DisplayCurrency> displayCurrencies = new HashSet<DisplayCurrency>();
                        if (transactionCurrency.isTechnicalTransactionCurrency()) {
                            displayCurrencies.add(((DisplayCurrency) null));
                        } else {
                            displayCurrencies.addAll(target.getCurrencySupport()
                                    .getDisplayCurrenciesExcludingInactiveCurrencyConversions(transactionCurrency));
                            displayCurrencies.add(transactionCurrency.getDisplayCurrency());
                        }

                        // As on the reference path, there is one processor pair per journal,
                        // reference and currency, shared by all loops beneath.
                        QuotePostUpdateValuesProcessor quotedConsoAreaProcessor =
                                new QuotePostUpdateValuesProcessor(
                                        account, timeLevel, target, transactionCurrency, context);
                        QuotePostUpdateValuesProcessor quoteProcessor =
                                new QuotePostUpdateValuesProcessor(
                                        account, timeLevel, reference, transactionCurrency, context);
                        for (LegalEntityPartnerItem partnerItem : account.getBookedLegalEntityPartnerItems(timeLevel,
                                financialArea)) {
                            for (DisplayCurrency displayCurrency : displayCurrencies) {
                                for (ValuationLevelGroup valuationLevel : changedValuationLevelGroups) {
                                    applyQuoteUpdates(
                                            account, timeLevel, reference,
                                            valuationLevel, partnerItem, transactionCurrency, displayCurrency,
                                            quotedConsoAreaProcessor, quoteProcessor,
                                            roundingErrorCalculator, avUpdate);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Core computation for one account, time level, reference, valuation level, partner item and
     * currency pair. For each transaction group, offset and transaction type it writes the
     * difference between the quoted source value and what is already stored for the reference. It
     * then books the group's rounding drift and, for delta levels, the period-end currency
     * difference. Entries go to mainUpdate and, for sub-ledger accounts, also to the
     * carried-forward update.
     */
    @SuppressWarnings("MethodWithTooManyParameters")
    private void applyQuoteUpdates(BookableAccount account, TimeLevel timeLevel, OrganisationElementReference reference,
            ValuationLevel valuationLevel, LegalEntityPartnerItem partnerItem, TransactionCurrency transactionCurrency,
            DisplayCurrency displayCurrency, QuotePostUpdateValuesProcessor quotedConsoAreaProcessor,
            QuotePostUpdateValuesProcessor quoteProcessor, RoundingErrorCalculator roundingErrorCalculator,
            AVUpdateMap avUpdate) {
        // The quote is read once per call, and every value below is scaled by it.
        double quote = reference.getQuoteSupport().getQuote();

        List<TransactionGroup> transactionGroups = account.getTransactionCategory().getTransactionGroups();
        AccountValueUpdate mainUpdate = avUpdate.getOrCreateUpdate(account, reference, timeLevel,
                valuationLevel, transactionCurrency);
        boolean cfAccount = account.isSubLedger();
        // Only sub-ledger accounts get a carried-forward update, on their general ledger
        // carried-forward account. For other accounts cfUpdate stays null and
        // addEntryWithCarryForward skips the mirroring.
        AccountValueUpdate cfUpdate = cfAccount ? avUpdate.getOrCreateUpdate(
                account.getGeneralLedgerCarriedForwardAccount(), reference,
                timeLevel, valuationLevel, transactionCurrency) : null;

        boolean isDelta = valuationLevel instanceof ValuationLevelDelta;

        boolean consolidationSaldoSwitchState = this.context.isConsolidationSaldoSwitchState();
        // Outside the switch state, source values are read with a null value source and results
        // are written as QUOTE. Inside it, CONSOLIDATION_SALDO_SWITCH values are quoted into
        // QUOTED_CONSOLIDATION_SALDO_SWITCH.
        ValueSource sourceValueSource = consolidationSaldoSwitchState ? ValueSource.CONSOLIDATION_SALDO_SWITCH : null;
        ValueSource targetValueSource = consolidationSaldoSwitchState ? ValueSource.QUOTED_CONSOLIDATION_SALDO_SWITCH
                : ValueSource.QUOTE;

        for (TransactionGroup transactionGroup : transactionGroups) {
            // A fresh helper per transaction group keeps the values of different groups apart.
            ConsolidationValuesHelper valuesHelper = new ConsolidationValuesHelper();
            List<TransactionType> transactionTypes = context.getDimensionsCache().getSortedTransactionTypes(transactionGroup);
            for (TransactionType transactionType : transactionTypes) {
                valuesHelper.addSourceValues(transactionType,
                        quotedConsoAreaProcessor.getValues(valuationLevel, partnerItem, displayCurrency, transactionType,
                                sourceValueSource), sourceValueSource);
                valuesHelper.addTargetValues(transactionType,
                        quoteProcessor.getValues(valuationLevel, partnerItem, displayCurrency, transactionType,
                                targetValueSource), targetValueSource);
                // Outside the switch state the previously stored group adjustments are loaded as
                // well, so they can be reversed below.
                if (!consolidationSaldoSwitchState) {
                    valuesHelper.addTargetValues(transactionType,
                            quoteProcessor.getValues(valuationLevel, partnerItem, displayCurrency, transactionType,
                                    ValueSource.QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT),
                            ValueSource.QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT);

                }
            }

            Set<TransactionType> transactionTypesWithValues = valuesHelper.getTransactionTypesWithValues();
            // Both sums are declared outside the offset loop, so they accumulate across all
            // offsets of the group.
            long sumCurrency = 0;
            long sumConso = 0;
            for (int offset = valuesHelper.getStartOffset(); offset < valuesHelper.getEndOffset(); offset++) {
                for (TransactionType transactionType : transactionTypesWithValues) {
                    long sourceValue = valuesHelper.getSourceValue(transactionType, offset, sourceValueSource);
                    // Example outside the switch state: quote 0.6, source 1000 and nothing stored
                    // give computed 600 and quotedValue 600 - 0 - 1000 = -400. In the switch state
                    // the same numbers give 600.
                    long computedValue = MathUtil.round(quote * sourceValue);
                    long quotedValue = computedValue - valuesHelper.getTargetValue(transactionType, offset, targetValueSource);
                    // Outside the switch state the unquoted source value is subtracted too, so the
                    // written difference excludes the source amount itself.
                    if (!consolidationSaldoSwitchState) {
                        quotedValue -= sourceValue;
                    }

                    // reverse the previously stored QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT values
                    if (!consolidationSaldoSwitchState) {
                        // A non-zero stored adjustment for this type and offset is written back
                        // negated, so adjustments from earlier runs are cleared before new ones
                        // are added.
                        long roundingDifferenceRemove = valuesHelper
                                .getTargetValue(transactionType, offset, ValueSource.QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT);
                        if (roundingDifferenceRemove != 0) {
                            addEntryWithCarryForward(offset, reference, valuationLevel, partnerItem, transactionCurrency,
                                    displayCurrency, quoteProcessor, roundingErrorCalculator, account, timeLevel,
                                    mainUpdate, cfUpdate, -roundingDifferenceRemove, transactionType,
                                    ValueSource.QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT);

                        }
                    }

                    if (quotedValue != 0) {
                        // Delta levels, and any level in the switch state, write the difference
                        // under the target source. Valuation level groups outside the switch state
                        // write it as a transaction type group adjustment, which the reversal
                        // above clears on the next run.
                        ValueSource targetSource = isDelta || consolidationSaldoSwitchState ? targetValueSource
                                : ValueSource.QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT;

                        addEntryWithCarryForward(offset, reference, valuationLevel, partnerItem, transactionCurrency,
                                displayCurrency, quoteProcessor, roundingErrorCalculator, account, timeLevel,
                                mainUpdate, cfUpdate, quotedValue, transactionType, targetSource);
                    }
                    // The sums pair the raw source values with the per-type rounded values, so
                    // their gap later measures the rounding lost by rounding each type separately.
                    sumCurrency += sourceValue;
                    sumConso += computedValue;
                }

                // in case we consider the rounding difference, we need to create an update by changing the highest difference
                if (!consolidationSaldoSwitchState) {
                    // Example: quote 0.4 and two types with source 1 each round to 0 each, so
                    // sumConso is 0, while round(0.4 * 2) = 1. The missing 1 is booked on the type
                    // with the highest difference.
                    long quotedValue = MathUtil.round(quote * sumCurrency) - sumConso;
                    if (quotedValue != 0) {
                        addEntryWithCarryForward(offset, reference, valuationLevel, partnerItem, transactionCurrency,
                                displayCurrency, quoteProcessor, roundingErrorCalculator, account, timeLevel,
                                mainUpdate, cfUpdate, quotedValue, valuesHelper.getHighestDiffValueTransactionType(offset, sourceValueSource),
                                ValueSource.QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT);
                        // Adding the correction to sumConso keeps it equal to the rounded
                        // cumulative total, so the next offset corrects only new drift and does
                        // not book this correction again.
                        sumConso += quotedValue;
                    }
                }

                // Runs for each offset after that offset's group entries, and only for delta
                // valuation levels.
                if (isDelta) {
                    applyCurrencyDifference(account, valuationLevel, partnerItem, displayCurrency, quotedConsoAreaProcessor,
                            quoteProcessor, quote, mainUpdate, transactionGroup, offset);
                }
            }
        }
    }

    /**
     * Books the group's currency difference transaction type for the account and, for a currency
     * difference account, again for its master account. Both bookings go into the same mainUpdate
     * through the same processors; they differ only in the account ID carried by the source data
     * map.
     */
    private void applyCurrencyDifference(Account account, ValuationLevel valuationLevel, LegalEntityPartnerItem partnerItem,
            DisplayCurrency displayCurrency, QuotePostUpdateValuesProcessor quotedConsoAreaProcessor,
            QuotePostUpdateValuesProcessor quoteProcessor, double quote, AccountValueUpdate mainUpdate,
            TransactionGroup transactionGroup, int offset) {
        CurrencyDifferenceTransactionType currencyDifferenceTransactionType = transactionGroup.getCurrencyDifferenceTT();
        applyCurrencyDifferenceToAccount(valuationLevel, partnerItem, displayCurrency, quotedConsoAreaProcessor,
                quoteProcessor, quote, mainUpdate, offset, currencyDifferenceTransactionType, account);
        // a currency difference account also applies the difference for its master account
        assert account instanceof BookableAccount : "BookableAccount class expected. Unknown class " +
                account.getClass();

        if (((BookableAccount) account).isCurrencyDifferenceAccount()) {
            Account masterAccount = ((BookableAccount) account).getCurrencyDifferenceMasterAccount();
            assert masterAccount != null : "snh: a currencyDifferenceAccount doesn't have a master account!";
            applyCurrencyDifferenceToAccount(valuationLevel, partnerItem, displayCurrency, quotedConsoAreaProcessor,
                    quoteProcessor, quote, mainUpdate, offset, currencyDifferenceTransactionType, masterAccount);
        }
    }

    /**
     * Wraps the account's object ID in an AdditionalValueSourceDataMap, so the period-end values
     * read and written below carry that account's ID.
     */
    private void applyCurrencyDifferenceToAccount(ValuationLevel valuationLevel, LegalEntityPartnerItem partnerItem,
            DisplayCurrency displayCurrency, QuotePostUpdateValuesProcessor quotedConsoAreaProcessor,
            QuotePostUpdateValuesProcessor quoteProcessor, double quote, AccountValueUpdate mainUpdate, int offset,
            TransactionType currencyDifferenceTransactionType, Account account) {
        AdditionalValueSourceDataMap sourceDataMap = new AdditionalValueSourceDataMap(account.getObjectID());
        applyPeriodEndDifference(valuationLevel, partnerItem, displayCurrency, quotedConsoAreaProcessor, quoteProcessor,
                quote, mainUpdate, offset, sourceDataMap,
                currencyDifferenceTransactionType);
    }

    /**
     * Quotes the sum of PERIOD_END and the carried-forward period-end saldo on the quoted target,
     * then subtracts the QUOTED_PERIOD_END already stored for the reference, all at one offset.
     * Example: quote 0.4, period end 1 and carried-forward saldo 1 give round(0.8) = 1, where
     * rounding each part would give 0 + 0.
     */
    private void applyPeriodEndDifference(ValuationLevel valuationLevel, LegalEntityPartnerItem partnerItem,
            DisplayCurrency displayCurrency, QuotePostUpdateValuesProcessor quotedConsoAreaProcessor,
            QuotePostUpdateValuesProcessor quoteProcessor, double quote, AccountValueUpdate mainUpdate, int offset,
            AdditionalValueSourceDataMap sourceDataMap,
            TransactionType currencyDifferenceTransactionType) {
        // note that rounding has to be done in here. Calculate on sum rather than to compute a sum of calculated values
        long quotedValue =
                MathUtil.round(quote *
                        (quotedConsoAreaProcessor.getValues(valuationLevel, partnerItem,
                                displayCurrency, currencyDifferenceTransactionType,
                                ValueSource.PERIOD_END, sourceDataMap).getValue(offset) +
                                quotedConsoAreaProcessor.getValues(valuationLevel, partnerItem,
                                        displayCurrency, currencyDifferenceTransactionType,
                                        ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO, sourceDataMap)
                                        .getValue(offset)))
                        - quoteProcessor.getValues(valuationLevel, partnerItem,
                        displayCurrency, currencyDifferenceTransactionType, ValueSource.QUOTED_PERIOD_END,
                        sourceDataMap).getValue(offset);

        // Only a non-zero difference is written, with the same data map it was read with, to both
        // mainUpdate and the quote processor.
        if (quotedValue != 0) {
            addEntryAndNotify(offset, valuationLevel, partnerItem, displayCurrency, quoteProcessor, mainUpdate,
                    quotedValue, currencyDifferenceTransactionType, ValueSource.QUOTED_PERIOD_END,
                    sourceDataMap);
        }
    }

    /**
     * Writes one quoted amount. It records the amount with the rounding calculator when the profit
     * center is a financial area reference, adds it to the main update and change processor, and
     * for sub-ledger accounts mirrors it as QUOTED_CARRY_FORWARD.
     */
    @SuppressWarnings( { "MethodWithTooManyParameters", "ObjectEquality" })
    private void addEntryWithCarryForward(int offset, FinancialValueHolder profitCenter, ValuationLevel valuationLevel,
            LegalEntityPartnerItem partnerItem, TransactionCurrency transactionCurrency, DisplayCurrency displayCurrency,
            QuotePostUpdateValuesProcessor changeProcessor, RoundingErrorCalculator roundingErrorCalculator,
            BookableAccount account, TimeLevel timeLevel, AccountValueUpdate mainUpdate, AccountValueUpdate cfUpdate,
            long quotedValue, TransactionType transactionType, ValueSource targetSource) {

        // Every amount written for a financial area reference reaches the calculator, whether it
        // is a per-type difference, a reversal or a group correction.
        if (profitCenter instanceof FinancialAreaReference) {
            roundingErrorCalculator.recordRoundingError(account, (FinancialAreaReference) profitCenter,
                    timeLevel, valuationLevel, transactionCurrency, displayCurrency, offset, quotedValue);
        }

        // No source data map is used here, unlike on the period-end path.
        addEntryAndNotify(offset, valuationLevel, partnerItem, displayCurrency, changeProcessor, mainUpdate, quotedValue,
                transactionType, targetSource, null);

        if (cfUpdate != null) {
            FinancialPositionModel positionModel = account.getPositionModel();
            assert positionModel instanceof SubLedger : "snh: there is a carry forward update for non subLedger account " +
                    account;

            // The original partner is kept only if the sub-ledger's carried-forward configuration
            // asks for it; otherwise the default legal entity partner is used.
            LegalEntityPartnerItem originalPartnerItemIfConfigured = ((SubLedger) positionModel)
                    .getGeneralLedgerCarriedForwardConfiguration()
                    .useOriginalPartner() ? partnerItem : SummaRoot.current().getLegalEntityPartnerFacade()
                    .getDefaultLegalEntityPartner();

            boolean useOriginalTransactionType = account.usesOriginalTransactionTypeForGeneralLedgerCarriedForward();
            // In the same way, either the original transaction type is kept or the account's
            // configured carried-forward type is used.
            TransactionType positionTransactionType = useOriginalTransactionType ? transactionType :
                    account.getGeneralLedgerCarriedForwardAccountTransactionType();
            // The carried-forward entry goes only into cfUpdate; the change processor is not told
            // about it, unlike in addEntryAndNotify.
            cfUpdate.addEntry(offset, displayCurrency, positionTransactionType, originalPartnerItemIfConfigured, quotedValue,
                    ValueSource.QUOTED_CARRY_FORWARD);
        }
    }

    /**
     * Writes the amount to the update and records the same amount on the change processor, so the
     * processor's tracked values stay in step with the update's entries while it is reused across
     * later calls.
     */
    private void addEntryAndNotify(int offset, ValuationLevel valuationLevel, LegalEntityPartnerItem partnerItem,
            DisplayCurrency displayCurrency, QuotePostUpdateValuesProcessor changeProcessor, AccountValueUpdate update,
            long quotedValue, TransactionType transactionType, ValueSource targetSource,
            @Nullable AdditionalValueSourceDataMap sourceDataMap) {
        update.addEntry(offset, displayCurrency, transactionType, partnerItem, quotedValue, targetSource, sourceDataMap);
        changeProcessor.addValue(valuationLevel, transactionType, partnerItem, displayCurrency, offset, quotedValue,
                targetSource, sourceDataMap);
    }


    /**
     * Map key for groupUpdatesByProcessor. Equality and hashing cover all four fields, and any of
     * them may be null.
     */
    private static class PostUpdateValueProcessorKey {
        private final TimeLevel timeLevel;
        private final FinancialValueHolder holder;
        private final Account account;
        private final TransactionCurrency currency;

        private PostUpdateValueProcessorKey(TimeLevel timeLevel, FinancialValueHolder holder, Account account,
                                            TransactionCurrency currency) {
            this.timeLevel = timeLevel;
            this.holder = holder;
            this.account = account;
            this.currency = currency;
        }

        /**
         * Compares the fields one by one; a null field matches only another null field.
         */
        @SuppressWarnings( { "RedundantIfStatement" })
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PostUpdateValueProcessorKey)) return false;

            PostUpdateValueProcessorKey that = (PostUpdateValueProcessorKey) o;

            if (account != null ? !account.equals(that.account) : that.account != null) return false;
            if (holder != null ? !holder.equals(that.holder) : that.holder != null) return false;
            if (timeLevel != null ? !timeLevel.equals(that.timeLevel) : that.timeLevel != null) return false;
            if (currency != null ? !currency.equals(that.currency) : that.currency != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses a 31-multiplier hash over the same four fields that equals compares, with null
            // counting as 0, so equal keys hash alike.
            int result = timeLevel != null ? timeLevel.hashCode() : 0;
            result = 31 * result + (holder != null ? holder.hashCode() : 0);
            result = 31 * result + (account != null ? account.hashCode() : 0);
            result = 31 * result + (currency != null ? currency.hashCode() : 0);
            return result;
        }
    }

    /**
     * Pairs a holder's processor with the quoted references found for that holder. The processor
     * is fixed at construction; the references are set afterwards and stay null until then.
     */
    private static class PostUpdateValueProcessorData {
        private final QuotePostUpdateValuesProcessor processor;
        private Set<OrganisationElementReference> references;

        private PostUpdateValueProcessorData(QuotePostUpdateValuesProcessor processor) {
            this.processor = processor;
        }

        public Set<OrganisationElementReference> getReferences() {
            return references;
        }

        QuotePostUpdateValuesProcessor getProcessor() {
            return processor;
        }

        public void setReferences(Set<OrganisationElementReference> references) {
            this.references = references;
        }
    }
}
