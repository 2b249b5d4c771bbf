/*
 * Writes carry-forward split-up entries for a general ledger account, with one group per
 * sub-ledger and one entry per month within each group. For each sub-ledger OID listed on the
 * ledger, the values of the key's bottom-level children are read with that OID passed as
 * additional source data, then summed. The sums are keyed by the resolved sub-ledger object. The
 * rate-aware path fills each pair with base and transaction currency sums, while the plain path
 * fills only the base side. Each sub-ledger's entries carry a booking text naming that sub-ledger.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.accountvalue.database.AdditionalValueSourceDataMap;
import com.calnolio.summa.database.accountvalue.database.DatabaseValueHandler;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.CurrencyConversionMethodManager;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.container.splitup.SplitUpEntryParameter;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * Both entry methods leave the caller's key with the carry-forward value source group and the last
 * display currency used.
 */
final class SubLedgerCarryForwardSplitUp extends SplitUpEntryCreator {

    @Override
    void writeEntryWithRates(
            Account account,
            TimeLevel timeLevel,
            TransactionCurrency transactionCurrency,
            DisplayCurrency baseCurrency,
            SplitUpFacade splitUp,
            MutableValueKey mutableValueKey,
            Month[] period,
            int offset,
            VariableColumnsEntryBuilder.ValueSourceType valueSourceType,
            CurrencyConversionDetailsManager currencyConversionDetailsManager,
            CurrencyConversionMethodManager currencyConversionMethodManager,
            double[] rateBase,
            SplitUpEntryParameter.Builder entryParameter) {
        Map<FinancialPositionModel, VariableColumnsEntryBuilder.TechnicalValueArrayPair> entries
                = collectEntries(baseCurrency, transactionCurrency.getDisplayCurrency(), mutableValueKey);
        // The one shared builder has its booking text replaced for each sub-ledger before that
        // sub-ledger's months are written, so the text must be set inside this loop. The map is a
        // HashMap, so the order in which sub-ledgers are written is not fixed.
        entries.forEach((subLedger, pair) -> {
            entryParameter.setBookingText(carryForwardText(subLedger));
            // The column index is the period position plus offset. For offset 2 and a three-month
            // period, each sub-ledger writes entries at 2, 3 and 4.
            for (int i = 0; i < period.length; i++) {
                createSplitUpEntryForPeriod(
                        account,
                        timeLevel,
                        transactionCurrency,
                        baseCurrency,
                        splitUp,
                        period[i],
                        i + offset,
                        true,
                        pair.getFirst(),
                        pair.getSecond(),
                        currencyConversionDetailsManager,
                        currencyConversionMethodManager,
                        rateBase,
                        entryParameter
                );
            }
        });
    }

    @Override
    void writeEntry(
            Account account,
            TimeLevel timeLevel,
            TransactionCurrency transactionCurrency,
            DisplayCurrency baseCurrency,
            SplitUpFacade splitUp,
            MutableValueKey mutableValueKey,
            Month[] period,
            int offset,
            VariableColumnsEntryBuilder.ValueSourceType valueSourceType,
            SplitUpEntryParameter.Builder entryParameter) {
        // Only the base currency pass runs, so each pair has just its first slot set. That slot is
        // then passed for both sides, with null rate managers and rate base.
        Map<FinancialPositionModel, VariableColumnsEntryBuilder.TechnicalValueArrayPair> entries = new HashMap<>();
        mutableValueKey.setDisplayCurrency(baseCurrency);
        // For a position model that is not a general ledger, this adds nothing to the map, and no
        // entries are written.
        accumulateValues(mutableValueKey, entries, VariableColumnsEntryBuilder.TechnicalValueArrayPair::setFirst);
        entries.forEach((subLedger, pair) -> {
            entryParameter.setBookingText(carryForwardText(subLedger));
            for (int i = 0; i < period.length; i++) {
                createSplitUpEntryForPeriod(
                        account,
                        timeLevel,
                        transactionCurrency,
                        baseCurrency,
                        splitUp,
                        period[i],
                        i + offset,
                        true,
                        pair.getFirst(),
                        pair.getFirst(),
                        null,
                        null,
                        null,
                        entryParameter
                );
            }
        });
    }

