/*
 * Abstract holder of the context in which values are stored: the consolidatable, value holder,
 * valuation and time levels, transaction currency, financial positions, optional legal entity
 * partner, and aggregation flags. The constructor evaluates the position supplier and derives the
 * valuation level groups once, from the valuation level it receives. Subclasses supply
 * isSaldoAggregated and matchesPosition, and may override the package-private checks such as
 * isUnrestricted. Several fields can be changed through setters after construction, but the two
 * final sets stay as computed.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public abstract class ValueStoreContext {

    private FinancialValueHolder consolidatable;
    private ValueHolder valueHolder;
    private ValuationLevel valuationLevel;
    private TimeLevel timeLevel;
    private TransactionCurrency transactionCurrency;
    private final Set<FinancialPosition> financialPositions;
    private Optional<LegalEntityPartner> legalEntityPartner;
    private boolean aggregated = false;
    private final Set<ValuationLevelGroup> valuationLevelGroups;
    /**
     * Starts false, and only setActive changes it.
     */
    private boolean active = false;

    private Set<StoringValueHandler.AggregateType> aggregateTypes;

    ValueStoreContext(FinancialValueHolder consolidatable, ValueHolder valueHolder, ValuationLevel valuationLevel, TimeLevel timeLevel,
            TransactionCurrency transactionCurrency, Supplier<Set<FinancialPosition>> financialPositionsSupplier,
            Optional<LegalEntityPartner> legalEntityPartner, boolean aggregated, Set<StoringValueHandler.AggregateType> aggregateTypes) {
        this.consolidatable = consolidatable;
        this.valueHolder = valueHolder;
        this.valuationLevel = valuationLevel;
        this.timeLevel = timeLevel;
        this.transactionCurrency = transactionCurrency;
        // The supplier is called exactly once, here. The resulting set is kept and handed out as
        // is by getFinancialPositions.
        this.financialPositions = financialPositionsSupplier.get();
        this.legalEntityPartner = legalEntityPartner;
        this.aggregated = aggregated;
        this.aggregateTypes = aggregateTypes;

        // Only a ValuationLevelDelta whose type is DEFAULT_DELTA gets groups: every group in the
        // current SummaRoot valuation level model that contains that delta. These groups are fixed
        // at construction, so a later setValuationLevel does not recompute them.
        if (valuationLevel instanceof ValuationLevelDelta && ((ValuationLevelDelta) valuationLevel)
                .getValuationLevelDeltaType() == ValuationLevelDeltaType.DEFAULT_DELTA) {
            this.valuationLevelGroups = SummaRoot.current().getValuationLevelModel().getStreamOfValuationLevelGroup(
                    vlg -> vlg.containsValuationLevelDelta((ValuationLevelDelta) valuationLevel))
                    .collect(Collectors.toSet());
        } else {
            // Collections.emptySet is immutable, so callers of getValuationLevelGroups cannot add
            // to it in this case.
            this.valuationLevelGroups = Collections.emptySet();
        }
    }

    public FinancialValueHolder getConsolidatable() {
        return consolidatable;
    }

    public ValueHolder getValueHolder() {
        return valueHolder;
    }

    public ValuationLevel getValuationLevel() {
        return valuationLevel;
    }

    public TimeLevel getTimeLevel() {
        return timeLevel;
    }

    public TransactionCurrency getTransactionCurrency() {
        return transactionCurrency;
    }

    public void setValueHolder(ValueHolder valueHolder) {
        this.valueHolder = valueHolder;
    }

    public void setConsolidatable(FinancialValueHolder consolidatable) {
        this.consolidatable = consolidatable;
    }

    public void setValuationLevel(ValuationLevel valuationLevel) {
        this.valuationLevel = valuationLevel;
    }

    public Set<ValuationLevelGroup> getValuationLevelGroups() {
        return valuationLevelGroups;
    }

    abstract boolean isSaldoAggregated();

    abstract boolean matchesPosition(FinancialPosition financialPosition);

    /**
     * Reads the consolidatable at call time, so a prior setConsolidatable changes the answer.
     */
    boolean isConsolidatedIn(DisplayCurrency displayCurrency) {
        return AccountValueUtils.isValueCachingEnabled(getConsolidatable(), displayCurrency);
    }

    /**
     * True only when at least one financial position is held and the partner is present and is a
     * LegalEntityPartnerItem, the same type test as LegalEntityPartnerFilter.DEFAULT. With an
     * empty position set the result is false whatever the partner is.
     */
    boolean hasPartnerItems() {
        return !this.financialPositions.isEmpty() && this.legalEntityPartner.isPresent()
                && this.legalEntityPartner.get() instanceof LegalEntityPartnerItem;
    }

    Optional<LegalEntityPartner> getLegalEntityPartner() {
        return legalEntityPartner;
    }

    void setLegalEntityPartner(Optional<LegalEntityPartner> legalEntityPartner) {
        this.legalEntityPartner = legalEntityPartner;
    }

    Set<FinancialPosition> getFinancialPositions() {
        return financialPositions;
    }

    boolean isAggregated() {
        return aggregated;
    }

    void setAggregated(boolean aggregated) {
        this.aggregated = aggregated;
    }

    boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The base returns true for every context. Subclasses may override it because it is neither
     * final nor private.
     */
    boolean isUnrestricted() {
        return true;
    }

    /**
     * Needs aggregateTypes to be non-null, since the constructor stores it without a check.
     */
    boolean containsAggregateType(StoringValueHandler.AggregateType aggregateType) {
        return this.aggregateTypes.contains(aggregateType);
    }
}
