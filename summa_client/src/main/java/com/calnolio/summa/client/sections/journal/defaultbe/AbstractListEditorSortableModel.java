/*
 * Base for list editor models whose rows live in a list supplied by getList; it keeps the
 * listeners, the column and label settings, the view mode state and the sort settings. Row edits
 * (sorting, removing, moving) change that list in place and then call modelChanged on every
 * listener, while column edits go out through notifyColumnValueChanged. The view mode state is
 * pushed to listeners when it changes, and a listener that joins or leaves while it is PAUSED is
 * brought in line. isSorted checks the current list against the row comparator in ascending or
 * descending order and, failing both, checks whether rows with equal keys from the key extractor
 * stand together.
 */
package com.calnolio.summa.client.sections.journal.defaultbe;

import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditorModelListener;
import com.calnolio.lisa.widgets.listeditor.ListEditorSortableModel;
import com.calnolio.lisa.widgets.listeditor.ViewModelIndexHandler;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract super class for models which organize a mutable list of business objects. It implements a functionality
 * to check the backing list for sortedness.
 **/
public abstract class AbstractListEditorSortableModel<T> implements ListEditorSortableModel<T> {

    /**
     * An ArrayList, so the same listener can be added twice and then receives each notification
     * twice; remove takes out one occurrence.
     */
    private final Collection<ListEditorModelListener> listeners = new ArrayList<>();

    /**
     * Kept as an observable JavaFX property; getMasterColumnIndex reads its current value.
     */
    final IntegerProperty masterColumnIndex = new SimpleIntegerProperty();
    /**
     * Fixed at construction; the package-visible constructor always passes 1.
     */
    private final int columnCount;
    /**
     * Returned both for the master column of an empty row and by getCellType for every cell,
     * unless a subclass overrides getCellType.
     */
    private final LNTableCellType emptyRowMasterCellType;
    /**
     * Also serves as the row label column count: getRowLabelColumnCount returns it and
     * setRowLabelColumnCount writes it.
     */
    private int nonScrollableColumnCount;
    private int columnLabelRowCount = 1;
    private Data printHeadline = Text.NIL;
    /**
     * Only reported by isRowDuplicateAble; duplicateRow itself throws here, so a subclass that
     * sets this must override duplicateRow.
     */
    private boolean rowDuplicateAble;
    private boolean hasFooter;

    private ViewModelIndexHandler indexHandler;
    /**
     * Starts as RUNNING; setViewModeState must always receive a state different from the current
     * one.
     */
    private ListEditorModel.ViewModeState viewModeState = ListEditorModel.ViewModeState.RUNNING;

    /** Comparator used by {@link #isSorted()}. */
    private Comparator<T> rowComparator;
    /** Important for retrieving the current 'sort-groups' from the backing list see {@link #isSorted()}. */
    private Function<T, ?> keyExtractor;

    AbstractListEditorSortableModel(int masterColumnIndex, LNTableCellType emptyRowMasterCellType) {
        this(masterColumnIndex, 1, emptyRowMasterCellType);
    }

    private AbstractListEditorSortableModel(int masterColumnIndex, int columnCount, @Nullable LNTableCellType emptyRowMasterCellType) {
        this.masterColumnIndex.set(masterColumnIndex);
        this.columnCount = columnCount;
        this.emptyRowMasterCellType = emptyRowMasterCellType;
    }

    @Override
    public @NotNull Data getToolTip(int row, int column) {
        return Text.NIL;
    }

    @Override
    public boolean isMasterColumnValueInsertable(Object field) {
        return true;
    }

    @Override
    public boolean showColumnLabels() {
        return true;
    }

    @Override
    public boolean isRowRemovable(int rowIndex) {
        return true;
    }

    @Override
    public void sortRows(Comparator<T> comparator) {
        // A null comparator leaves the list unchanged and fires no notification.
        if (comparator == null) {
            return;
        }
        // The sort is bracketed by the move hooks, which do nothing here but let subclasses react
        // to the reordering.
        startMoveRows();
        getList().sort(comparator);
        endMoveRows();

        fireModelChanged();
    }

    @Override
    public boolean isSorted() {
        // With amounts compared, [1,2,2,3] passes the ascending check and [3,2,2,1] the descending
        // one, while [3,1,2] passes only through the grouping check, which any order passes when
        // all keys differ. A list of zero or one rows counts as sorted whenever a comparator is
        // set.
        return rowComparator != null && (isAscending()
                || isDescending()
                || isGroupedBy(keyExtractor));
    }

