/*
 * Undoes the additional values stored for accounts by storing updates that carry the negation of
 * each nonzero stored amount. For every account and each of its booked journals, it collects the
 * financial value holders under the journal's financial area. It then walks every holder with each
 * booked transaction currency, booked display currency, and delta or group valuation level. For
 * each combination it reads the persistent values and feeds every per-source amount into one
 * shared AVUpdateMap. Empty updates are removed before the map is returned, and the public delete
 * method stores the result only when something is left.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateCounter;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AccountValueUpdate;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The DeleteEnhancerValuesHelper provides the functionality for undoing existing additional values by adding negated values.
 */

public class DeleteEnhancerValuesHelper {

    /**
     * Builds the negation map first, then turns it into AccountValueUpdate objects through
     * AccountValueStoringEngine and stores them in the current LNValueStorage.
     */
    public static void deleteEnhancedValuesForAccounts(Map<? extends Account, Long> map, ValueSourceGroup valueSourceGroup) {
        AVUpdateMap avUpdateMap = getAVUpdateMapWithValuesToDelete(map, valueSourceGroup);
        // Skips the storing engine and the storage entirely when no account had a nonzero value to
        // negate.
        if (!avUpdateMap.isEmpty()) {
            AccountValueUpdate[] accountValueUpdates = AccountValueStoringEngine.getAVUpdatesAndUnsynchronizeIfNecessary(avUpdateMap, new AVUpdateCounter());
            LNValueStorage.current().store(accountValueUpdates);
        }
    }

    /**
     * Each map value is a data-map oid filter for its account: null or 0 negates amounts of every
     * data map, and any other number restricts the negation to the data map with that oid.
     */
    public static AVUpdateMap  getAVUpdateMapWithValuesToDelete(Map<? extends Account, Long> map, ValueSourceGroup valueSourceGroup) {
        AVUpdateMap avUpdateMap = new AVUpdateMap();
        // The keys are the value sources of the group, each mapped to null. The same map is handed
        // unchanged to every applyToEachValueSource call below.
        Map<ValueSource, AdditionalValueSourceDataMap> map4create = new HashMap<>();
        ValueSource[] valueSources = valueSourceGroup.getValueSources();
        for (ValueSource valueSource : valueSources) {
            map4create.put(valueSource, null);
        }
        for (Map.Entry<? extends Account, Long> actEntry : map.entrySet()) {
            Account account = actEntry.getKey();
            Long value = actEntry.getValue();
            if (value == null) {
                // A missing filter becomes 0, which makes collectNegatedValues accept every data
                // map.
                value = 0l;
            }
            Iterator<Journal> bookedJournals = account.getBookedJournals();
            while (bookedJournals.hasNext()) {
                Journal journal = bookedJournals.next();
                TimeLevel actTimeLevel = journal.getTimeLevel();
                FinancialArea actFinancialAra = journal.getFinancialArea();
                // collectHolders returns only the unit leaves below the area. When the area has no
                // units, the area itself is used so that its own values are still negated.
                Set<FinancialValueHolder> actFinancialHolders = collectHolders(actFinancialAra);
                if (actFinancialHolders.isEmpty()) {
                    actFinancialHolders.add(actFinancialAra);
                }
                for (OrganisationElementReference actArea : actFinancialAra.getReferences()) {
                    // Quoted references are added alongside the leaves, so their values are
                    // negated as well.
                    if (QuoteSupport.isQuoted(actArea)) {
                        actFinancialHolders.add(actArea);
                    }
                }
                Set<TransactionCurrency> transactionCurrencies = LNValueStorage.current().getBookedDimensionUsage().getBookedTransactionCurrencies(account, actFinancialAra);
                Set<DisplayCurrency> displayCurrencies = LNValueStorage.current().getBookedDimensionUsage().getAllBookedDisplayCurrencies(account, actFinancialAra);
                Set<ValuationLevelDelta> allDeltaValuationLevels = SummaRoot.current().getValuationLevelModel().getAllDeltaValuationLevels();
                // These two sets do not depend on the journal, yet they are fetched again for
                // every journal.
                Set<ValuationLevelGroup> allValuationLevelGroups = SummaRoot.current().getValuationLevelModel().getAllValuationLevelGroups();
                // One call per combination: for example, 2 holders, 1 transaction currency, 2
                // display currencies, 3 delta levels and 1 group level give 2·1·2·(3+1) = 16
                // calls.
                for (FinancialValueHolder financialHolder : actFinancialHolders) {
                    for (TransactionCurrency actTransactionCurrency : transactionCurrencies) {
                        for (DisplayCurrency actDisplayCurrency : displayCurrencies) {
                            for (ValuationLevel actVl : allDeltaValuationLevels) {
                                collectNegatedValues(account, financialHolder, actTimeLevel, actVl, actTransactionCurrency, actDisplayCurrency, map4create, value, avUpdateMap);
                            }
                            for (ValuationLevel actVl : allValuationLevelGroups) {
                                collectNegatedValues(account, financialHolder, actTimeLevel, actVl, actTransactionCurrency, actDisplayCurrency, map4create, value, avUpdateMap);
                            }
                        }
                    }
                }
            }
        }
        // Needed because getOrCreateUpdate creates an update as soon as a filtered value arrives,
        // even when all of its amounts are zero and nothing gets added.
        avUpdateMap.clearEmptyUpdates();
        return avUpdateMap;
    }

