/*
 * Models a tree-table header row that groups deferred-tax rows and shows a German label followed
 * by a formatted percentage. The constructor builds all child nodes at once from the booking
 * containers it receives. It builds two children, or three when the up row is visible, and can
 * register them with an optional column-support holder. After construction the children are only
 * read: by index, by lookup, or as a read-only list.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.entry;

import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionColumnSupportHolder;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Used as header for the deferred taxes nodes.
 */
public final class ConsolidationHeaderDeferredTaxesNode implements FormatableNode {

    /**
     * Set once in the constructor and used only by toString to build the label suffix.
     */
    private final PercentageNumber percentage;
    private final List<ConsolidationDeferredTaxesNode> children = new ArrayList<>();

    public ConsolidationHeaderDeferredTaxesNode(double percentage,
                                                ExtendedBookingDataDetailContainer totalEntries,
                                                ExtendedBookingDataDetailContainer upTotalEntries,
                                                BookingDataDetailContainer endTotalEntries,
                                                boolean upRowVisible,
                                                OptionColumnSupportHolder optionColumnSupportHolder) {
        // The raw double is wrapped here, so toString can reuse the same formatted number each
        // time.
        this.percentage = new PercentageNumber(percentage, 4, true);

        // When the up row is visible, this node is limited to ONLY_NEGATIVE and the up node below
        // takes ONLY_POSITIVE; otherwise this node shows ALL values.
        final ConsolidationDeferredTaxesBalanceNode totalEntriesNode = new ConsolidationDeferredTaxesBalanceNode(
                totalEntries, this, upRowVisible
                ? ConsolidationDeferredTaxesNode.ShowValues.ONLY_NEGATIVE
                : ConsolidationDeferredTaxesNode.ShowValues.ALL
        );
        // This stays null when the up row is hidden. Every later use is guarded by the same flag,
        // so the null never reaches the child list or the holder.
        ConsolidationDeferredTaxesBalanceNode upTotalEntriesNode = null;
        if (upRowVisible) {
            upTotalEntriesNode = new ConsolidationDeferredTaxesBalanceNode(upTotalEntries, this,
                    ConsolidationDeferredTaxesNode.ShowValues.ONLY_POSITIVE);
        }
        final ConsolidationDeferredTaxesDeltaNode endTotalEntriesNode = new ConsolidationDeferredTaxesDeltaNode(
                endTotalEntries, this);
        // Child order is total, then the optional up row, then the end row. With the up row the
        // end node sits at index 2; without it, the end node sits at index 1. Callers using
        // getChild depend on this order.
        children.add(totalEntriesNode);
        if (upRowVisible) {
            children.add(upTotalEntriesNode);
        }
        children.add(endTotalEntriesNode);
        // The holder is optional. With null, the children exist in the tree but are not registered
        // for optional columns.
        if (optionColumnSupportHolder != null) {
            optionColumnSupportHolder.addOptionalColumnSupportable(totalEntriesNode);
            if (upRowVisible) {
                optionColumnSupportHolder.addOptionalColumnSupportable(upTotalEntriesNode);
            }
            optionColumnSupportHolder.addOptionalColumnSupportable(endTotalEntriesNode);
        }
    }

    @Override
    public int getRowFormatID() {
        return Resources.FORMAT_FOLDER_4_STANDARD;
    }

    @Override
    public @NotNull Symbol getSymbol() {
        return Symbol.EMPTY_16;
    }

    @Override
    public String toString() {
        // Yields the display text of the German description plus " (" + percentage + ")", or the
        // description alone when the percentage is null.
        final String percentageText = percentage == null ? "" : " (" + percentage.toString() + ")";
        final Data description = UIText.DE("Latente Steuern:");
        final String descriptionText = DisplayDataFormatContextManager.toDisplayString(description);
        return descriptionText + percentageText;
    }

    public int getChildSize() {
        return children.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getChildSize() - 1.
     */
    public ConsolidationDeferredTaxesNode getChild(int child) {
        return children.get(child);
    }

    public int indexOf(ConsolidationDeferredTaxesNode dataNode) {
        // Returns -1 when the node is not one of this header's children.
        return children.indexOf(dataNode);
    }

    public List<ConsolidationDeferredTaxesNode> getChildNodes() {
        // The returned view rejects changes, so the child list keeps the order set by the
        // constructor.
        return Collections.unmodifiableList(children);
    }
}
