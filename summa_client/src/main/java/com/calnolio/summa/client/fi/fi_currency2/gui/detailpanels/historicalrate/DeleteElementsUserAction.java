/*
 * A list editor action that deletes the selected detail rows of a historical rate list. The
 * presenter supplies the current details, the selection is reduced to valid detail indexes, and
 * the replaceDetails consumer receives the surviving details as a new list. isUsable and execute
 * compute the same reduced selection, so the action is offered only when there is something to
 * delete.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.historicalrate;

import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.lisa.widgets.table.LNTableCellRange;
import com.calnolio.summa.shared.fi.fi_currency2.gui.HistoricalRateBEDataContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Deletes the selected detail rows of the historical rate list: the remaining details (in their
 * order) replace the list. Usable while the panel is usable and at least one detail row is
 * selected.
 */
final class DeleteElementsUserAction extends ListEditorUserAction {

    /**
     * Receives the surviving details and carries out the actual replacement.
     */
    private final Consumer<List<HistoricalRateBEDataContainer.Detail>> replaceDetails;
    private final BooleanSupplier usable;
    private final HistoricalRateDPSectionCallbacks presenter;

    DeleteElementsUserAction(@NotNull ListEditor listEditor,
            @NotNull Consumer<List<HistoricalRateBEDataContainer.Detail>> replaceDetails,
            @NotNull BooleanSupplier usable, @NotNull HistoricalRateDPSectionCallbacks presenter) {
        super(listEditor, UIText.DE("Markierte Zeilen löschen"), Symbol.ROW_DELETE_16, null);
        this.replaceDetails = replaceDetails;
        this.usable = usable;
        this.presenter = presenter;
    }

    /** The selected rows that are detail rows (none while the panel holds no list yet). */
    private SortedSet<Integer> selectedRows(ListEditorSelection selection) {
        // The sorted set merges overlapping ranges and drops duplicate rows.
        SortedSet<Integer> rows = new TreeSet<>();
        int size = presenter.getList() == null ? 0 : presenter.getList().size();
        for (int i = 0; i < selection.getRangeCount(); i++) {
            LNTableCellRange range = selection.getRangeAt(i);
            // Rows are clamped to 0 through size minus 1. With 3 details and a selected range from
            // 2 to 5, only row 2 is kept, so rows past the details are never counted.
            for (int row = Math.max(0, range.getFirstRow()); row <= range.getLastRow() && row < size; row++) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    protected boolean isUsable(ListEditorSelection selection) {
        return usable.getAsBoolean() && !selectedRows(selection).isEmpty();
    }

    @Override
    protected void execute(ListEditorSelection selection) {
        SortedSet<Integer> rows = selectedRows(selection);
        List<HistoricalRateBEDataContainer.Detail> kept = new ArrayList<>();
        List<HistoricalRateBEDataContainer.Detail> details = presenter.getList();
        // For details a, b, c, d and selected rows {1, 3}, the kept list is [a, c], in the
        // original order.
        for (int row = 0; row < details.size(); row++) {
            if (!rows.contains(row)) {
                kept.add(details.get(row));
            }
        }
        // A new list is passed on, and the presenter's list is not changed here.
        replaceDetails.accept(kept);
    }
}
