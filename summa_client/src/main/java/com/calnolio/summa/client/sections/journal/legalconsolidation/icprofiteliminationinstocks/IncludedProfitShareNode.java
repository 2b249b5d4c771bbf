/*
 * Builds the tree-table node for the included profit or loss share, labelled with its percentage.
 * The constructor creates one child for each profit-addition value entry of the relation and then
 * appends a single booking-data row from the given container, so that row is always the last
 * child. If an option column holder is given, every child is also registered with it. The
 * booking-data row is registered before the entry rows even though it is listed after them. The
 * accessors expose the fixed child list by index, by lookup and as a read-only view.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionColumnSupportHolder;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.BookingDataDetailNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * represents the included profit or loss share with its profit addition entries and booking data
 *
 */
final class IncludedProfitShareNode implements FormatableNode {
    /**
     * Percentage appended to the label in toString; set once in the constructor.
     */
    private final PercentageNumber percentage;
    /**
     * Written only in the constructor; entry rows come first and the booking-data row comes last.
     */
    private final List<FormatableNode> children = new ArrayList<FormatableNode>();

    IncludedProfitShareNode(ConsolidationBERelationContainer business_relation, double percentage, BookingDataDetailContainer bookingDataContainer,
                            OptionColumnSupportHolder optionColumnSupportHolder) {
        this.percentage = new PercentageNumber(percentage, 4, true);
        // Created first so it can be registered with the holder early, but it is appended only
        // after the loop so that it stays at the last index.
        BookingDataDetailNode<IncludedProfitShareNode> bookingDataNode = new BookingDataDetailNode<IncludedProfitShareNode>(this, bookingDataContainer);
        if (optionColumnSupportHolder != null) {
            optionColumnSupportHolder.addOptionalColumnSupportable(bookingDataNode);
        }
        // With no profit-addition entries, the booking-data row is the only child, at index 0.
        for (DefaultConsolidationValueEntryContainer container : business_relation.getProfitAdditionsValueEntries()) {
            ConsolidationDefaultEntryNode<IncludedProfitShareNode> node = new ConsolidationDefaultEntryNode<IncludedProfitShareNode>(this, container);
            children.add(node);
            if (optionColumnSupportHolder != null) {
                optionColumnSupportHolder.addOptionalColumnSupportable(node);
            }
        }
        children.add(bookingDataNode);
    }

    @Override
    public int getRowFormatID() {
        return Resources.FORMAT_FOLDER_4_STANDARD;
    }

    @NotNull
    @Override
    public Symbol getSymbol() {
        return Symbol.EMPTY_16;
    }

    @Override
    public String toString() {
        // With a null percentage only the label is shown; otherwise the percentage follows in
        // brackets, for example " (25)".
        String percentStr = percentage == null ? "" : " (" + percentage.toString() + ")";
        return DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Enthaltener Gewinn- bzw. Verlustanteil")) + percentStr;
    }

    public int getChildSize() {
        return children.size();
    }

    /**
     * Delegates to ArrayList, so an out-of-range index throws IndexOutOfBoundsException.
     */
    public FormatableNode getChild(int index) {
        return children.get(index);
    }

    /**
     * Returns -1 when the node is not a child of this node.
     */
    public int indexOf(FormatableNode child) {
        return children.indexOf(child);
    }

    /**
     * Read-only view of the live list; attempts to change it throw.
     */
    public List<FormatableNode> getChildNodes() {
        return Collections.unmodifiableList(children);
    }

}
