/*
 * Builds the context menu actions for the time level explorer tree. The framework asks this
 * controller for a selection wrapper, the folder "new" entries, the editing permission and the
 * delete action. TimeLevelSelection answers the per-node questions (cut, rename, delete, paste)
 * from two permission flags read when it is built, plus the root node ID 1202. The two nested
 * actions talk to the server. NewPlanningTimeLevelAction collects input in a dialog and creates a
 * planning time level through the sync servlet. DeleteTimeLevelAction deletes each selected node
 * after confirmation, and asks again when the server reports bookings.
 */
package com.calnolio.summa.client.sections.timelevel;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerViewModel;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.HierarchyFolderElementPopupController;
import com.calnolio.sarah.client.tree.IdentifiableViewArrayClipboardContent;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.DefaultIdentifiableServlet;
import com.calnolio.summa.client.sections.timelevel.dialogs.NewPlanningTimeLevelDialogCreator;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.TimeLevelCopyOption;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelServlet;
import com.calnolio.summa.shared.communication.servlet.plain.TimeLevelSyncServlet;
import com.calnolio.summa.shared.delayedexecution.CreateTimeLevelParameter;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_encode.DecodingException;
import ln.base_encode.Encodings;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;
import ln.ui_x.optionpane.Answer;

import org.jetbrains.annotations.NotNull;

public class TimeLevelPopupController extends HierarchyFolderElementPopupController {

        public TimeLevelPopupController(UIContext uiContext, AbstractExplorerViewModel model) {
            super(uiContext, model);
        }

    @Override
    protected TreeDataNodeSelection getTreeDataNodeSelection(LNTreeTableContext lnTreeTableContext) {
        // Each call wraps the table's current selection in a new TimeLevelSelection, so
        // permissions are read again every time the menu is built.
        return new TimeLevelSelection(lnTreeTableContext.getSelection());
    }

    @Override
    protected void addUserActionsToFolderNewList(UserActionList userActionList, FolderTreeDataNode folderTreeDataNode,
            TreeDataNodeSelection treeDataNodeSelection) {

        // The permission only decides whether the action is enabled. The entry itself is listed
        // whenever the license allows planning time levels, so users without the permission see it
        // disabled.
        boolean createTimeLevels = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);

