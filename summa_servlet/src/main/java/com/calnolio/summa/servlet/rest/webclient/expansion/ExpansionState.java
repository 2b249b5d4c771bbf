package com.calnolio.summa.servlet.rest.webclient.expansion;

import org.jetbrains.annotations.NotNull;

/**
 * Has a single method, so a lambda can supply an expansion rule.
 */
@FunctionalInterface
public interface ExpansionState {

    /**
     * Returns true if the item with the given key should be expanded.
     * @param elementId The item's key
     * @return True if the item is expanded
     */
    boolean isExpanded(@NotNull String elementId);
}
