/*
 * Represents one row of the assignment table, built from a tree node, from a label with a symbol,
 * or from both. getSymbol and toString first use the explicit symbol and label and fall back to
 * the node when those are NIL. This lets callers create items from plain labels or from tree
 * nodes.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.FormattedObject;
import com.calnolio.lisa.widgets.table.LNCellImage;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Model item for an entry of the assignment table.
 *
 */
final class AssignmentTableItem implements FormattedObject {

    @NotNull
    private final Symbol symbol;
    @NotNull
    private final Data label;
    private final TreeDataNode node;

    /**
     * Creates an assignment table item without a tree node, shown by its label.
     */
    AssignmentTableItem(@NotNull final Data label, @NotNull final Symbol symbol) {
        this((TreeDataNode) null, symbol, label);
    }

    /**
     * Creates an assignment table item for the given tree node.
     */
    AssignmentTableItem(final TreeDataNode node) {
        // Passing NIL for both symbol and label makes getSymbol and toString fall through to the
        // node.
        this(node, Symbol.NIL, (Data) Text.NIL);
    }

    AssignmentTableItem(final TreeDataNode node, @NotNull final Symbol symbol, @NotNull final Data label) {
        this.node = node;
        this.symbol = symbol;
        this.label = label;
    }

    @NotNull
    public Symbol getSymbol() {
        // An explicit symbol wins; otherwise the node's symbol is used, and NIL when there is no
        // node.
        if (!symbol.isNIL()) {
            return symbol;
        } else if (node != null) {
            return node.getSymbol();
        }
        return Symbol.NIL;
    }

    public LNCellImage getImage() {
        return null;
    }

    @Override
    public String toString() {
        if (node != null) {
            if (label.isNIL()) {
                return node.getName();
            } else {
                // With both a label and a node, they are combined: label "Account" and node name
                // "1000" give "Account '1000'".
                return DisplayDataFormatContextManager.toDisplayString((Data) UIText.textGlobal("%1 '%2'")
                        .param("%1", label).param("%2", node.getNameData()).build());
            }
        }
        // Without a node, only the label is shown, even when it is NIL.
        return DisplayDataFormatContextManager.toDisplayString(label);
    }

    public TreeDataNode getTreeDataNode() {
        return node;
    }

}
