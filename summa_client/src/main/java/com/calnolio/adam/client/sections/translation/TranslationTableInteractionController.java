/*
 * Handles clicks and context menus in the translation table. A single click on a column-label row
 * counts as interactive in column 0, or in any column when the row index is -1; such clicks go to
 * ColumnSettings.handleColumnAction and are consumed. The selection context menu offers a delete
 * action over the selected SourceCodeStringContainer nodes, enabled only with the translation
 * administration permission, while label menus come from ColumnSettings.createColumnActions.
 * Deletion checks and confirms on the calling thread, then runs the server call on the thread pool
 * behind a wait dialog. The nested menu and locale actions forward their execution to
 * ColumnSettings.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.treetable.AbstractUserInteractionController;
import com.calnolio.lisa.widgets.treetable.AbstractUserInteractionController.DefaultSelection;
import com.calnolio.lisa.widgets.treetable.ColumnLabelRow;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableUserInteractionEvent;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ln.base_concurrency.ThreadPool;
import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * User interaction controller for the table displaying translation strings.
 */
class TranslationTableInteractionController extends AbstractUserInteractionController<DefaultSelection> {

    /**
     * Receives column clicks and builds the column actions; the nested actions get their own
     * reference through their constructors.
     */
    private final ColumnSettings actionHandler;

    private UIContext uiContext;

    /**
     * Constructs a table interaction controller for the given actionHandler and UI context.
     * 
     * @param uiContext
     *            The context used in the UI.
     * @param actionHandler
     *            The handler for interactions with the column labels.
     */
    TranslationTableInteractionController(UIContext uiContext, ColumnSettings actionHandler) {
        this.uiContext = uiContext;
        this.actionHandler = actionHandler;
    }

    public boolean isSingleClickInteractable(final LNTreeTableCell cell) {
        if (cell.getNode() instanceof ColumnLabelRow) {
            ColumnLabelRow columnLabelRow = (ColumnLabelRow)cell.getNode();
            int row = columnLabelRow.getRow();
            int column = cell.getColumn();
            // For example, column 0 of any label row, or any column of label row -1, is clickable,
            // while column 2 of row 0 is not.
            return column == 0 || row == -1;
        }
        return false;
    }

    public void userInteracted(final LNTreeTableUserInteractionEvent event) {
        if (event.getType() == 1) {
            LNTreeTableCell interactedCell = event.getTreeTableContext().getInteractedCell();
            Object node = interactedCell
                .getNode();
            if (node instanceof ColumnLabelRow) {
                int column = event.getTreeTableContext().getInteractedCell().getColumn();
                ColumnLabelRow columnLabelRow = (ColumnLabelRow)node;
                int row = columnLabelRow.getRow();

                // mark event as consumed for further clicks
                if (column == 0 || row == -1) {
                    // Same condition as isSingleClickInteractable, so only the cells reported as
                    // clickable are dispatched to the handler.
                    actionHandler.handleColumnAction(column);
                    event.consume();
                }
            }
        }
    }

    @Nullable
    @Override
    protected DefaultSelection createUserActionSelection(final LNTreeTableContext context) {
        return new DefaultSelection(context.getSelection());
    }

    @Override
    protected void fillUserActionList(final UserActionList userActionList,
                                      final LNTreeTableContext context,
                                      final DefaultSelection selection) {
        List<SourceCodeStringContainer> selectedContainers = new ArrayList<SourceCodeStringContainer>();
        // Nodes that are not containers are skipped, so the delete action can receive an empty
        // list.
        for(Object node : context.getSelection().getSelectedNodes()){
            if(node instanceof SourceCodeStringContainer){
                selectedContainers.add((SourceCodeStringContainer) node);
            }
        }
        UserAction deleteAction = new DeleteSourceCodeStringAction(uiContext, selectedContainers);
        // The action is always added; without the permission it appears in the menu but is
        // disabled.
        deleteAction.setEnabled(com.calnolio.permission.SecurityManager.current().hasPermission(TranslationUtil.TRANSLATION_ADMINISTRATION_PERMISSION));
        userActionList.add(deleteAction);
    }

    /**
     * Returns the UI context used in the UI.
     * 
     * @return The UI context used in this controller.
     */
    protected UIContext getUIContext() {
        return uiContext;
    }

    protected void fillUserActionListForLabel(final UserActionList userActionList,
                                              final LNTreeTableContext context,
                                              final int interactedColumn,
                                              final int interactedRow) {

        // The entries of a column-label menu come entirely from ColumnSettings for the clicked
        // column.
        userActionList.addAll(actionHandler.createColumnActions(uiContext, interactedColumn));
    }

    /**
     * Action for deleting the source code strings currently selected in the table.
     */
    private static class DeleteSourceCodeStringAction extends ClientUserAction {

