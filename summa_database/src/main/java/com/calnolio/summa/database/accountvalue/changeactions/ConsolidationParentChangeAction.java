/*
 * Updates cached consolidation values when a consolidatable moves from one value parent to
 * another. execute first checks each parent chain for value tracking. It then walks down from the
 * consolidatable to the holders that cache full values, removing their values from the old parent
 * and adding them to the new one. Afterwards both parents are reported as changed, along with the
 * subtotal children of any parent that is an organisation element. The strategy set passed down
 * the walk is shared and mutated, so the remove-then-add order inside propagateChanges matters.
 */
package com.calnolio.summa.database.accountvalue.changeactions;

import com.calnolio.summa.database.accountvalue.database.InnerAccountValueUpdate;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BookingEntryValuationLevelTypeHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class ConsolidationParentChangeAction extends AbstractAVABChangeAction {
    private final FinancialValueHolder consolidatable;
    @Nullable
    private final FinancialValueHolder oldParent;
    @Nullable
    private final FinancialValueHolder newParent;
    /**
     * Fetched once per action and consulted by needsValueTracking for each holder on a parent
     * chain.
     */
    private final LedgerSaldoSwitchHandler saldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();

    public static ConsolidationParentChangeAction create(FinancialValueHolder consolidatable,
                                        FinancialValueHolder oldParent,
                                        FinancialValueHolder newParent) {
        return new ConsolidationParentChangeAction(consolidatable, oldParent, newParent);
    }

    private ConsolidationParentChangeAction(FinancialValueHolder consolidatable,
                                            @Nullable FinancialValueHolder oldParent,
                                            @Nullable FinancialValueHolder newParent) {
        super(false);

        this.consolidatable = consolidatable;
        this.oldParent = oldParent;
        this.newParent = newParent;
    }

    @Override
    public String toString() {
        return "ConsolidationParentChangeAction{" +
                "consolidatable=" + consolidatable +
                ", oldParent=" + oldParent +
                ", newParent=" + newParent +
                '}';
    }

    public FinancialValueHolder getConsolidatable() {
        return consolidatable;
    }

    @Override
    public void execute() {
        // Both flags are computed before any values move; a parent whose chain needs no tracking
        // gets no value updates.
        boolean oldParentNeedsTracking = needsValueTracking(oldParent);
        boolean newParentNeedsTracking = needsValueTracking(newParent);

        if (oldParentNeedsTracking || newParentNeedsTracking) {
            // The walk starts with an empty set; the first caching holder it reaches fills it from
            // the moved consolidatable's valuation level.
            propagateChanges(consolidatable, new HashSet<>(), oldParentNeedsTracking, newParentNeedsTracking);
        }

        // Parents are reported even when no tracking was needed and no values moved.
        if (oldParent != null)
            reportConsolidatableChange(oldParent);
        if (newParent != null)
            reportConsolidatableChange(newParent);

        // Subtotals of an old parent whose killing is in progress are not reported.
        if (oldParent instanceof OrganisationElement && !oldParent.isKillingInProgress())
            reportSubTotalChanges((OrganisationElement) oldParent);
        if (newParent instanceof OrganisationElement)
            reportSubTotalChanges((OrganisationElement) newParent);
    }

    private boolean needsValueTracking(FinancialValueHolder consolidatable) {
        // A null holder ends the chain, so nothing above it needs tracking.
        if (consolidatable == null) {
            return false;
        }

        // Returns true at the first holder on the chain with full caching, partial value storing
        // or an active consolidation saldo switch; otherwise it recurses to the value parent.
        // Example: a parent with none of these whose grandparent has full caching yields true.
        if (consolidatable.isFullValueCachingActivated()
                || consolidatable.getCurrencySupport().existPartialValueStoring()
                || saldoSwitchHandler.isConsolidationSaldoSwitchActivatedFor(consolidatable)) {
            return true;
        }

        return needsValueTracking(consolidatable.getValueParent());
    }

    private void reportSubTotalChanges(OrganisationElement organisationElement) {
        // Only direct sortable children are checked; the raw cast lets the list be read as
        // organisation elements, and children that are not subtotals are ignored.
        for (OrganisationElement subTotal: (List<OrganisationElement>) (List) organisationElement.getChildParentSupport().getSortableChildren()) {
            if (subTotal instanceof OrganisationSubTotal) {
                reportConsolidatableChange((FinancialValueHolder) subTotal);
            }
        }
    }

    private void propagateChanges(FinancialValueHolder current, Set<ValueHandleStrategy> activeHandleStrategies,
                                  boolean oldParentChanged, boolean newParentChanged) {
        // The descent stops at a holder with full caching, and its value children are not visited.
        if (current.isFullValueCachingActivated()) {

            // Filled only when empty, so strategies already set by a reference higher up take
            // precedence over the moved consolidatable's own level.
            if (activeHandleStrategies.isEmpty()) {
                addHandleStrategy(activeHandleStrategies, consolidatable);
            }

            if (oldParent != null && oldParentChanged) {
                // The supplier runs immediately inside updateParentValues, so this update sees
                // REMOVE_VALUES_FROM_PARENT in the shared set.
                activeHandleStrategies.add(ValueHandleStrategy.REMOVE_VALUES_FROM_PARENT);
                updateParentValues(oldParent, () -> InnerAccountValueUpdate.generateUpdates(Collections.singletonMap(null, null),
                        ValueDatabaseFacade.getAllConsolidatableValues(current), activeHandleStrategies));
            }
            if (newParent != null && newParentChanged) {
                // Taking out REMOVE_VALUES_FROM_PARENT turns the same set into an addition for the
                // new parent while keeping any valuation-level filter.
                activeHandleStrategies.remove(ValueHandleStrategy.REMOVE_VALUES_FROM_PARENT);
                updateParentValues(newParent, () -> InnerAccountValueUpdate.generateUpdates(Collections.singletonMap(null, null),
                        ValueDatabaseFacade.getAllConsolidatableValues(current), activeHandleStrategies));
            }
        } else  if (current instanceof OrganisationElementReference) {
            // a reference continues with its target, using the strategies of the reference itself
            Set<ValueHandleStrategy> strategies = new HashSet<>();
            // The reference's own level fills a new set, so the target's subtree is handled under
            // that filter instead of the caller's set.
            addHandleStrategy(strategies, current);

            propagateChanges(((OrganisationElementReference) current).getTarget(), strategies, oldParentChanged, newParentChanged);
        } else {
            // Neither caching nor a reference: each value child is visited with the same shared
            // set, and a leaf without caching contributes nothing.
            for (Iterator iterator = current.getValueChildren(); iterator.hasNext(); ) {
                propagateChanges((FinancialValueHolder) iterator.next(), activeHandleStrategies, oldParentChanged, newParentChanged);
            }
        }
    }

    private void addHandleStrategy(Set<ValueHandleStrategy> activeHandleStrategies, FinancialValueHolder valueHolder) {
        if (! (valueHolder instanceof BookingEntryValuationLevelTypeHolder))
            return;

        // The combined level adds no filter; any other value throws IllegalStateException.
        switch (((BookingEntryValuationLevelTypeHolder) valueHolder).getBookingValuationLevelType()) {
            case INDIVIDUAL_FINANCIAL_STATEMENT:
                activeHandleStrategies.add(ValueHandleStrategy.HANDLE_FINANCIAL_VALUES_ONLY);
                break;
            case INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING:
                break;
            case CONSOLIDATION_BOOKING:
                activeHandleStrategies.add(ValueHandleStrategy.HANDLE_CONSO_VALUES_ONLY);
                break;
            default:
                throw new IllegalStateException("snh: unexpected BookingValuationLevelType: " +
                        ((BookingEntryValuationLevelTypeHolder) valueHolder).getBookingValuationLevelType());
        }
    }
}