    @Override
    public Comparator<T> getRowComparator() {
        return rowComparator;
    }

    @Override
    public void setRowComparator(Comparator<T> rowComparator) {
        this.rowComparator = rowComparator;
    }

    @Override
    public void setKeyExtractor(Function<T, ?> keyExtractor) {
        this.keyExtractor = keyExtractor;
    }

    @Override
    public int getNonScrollableColumnCount() {
        return nonScrollableColumnCount;
    }

    @Override
    public int getColumnLabelCellSpanning(int row, int column) {
        return 1;
    }

    @Override
    public int getColumnLabelRowCount() {
        return columnLabelRowCount;
    }

    @Override
    public @NotNull Data getRowLabel(int row, int column) {
        return Text.NIL;
    }

    @Override
    public final int getRowLabelColumnCount() {
        return nonScrollableColumnCount;
    }

    @Override
    public int getMasterColumnIndex() {
        return masterColumnIndex.get();
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public LNTableCellType getCellTypeForMasterColumnInEmptyRow() {
        return emptyRowMasterCellType;
    }

    @Override
    public LNTableCellType getCellType(int row, int column) {
        return emptyRowMasterCellType;
    }

    @Override
    public final @NotNull Data getPrintHeadline() {
        return printHeadline;
    }

    @Override
    public void duplicateRow(int rowIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmptyRowAddableAfter(int rowIndex) {
        return true;
    }

    @Override
    public final void setViewModelRowIndexHandler(ViewModelIndexHandler indexHandler) {
        this.indexHandler = indexHandler;
    }

    @Override
    public ViewModelIndexHandler getIndexHandler() {
        if (indexHandler == null) {
            // setViewModelRowIndexHandler must have run before this is used; until then it throws
            // IllegalStateException.
            throw new IllegalStateException("snh: index-handler has not been set yet, should be handled by ListEditorViewModel!");
        }
        return indexHandler;
    }

    @Override
    public final boolean isRowDuplicateAble(int rowIndex) {
        return rowDuplicateAble;
    }

    @Override
    public boolean isRowMovable(int rowIndex, ListEditorModel.MoveDirection direction) {
        return true;
    }

    @Override
    public void removeRows(List<Integer> rowIndices) {
        // Indices must be distinct, ascending and refer to positions before any removal. Each
        // removal shifts later rows left by one, and the falling offset makes up for that:
        // removing [0,2] from [a,b,c,d] takes index 0 (a), then index 1 of [b,c,d] (c). The int
        // loop variable selects remove by index.
        int indexOffsetRemovedElements = 0;
        for (int rowToRemove : rowIndices) {
            getList().remove(rowToRemove + indexOffsetRemovedElements--);
        }
        fireModelChanged();
    }

    @Override
    public final int getRowCount() {
        return getList().size();
    }

    @Override
    public String getReference(int row, int column) {
        return null;
    }

    @Override
    public void moveRow(int rowIndex, int moveDirection) {
        // moveDirection is an offset applied after the removal, so moveRow(0, 1) on [a,b,c] yields
        // [b,a,c]; rowIndex + moveDirection must lie between 0 and the row count minus one.
        T element = getList().remove(rowIndex);
        getList().add(rowIndex + moveDirection, element);
        fireModelChanged();
    }

    @Override
    public boolean hasFooterRow() {
        return hasFooter;
    }

    @Override
    public int getFooterCellSpanning(int column) {
        return 1;
    }

    @Override
    public Object getFooterValue(int column) {
        return null;
    }

    @Override
    public LNCellFormat getFooterCellFormat(int column) {
        return null;
    }

    @Override
    public final void addModelListener(ListEditorModelListener l) {
        if (!listeners.add(l)) {
            return;
        }
        // A listener added while the model is PAUSED is told so at once, so that it matches the
        // model's state.
        if (viewModeState == ListEditorModel.ViewModeState.PAUSED) {
            l.setViewModeState(viewModeState);
        }
    }

    @Override
    public final void removeModelListener(ListEditorModelListener l) {
        if (!listeners.remove(l)) {
            return;
        }
        // A listener leaving while the model is PAUSED is set back to RUNNING, so it is not left
        // paused once detached.
        if (viewModeState == ListEditorModel.ViewModeState.PAUSED) {
            l.setViewModeState(ListEditorModel.ViewModeState.RUNNING);
        }
    }

    @Override
    public void startChange() {

    }

    @Override
    public void endChange() {

    }

    @Override
    public void startMoveRows() {

    }

    @Override
    public void endMoveRows() {

    }

    @Override
    public void setViewModeState(ListEditorModel.ViewModeState viewModeState) {
        // The assertion is only checked with assertions enabled; listeners are told the new state
        // before the field changes.
        assert viewModeState != this.viewModeState;
        listeners.forEach((l) -> l.setViewModeState(viewModeState));

        this.viewModeState = viewModeState;
    }

    @Override
    public ListEditorModel.ViewModeState getViewModeState() {
        return viewModeState;
    }

    /** @return the backing list of the table this model is associated with */
    protected abstract List<T> getList();

    protected final void setColumnLabelRowCount(int columnLabelRowCount) {
        this.columnLabelRowCount = columnLabelRowCount;
    }

    protected final void setRowLabelColumnCount(int labelColumnCount) {
        this.nonScrollableColumnCount = labelColumnCount;
    }

    final void setPrintHeadline(@NotNull Data printHeadline) {
        this.printHeadline = printHeadline;
    }

    protected final void setIsRowDuplicateAble(boolean isRowDuplicateAble) {
        this.rowDuplicateAble = isRowDuplicateAble;
    }

    final void setFooterRowPresent(boolean includeFooter) {
        this.hasFooter = includeFooter;
    }

    /**
     * Called after every row change in this class; listeners run in the order they were added.
     */
    protected void fireModelChanged() {
        for (ListEditorModelListener l : listeners) {
            l.modelChanged();
        }
    }

    /**
     * Notifies the model listeners that a value in the given column has changed. Changes of whole rows are reported
     * via {@link #fireModelChanged()}.
     */
    final void notifyColumnValueChanged(int column) {
        for (ListEditorModelListener l : listeners) {
            l.columnValueChanged(column);
        }
    }

    /**
     * Equal neighbours are allowed, and only a pair whose earlier row compares greater breaks the
     * order; lists with fewer than two rows pass.
     */
    private boolean isAscending() {
        List<T> list = getList();
        int listSize = list.size();
        for (int i = 1; i < listSize; i++) {
            T lowerOrEqualElem = list.get(i - 1);
            T higherElem = list.get(i);
            if (rowComparator.compare(lowerOrEqualElem, higherElem) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of isAscending: fails only when an earlier row compares less than the row after it.
     */
    private boolean isDescending() {
        List<T> list = getList();
        int listSize = list.size();
        for (int i = 1; i < listSize; i++) {
            T higherOrEqualElem = list.get(i - 1);
            T lowerElem = list.get(i);
            if (rowComparator.compare(higherOrEqualElem, lowerElem) < 0) {
                return false;
            }
        }
        return true;
    }

    private <E> boolean isGroupedBy(Function<T, E> keyExtractor) {
        // Without a key extractor no grouping is known, so the check fails.
        if (keyExtractor == null) {
            return false;
        }
        List<T> list = getList();
        int listSize = list.size();
        /*
         * Elements whose key has already been seen are marked. Reaching a marked element after an unmarked one
         * means that a group of equal keys is not contiguous.
         */
        int[] encounteredEntryFlags = new int[listSize];
        int sortGroup = 1;

        // Each unmarked row marks every later row with an equal key, and a scan that meets an
        // already marked row fails. With keys [A,B,A], row 0 marks rows 0 and 2, then row 1's scan
        // meets row 2 and fails, while [A,A,B] passes. Keys are compared with Objects.equals and
        // the extractor is called again on every pass, so the work grows with the square of the
        // row count.
        for (int i = 0; i < listSize; i++) {
            if (encounteredEntryFlags[i] != 0) {
                continue;
            }
            encounteredEntryFlags[i] = sortGroup;
            E key =  keyExtractor.apply(list.get(i));
            for (int j = i + 1; j < listSize; j++) {
                if (encounteredEntryFlags[j] != 0) {
                    return false;
                }
                E candidate =  keyExtractor.apply(list.get(j));
                if (Objects.equals(key, candidate)) {
                    encounteredEntryFlags[j] = sortGroup;
                }
            }
        }
        return true;
    }

}