    /**
     * Both passes share one map so that each sub-ledger's base and transaction sums end up in the
     * same pair. The first pass creates the pairs, and the second finds them under the same
     * sub-ledger key. The key is left on the transaction currency.
     */
    private Map<FinancialPositionModel, VariableColumnsEntryBuilder.TechnicalValueArrayPair> collectEntries(DisplayCurrency baseCurrency, DisplayCurrency transactionCurrency, MutableValueKey key) {
        Map<FinancialPositionModel, VariableColumnsEntryBuilder.TechnicalValueArrayPair> entries = new HashMap<>();
        key.setDisplayCurrency(baseCurrency);
        accumulateValues(key, entries, VariableColumnsEntryBuilder.TechnicalValueArrayPair::setFirst);
        key.setDisplayCurrency(transactionCurrency);
        accumulateValues(key, entries, VariableColumnsEntryBuilder.TechnicalValueArrayPair::setSecond);
        return entries;
    }

    private void accumulateValues(MutableValueKey key, Map<FinancialPositionModel, VariableColumnsEntryBuilder.TechnicalValueArrayPair> entries, BiConsumer<VariableColumnsEntryBuilder.TechnicalValueArrayPair, TechnicalValueArray> setter) {
        // Holds the sums keyed by raw sub-ledger OID, including any OIDs that the filter below
        // later drops.
        Map<Long, TechnicalValueArray> values = new HashMap<>();
        FinancialPositionModel positionModel = key.getValueHolder().getPositionModel();
        if (positionModel instanceof GeneralLedger) {
            GeneralLedger ledger = (GeneralLedger) positionModel;
            List<Long> subLedger = ledger.getSubLedgerOIDList();
            // The value source group is set once and never reset, so the key keeps it after
            // return.
            key.setValueSourceGroup(ValueSourceGroup.CARRY_FORWARD_DELTA_AND_SALDO);
            // sum the values of all bottom-level children per sub-ledger
            final FinancialValueHolder parent = key.getFinancialValueHolder();
            for (Long subID : subLedger) {
                // Every read in this iteration carries the current sub-ledger OID as additional
                // source data.
                key.setAdditionalValueSourceDataMap(new AdditionalValueSourceDataMap(subID));
                Iterator<FinancialValueHolder> itAcc = key.getFinancialValueHolder().getBottomLevelChildrenIterator();
                final TechnicalValueArray sum = TechnicalValueArray.getEmptyArray().getMutableTechnicalValueArray();
                itAcc.forEachRemaining(holder -> {
                    key.setFinancialValueHolder(holder);
                    // Each child's value is read from the current value storage at the current
                    // transaction's revision and added into this sub-ledger's sum.
                    sum.sum(DatabaseValueHandler.getInstance().getValue(key, LNValueStorage.current(), Transaction.current().getRevision()));
                });
                values.put(subID, sum);
                key.setFinancialValueHolder(parent);
            }
        }
        // Cleared after the loop, and also when the model is not a general ledger, so the key
        // never leaves this method carrying sub-ledger data.
        key.setAdditionalValueSourceDataMap(null);
        // Only positive OIDs are resolved to position models. For OIDs 0, 7 and 12, only 7 and 12
        // get a pair. Collecting to a set means a repeated OID still updates only one pair, and
        // only once.
        values.keySet().stream()
                .filter(key0 -> key0 > 0L).map(id -> (FinancialPositionModel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(id))
                .collect(Collectors.toSet())
                .forEach(subLedger -> {
                    // Get-or-create keeps the pair made by the base pass, so the transaction pass
                    // fills its second slot instead of replacing the pair.
                    VariableColumnsEntryBuilder.TechnicalValueArrayPair pair = entries.get(subLedger);
                    if (pair == null) {
                        pair = new VariableColumnsEntryBuilder.TechnicalValueArrayPair();
                        entries.put(subLedger, pair);
                    }
                    // The setter picks the slot: setFirst for the base pass and setSecond for the
                    // transaction pass. The sum is fetched from the OID map by the resolved
                    // object's ID.
                    setter.accept(pair, values.get(subLedger.getObjectID()));
                });
    }

    @NotNull
    private UIText carryForwardText(FinancialPositionModel node) {
        return UIText.textDE("\u00dcbertrag aus Nebenbuch '%1'").param("%1", node.getName()).build();
    }
}
