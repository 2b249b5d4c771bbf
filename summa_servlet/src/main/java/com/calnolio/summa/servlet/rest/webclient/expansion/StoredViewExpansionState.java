/*
 * Holds the element ids expanded in one view and answers isExpanded from that set. expand adds an
 * id and, for more than one level, the positions beneath it. collapse removes only the given id,
 * so expanded descendants stay in the set. While the set is empty, a query seeds it by expanding
 * two levels from the top of the queried item's position tree. getExpandedNodes returns the live
 * HashSet itself.
 */
package com.calnolio.summa.servlet.rest.webclient.expansion;

import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;
import com.calnolio.summa.servlet.rest.webclient.structure.RowDimensionProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class StoredViewExpansionState implements ExpansionState {

    private static final int EXPAND_DEPTH = 2;

    private final Set<String> expandedKeys = new HashSet<>();

    public StoredViewExpansionState() {
    }

    public StoredViewExpansionState(Set<String> expandedKeys) {
        this.expandedKeys.addAll(expandedKeys);
    }

    @Override
    public boolean isExpanded(@NotNull String elementId) {
        // Empty means nothing stored yet or everything collapsed, so a default expansion is
        // computed before the lookup.
        if (expandedKeys.isEmpty()) {
            // expand subtree down to specified depth starting at the root position of this item
            RowDimensionProvider.getFromPersistent(elementId, DrillDownDimension.items)
                    .filter(ValueHolder.class::isInstance).map(ValueHolder.class::cast)
                    .ifPresent(p -> {
                        Position r = p.getParentPosition();
                        if (r == null) {
                            // With no parent position the item is itself top-level, and the cast
                            // requires it to be a Position.
                            expandSubtree((Position)p, EXPAND_DEPTH);
                        } else {
                            // Climbs to the outermost position so the first two levels of the
                            // whole tree open, not just the item's own subtree.
                            while (r.getParent() != null) {
                                r = r.getParent();
                            }
                            expandSubtree(r, EXPAND_DEPTH);
                        }
                    });
        }
        return expandedKeys.contains(elementId);
    }

    public void expand(@NotNull String elementId, int levels) {
        expandedKeys.add(elementId);
        // With levels of 1 or less only this id is stored. Otherwise the matching Position's
        // subtree is added as well, which re-adds elementId harmlessly.
        if (levels > 1) {
            RowDimensionProvider.getFromPersistent(elementId, DrillDownDimension.items)
                    .filter(Position.class::isInstance).map(Position.class::cast)
                    .ifPresent(p -> expandSubtree(p, levels));
        }
    }

    public void collapse(@NotNull String elementId) {
        expandedKeys.remove(elementId);
    }

    Set<String> getExpandedNodes() {
        return expandedKeys;
    }

    private void expandSubtree(@NotNull Position node, int levels) {
        expandedKeys.add(RowDimensionProvider.toElementId(DrillDownDimension.items, node));
        if (levels > 1) {
            // Each step lowers levels by one, so levels n marks the node and n - 1 generations
            // below it; for example, 2 marks the node and its children.
            for (Position c : (List<Position>) (List) node.getChildren()) {
                expandSubtree(c, levels - 1);
            }
        }
    }
}
