/*
 * Treats an items-dimension row as expanded exactly when its element id resolves to a Position
 * with at least one child, so every branch opens and leaves stay closed. It keeps no state, so the
 * single INSTANCE is shared.
 */
package com.calnolio.summa.servlet.rest.webclient.expansion;

import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;
import com.calnolio.summa.servlet.rest.webclient.structure.RowDimensionProvider;

import org.jetbrains.annotations.NotNull;

public class AllItemsExpansionState implements ExpansionState {

    public static final ExpansionState INSTANCE = new AllItemsExpansionState();

    private AllItemsExpansionState() {
    }

    @Override
    public boolean isExpanded(@NotNull String elementId) {
        return RowDimensionProvider.getFromPersistent(elementId, DrillDownDimension.items)
                .filter(Position.class::isInstance).map(Position.class::cast)
                .filter(p -> !p.getChildren().isEmpty()).isPresent();
    }
}