    private DeleteEnhancerValuesHelper() {
        // Throwing here keeps the class usable only through its static methods, even via
        // reflection.
        throw new UnsupportedOperationException("snh");
    }

    /**
     * Recursively collects unit leaves. For example, an area holding a group with units U1 and U2
     * plus a unit U3 yields {U1, U2, U3}. The area and the group themselves are not included,
     * because only unit branches add themselves to the set.
     */
    private static Set<FinancialValueHolder> collectHolders(FinancialValueHolder rootHolder) {
        Set<FinancialValueHolder> returnValue = new HashSet<>();
        if (rootHolder instanceof FinancialUnit || rootHolder instanceof FinancialUnitReference) {
            // units are leaves
            returnValue.add(rootHolder);
            return returnValue;
        } else if (rootHolder instanceof FinancialArea || rootHolder instanceof FinancialAreaReference) {
            // fallthrough
        } else if (rootHolder instanceof FinancialUnitGroup) {
            // fallthrough
        } else if (rootHolder instanceof FinancialUnitGroupReference) {
            // fallthrough
        } else if (rootHolder instanceof FinancialUnitGroupIndividual) {
            // fallthrough
        } else {
            // Any holder type outside the listed unit, area and group kinds stops the whole
            // collection with an IllegalStateException.
            throw new IllegalStateException("snh: unexpected childType");
        }
        Iterator<? extends FinancialValueHolder> valueChildIt = rootHolder.getValueChildren();
        while (valueChildIt.hasNext()) {
            Set<FinancialValueHolder>  childCollection = collectHolders(valueChildIt.next());
            returnValue.addAll(childCollection);
        }
        return returnValue;
    }

    /**
     * Negates every stored amount of one account, holder, time level, valuation level and currency
     * pair into avUpdateMap. Entries are keyed by index, currency, transaction type, partner,
     * value source and data map.
     */
    private static void collectNegatedValues(Account account, FinancialValueHolder financialValueHolder,
                                             TimeLevel timeLevel, ValuationLevel valuationLevel,
                                             TransactionCurrency transactionCurrency, DisplayCurrency displayCurrency,
                                             Map<ValueSource, AdditionalValueSourceDataMap> map4create, long valueFor,
                                             AVUpdateMap avUpdateMap) {
        Iterator<PersistentValue> iterator = ValueDatabaseFacade.getPersistentValues(account, financialValueHolder, timeLevel, valuationLevel, displayCurrency, transactionCurrency);
        AbstractPersistentValue.ValueUpdate valueUpdate = (longArray, fromIndex, kzAnteil, currency, partner, dataMap, valueSource) -> {
            // With valueFor = 42, an entry whose data map has oid 7 is skipped and one with oid 42
            // is negated. Entries without a data map always pass.
            if (valueFor != 0 && dataMap != null && dataMap.getOid() != valueFor) {
                // we ignore the amount related to other values
                return;
            }
            // Note that the update is keyed by transaction currency only; the display currency
            // goes into each entry instead.
            AccountValueUpdate actAccountValueUpdate = avUpdateMap.getOrCreateUpdate(account, financialValueHolder, timeLevel, valuationLevel, transactionCurrency);
            int newSpecifiedIndex;
            long newValue;
            // Walks the absolute indices covered by the array. For example, fromIndex 3 and length
            // 2 visit 3 and 4, and each is read relative to fromIndex.
            int end = fromIndex + longArray.getLength();
            for (int i = fromIndex; i < end; i++) {
                newSpecifiedIndex = i;
                newValue = longArray.getValue(i, fromIndex);
                // Zero amounts are skipped, so an update that receives only zeros stays empty.
                if (newValue != 0) {
                    actAccountValueUpdate.addEntry(newSpecifiedIndex, currency, kzAnteil, partner, -newValue, valueSource, dataMap);
                }
            }
        };
        iterator.forEachRemaining(value -> value.applyToEachValueSource(map4create, valueUpdate));
    }

}