        /**
         * Elements are cast to SourceCodeStringContainer in doExecute.
         */
        private List selectedContainers;

        private DeleteSourceCodeStringAction(UIContext context, final List selectedContainers) {
            // The title uses the singular for exactly one row, otherwise the count, e.g. 3 gives
            // "3 Zeilen löschen".
            super(context, UIText.iif(selectedContainers.size() == 1).thenDE("Zeile löschen").otherwise("%1 Zeilen löschen")
                .param("%1", selectedContainers.size()).build(), Symbol.DELETE_16);
            setAccelerator(LNKeyStroke.DELETE_SELECTION);
            this.selectedContainers = selectedContainers;
        }

        protected void doExecute(final ActionEvent e) {
            final String[] originalTextsToDelete = new String[selectedContainers.size()];
            for(int i = 0; i < selectedContainers.size(); i++){
                SourceCodeStringContainer sourceCodeStringContainer = (SourceCodeStringContainer)selectedContainers.get(i);
                // A single container with occurrences aborts the whole deletion with an error
                // before any confirmation, so nothing is deleted.
                if(sourceCodeStringContainer.getOccurrenceCount() != 0){
                    LNOptionPane.showErrorMessage(getUIContext().getXWindow(), UIName.DE("Fehler"),
                                                  UIText.DE("Die Selektion kann nicht gelöscht werden, da sie Quellcode-Strings mit einem oder mehreren Vorkommnissen enthält!"));
                    return;
                }
                originalTextsToDelete[i] = sourceCodeStringContainer.getOriginalText();
            }
            // For example, with 2 rows selected the dialog asks about 2 rows; answering no returns
            // without deleting anything.
            if (!LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), UIName.DE("Löschen"),
                                                 UIText.iif(originalTextsToDelete.length == 1).thenDE("Soll die aktuelle Zeile wirklich gelöscht werden?")
                                                     .otherwise("Sollen die %1 ausgewählten Zeilen wirklich gelöscht werden?")
                                                     .param("%1", originalTextsToDelete.length).build())) {
                return;
            }
            // The server call runs on a pool thread, so the UI thread is not blocked while it
            // waits.
            ThreadPool.getInstance().schedule(() -> deleteSourceCodeStrings(originalTextsToDelete));
        }

        private void deleteSourceCodeStrings(final String[] originalTextsToDelete) {
            try {
                // The runnable works on its own copy of the texts it sends to the servlet.
                final String[] toDeleteFinal = Arrays.copyOf(originalTextsToDelete, originalTextsToDelete.length);
                ServerAccessRunnable runnable = () -> ((SourceCodeStringServlet)ServletAccess.get(SourceCodeStringServlet.class))
                    .executeWritingDeleteSourceCodeStrings(toDeleteFinal);
                // A wait dialog is shown during the call; a ServerAccessException is caught below
                // and shown as an error message.
                ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
                    this.getUIContext(),
                    originalTextsToDelete.length == 1 ? UIText.DE("Die Zeile wird gelöscht...") : UIText.DE("Die Zeilen "
                        + "werden gelöscht..."), runnable);
            } catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(this.getUIContext(), e);
            }
        }
    }

    static class ColumnMenuAction extends ClientUserAction {

        /**
         * Both indices default to -1, and the constructor overwrites them.
         */
        private int columnIndex = -1;

        private byte byteIndex = -1;

        /**
         * Chooses whether doExecute passes byteIndex or columnIndex to the handler.
         */
        private boolean useByteIndex;

        private ColumnSettings actionHandler;

        ColumnMenuAction(final UIContext context, @NotNull final Data name, final int columnIndex, byte byteIndex,
                         boolean useByteIndex, ColumnSettings actionHandler) {
            super(context, name);
            this.columnIndex = columnIndex;
            this.byteIndex = byteIndex;
            this.useByteIndex = useByteIndex;
            this.actionHandler = actionHandler;
        }

        protected void doExecute(final ActionEvent e) {
            // For example, when useByteIndex is true, handleByteAction receives byteIndex and
            // columnIndex is ignored.
            if (useByteIndex) {
                this.actionHandler.handleByteAction(this.byteIndex);
            } else {
                actionHandler.handleColumnAction(columnIndex);
            }
        }
    }

    static class LocaleSelectionAction extends ClientUserAction {

        private String localeKey;

        private ColumnSettings actionHandler;

        LocaleSelectionAction(UIContext context, final UILocale locale, ColumnSettings actionHandler) {
            super(context, Text.safeValueOf(TranslationUtil.getNameInTranslationSection(locale)));
            // Only the locale key is kept; doExecute passes it to ColumnSettings.selectLocale.
            this.localeKey = locale.getKey();
            this.actionHandler = actionHandler;
        }

        protected void doExecute(final ActionEvent e) {
            actionHandler.selectLocale(localeKey);
        }
    }
}
