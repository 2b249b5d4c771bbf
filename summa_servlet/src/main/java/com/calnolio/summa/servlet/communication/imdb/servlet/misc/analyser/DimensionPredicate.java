/*
 * Filters persistent values against per-dimension criteria, for any caller that accepts a
 * java.util.function.Predicate. The constructor stores two maps keyed by dimension. The test
 * method walks the levels map and requires every entry to match, returning false at the first
 * miss. A SELECT default option is resolved through matchesDimensionId against the id held in
 * objectIds. A dimension-specific level goes through matchesDimension, which picks a check on the
 * runtime class or a flag of the value's component in that dimension; dimensions with no case, and
 * default options other than SELECT, never exclude a value.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.analyser;

import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentAccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupAuto;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.statistic.StatisticPosition;
import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;
import com.calnolio.summa.shared.ValueAnalyzerAggregationLevel;

import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Predicate;

/**
 * Matches persistent values with the given object ids and aggregation levels.
 */
public class DimensionPredicate implements Predicate<PersistentValue> {

    /**
     * Looked up only for dimensions whose level is SELECT; entries for any other dimension are
     * never read.
     */
    private Map<Dimension, Long> objectIds;
    /**
     * Drives test: each key is a dimension to check and its value decides how, so an empty map
     * makes every value match.
     */
    private Map<Dimension, ValueAnalyzerAggregationLevel> levels;

    /**
     * Creates a new instance for the given criteria.
     * @param objectIds the object ids for SELECT dimensions.
     * @param levels the levels 
     */
    public DimensionPredicate(Map<Dimension, Long> objectIds, Map<Dimension, ValueAnalyzerAggregationLevel> levels) {
        // Both maps are kept by reference, so changes the caller makes to them afterwards take
        // effect in later test calls.
        this.objectIds = objectIds;
        this.levels = levels;
    }

    /**
     * Criteria are combined with AND. Example: levels {TimeLevels=ACTUAL,
     * DisplayCurrencies=SELECT} with objectIds {DisplayCurrencies=42} accepts a value whose time
     * level is an ActualTimeLevel and whose display currency has id 42. It rejects a value that
     * has no display currency at the SELECT step.
     */
    @Override
    public boolean test(PersistentValue t) {
        for(Entry<Dimension, ValueAnalyzerAggregationLevel> entry : levels.entrySet()) {
            Dimension d = entry.getKey();
            ValueAnalyzerAggregationLevel l = entry.getValue();
            // Default options are shared by all dimensions, so they are handled here before the
            // dimension-specific path, which casts the level to a per-dimension enum.
            if(l instanceof ValueAnalyzerAggregationLevel.DefaultOptions) {
                // only SELECT restricts by object id, other default options match everything
                switch((ValueAnalyzerAggregationLevel.DefaultOptions)l) {
                    case SELECT :
                        // objectIds.get returns a Long that is unboxed into the long parameter, so
                        // a SELECT level needs an id under the same dimension in objectIds;
                        // without one the call fails with a NullPointerException.
                        if(!matchesDimensionId(d, t, objectIds.get(d))) {
                            return false;
                        }
                } 
            } else {
                // A non-default level must be the constant type belonging to dimension d because
                // the dispatcher casts it; for example, a TimeLevel constant stored under
                // ValueHolders throws ClassCastException.
                if(!matchesDimension(d, t, l)) {
                    return false;
                }
            }
        }
        // Reached only when no entry rejected the value, including the case of an empty levels
        // map.
        return true;
    }
    
    /**
     * Routes to the class or flag check for dimension d. Each check casts l to its own enum type
     * and throws IllegalArgumentException for a constant it has no case for.
     */
    private boolean matchesDimension(Dimension d, PersistentValue t, ValueAnalyzerAggregationLevel l) {
        switch(d) {
            case Consolidatables: return matchesFinancialValueHolder(t, l);
            case DisplayCurrencies: return matchesDisplayCurrency(t, l);
            case LegalEntityPartner: return matchesLegalEntityPartner(t, l);
            case TimeLevels: return matchesTimeLevel(t, l);
            case TransactionCurrencies: return matchesTransactionCurrency(t, l);
            case TransactionTypes: return matchesTransactionType(t, l);
            case ValuationLevels: return matchesValuationLevel(t, l);
            case ValueHolders: return matchesValueHolder(t, l);
            // Dimensions without a dedicated check accept every value, so a level set for them has
            // no effect.
            default: return true;
        }
    }
    
