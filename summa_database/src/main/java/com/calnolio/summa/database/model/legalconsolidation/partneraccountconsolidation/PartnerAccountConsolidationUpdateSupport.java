/*
 * Rebuilds the partner-account combinations of a consolidation business event. The static entry
 * point creates one instance per call, runs the inherited relation calculation, and then builds
 * the combinations. The overrides fill a private update context with configured combinations and
 * existing combination containers, each keyed by its unit pair. buildCombinations then groups
 * every relation key into an ordered pair of units and attaches each direction to side 1 or side
 * 2. It adds the combinations to the data container in unit order. Outside the HGB side, it also
 * balances the difference entries and splits them into debit and credit.
 */
package com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.legalconsolidation.AbstractConsolidationUpdateSupport;
import com.calnolio.summa.database.model.legalconsolidation.CombinationKey;
import com.calnolio.summa.database.model.legalconsolidation.RelationKey;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationRelationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public final class PartnerAccountConsolidationUpdateSupport extends AbstractConsolidationUpdateSupport
{
    /**
     * Updates the combinations in the given business event container.
     */
    public static void updateValueContainers(PartnerAccountConsolidationBEDataContainer beDataContainer,
                                             PartnerAccountConsolidationConfig config,
                                             @NotNull ConsolidationAccountingArea consoAccountingArea,
                                             boolean isHgbSide)
    {
        PartnerAccountConsolidationUpdateSupport support = new PartnerAccountConsolidationUpdateSupport(config, beDataContainer, consoAccountingArea);
        // buildCombinations reads the relation keys and containers from the update context, so it
        // must run after this step.
        support.calculateConsolidationRelationContainer(isHgbSide);
        support.buildCombinations(isHgbSide);
    }

    private final PartnerAccountConsolidationConfig config;

    private final PartnerAccountConsolidationBEDataContainer beDataContainer;

    private final PartnerAccountConsolidationUpdateContext updateContext;

    /**
     * Orders pairs by the context index of the first unit and then by that of the second. For
     * example, indexes (1,4) sort before (2,0). Keys with equal indexes count as equal, so a
     * TreeMap keeps only one of them.
     */
    private final Comparator<CombinationKey> combinationKeyComparator = new Comparator<CombinationKey>()
    {
        public int compare(CombinationKey o1, CombinationKey o2)
        {
            if (o1 == o2)
            {
                return 0;
            }
            int i1 = updateContext.indexOf(o1.getUnit1());
            int i2 = updateContext.indexOf(o2.getUnit1());
            int x = i1 - i2;
            if (x != 0)
            {
                return x;
            }
            i1 = updateContext.indexOf(o1.getUnit2());
            i2 = updateContext.indexOf(o2.getUnit2());
            return i1 - i2;
        }
    };

    private PartnerAccountConsolidationUpdateSupport(PartnerAccountConsolidationConfig config,
                                                     PartnerAccountConsolidationBEDataContainer beDataContainer,
                                                     @NotNull ConsolidationAccountingArea consolidationAccountingArea)
    {
        this.config = config;
        this.beDataContainer = beDataContainer;
        // The time level, valuation level and display currency are resolved from the data
        // container's references. The main type is passed as 25 for liabilities consolidation and
        // 23 for every other type.
        this.updateContext = new PartnerAccountConsolidationUpdateContext(beDataContainer.getPeriods(), (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(beDataContainer.getTimeLevel().getObjectID()),
                (ValuationLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(beDataContainer.getBaseValuationLevel().getObjectID()),
                ((TransactionCurrency) SarahServerUtil.getIdentifiableOrNull(beDataContainer.getTransactionCurrency())).getDisplayCurrency(),
                beDataContainer.getConsolidationMainType() == ConsolidationMainType.LIABILITIES_CONSOLIDATION ?
                        (byte) 25 : (byte) 23, consolidationAccountingArea);
    }

    /**
     * @see AbstractConsolidationUpdateSupport#getUpdateContext()
     */
    @Override
    protected AbstractUpdateContext getUpdateContext()
    {
        return updateContext;
    }

    /**
     * @see AbstractConsolidationUpdateSupport#obtainConfigData()
     */
    @Override
    protected void obtainConfigData()
    {
        // Each configured combination is stored under its units in the configured order; a later
        // entry with an equal key replaces an earlier one.
        for (ConsolidationConfigCombination ccc : config.getCombinationList())
        {
            FinancialConsolidatable unit1 = ccc.getFinancialConsolidatable1();
            FinancialConsolidatable unit2 = ccc.getFinancialConsolidatable2();
            CombinationKey key = new CombinationKey(unit1, unit2);
            updateContext.putConfigCombination(key, ccc);
        }
    }

    /**
     * @see AbstractConsolidationUpdateSupport#obtainExistingBEData()
     */
    @Override
    protected void obtainExistingBEData()
    {
        // Existing combinations are collected for reuse by resolveCombinationContainer; their
        // entry default containers are cleared before they are stored.
        for (Iterator it = beDataContainer.getCombinationIterator(); it.hasNext();)
        {
            ConsolidationBECombinationContainer combi = (ConsolidationBECombinationContainer) it.next();
            FinancialConsolidatable unit1 = (FinancialConsolidatable) IdentifiableManager.current().getIdentifiableThrowRuntimeException(combi.getConsolidationUnit1().getObjectID());
            FinancialConsolidatable unit2 = (FinancialConsolidatable) IdentifiableManager.current().getIdentifiableThrowRuntimeException(combi.getConsolidationUnit2().getObjectID());
            CombinationKey key = new CombinationKey(unit1, unit2);
            combi.clearEntryDefaultContainers();
            updateContext.putCombinationContainer(key, combi);
        }
    }

    /**
     * returns the position list from the config
     */
    @Override
    protected List<LedgerPosition> getPositionList()
    {
        return config.getPositionList();
    }

    /**
     * @see AbstractConsolidationUpdateSupport#clearBEDataContainerRelations()
     */
    @Override
    protected void clearBEDataContainerRelations()
    {
        // The combinations are removed here; buildCombinations adds them back one by one in sorted
        // order.
        beDataContainer.clearCombinations();
    }

    private void buildCombinations(boolean isHgbSide)
    {
        // The sorted map gives one container per unordered unit pair, and it sets the order in
        // which combinations are added.
        SortedMap<CombinationKey, ConsolidationBECombinationContainer> map = new TreeMap<>(combinationKeyComparator);
        for (Iterator<RelationKey> it = updateContext.getAllRelationKeys().iterator(); it.hasNext();)
        {
            RelationKey relationKey = it.next();
            /* get or create the combination accordingly */
            ConsolidationBECombinationContainer ccc = getOrCreateCombination(relationKey, map);
            /* get the relation container that corresponds to the relation key (from context) */
            ConsolidationRelationContainer relationContainer = updateContext.getConsolidationRelationContainer(relationKey);
            /* now set the relation container to be used on a respective side of the combination */
            if (relationKey.getFinancialConsolidatable().getObjectID() == ccc.getConsolidationUnit1().getObjectID()
                    && relationKey.getPartnerFinancialConsolidatable().getObjectID() == ccc.getConsolidationUnit2().getObjectID())
            {
                ccc.setRelationContainer1(relationContainer);
            } else if (relationKey.getFinancialConsolidatable().getObjectID() == ccc.getConsolidationUnit2().getObjectID()
                    && relationKey.getPartnerFinancialConsolidatable().getObjectID() == ccc.getConsolidationUnit1().getObjectID())
            {
                ccc.setRelationContainer2(relationContainer);
            } else
            {
                throw new IllegalStateException("snh");
            }
        }

        for (ConsolidationBECombinationContainer combinationContainer : map.values())
        {
            beDataContainer.addCombination(combinationContainer);

            // The critical-value check runs before the difference entries are changed, and its
            // result decides whether they are split.
            boolean validCriticalValue = combinationContainer.validateFirstDiffEntryContainer();
            // On the HGB side, combinations are added without any difference balancing.
            if (!isHgbSide)
            {
                DifferentEntryHelper.applyDifferenceEntries(beDataContainer, combinationContainer);
                // The split only happens when there are exactly two difference entries and the
                // critical value is valid.
                if (validCriticalValue && combinationContainer.getCombinationDifferenceEntries().size() == 2) //both debit and credit entries created
                {
                    transferDifferenceValues(combinationContainer.getCombinationDifferenceEntries().get(0),
                            combinationContainer.getCombinationDifferenceEntries().get(1));
                }
            }
        }
    }

    private void transferDifferenceValues(ExtendedConsolidationValueEntryContainer firstDc,
                                          ExtendedConsolidationValueEntryContainer secondDc)
    {
        // Both entries start with the same period values; the first keeps only the non-negative
        // ones and the second only the non-positive ones. For example, {P1: 40, P2: -15} becomes
        // {40, 0} in the first and {0, -15} in the second.
        secondDc.setValues(firstDc.getValueMap());
        firstDc.setAllNegativeValuesToZero();
        secondDc.setAllPositiveValuesToZero();
    }

    private ConsolidationBECombinationContainer getOrCreateCombination(RelationKey relationKey, SortedMap<CombinationKey, ConsolidationBECombinationContainer> map)
    {
        // Both directions of a relation produce the same ordered key, so each pair gets one
        // container, which is created on first sight.
        CombinationKey combinationKey = createOrderedCombinationKey(relationKey.getFinancialConsolidatable(), relationKey.getPartnerFinancialConsolidatable());
        ConsolidationBECombinationContainer combinationContainer;
        combinationContainer = map.get(combinationKey);
        if (combinationContainer == null)
        {
            combinationContainer = resolveCombinationContainer(combinationKey);
            map.put(combinationKey, combinationContainer);
        }
        return combinationContainer;
    }

    private CombinationKey createOrderedCombinationKey(FinancialConsolidatable cu1, FinancialConsolidatable cu2)
    {
        int cu1Index = updateContext.indexOf(cu1);
        int cu2Index = updateContext.indexOf(cu2);
        // The unit with the lower context index goes first; with equal indexes, cu2 goes first.
        if (cu1Index < cu2Index)
        {
            return new CombinationKey(cu1, cu2);
        } else
        {
            return new CombinationKey(cu2, cu1);
        }
    }

    /**
     * An existing business-event container takes precedence over a configured combination, and a
     * configured combination takes precedence over one built from the config defaults.
     */
    private ConsolidationBECombinationContainer resolveCombinationContainer(CombinationKey key)
    {
        if (updateContext.getCombinationContainer(key) != null)
        {
            return updateContext.getCombinationContainer(key);
        } else if (updateContext.getConfigCombination(key) != null)
        {
            return createContainerFromConfig(updateContext.getConfigCombination(key));
        } else
        {
            return createCombinationContainer(key);
        }
    }

    private ConsolidationBECombinationContainer createContainerFromConfig(ConsolidationConfigCombination config)
    {
        // The combination uses the smaller of the two units' quotes, e.g. 0.8 and 0.6 give 0.6.
        double quote = Math.min(updateContext.getQuote(config.getFinancialConsolidatable1()),
                updateContext.getQuote(config.getFinancialConsolidatable2()));
        return config.createBusinessEventContainer(quote, this.config);
    }

    private ConsolidationBECombinationContainer createCombinationContainer(CombinationKey combinationKey)
    {
        double quote = Math.min(updateContext.getQuote(combinationKey.getUnit1()), updateContext.getQuote(combinationKey.getUnit2()));
        // With no existing or configured combination, a container is built from the config's
        // default difference entries, critical value and tax rate.
        return
                new ConsolidationBECombinationContainer(
                        combinationKey.getUnit1().createIdentifiableView(),
                        combinationKey.getUnit2().createIdentifiableView(),
                        config.getDefaultDifferenceOrDebit().createContainer(),
                        config.getDefaultDifferenceCredit().createContainer(),
                        quote,
                        config.getDefaultCriticalValue(),
                        config.getTaxRateValue());
    }

    /**
     * Besides the inherited relation data, the context holds two hash maps keyed by unit pair: one
     * for the config combinations and one for the existing containers, both filled before
     * buildCombinations runs.
     */
    private static class PartnerAccountConsolidationUpdateContext extends AbstractUpdateContext
    {
        private final Map<CombinationKey, ConsolidationConfigCombination> configCombinations = new HashMap<>();
        private final Map<CombinationKey, ConsolidationBECombinationContainer> combinationContainers = new HashMap<>();

        private PartnerAccountConsolidationUpdateContext(Period[] periods, TimeLevel timeLevel, ValuationLevel baseValuationLevel,
                                                         DisplayCurrency displayCurrency, byte consolidationMainType, @NotNull ConsolidationAccountingArea consolidationAccountingArea)
        {
            super(periods, timeLevel, baseValuationLevel, displayCurrency, consolidationMainType, consolidationAccountingArea);
        }

        protected Set<RelationKey> getAllRelationKeys()
        {
            return super.getAllRelationKeys();
        }

        protected ConsolidationRelationContainer getConsolidationRelationContainer(RelationKey relationKey)
        {
            return super.getConsolidationRelationContainer(relationKey);
        }

        private void putConfigCombination(CombinationKey key, ConsolidationConfigCombination combiConfig)
        {
            configCombinations.put(key, combiConfig);
        }

        private ConsolidationConfigCombination getConfigCombination(CombinationKey key)
        {
            return configCombinations.get(key);
        }

        private void putCombinationContainer(CombinationKey key, ConsolidationBECombinationContainer combinationContainer)
        {
            combinationContainers.put(key, combinationContainer);
        }

        private ConsolidationBECombinationContainer getCombinationContainer(CombinationKey key)
        {
            return combinationContainers.get(key);
        }
    }

}
