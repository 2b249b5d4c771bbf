/*
 * Builds the tree-table node for a balance-sheet reclassification, shown as a label plus its
 * percentage, and owns the node's child rows. The constructor creates one child for each
 * profit-addition value entry of the relation and then appends two booking-data rows, one from the
 * negative container and one from the positive container. The children therefore always end in a
 * fixed order: entry rows first, then the negative row, then the positive row. If an option column
 * holder is given, every child created here is also registered with it. The remaining methods
 * expose the finished list by index, by lookup and as a read-only view.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionColumnSupportHolder;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ExtendedBookingDataDetailNode;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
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
 * represents the reclassification in the balance sheet with its negative and positive booking data
 *
 */
final class BalanceReclassificationNode implements FormatableNode {
    /**
     * Percentage shown in brackets after the label in toString; it is set once in the constructor.
     */
    private final PercentageNumber percentage;
    /**
     * Filled only by the constructor, so child indices stay stable for the lifetime of the node.
     */
    private final List<FormatableNode> children = new ArrayList<FormatableNode>();

    BalanceReclassificationNode(ConsolidationBERelationContainer business_relation, double percentage,
                                ExtendedBookingDataDetailContainer bookingDataContainerNegative, ExtendedBookingDataDetailContainer bookingDataContainerPositive,
                                OptionColumnSupportHolder optionColumnSupportHolder) {
        this.percentage = new PercentageNumber(percentage, 4, true);

        // The negative and positive rows are created before the entry loop but appended after it,
        // so they always take the last two indices.
        ExtendedBookingDataDetailNode<BalanceReclassificationNode> bookingDataNodeNegative = new ExtendedBookingDataDetailNode<BalanceReclassificationNode>(this,
                bookingDataContainerNegative, ExtendedBookingDataDetailNode.ShowValues.ONLY_NEGATIVE);
        ExtendedBookingDataDetailNode<BalanceReclassificationNode> bookingDataNodePositive = new ExtendedBookingDataDetailNode<BalanceReclassificationNode>(this,
                bookingDataContainerPositive, ExtendedBookingDataDetailNode.ShowValues.ONLY_POSITIVE);
        // The holder is optional; with null the children are still built but are not registered
        // for optional columns.
        if (optionColumnSupportHolder != null) {
            optionColumnSupportHolder.addOptionalColumnSupportable(bookingDataNodeNegative);
            optionColumnSupportHolder.addOptionalColumnSupportable(bookingDataNodePositive);
        }

        // An empty entry collection leaves only the two booking-data rows; otherwise the entry
        // rows follow the iteration order of the returned collection.
        for (DefaultConsolidationValueEntryContainer container : business_relation.getProfitAdditionsValueEntries()) {
            ConsolidationDefaultEntryNode<BalanceReclassificationNode> node = new ConsolidationDefaultEntryNode<BalanceReclassificationNode>(this, container);
            children.add(node);
            if (optionColumnSupportHolder != null) {
                optionColumnSupportHolder.addOptionalColumnSupportable(node);
            }
        }
        children.add(bookingDataNodeNegative);
        children.add(bookingDataNodePositive);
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
        // Percentage is always assigned in the constructor, so no null check is made here; for
        // example, a percentage text of 50 gives the label followed by " (50)".
        String percentStr = " (" + percentage.toString() + ")";
        return DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Umgliederung in der Bilanz")) + percentStr;
    }

    public int getChildSize() {
        return children.size();
    }

    /**
     * Delegates to ArrayList, so an index outside 0..getChildSize()-1 throws
     * IndexOutOfBoundsException.
     */
    public FormatableNode getChild(int index) {
        return children.get(index);
    }

    /**
     * Returns -1 for a node that is not a child; the lookup uses equals.
     */
    public int indexOf(FormatableNode child) {
        return children.indexOf(child);
    }

    /**
     * Read-only view backed by the list, so callers cannot add or reorder children.
     */
    public List<FormatableNode> getChildNodes() {
        return Collections.unmodifiableList(children);
    }

}