    /**
     * Compares the object id of the value's component in dimension d with id. Only the display
     * currency check allows a null component; the other checks call getObjectID on the getter
     * result directly.
     */
    private boolean matchesDimensionId(Dimension d, PersistentValue t, long id) {
        switch(d) {
            case Consolidatables: return matchesFinancialValueHolderId(t, id);
            case DisplayCurrencies: return matchesDisplayCurrencyId(t, id);
            case LegalEntityPartner: return matchesLegalEntityPartnerId(t, id);
            case TimeLevels: return matchesTimeLevelId(t, id);
            case TransactionCurrencies: return matchesTransactionCurrencyId(t, id);
            case TransactionTypes: return matchesTransactionTypeId(t, id);
            case ValuationLevels: return matchesValuationLevelId(t, id);
            case ValueHolders: return matchesValueHolderId(t, id);
            default: return true;
        }
    }
    
    /**
     * instanceof is false for null, so a value without a time level matches neither ACTUAL nor
     * PLANNING.
     */
    private boolean matchesTimeLevel(PersistentValue t, ValueAnalyzerAggregationLevel l) {
        switch((ValueAnalyzerAggregationLevel.TimeLevel)l) {
            case ACTUAL: return t.getTimeLevel() instanceof ActualTimeLevel;
            case PLANNING: return t.getTimeLevel() instanceof PlanningTimeLevel;
            default: throw new IllegalArgumentException();
        }
    }
    
    /**
     * Maps each level constant to the persistent class the financial value holder must be an
     * instance of; a null holder matches none of them.
     */
    private boolean matchesFinancialValueHolder(PersistentValue t, ValueAnalyzerAggregationLevel l) {
        switch((ValueAnalyzerAggregationLevel.FinancialValueHolder)l) {
            case ACCOUNTING_AREA: return t.getFinancialValueHolder() instanceof PersistentAccountingArea;
            case ACCOUNTING_AREA_REFERENCE: return t.getFinancialValueHolder() instanceof PersistentAccountingAreaReference;
            case BUSINESS_UNIT: return t.getFinancialValueHolder() instanceof PersistentBusinessUnit;
            case BUSINESS_UNIT_GROUP: return t.getFinancialValueHolder() instanceof PersistentBusinessUnitGroup;
            case BUSINESS_UNIT_GROUP_INDIVIDUAL: return t.getFinancialValueHolder() instanceof PersistentBusinessUnitGroupIndividual;
            case BUSINESS_UNIT_GROUP_REFERENCE: return t.getFinancialValueHolder() instanceof PersistentBusinessUnitGroupReference;
            case BUSINESS_UNIT_REFERENCE: return t.getFinancialValueHolder() instanceof PersistentBusinessUnitReference;
            case CONSOLIDATION_ACCOUNTING_AREA: return t.getFinancialValueHolder() instanceof PersistentConsolidationAccountingArea;
            case CONSOLIDATION_ACCOUNTING_AREA_REFERENCE: return t.getFinancialValueHolder() instanceof PersistentConsolidationAccountingAreaReference;
            case CONSOLIDATION_AREA: return t.getFinancialValueHolder() instanceof PersistentConsolidationArea;
            case CONSOLIDATION_AREA_REFERENCE: return t.getFinancialValueHolder() instanceof PersistentConsolidationAreaReference;
            case CONSOLIDATION_UNIT: return t.getFinancialValueHolder() instanceof PersistentConsolidationUnit;
            case CONSOLIDATION_UNIT_GROUP: return t.getFinancialValueHolder() instanceof PersistentConsolidationUnitGroup;
            case CONSOLIDATION_UNIT_GROUP_AUTO: return t.getFinancialValueHolder() instanceof PersistentConsolidationUnitGroupAuto;
            case CONSOLIDATION_UNIT_GROUP_INDIVIDUAL: return t.getFinancialValueHolder() instanceof PersistentConsolidationUnitGroupIndividual;
            case CONSOLIDATION_UNIT_GROUP_REFERENCE: return t.getFinancialValueHolder() instanceof PersistentConsolidationUnitGroupReference;
            case CONSOLIDATION_UNIT_REFERENCE: return t.getFinancialValueHolder() instanceof PersistentConsolidationUnitReference;
            case ORGANISATION_GROUP: return t.getFinancialValueHolder() instanceof PersistentOrganisationGroup;
            case RESIDUAL_VALUE: return t.getFinancialValueHolder() instanceof PersistentResidualValue;
            default: throw new IllegalArgumentException();
        }
    }
    
    /**
     * PARTNER selects single partner items and PARTNER_GROUP selects partner groups, each by the
     * runtime class of the legal entity partner.
     */
    private boolean matchesLegalEntityPartner(PersistentValue t, ValueAnalyzerAggregationLevel l) {
        switch((ValueAnalyzerAggregationLevel.Partner)l) {
            case PARTNER: return t.getLegalEntityPartner() instanceof LegalEntityPartnerItem;
            case PARTNER_GROUP: return t.getLegalEntityPartner() instanceof LegalEntityPartnerGroup;
            default: throw new IllegalArgumentException();
        }
    }
    
