/*
 * Tree node for one relation between two consolidation units in the IC-profit elimination table.
 * It wraps the relation container and builds one default entry child for each profit-addition
 * value entry. It can register each child with an optional column-support holder. Children are
 * fixed after construction and exposed by index, lookup or a read-only list. The label comes from
 * the container name.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionColumnSupportHolder;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Node class for the calculation of IC-Profit elimination in stocks. This node represents a relation between two
 * consolidation units which is needed for the calculation of the additions/subtractions and their respective value
 * entries.
 */
public class ICProfitEliminationInStocksRelationNode implements FormatableNode {

    /**
     * Holds only profit-addition entries, in the container's order.
     */
    private final List<ConsolidationDefaultEntryNode<ICProfitEliminationInStocksRelationNode>> children = new ArrayList<>();
    private final ConsolidationBERelationContainer container;

    public ICProfitEliminationInStocksRelationNode(ConsolidationBERelationContainer container) {
        // Builds the children without registering them for optional columns.
        this(container, null);
    }

    @SuppressWarnings("unchecked")
    public ICProfitEliminationInStocksRelationNode(ConsolidationBERelationContainer container,
                                                   OptionColumnSupportHolder optionColumnSupportHolder) {
        this.container = container;

        // The double cast through a raw List gives the element type. An element of another type
        // would throw ClassCastException when it is read in the loop.
        for (DefaultConsolidationValueEntryContainer entryContainer
                : (List<DefaultConsolidationValueEntryContainer>) (List) container.getProfitAdditionsValueEntries()) {
            ConsolidationDefaultEntryNode<ICProfitEliminationInStocksRelationNode> child = new
                    ConsolidationDefaultEntryNode<>(this, entryContainer);
            children.add(child);
            // With a null holder, children are created but not registered.
            if (optionColumnSupportHolder != null) {
                optionColumnSupportHolder.addOptionalColumnSupportable(child);
            }
        }
    }

    @Override
    public int getRowFormatID() {
        return Resources.FORMAT_FOLDER_4_STANDARD;
    }

    @Override
    public @NotNull Symbol getSymbol() {
        // Every relation row shows the red triangle symbol.
        return Symbol.TRIANGLE_RED_16;
    }

    public ConsolidationBERelationContainer getContainer() {
        return container;
    }

    public int getChildSize() {
        return children.size();
    }

    public ConsolidationDefaultEntryNode<ICProfitEliminationInStocksRelationNode> getChild(int child) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getChildSize() - 1.
        return children.get(child);
    }

    public int indexOf(ConsolidationDefaultEntryNode<ICProfitEliminationInStocksRelationNode> dataNode) {
        return children.indexOf(dataNode);
    }

    public List<ConsolidationDefaultEntryNode<ICProfitEliminationInStocksRelationNode>> getChildNodes() {
        // The read-only view is also what RelationTreePathCache iterates when it looks for an
        // entry by account.
        return Collections.unmodifiableList(children);
    }


    @Override
    public String toString() {
        // The label is the container name.
        return container.getName();
    }
}
