/*
 * Removes an organisation element's cached values when the element is killed, and reports the
 * element as changed already in the constructor. execute either removes the element's
 * consolidatable values from its value parent while clearing them, or clears them directly without
 * a parent update. Its position saldo switch values are cleared in both cases.
 */
package com.calnolio.summa.database.accountvalue.changeactions;

import com.calnolio.summa.database.accountvalue.database.InnerAccountValueUpdate;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BookingEntryValuationLevelTypeHolder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class KillOrganisationElementTreeElementChangeAction extends AbstractAVABChangeAction implements AVABChangeAction<FinancialValueHolder> {
    private final FinancialValueHolder organisationElement;
    private final boolean updateParent;

    public KillOrganisationElementTreeElementChangeAction(FinancialValueHolder organisationElement, boolean updateParent) {
        super(false);

        this.organisationElement = organisationElement;
        this.updateParent = updateParent;

        // Reported at construction, so getChangedConsolidatables includes the element before
        // execute runs.
        reportConsolidatableChange(organisationElement);
    }

    @Override
    public void execute() {
        FinancialValueHolder parent = organisationElement.getValueParent();
        // With updateParent false or no value parent, values are cleared without touching any
        // parent.
        if (updateParent && parent != null) { // if the parent is null this won't update the consolidation totals!
            // updateParentValues picks the aggregate type from the parent's kind, so a parent that
            // is not an accounting area, consolidation area or organisation element throws
            // IllegalStateException.
            updateParentValues(parent, () -> InnerAccountValueUpdate.generateUpdates(Collections.singletonMap(null, null),
                    ValueDatabaseFacade.getAllConsolidatableValues(organisationElement), killStrategies()));
        } else {
            ValueDatabaseFacade.clearAllValues(ValueDatabaseFacade.getAllConsolidatableValues(organisationElement));
        }

        ValueDatabaseFacade.clearAllValues(ValueDatabaseFacade.getPositionSaldoSwitchValues(organisationElement));
    }

    /**
     * Always removes values from the parent and clears them; the valuation level can narrow this
     * to financial or conso values only. Unlike addHandleStrategy in
     * ConsolidationParentChangeAction, the combined level or any other level adds nothing and does
     * not throw.
     */
    private Set<ValueHandleStrategy> killStrategies() {
        Set<ValueHandleStrategy> res = new HashSet<>();
        res.add(ValueHandleStrategy.REMOVE_VALUES_FROM_PARENT);
        res.add(ValueHandleStrategy.CLEAR_VALUES);

        if (organisationElement instanceof BookingEntryValuationLevelTypeHolder) {
            switch (((BookingEntryValuationLevelTypeHolder) organisationElement).getBookingValuationLevelType()) {
                case INDIVIDUAL_FINANCIAL_STATEMENT:
                    res.add(ValueHandleStrategy.HANDLE_FINANCIAL_VALUES_ONLY);
                    break;
                case CONSOLIDATION_BOOKING:
                    res.add(ValueHandleStrategy.HANDLE_CONSO_VALUES_ONLY);
                    break;
                case INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING:
                    break;
                default:
                    break;
            }
        }

        return res;
    }
}
