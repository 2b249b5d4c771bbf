/*
 * Builds the tree-table node for a P&L reclassification, labelled with its percentage. The node
 * holds exactly two booking-data rows: the soll row at index 0 and the haben row at index 1. Each
 * row is registered with the option column holder when a holder is given. isSollAccount depends on
 * this fixed order to tell the two rows apart, so the constructor's append order must not change.
 * The other methods expose the two rows by index, by lookup and as a read-only view.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionColumnSupportHolder;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.BookingDataDetailNode;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * represents the reclassification in the profit and loss statement with its soll and haben booking data
 *
 *
 */
final class ProfitLossReclassificationNode implements FormatableNode {
    /**
     * Shown in brackets after the label; assigned once in the constructor.
     */
    private final PercentageNumber percentage;
    /**
     * Always holds exactly two rows after construction and is never modified afterwards.
     */
    private final List<BookingDataDetailNode<ProfitLossReclassificationNode>> children = new ArrayList<BookingDataDetailNode<ProfitLossReclassificationNode>>();

    ProfitLossReclassificationNode(double percentage, BookingDataDetailContainer bookingDataContainerSoll,
                                   BookingDataDetailContainer bookingDataContainerHaben, OptionColumnSupportHolder optionColumnSupportHolder) {
        this.percentage = new PercentageNumber(percentage, 4, true);
        // isSollAccount(BookingDataDetailNode) relies on this order
        BookingDataDetailNode<ProfitLossReclassificationNode> sollNode = new BookingDataDetailNode<ProfitLossReclassificationNode>(this,
                bookingDataContainerSoll);
        if (optionColumnSupportHolder != null) {
            optionColumnSupportHolder.addOptionalColumnSupportable(sollNode);
        }
        // Appended first, so the soll row sits at index 0.
        children.add(sollNode);
        BookingDataDetailNode<ProfitLossReclassificationNode> habenNode = new BookingDataDetailNode<ProfitLossReclassificationNode>(this,
                bookingDataContainerHaben);
        if (optionColumnSupportHolder != null) {
            optionColumnSupportHolder.addOptionalColumnSupportable(habenNode);
        }
        // Appended second, so the haben row sits at index 1.
        children.add(habenNode);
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
        String percentStr = percentage == null ? "" : " (" + percentage.toString() + ")";
        return DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Umgliederung in der GuV")) + percentStr;
    }

    public int getChildSize() {
        return children.size();
    }

    /**
     * Only indices 0 and 1 are valid; any other index makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public FormatableNode getChild(int index) {
        return children.get(index);
    }

    /**
     * Uses equals and returns -1 for a node that belongs to another parent.
     */
    public int indexOf(BookingDataDetailNode<ProfitLossReclassificationNode> child) {
        return children.indexOf(child);
    }

    /**
     * Read-only view, which keeps callers from breaking the two-row order.
     */
    public List<BookingDataDetailNode<ProfitLossReclassificationNode>> getChildNodes() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Maps a row's position to its side: index 0 returns true for soll and index 1 returns false
     * for haben.
     */
    protected boolean isSollAccount(BookingDataDetailNode<ProfitLossReclassificationNode> bookingDataNode) {
        int index = indexOf(bookingDataNode);
        if (index == 0) {
            return true;
        } else if (index == 1) {
            return false;
        } else {
            // Reached only for index -1, that is, for a node that is not one of this node's
            // children.
            throw new IllegalStateException("snh");
        }
    }

}
