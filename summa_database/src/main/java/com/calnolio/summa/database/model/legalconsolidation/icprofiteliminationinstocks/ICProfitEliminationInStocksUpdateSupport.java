/*
 * Rebuilds the per-pair relation containers of an intercompany profit elimination business event
 * after its values are recalculated. The static entry point builds one support object for a
 * container, runs the inherited calculation, and then calls updateBERelations. The overridden
 * hooks supply the inherited calculation with the configured individual relations, the existing
 * relations (with their values wiped), and the ledger positions. Both sets of relations are stored
 * in maps held by the update context and keyed by unit pair. updateBERelations matches each
 * relation key the context reports to a container. That container is reused, built from config, or
 * created with defaults, and the results are added back to the business event in unit order.
 */
package com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks;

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
import com.calnolio.summa.database.model.legalconsolidation.RelationKey;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationRelationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDataContainer;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public final class ICProfitEliminationInStocksUpdateSupport extends AbstractConsolidationUpdateSupport {
    
    /**
     * The calculation runs first so that the update context already holds the relation keys and
     * computed relation containers that updateBERelations reads. Swapping the two calls would
     * match containers against stale or empty context data.
     */
    public static void updateValueContainers(
            ICProfitEliminationInStocksBEDataContainer container,
            ICProfitEliminationInStocksConfig config, 
            @NotNull final ConsolidationAccountingArea accountingArea,
            boolean noPostingWithTransactionCurrency) {
        ICProfitEliminationInStocksUpdateSupport support = new ICProfitEliminationInStocksUpdateSupport(
                config, container, accountingArea);
        support.calculateConsolidationRelationContainer(noPostingWithTransactionCurrency);
        support.updateBERelations();
    }

    /**
     * Extends the base context with two lookups keyed by RelationKey: configured relations and
     * existing business-event relations. A second put with an equal key replaces the first.
     */
    private static class ICProfitEliminationInStocksUpdateContext extends AbstractUpdateContext {
        
        private final Map<RelationKey, ConsolidationConfigRelation> configRelations;
        private final Map<RelationKey, ConsolidationBERelationContainer> beRelations;
        

        private ICProfitEliminationInStocksUpdateContext(
                Period[] periods, TimeLevel timeLevel, ValuationLevel valuationLevel,
                DisplayCurrency displayCurrency, byte recalculationFlags, @NotNull final ConsolidationAccountingArea accountingArea) {
            super(periods, timeLevel, valuationLevel, displayCurrency, recalculationFlags, accountingArea);
            configRelations = new HashMap<RelationKey, ConsolidationConfigRelation>();
            beRelations = new HashMap<RelationKey, ConsolidationBERelationContainer>();
        }

        /**
         * These overrides only delegate to super. Declaring them here makes the protected methods
         * callable from the enclosing class, which sits in a different package from the base
         * context.
         */
        @Override
        protected Set<RelationKey> getAllRelationKeys() {
            return super.getAllRelationKeys();
        }

        @Override
        protected ConsolidationRelationContainer getConsolidationRelationContainer(RelationKey key) {
            return super.getConsolidationRelationContainer(key);
        }

        void putConfigRelation(RelationKey key, ConsolidationConfigRelation relation) {
            configRelations.put(key, relation);
        }

        ConsolidationConfigRelation getConfigRelation(RelationKey key) {
            return configRelations.get(key);
        }

        void putBERelation(RelationKey key, ConsolidationBERelationContainer relation) {
            beRelations.put(key, relation);
        }

        ConsolidationBERelationContainer getBERelation(RelationKey key) {
            return beRelations.get(key);
        }
    }

    /**
     * Orders keys by the context's index of the first unit, then by the index of the partner unit.
     * For example, with index pairs (2,0) and (1,5) the result is 2-1=1, so the first key sorts
     * after the second. It returns 0 only when both index pairs are equal, and the TreeMap in
     * updateBERelations then treats those keys as one entry. updateContext is read only when
     * compare runs, after the constructor has assigned it.
     */
    private final Comparator<RelationKey> relationKeyComparator = new Comparator<RelationKey>() {
        
        @Override
        public int compare(RelationKey key1, RelationKey key2) {
            if (key1 == key2) {
                return 0;
            }
            int result = updateContext.indexOf(key1.getFinancialConsolidatable()) - updateContext.indexOf(key2.getFinancialConsolidatable());
            if (result != 0) {
                return result;
            } else {
                return updateContext.indexOf(key1.getPartnerFinancialConsolidatable()) - updateContext.indexOf(key2.getPartnerFinancialConsolidatable());
            }
        }
    };
    
    private final ICProfitEliminationInStocksUpdateContext updateContext;
    private final ICProfitEliminationInStocksConfig config;
    private final ICProfitEliminationInStocksBEDataContainer container;

    
    /**
     * Resolves the time level, base valuation level and display currency from the container's
     * references. The result is passed to the update context together with the periods and the
     * accounting area.
     */
    public ICProfitEliminationInStocksUpdateSupport(ICProfitEliminationInStocksConfig config,
            ICProfitEliminationInStocksBEDataContainer container, @NotNull final ConsolidationAccountingArea accountingArea) {
        this.config = config;
        this.container = container;
        this.updateContext = new ICProfitEliminationInStocksUpdateContext(
                container.getPeriods(),
                (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(container.getTimeLevel().getObjectID()),
                (ValuationLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(container.getBaseValuationLevel().getObjectID()),
                ((TransactionCurrency) SarahServerUtil.getIdentifiableOrNull(container.getTransactionCurrency())).getDisplayCurrency(),
                (byte) 25, accountingArea);
    }

    @Override
    protected AbstractUpdateContext getUpdateContext() {
        return updateContext;
    }

    /**
     * Each configured individual relation is keyed by its ordered pair (unit1, unit2). If two
     * configured relations share a pair, the later one in the list wins.
     */
    @Override
    protected void obtainConfigData() {
        for (ConsolidationConfigRelation relation : config.getIndividualRelations()) {
            final FinancialConsolidatable key1 = relation.getFinancialConsolidatable1();
            final FinancialConsolidatable key2 = relation.getFinancialConsolidatable2();
            final RelationKey relationKey = new RelationKey(key1, key2);
            updateContext.putConfigRelation(relationKey, relation);
        }
    }

    /**
     * Existing relations are resolved back to their unit objects and emptied of values and
     * profit-additions entries before being stored. That way, updateEntriesBy later refills them
     * from fresh calculation results instead of adding to old ones.
     */
    @Override
    protected void obtainExistingBEData() {
        final Iterator iter = container.getRelationsIterator();
        while (iter.hasNext()) {
            final ConsolidationBERelationContainer relation = (ConsolidationBERelationContainer) iter.next();
            final FinancialConsolidatable key1 = (FinancialConsolidatable) IdentifiableManager.current().getIdentifiableThrowRuntimeException(relation.getConsolidationUnit1().getObjectID());
            final FinancialConsolidatable key2 = (FinancialConsolidatable) IdentifiableManager.current().getIdentifiableThrowRuntimeException(relation.getConsolidationUnit2().getObjectID());
            final RelationKey relationKey = new RelationKey(key1, key2);
            relation.clearAllValues();
            relation.clearProfitAdditionsValueEntryContainers();
            updateContext.putBERelation(relationKey, relation);
        }
    }

    @Override
    protected List<LedgerPosition> getPositionList() {
        return config.getPositionList();
    }

    @Override
    protected void clearBEDataContainerRelations() {
        container.clearRelations();
    }

    /**
     * The TreeMap both removes duplicates and sorts. A key seen twice gets the same container
     * back, and the final loop adds containers to the business event in the comparator's unit
     * order rather than in the order the context reports keys.
     */
    private void updateBERelations() {
        final SortedMap<RelationKey, ConsolidationBERelationContainer> sortedBERelations =
           new TreeMap<RelationKey, ConsolidationBERelationContainer>(relationKeyComparator);


        for (RelationKey key : updateContext.getAllRelationKeys()) {
            final ConsolidationBERelationContainer beRelation = getOrCreateBERelation(key, sortedBERelations);
            final ConsolidationRelationContainer updateRelation = updateContext.getConsolidationRelationContainer(key);
            // the BE relation must belong to the same pair of consolidation units as the key
            if (key.getFinancialConsolidatable().getObjectID() != beRelation.getConsolidationUnit1().getObjectID()
                    || key.getPartnerFinancialConsolidatable().getObjectID() != beRelation.getConsolidationUnit2().getObjectID()) {
                // This fires when the TreeMap returns the container of a different pair because
                // the comparator ranked both keys equal.
                throw new IllegalStateException("snh");
            }
            beRelation.updateEntriesBy(updateRelation);
        }
        
        for (ConsolidationBERelationContainer relationContainer : sortedBERelations.values()) {
            container.addRelation(relationContainer);
        }
        
    }

    
    /**
     * Looks the key up in the sorted map first, so each pair gets one container per update. Only
     * on a miss is the container found or created, and it is then cached under the key.
     */
    private ConsolidationBERelationContainer getOrCreateBERelation(
            RelationKey key,
            SortedMap<RelationKey, ConsolidationBERelationContainer> sortedBERelations) {
        
        ConsolidationBERelationContainer result = sortedBERelations.get(key);
        if (result == null) {
            result = findBERelation(key);
            sortedBERelations.put(key, result);
        }
        return result;
    }

    /**
     * Precedence is the existing business-event relation first, then a relation built from the
     * matching configured relation, and otherwise a new relation with the config's default values.
     */
    private ConsolidationBERelationContainer findBERelation(RelationKey key) {
        
        if (updateContext.getBERelation(key) != null) {
            return updateContext.getBERelation(key);
        }
        
        if (updateContext.getConfigRelation(key) != null) {
            return createBERelationFromConfig(updateContext.getConfigRelation(key));
        }
        return createBERelation(key);
    }

    /**
     * The quote is the smaller of the two units' quotes. For example, quotes 0.8 and 0.6 give 0.6.
     */
    private ConsolidationBERelationContainer createBERelationFromConfig(
            ConsolidationConfigRelation configRelation) {
        double quote = Math.min(updateContext.getQuote(configRelation.getFinancialConsolidatable1()), 
                updateContext.getQuote(configRelation.getFinancialConsolidatable2()));
        return configRelation.toBusinessEventContainer(quote, config);
    }

    
    /**
     * Takes the same minimum quote as createBERelationFromConfig. It fills profit additions, tax
     * rate and both regroup values from the config's global defaults rather than from a per-pair
     * setting.
     */
    private ConsolidationBERelationContainer createBERelation(RelationKey key) {
        double quote = Math.min(updateContext.getQuote(key.getFinancialConsolidatable()), 
                updateContext.getQuote(key.getPartnerFinancialConsolidatable()));
        return new ConsolidationBERelationContainer(
                key.getFinancialConsolidatable().createIdentifiableView(),
                key.getPartnerFinancialConsolidatable().createIdentifiableView(),
                quote, config.getProfitAdditionsValue(), config.getTaxRateValue(),
                config.getRegroupGuVValue(), config.getRegroupBalanceValue());
    }

}