    /**
     * The value holder is tested against the account or position class named by the constant, so
     * the ACCOUNT level keeps only values held on an Account.
     */
    private boolean matchesValueHolder(PersistentValue t, ValueAnalyzerAggregationLevel l) {
        switch((ValueAnalyzerAggregationLevel.ValueHolder)l) {
            case ACCOUNT: return t.getValueHolder() instanceof Account;
            case FINANCIAL_POSITION: return t.getValueHolder() instanceof FinancialPosition;
            case STATISTIC_POSITION: return t.getValueHolder() instanceof StatisticPosition;
            case LEDGER_POSITION: return t.getValueHolder() instanceof LedgerPosition;
            default: throw new IllegalArgumentException();
        }
    }
    
    /**
     * Separates values on valuation level groups from those on valuation level deltas by runtime
     * class; a valuation level of any other class matches neither.
     */
    private boolean matchesValuationLevel(PersistentValue t, ValueAnalyzerAggregationLevel l) {
        switch((ValueAnalyzerAggregationLevel.ValuationLevel)l) {
            case VALUATION_LEVEL_GROUP: return t.getValuationLevel() instanceof ValuationLevelGroup;
            case VALUATION_LEVEL_DELTA: return t.getValuationLevel() instanceof ValuationLevelDelta;
            default: throw new IllegalArgumentException();
        }
    }
    
    /**
     * The two constants are complements: every value with a transaction type matches exactly one
     * of them.
     */
    private boolean matchesTransactionType(PersistentValue t, ValueAnalyzerAggregationLevel l) {
        switch((ValueAnalyzerAggregationLevel.TransactionType)l) {
            case CURRENCY_DIFFERENCE: return t.getTransactionType().isCurrencyDifference();
            case NON_CURRENCY_DIFFERENCE: return !t.getTransactionType().isCurrencyDifference();
            default: throw new IllegalArgumentException();
        }
    }
    
    /**
     * A missing display currency counts as technical, so the two constants split values by whether
     * getDisplayCurrency returns null.
     */
    private boolean matchesDisplayCurrency(PersistentValue t, ValueAnalyzerAggregationLevel l) {
        switch((ValueAnalyzerAggregationLevel.DisplayCurrency)l) {
            case TECHNICHAL_DISPLAY_CURRENCY: return t.getDisplayCurrency() == null;
            case NON_TECHNICHAL_DISPLAY_CURRENCY: return t.getDisplayCurrency() != null;
            default: throw new IllegalArgumentException();
        }
    }
    
    /**
     * Complementary pair as with transaction types, here keyed on the transaction currency's
     * technical flag.
     */
    private boolean matchesTransactionCurrency(PersistentValue t, ValueAnalyzerAggregationLevel l) {
        switch((ValueAnalyzerAggregationLevel.TransactionCurrency)l) {
            case TECHNICAL_TRANSACTION_CURRENCY: return t.getTransactionCurrency().isTechnicalTransactionCurrency();
            case NON_TECHNICAL_TRANSACTION_CURRENCY: return !t.getTransactionCurrency().isTechnicalTransactionCurrency();
            default: throw new IllegalArgumentException();
        }
    }
    
    /**
     * The id checks compare primitive longs with ==, so equality is by value, not by reference.
     */
    private boolean matchesTimeLevelId(PersistentValue t, long objectID) {
        return t.getTimeLevel().getObjectID() == objectID;
    }
    
    private boolean matchesFinancialValueHolderId(PersistentValue t, long objectID) {
        return t.getFinancialValueHolder().getObjectID() == objectID;
    }
    
    private boolean matchesLegalEntityPartnerId(PersistentValue t, long objectID) {
        return t.getLegalEntityPartner().getObjectID() == objectID;
    }
    
    private boolean matchesValueHolderId(PersistentValue t, long objectID) {
        return t.getValueHolder().getObjectID() == objectID;
    }
    
    private boolean matchesValuationLevelId(PersistentValue t, long objectID) {
        return t.getValuationLevel().getObjectID() == objectID;
    }
    
    private boolean matchesTransactionTypeId(PersistentValue t, long objectID) {
        return t.getTransactionType().getObjectID() == objectID;
    }
    
    private boolean matchesDisplayCurrencyId(PersistentValue t, long objectID) {
        DisplayCurrency d = t.getDisplayCurrency();
        // A value with no display currency never matches an id, which fits with it being counted
        // as technical above.
        return d != null && d.getObjectID() == objectID;
    }
    
    private boolean matchesTransactionCurrencyId(PersistentValue t, long objectID) {
        return t.getTransactionCurrency().getObjectID() == objectID;
    }
    
}
