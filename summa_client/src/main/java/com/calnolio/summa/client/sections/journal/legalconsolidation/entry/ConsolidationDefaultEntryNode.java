/*
 * Adds a typed parent to ConsolidationEntryNode; the one-argument super constructor leaves the row
 * format account dependent and the index at -1.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.entry;

import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;

public class ConsolidationDefaultEntryNode<T extends FormatableNode> extends ConsolidationEntryNode<DefaultConsolidationValueEntryContainer> {

    private final T parent;

    public ConsolidationDefaultEntryNode(T parent, DefaultConsolidationValueEntryContainer container) {
        super(container);
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
