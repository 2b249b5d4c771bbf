/*
 * Shows an OK/Cancel dialog that lists the contact actions read from the contact filter servlet in
 * a one-column sheet, and returns the one the user picks. The static show method first builds the
 * instance. Its constructor loads and fills the sheet and lays out the form panel, and show then
 * passes that panel to the dialog builder along with the commit and cancel callbacks. Those
 * callbacks write selectedAction before they close the dialog. After ok_cancelDialog.show()
 * returns, show reads that value and the canceled flag and packs both into a
 * ContactActionDialogResult.
 */
package com.calnolio.adam.client.sections.sales.filter;

import com.calnolio.adam.shared.communication.servlet.imdb.ContactFilterServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.util.Collections;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog that allows to select a ContactAction.<br>
 */
class ContactActionDialog {

    // ================================================================================
    // Fields
    // ================================================================================

    private final UIContext context;
    private final FormPanel formPanel;
    private final Sheet sheet;
    private final SheetTable sheetTable;

    /**
     * Set by loadContactActions while the constructor runs; it becomes an empty list when the
     * server call fails, so fillSheet can always loop over it.
     */
    private List<IdentifiableView> contactActions;
    /**
     * Stays null until a commit with a focused cell, and onCancel sets it back to null.
     */
    private IdentifiableView selectedAction;

    // ================================================================================
    // Construction and initialization
    // ================================================================================

    /**
     * Shows the dialog and returns the selected action.
     */
    static ContactActionDialogResult show(@NotNull XWindow owner, @NotNull UIContext context) {
        // The constructor already calls the server and fills the sheet, so the list is complete
        // before the dialog window is built.
        ContactActionDialog dialog = new ContactActionDialog(context);

        XOKCancelDialog ok_cancelDialog = DialogBuilder.forOKCancel(context)
                .owner(owner)
                .title(UIText.DE("Aktionen auswählen"))
                .content(dialog.formPanel)
                .onCommit(dialog::onCommit2)
                .onCancel(dialog::onCancel2)
                .create();
        ok_cancelDialog.show();
        // Both values are read only after show() returns; on cancel the selection is null and the
        // flag is true.
        return new ContactActionDialogResult(ok_cancelDialog.isCanceled(), dialog.getSelectedAction());
    }

    private ContactActionDialog(@NotNull UIContext context) {
        this.context = context;
        formPanel = new FormPanel(true);
        sheet = new Sheet();
        sheetTable = new SheetTable(sheet);
        // The sheet is filled before layoutPanel places the table into the form panel.
        fillSheet();
        layoutPanel();
    }

    private IdentifiableView getSelectedAction() {
        return selectedAction;
    }

    // ================================================================================
    // Utils
    // ================================================================================

    private void fillSheet() {
        // The data is loaded before the sheet is cleared; after a server error the sheet ends up
        // with zero rows rather than stale ones.
        loadContactActions();
        sheet.removeAllRows();
        sheet.removeAllColumns();
        // One column with adjusting weight 1 takes the whole width, and each row's cell 0 holds
        // the IdentifiableView object itself, which onCommit2 later casts back.
        sheet.addColumn().setColumnAdjustingWeight(1);
        for (IdentifiableView contactAction : contactActions) {
            sheet.addRow().getCell(0).setValue(contactAction);
        }
        // Notifies the table once after all rows have been added, so it redraws the new content.
        sheet.fireSheetChanged();
    }

    private void loadContactActions() {
        try {
            contactActions = ServletAccess.get(ContactFilterServlet.class).readContactActions();
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
            // An empty list lets the dialog still open, with no rows, after the error message.
            contactActions = Collections.emptyList();
        }
    }

    private void layoutPanel() {
        formPanel.setTitle(UIName.DE("Aktionen"));

        formPanel.add(0, 0, sheetTable, FormAlignment.BOTH_FILL);
        // Both fill calls let the table grow with the dialog in width and height.
        formPanel.addColToFillIfSpaceAvailable(sheetTable);
        formPanel.addRowToFillIfSpaceAvailable(sheetTable);
    }

    // ================================================================================
    // On commit...
    // ================================================================================

    private void onCommit2(Runnable close) {
        // Only the focused cell of the selection counts, so a single row is returned even if
        // several are selected.
        LNTableCell selectedCell = sheetTable.getSelectionModel().getSelection().getFocusedCell();

        // With nothing focused, OK returns without calling close, so the dialog stays open.
        if (selectedCell == null) {
            return;
        }

        // The cast holds because fillSheet writes an IdentifiableView into every cell of the
        // single column.
        selectedAction = (IdentifiableView) sheet.getCell(selectedCell).getValue();
        close.run();
    }

    private void onCancel2(Runnable close) {
        // Clearing here keeps a pick from an earlier commit from being returned after a cancel.
        selectedAction = null;
        close.run();
    }

    // ================================================================================
    // ContactActionDialogResult
    // ================================================================================

    final static class ContactActionDialogResult extends DialogResult {

        /**
         * Carries the chosen action next to the canceled flag kept by DialogResult; it is null
         * whenever the user cancels.
         */
        private IdentifiableView selectedAction;

        ContactActionDialogResult(boolean wasCanceled, IdentifiableView selectedAction) {
            super(wasCanceled);
            this.selectedAction = selectedAction;
        }

        IdentifiableView getSelectedAction() {
            return selectedAction;
        }
    }
}
