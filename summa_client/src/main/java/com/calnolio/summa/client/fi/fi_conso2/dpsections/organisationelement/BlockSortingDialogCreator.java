/*
 * Drives a sorting dialog in which elements grouped into blocks are moved, sorted and selected as
 * whole blocks instead of single rows. The block layout is read once from the server for the
 * parent element and held in a BlockContainerHandler. The move counts, the selection check, the
 * alphabetical sort and the per-row cell formats all read that handler. Rows are mapped to blocks
 * through the superclass's element list, matched by object ID. The selection check keeps the rows
 * it last marked in a field, so each call depends on the result of the call before it.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.SortingDialogCreator;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableCellRange;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;
import com.calnolio.sarah.shared.container.BlockContainer;
import com.calnolio.sarah.shared.container.BlockContainerHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BlockSortingDialogCreator<T extends IdentifiableView> extends SortingDialogCreator<T> {

    private CellFormats cellFormats;
    private BlockContainerHandler blockContainerHandler;
    /**
     * Rows covered by the selection after the last check expanded it to whole blocks. The set
     * starts empty and is replaced on every selection check that has a focused cell.
     */
    private SortedSet<Integer> selectedRows = new TreeSet<>();

    /**
     * Private, so instances come only from the Builder. The block layout is loaded here, before
     * any sort or selection call can read it.
     */
    private BlockSortingDialogCreator(UIContext context, T parent) {
        super(context, false);

        this.loadBlockContainers(context, parent);
    }

    @Nullable
    @Override
    protected LNCellFormat getRowCellFormat(T element) {
        // Returns null when the handler holds real blocks but this element's ID is in none of
        // them, because the format map has no entry for it.
        return cellFormats.getCellFormat(element);
    }

    @Override
    protected int getMoveUpCount(int row) {
        // Looks at the element just above the row and returns the distance to the first row of
        // that element's block, so a move up jumps over the whole preceding block. With a block on
        // rows 2 to 4 and row 5, the element at row 4 belongs to the block starting at 2, which
        // gives 5 - 2 = 3.
        IdentifiableView element = getElementList().get(row - 1);
        BlockContainer container = blockContainerHandler.getBlockContainerElements(element.getObjectID());
        return row - this.indexOfElementId(container.getFirst());
    }

    @Override
    protected int getMoveDownCount(int row) {
        // Mirrors the move-up count: it takes the block of the element just below and returns the
        // distance to that block's last row. For row 1 above a block on rows 2 to 4, this gives 4
        // - 1 = 3.
        IdentifiableView element = getElementList().get(row + 1);
        BlockContainer container = blockContainerHandler.getBlockContainerElements(element.getObjectID());
        return this.indexOfElementId(container.getLast()) - row;
    }

    @Override
    protected LNTableSelection validateSelection(LNTableSelection lnTableSelection) {
        // Without a focused cell, the incoming selection passes through unchanged.
        if (lnTableSelection.getFocusedCell() != null) {
            // Despite the variable name, these are the rows the incoming selection covers; every
            // block touching them is then taken whole.
            SortedSet<Integer> deselectedRows = this.selectedRows(lnTableSelection);
            List<BlockContainer> selectedContainers = this.containersForRows(deselectedRows);

            // Must run before markRangeRows, because it compares the new rows against the rows
            // marked by the previous call.
            boolean rangeDivided = this.removeDeselectedBlock(deselectedRows, selectedContainers);

            LNTableCellRange[] cellRanges = this.toCellRanges(selectedContainers);

            LNTableSelection selection = this.createSelection(rangeDivided, selectedContainers, cellRanges, lnTableSelection);

            // Stores the expanded rows so that the next call can tell when rows were taken away.
            this.markRangeRows(cellRanges);

            return selection;
        }

        return lnTableSelection;
    }

    @Override
    protected List<T> sortListAlphabetically(Comparator<T> comparator) {
        List<T> sortedList = new ArrayList<>();
        Map<T, BlockContainer> blockContainerElementsMap = new HashMap<>();

        // Each block is represented by its first element, and only these representatives are
        // sorted. Each one is then expanded back into its block's elements in their stored order,
        // so blocks stay together and keep their inner order. Elements that belong to no block are
        // left out of the result.
        for (BlockContainer container : blockContainerHandler.getBlockContainerList()) {
            T element = this.elementById(container.getFirst());
            sortedList.add(element);
            blockContainerElementsMap.put(element, container);
        }

        sortedList.sort(comparator);

        List<T> list = new ArrayList<>();

        for (T element : sortedList) {
            BlockContainer container = blockContainerElementsMap.get(element);

            for (Long elementID : container.getBlockElements()) {
                T e = this.elementById(elementID);
                list.add(e);
            }
        }

        return list;
    }

    private void markRangeRows(LNTableCellRange[] cellRanges) {
        // Replaces the set instead of adding to it, so the next comparison in
        // removeDeselectedBlock sees only this call's rows.
        this.selectedRows = new TreeSet<>();

        for (LNTableCellRange cellRange : cellRanges) {
            for (int i = cellRange.getFirstPosition().getRow(); i <= cellRange.getLastPosition().getRow(); i++) {
                this.selectedRows.add(i);
            }
        }
    }

    @NotNull
    private LNTableSelection createSelection(boolean rangeDivided, List<BlockContainer> selectedContainers, LNTableCellRange[] cellRanges, LNTableSelection lnTableSelection) {
        LNTableCell focusedCell = null;

        // When a block was dropped and blocks remain, the focus and both virtual keyboard cells
        // move to the top of the first remaining range. Otherwise the incoming focus cells are
        // kept together with the expanded ranges.
        if (rangeDivided && !selectedContainers.isEmpty()) {
            focusedCell = cellRanges[0].getFirstPosition();
        }

        if (focusedCell == null) {
            return new LNTableSelection(
                    cellRanges,
                    lnTableSelection.getFocusedCell(),
                    lnTableSelection.getVirtualKeyboardTraverseCell(),
                    lnTableSelection.getVirtualKeyboardSelectCell()
            );
        } else {
            return new LNTableSelection(
                    cellRanges,
                    focusedCell,
                    focusedCell,
                    focusedCell
            );
        }
    }

    private boolean removeDeselectedBlock(SortedSet<Integer> deselectedRows, List<BlockContainer> selectedContainers) {
        // Acts only when the new selection covers fewer rows than were marked last time. Removing
        // the new rows from the previous ones leaves the rows that were taken away; if exactly one
        // is left, its block is removed from the containers. For example, marked rows {2,3,4} form
        // one block and the user narrows the selection to {2,3}. Row {4} remains, that block is
        // dropped and the selection becomes empty.
        if (deselectedRows.size() < this.selectedRows.size()) {
            this.selectedRows.removeAll(deselectedRows);

            if (this.selectedRows.size() == 1) {
                Integer remainedRow = this.selectedRows.iterator().next();
                IdentifiableView element = this.getElementList().get(remainedRow);

                selectedContainers.remove(blockContainerHandler.getBlockContainerElements(element.getObjectID()));

                return true;
            }
        }

        return false;
    }

    /**
     * Each block becomes one range in column 0, running from its first element's row to its last
     * element's row.
     */
    private LNTableCellRange[] toCellRanges(List<BlockContainer> selectedContainers) {
        List<LNTableCellRange> cellRanges = new ArrayList<>();

        for (BlockContainer container : selectedContainers) {
            int first = this.indexOfElementId(container.getFirst());
            int last = this.indexOfElementId(container.getLast());
            LNTableCell firstPosition = new LNTableCell(first, 0);
            LNTableCell lastPosition = new LNTableCell(last, 0);

            cellRanges.add(new LNTableCellRange(
                    firstPosition,
                    lastPosition
            ));
        }

        return cellRanges.toArray(new LNTableCellRange[0]);
    }

    private List<BlockContainer> containersForRows(SortedSet<Integer> rows) {
        List<BlockContainer> containers = new ArrayList<>();

        for (Integer row : rows) {
            // Rows outside the element list are skipped. Each block is added only once, in the
            // order of its first selected row.
            if (row >= 0 && row < this.getElementList().size()) {
                IdentifiableView element = this.getElementList().get(row);
                BlockContainer currentContainer = blockContainerHandler.getBlockContainerElements(element.getObjectID());

                if (!containers.contains(currentContainer)) {
                    containers.add(currentContainer);
                }
            }
        }

        return containers;
    }

    private SortedSet<Integer> selectedRows(LNTableSelection lnTableSelection) {
        SortedSet<Integer> selectedRows = new TreeSet<>();

        for (int i = 0; i < lnTableSelection.getRangeCount(); i++) {
            LNTableCellRange cellRange = lnTableSelection.getRangeAt(i);

            int firstRow = cellRange.getFirstPosition().getRow();
            int lastRow = cellRange.getLastPosition().getRow();

            assert firstRow <= lastRow;

            // Collects every row of every range; the sorted set merges overlapping and duplicate
            // rows.
            for (int row = firstRow; row <= lastRow; row++) {
                selectedRows.add(row);
            }
        }

        return selectedRows;
    }

    private void loadBlockContainers(UIContext context, T parent) {
        try {
            // If the server call fails, the error message is shown and neither the handler nor the
            // formats are assigned.
            final MiscServlet miscServlet = ServletAccess.get(MiscServlet.class);

            blockContainerHandler = miscServlet.readBlockContainerHandler(parent.getObjectID());

            cellFormats = new CellFormats(blockContainerHandler);
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
        }
    }

    private int indexOfElementId(Long elementId) {
        // Goes through elementById, so an unknown ID throws instead of producing an index.
        T element = this.elementById(elementId);

        return this.getElementList().indexOf(element);
    }

    private T elementById(Long elementId) {
        // Scans the list linearly by object ID and throws IllegalArgumentException when no element
        // matches.
        for (T element : this.getElementList()) {
            if (element.getObjectID() == elementId) {
                return element;
            }
        }

        throw new IllegalArgumentException("snh: There is no element with this element id: " + elementId);
    }

    /**
     * Builds the row format for every block element once, up front. All rows share the same two
     * format objects.
     */
    private class CellFormats {

        private final Map<Long, LNCellFormat> formatsByElementId = new HashMap<>();

        private final LNCellFormat singleFormat;
        private final LNCellFormat firstFormat;

        private CellFormats(BlockContainerHandler blockContainerHandler) {
            this.singleFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
            this.firstFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

            this.applyBorderStyles();

            this.fillFormats(blockContainerHandler);
        }

        public LNCellFormat getCellFormat(T element) {
            // An empty map means the handler reported only single blocks, so every row uses the
            // single format.
            return formatsByElementId.isEmpty() ? this.singleFormat : formatsByElementId.get(element.getObjectID());
        }

        private void applyBorderStyles() {
            // Only the first-row format gets the dashed black border at index 0, which marks the
            // start of a block with several elements.
            this.firstFormat.setBorderStyle(0, LNCellBorderStyle.BLACK_DASHED);
        }

        private void fillFormats(BlockContainerHandler blockContainerHandler) {
            if (!blockContainerHandler.areOnlySingleBlocks()) {
                for (BlockContainer container : blockContainerHandler.getBlockContainerList()) {
                    for (int i = 0; i < container.getBlockElements().size(); i++) {
                        Long id = container.getBlockElements().get(i);

                        // The first element of a block with more than one element gets the
                        // bordered format. All other elements, and the elements of single-element
                        // blocks, get the plain one.
                        if (i == 0 && container.getBlockElements().size() > 1) {
                            formatsByElementId.put(id, firstFormat);
                        } else {
                            formatsByElementId.put(id, singleFormat);
                        }
                    }
                }
            }
        }

    }

    public static class Builder<E extends IdentifiableView> extends SortingDialogCreator.Builder<E> {

        private E parent;

        /**
         * Must be called before the dialog is created, because the constructor reads the block
         * containers for this parent's object ID.
         */
        public BlockSortingDialogCreator.Builder<E> setParent(E parent) {
            this.parent = parent;
            return this;
        }

        @NotNull
        @Override
        protected SortingDialogCreator<E> createDialog() {
            return new BlockSortingDialogCreator<>(this.uiContext, this.parent);
        }

    }

}