        if (getAccessBridge().getLicense().isPlanningTimeLevelsEnabled()) {
            // The new level goes under the object ID of the node the menu was opened on, which
            // NewPlanningTimeLevelAction keeps until it runs.
            UserAction action = new NewPlanningTimeLevelAction(getUIContext(), UIText.DE("Plan-Datenebene"),
                    treeDataNodeSelection.getCurrentNode().getObjectID());
            action.setEnabled(createTimeLevels && treeDataNodeSelection.isNewActionEnabled());
            userActionList.add(action);
        }
    }

    @Override
    protected boolean isElementEditingPermitted(TreeDataNodeSelection selection) {
        // The selection argument is ignored: editing is allowed or refused for the whole tree by
        // the single configure permission.
        return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);
    }

    @Override
    protected UserAction getDeleteUserActionForElement(TreeDataNodeSelection treeDataNodeSelection,
            LNTreeTableContext lnTreeTableContext) {
        UserAction deleteAction = new DeleteTimeLevelAction(lnTreeTableContext.getUIContext(), treeDataNodeSelection);
        // The enabled state is taken from the selection as it stands and is not rechecked here.
        deleteAction.setEnabled(treeDataNodeSelection.isDeleteActionEnabled());
        return deleteAction;
    }

    private static SarahAccessBridge getAccessBridge() {
        // Fetches the bridge singleton inside doPrivileged, so the lookup runs with this class's
        // own permissions rather than those of its callers on the stack.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * Selection that decides the available actions on time level nodes from the
     * current user's time level permissions.
     */
    private static class TimeLevelSelection extends TreeDataNodeSelection {
        /**
         * Both flags are read once in the constructor, so a selection object keeps the permissions
         * that held when the menu was built.
         */
        final boolean canConfigureTimeLevels;
        final boolean canCreateAllTimeLevels;

        public TimeLevelSelection(LNTreeTableSelection selection) {
            super(selection);
            canConfigureTimeLevels = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);
            canCreateAllTimeLevels = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createAllTimeLevelAccessPermission(false));
        }

        @Override
        public boolean isSortActionEnabled() {
            // Sorting requires both permissions; either one alone leaves it disabled.
            return canConfigureTimeLevels && canCreateAllTimeLevels;
        }

        @Override
        protected boolean isNewActionable(TreeDataNode tdn) {
            return tdn instanceof FolderTreeDataNode && canConfigureTimeLevels;
        }

        @Override
        protected boolean isCuttable(TreeDataNode tdn) {
            // The root node (ID 1202, see isRoot) can never be cut, and every other node needs the
            // configure permission.
            return tdn.getObjectID() != 1202L && canConfigureTimeLevels;
        }

        @Override
        protected boolean isDeletable(TreeDataNode tdn) {
            // Besides folders, the only nodes that qualify have a delegate class naming the
            // planning time level model class, and the root is never one of them.
            return tdn instanceof FolderTreeDataNode || tdn.getObjectID() != 1202L &&
                    Util.equals(tdn.getDelegateClass(), "com.calnolio.summa.database.model.datalevel.PlanningTimeLevel") &&
                    canConfigureTimeLevels;
        }

        @Override
        protected boolean isCopyable(TreeDataNode tdn) {
            // Copying, plain or as a hyperlink, is open to every node regardless of permissions.
            return true;
        }

        @Override
        protected boolean isCopyableAsHyperlink(TreeDataNode tdn) {
            return true;
        }

        @Override
        protected boolean isRenamable(TreeDataNode tdn) {
            // Only time level nodes can be renamed, so folders keep their names; the root is
            // excluded as in isCuttable.
            return tdn instanceof TimeLevelTreeDataNode &&
                    tdn.getObjectID() != 1202L && canConfigureTimeLevels;
        }

        @Override
        protected boolean isPastable(TreeDataNode tdnToPaste, TreeDataNode targetNode, byte pasteOption) {
            // Only folder nodes may be pasted, and never onto the root.
            if (!(tdnToPaste instanceof FolderTreeDataNode) || isRoot(targetNode)) {
                return false;
            }
            // The clipboard is read again at each check; when fromClipboard returns null, paste is
            // disabled.
            IdentifiableViewArrayClipboardContent content = IdentifiableViewArrayClipboardContent.fromClipboard();
            if (content == null) {
                return false;
            } else if (content.isCopy() && !(targetNode instanceof FolderTreeDataNode)) {
                return false;
            }
            // Time level targets need the configure permission, while targets whose delegate class
            // is the time level folder model class pass on the class check alone.
            return canConfigureTimeLevels && targetNode instanceof TimeLevelTreeDataNode ||
                    targetNode.getDelegateClass().equals("com.calnolio.summa.database.model.datalevel.TimeLevelFolder");
        }

        @Override
        protected boolean isRoot(Object element) {
            // Casts without a type check, so callers must pass TreeDataNode instances.
            return ((TreeDataNode) element).getObjectID() == 1202L;
        }
    }

    /**
     * Menu action that asks for the settings of a new planning time level and creates it on the
     * server under parentObjectID.
     */
    private static class NewPlanningTimeLevelAction extends ClientUserAction {
        long parentObjectID;

        NewPlanningTimeLevelAction(UIContext uiContext, @NotNull Data name, long parentObjectID) {
            super(uiContext, name);
            this.parentObjectID = parentObjectID;
            this.setAccelerator(LNKeyStroke.NEW);
            this.setSymbol(Symbol.TIMELEVEL_16);
        }

        @Override
        protected void doExecute(ActionEvent actionEvent) {
            // The dialog returns its values in a ResultMap under the keys name, attributeValueMap,
            // monthRange, templateOption and template.
            ResultMap result = NewPlanningTimeLevelDialogCreator.showDialog(this.getUIContext());
            if (result.wasDialogCanceled()) {
                return;
            }
            // The value -1 marks "no template". For example, a template view with object ID 42
            // gives templateID 42 and triggers the confirmation below.
            long templateID = result.get("template") == null ? -1 :
                    ((IdentifiableView) result.get("template")).getObjectID();
            // Only creation from a template asks for confirmation. Any answer other than YES,
            // including closing the dialog, aborts.
            if (templateID != -1 && LNOptionPane.showOKCancelDialog(this.getUIContext().getUiContainer().getXWindow(),
                    UIText.DE("Neue Plan-Datenebene anlegen"), UITextBlock.DE(
                            "Das Anlegen einer neuen Plan-Datenebene mit Vorlage kann einige Zeit in Anspruch nehmen.\n" +
                                    "Soll der Vorgang jetzt durchgeführt werden?")) != Answer.YES) {
                return;
            }
            // The first attempt never replaces an existing level; deleteExisting becomes true only
            // through the retry in createPlanningTimeLevel.
            createPlanningTimeLevel(Name.safeValueOf((CharSequence) result.get("name")), (Map<String, Object>) result.get("attributeValueMap"),
                    (MonthRange) result.get("monthRange"), (TimeLevelCopyOption) result.get("templateOption"), templateID, false);
        }

        private void createPlanningTimeLevel(Name name, Map<String, Object> attributeValueMap, MonthRange monthRange,
                                             TimeLevelCopyOption templateOption, long templateID, boolean deleteExisting) {
            // The same controller is passed both to the servlet lookup inside the lambda and to
            // the executor below.
            SchedulableServletRequestAbortController controller =
                    new SchedulableServletRequestAbortController(this.getUIContext());
            // The lambda captures all arguments plus parentObjectID and does its work only when
            // the executor invokes it.
            ServerAccessRunnable runnable = () -> {
                CreateTimeLevelParameter parameter =
                        new CreateTimeLevelParameter(NameAndAttributes.valueOf(name), attributeValueMap, monthRange,
                                                     templateOption, templateID, deleteExisting, parentObjectID);
                TimeLevelSyncServlet servlet = ServletAccess.get(TimeLevelSyncServlet.class, controller);
                servlet.executeCreatePlanningTimeLevel(parameter);
            };
            try {
                // The level's name is filled into the status text, and the key string is passed on
                // unchanged.
                ServerAccessUIUtil.executeServerAccessLambdaDisplayingStatusUpdates(this.getUIContext(), runnable,
                        UIText.textDE("Die Plan-Datenebene '%1' wird angelegt...").param("%1",
                                Text.valueOf(name)).build(), "KEY_TimeLevelCopy", controller);
            } catch (ServerAccessException e) {
                // On a name clash the user may retry with deleteExisting true. If the retry hits
                // the same error the question is asked again, so the recursion ends only on
                // success, another error or No.
                if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
                    boolean result = LNOptionPane.showYesNoDialog(this.getUIContext().getUiContainer(),
                            this.getName(), LNException.getMessageDataFrom(e));
                    if (result) {
                        createPlanningTimeLevel(name, attributeValueMap, monthRange, templateOption, templateID, true);
                    }
                } else {
                    // Every other server error is shown to the user and nothing is retried.
                    ServerAccessUIUtil.showErrorMessage(this.getUIContext(), e);
                }
            }
        }
    }

    /**
     * Delete action for the selected time level nodes. It keeps the selection and works through
     * its nodes when run.
     */
    private static class DeleteTimeLevelAction extends ClientUserAction {
        private TreeDataNodeSelection selection;

        private DeleteTimeLevelAction(UIContext uiContext, TreeDataNodeSelection selection) {
            // With more than one node the label carries the count (three nodes put 3 into the
            // text); a single node gets the plain label.
            super(uiContext, selection.getSelectedNodes().length > 1 ?
                    UIText.textDE("%1 Plan-Datenebenen löschen").param("%1",
                            selection.getSelectedNodes().length).build() :
                    UIText.DE("Löschen"), Symbol.DELETE_16);
            this.setAccelerator(LNKeyStroke.DELETE_SELECTION);
            this.selection = selection;
        }

        @Override
        protected void doExecute(ActionEvent actionEvent) {
            TreeDataNode[] selectedItems = selection.getSelectedNodes();
            // Each node is handled on its own with its own confirmation, so declining or failing
            // on one does not stop the rest.
            for (TreeDataNode node : selectedItems) {
                deleteTimeLevel(node);
            }
        }

        private void deleteTimeLevel(IdentifiableView treeDataNode) {
            UIText dialogText = UIText.textDE("Hiermit wird die gesamte Plan-Datenebene '%1' unwiderruflich gelöscht! Wollen Sie fortfahren?")
                    .param("%1", treeDataNode.getNameData()).build();

            if (!LNOptionPane.showYesNoDialog(this.getUIContext().getUiContainer(), UIText.DE("Bitte bestätigen"), dialogText)) {
                return;
            }

            try {
                // The first attempt uses the generic identifiable delete; a refusal tied to
                // bookings is handled in the catch below.
                DefaultIdentifiableServlet servlet = ServletAccess.get(DefaultIdentifiableServlet.class);
                servlet.deleteIdentifiable(treeDataNode.getObjectID());
            } catch (ServerAccessException e) {
                // An error code with this prefix carries an encoded value after it. Null codes and
                // other codes fall through to the generic message.
                if (e.getErrorCode() != null && e.getErrorCode().startsWith("Key_TimeLevelHasBookings: ")) {
                    String hexCount =
                            e.getErrorCode().substring("Key_TimeLevelHasBookings: ".length());
                    try {
                        // The suffix is decoded into a Data value that fills %2 in the second
                        // confirmation.
                        Data obj = (Data) Encodings.decodeObject(hexCount, Data.class);

                        UIUnicodeData dialogTextComplete = UITextBlock.textDE("Die Plan-Datenebene '%1' enthält noch %2 Buchungen.\n" +
                                "Soll die Plan-Datenebene inklusive aller Buchungen wirklich gelöscht werden?")
                                .param("%1", treeDataNode.getNameData()).param("%2", obj).build();
                        if (!LNOptionPane.showYesNoDialog(this.getUIContext().getUiContainer(), UIText.DE("Bitte bestätigen"), dialogTextComplete)) {
                            return;
                        }

                        // Only after a second Yes does the time level servlet's
                        // deleteTimeLevelAnyway run, under a please-wait dialog.
                        ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(this.getUIContext(),
                                UIText.textDE("Die Plan-Datenebene '%1' wird gelöscht...").param("%1", treeDataNode.getNameData()).build(),
                                () -> {
                                    TimeLevelServlet servlet = ServletAccess.get(TimeLevelServlet.class);
                                    servlet.deleteTimeLevelAnyway(treeDataNode.getObjectID());
                                });
                    } catch (ServerAccessException exc) {
                        // Errors from the forced delete are shown through the standard error
                        // display.
                        ServerAccessUIUtil.showErrorMessage(this.getUIContext(), exc);
                    }
                } else {
                    // Other failures show a fixed line naming the level, followed by the
                    // exception's message on the next line.
                    UITextBlock dialogTextError = UITextBlock.textDE("Die Plan-Datenebene '%1' kann " +
                            "nicht gelöscht werden!").param("%1", treeDataNode.getNameData()).build();
                    LNOptionPane.showInformationMessage(this.getUIContext().getUiContainer(), UIText.DE("Löschen"),
                            UITextBlock.textGlobal("%1\n%2").param("%1", dialogTextError).param("%2",
                                    LNException.getMessageDataFrom(e)).build());
                }
            }
        }
    }


}
