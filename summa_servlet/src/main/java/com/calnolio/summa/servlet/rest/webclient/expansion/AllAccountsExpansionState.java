/*
 * Treats an items-dimension row as expanded when the persistent object behind its element id is a
 * value holder with something beneath it. isExpanded resolves the id, and hasChildren tests the
 * object by its concrete type. The class holds no state, so the single INSTANCE is shared.
 */
package com.calnolio.summa.servlet.rest.webclient.expansion;

import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;
import com.calnolio.summa.servlet.rest.webclient.structure.RowDimensionProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AllAccountsExpansionState implements ExpansionState {

    public static final ExpansionState INSTANCE = new AllAccountsExpansionState();

    private AllAccountsExpansionState() {
    }

    @Override
    public boolean isExpanded(@NotNull String elementId) {
        return RowDimensionProvider.getFromPersistent(elementId, DrillDownDimension.items)
                .filter(ValueHolder.class::isInstance).map(ValueHolder.class::cast)
                .filter(this::hasChildren).isPresent();
    }

    /**
     * A financial position counts if it has accounts or child positions, and a calculated position
     * only if it has children. A reference position is judged by the value holder it points at.
     * Null or any other type gives false.
     */
    private boolean hasChildren(@Nullable ValueHolder value) {
        if (value instanceof FinancialPosition) {
            FinancialPosition vc = (FinancialPosition) value;
            return !vc.getAccounts().isEmpty() || !vc.getChildren().isEmpty();
        }
        if (value instanceof CalculatedPosition) {
            return !((CalculatedPosition) value).getChildren().isEmpty();
        }
        if (value instanceof ReferencePosition) {
            return hasChildren(((ReferencePosition) value).getValueHolder());
        }
        return false;
    }
}
