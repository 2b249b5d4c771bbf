/*
 * Builds the right-click menu for the legal entity partner tree. The menu is assembled from a
 * PartnerTreeDataNodeSelection, whose overrides decide which edit actions are enabled, while
 * hasEditPermission adds a security check to cut, sort, delete and rename. New-element actions and
 * paste send their work to LegalEntityPartnerServlet. The three static factories are public, so a
 * partner, partner group or folder can be created below a given parent from elsewhere as well.
 * Only groups and folders get the new, paste and sort entries.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.partner;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.misc.HierarchyElementPopupController;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.fi.fi_conso2.useractions.partner.NewLegalEntityPartnerUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalEntityPartnerServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public final class LegalEntityPartnerPopupController extends HierarchyElementPopupController<TreeDataNodeSelection> {

    public LegalEntityPartnerPopupController(UIContext context, AbstractLNTreeTableViewModel tableViewModel) {
        super(context, tableViewModel);
    }

    public static NewLegalEntityPartnerUserAction newPartnerAction(@NotNull UIContext context, TreeDataNode parent) {
        // The lambda only selects the servlet method; the child id, position, last-child flag and
        // abort controller arrive when the call is invoked.
        final NewLegalEntityPartnerUserAction.CreateServletCall call = (childObjectId, position, lastChild, abortController) ->
            ServletAccess.get(LegalEntityPartnerServlet.class).createLegalEntityPartnerItem(
                    childObjectId, position, lastChild, abortController);

        // The three factories differ only in label, icon and the servlet method they call.
        return new NewLegalEntityPartnerUserAction(
                context,
                UIName.DE("Partner"),
                Symbol.LEGALENTITYPARTNER_16,
                parent,
                call);
    }

    public static NewLegalEntityPartnerUserAction newPartnerGroupAction(@NotNull UIContext context, TreeDataNode parent) {
        final NewLegalEntityPartnerUserAction.CreateServletCall call = (childObjectId, position, lastChild, abortController) ->
            ServletAccess.get(LegalEntityPartnerServlet.class).createLegalEntityPartnerGroup(
                    childObjectId, position, lastChild, abortController);

        return new NewLegalEntityPartnerUserAction(
                context,
                UIName.DE("Partnergruppe"),
                Symbol.BULLET_RED_16,
                parent,
                call);
    }

    public static NewLegalEntityPartnerUserAction newFolderAction(@NotNull UIContext context, TreeDataNode parent) {
        // fillUserActionList offers this action only when the current node is itself a folder.
        final NewLegalEntityPartnerUserAction.CreateServletCall call = (childObjectId, position, lastChild, abortController) ->
            ServletAccess.get(LegalEntityPartnerServlet.class).createLegalEntityPartnerFolder(
                    childObjectId, position, lastChild, abortController);

        return new NewLegalEntityPartnerUserAction(
                context,
                UIName.DE("Ordner"),
                Symbol.FOLDER_16,
                parent,
                call);
    }

    @Override
    protected TreeDataNodeSelection createUserActionSelection(LNTreeTableContext popupContext) {
        return new PartnerTreeDataNodeSelection(popupContext.getSelection());
    }


    @Override
    protected void fillUserActionList(UserActionList userActions, LNTreeTableContext popupContext, TreeDataNodeSelection selection) {
        // The current node drives the new, paste, sort and rename entries, while cut, copy, copy
        // as hyperlink and delete act on all selected nodes.
        TreeDataNode node = selection.getCurrentNode();

        // new elements can only be created below groups and folders
        if (!selection.isMultiCellSelection() &&
                (LegalEntityPartnerUtil.isGroup(node) || LegalEntityPartnerUtil.isFolder(node))) {

            // For a folder the submenu holds partner, partner group, a separator and folder; for a
            // group it holds only the first two.
            UserActionList newUserActions = new UserActionList(UIText.DE("Neu"), LNKeyStroke.NEW);
            newUserActions.add(newPartnerAction(getUIContext(), node));
            newUserActions.add(newPartnerGroupAction(getUIContext(), node));
            if (LegalEntityPartnerUtil.isFolder(node)) {
                newUserActions.addSeparator();
                newUserActions.add(newFolderAction(getUIContext(), node));
            }
            userActions.addChildren(newUserActions);
            // This separator is added only together with the submenu, so the menu of a partner
            // item starts directly with cut.
            userActions.addSeparator();
        }

        addCutAction(userActions, selection);
        addCopyAction(userActions, selection);
        addCopyAsHyperlinkAction(userActions, selection);
        addPasteAction(userActions, selection);
        addSortAction(userActions, selection);

        // The cast succeeds because createUserActionSelection builds a
        // PartnerTreeDataNodeSelection; a selection of another class would throw
        // ClassCastException here.
        addDeleteAction(userActions, (PartnerTreeDataNodeSelection) selection);
        // Rename stands alone after this separator, at the bottom of the menu.
        userActions.addSeparator();

        addRenameAction(userActions, selection);
    }

    private void addCutAction(UserActionList userActions, TreeDataNodeSelection selection) {
        final UserAction cutAction = new SarahUserActions.CutAllUserAction(getUIContext(), this, Arrays
                .asList(selection.getSelectedNodes()));
        // Cut needs both the edit permission and a selection that the partner rules allow to be
        // cut; the node array is wrapped as a fixed-size list view.
        cutAction.setAccessPermitted(hasEditPermission());
        cutAction.setEnabled(selection.isCutActionEnabled());
        userActions.add(cutAction);
    }

    private void addCopyAction(UserActionList userActions, TreeDataNodeSelection selection) {
        final UserAction copyAction = new SarahUserActions.CopyAllUserAction(getUIContext(), Arrays
                .asList(selection.getSelectedNodes()));
        // No access check is attached to copy; its enablement comes from the selection, whose
        // isCopyable answers true for every node.
        copyAction.setEnabled(selection.isCopyActionEnabled());
        userActions.add(copyAction);
    }

    private void addCopyAsHyperlinkAction(UserActionList userActions, TreeDataNodeSelection selection) {
        final UserAction copyLinkAction = new SarahUserActions.CopyAllAsHyperLinkUserAction(getUIContext(),
                Arrays.asList(selection.getSelectedNodes()));
        copyLinkAction.setEnabled(selection.isCopyAsHyperlinkActionEnabled());
        userActions.add(copyLinkAction);
    }

    private void addPasteAction(UserActionList userActions, TreeDataNodeSelection selection) {
        // Paste is limited to groups and folders as the current node, and unlike cut it gets no
        // edit-permission check.
        if (LegalEntityPartnerUtil.isGroup(selection.getCurrentNode()) ||
                LegalEntityPartnerUtil.isFolder(selection.getCurrentNode())) {
            final UserAction pasteAction = new SarahUserActions.PasteAllUserAction(getUIContext(), selection.getCurrentNode()) {
                @Override
                protected ServerAccessRunnable getPasteNodeRunnable(TreeDataNode parent, List<TreeDataNode> nodesToPaste, boolean nodesAreCut,
                                                                    ServletRequestAbortController abortController) {
                    // The runnable sends one request for all nodes: the parent id, the object ids
                    // in list order, and a flag that is true for copied nodes and false for cut
                    // ones.
                    return () -> {
                        // The abort controller is passed to the servlet lookup, which ties the
                        // request to the paste action's abort handling.
                        final LegalEntityPartnerServlet servlet =
                                ServletAccess.get(LegalEntityPartnerServlet.class, abortController);

                        servlet.executeWritingPasteChild(parent.getObjectID(),
                                nodesToPaste
                                        .stream()
                                        .map(IdentifiableView::getObjectID)
                                        .collect(Collectors.toList()),
                                !nodesAreCut);
                    };
                }
            };
            pasteAction.setEnabled(selection.isPasteActionEnabled());
            userActions.add(pasteAction);
        }
    }

    private void addSortAction(UserActionList userActions, TreeDataNodeSelection selection) {
        if (LegalEntityPartnerUtil.isGroup(selection.getCurrentNode()) ||
                LegalEntityPartnerUtil.isFolder(selection.getCurrentNode())) {
            SarahUserActions.SortChildrenUserAction sortChildrenUserAction = new SarahUserActions.SortChildrenUserAction(getUIContext(), selection.getCurrentNode(),
                    selection.getCurrentNode().sortChildren(), false);
            sortChildrenUserAction.setEnabled(selection.isSortActionEnabled());
            sortChildrenUserAction.setAccessPermitted(hasEditPermission());
            userActions.add(sortChildrenUserAction);
        }
    }

    private void addDeleteAction(UserActionList userActions, PartnerTreeDataNodeSelection partnerDataNodeSelection) {
        final UserAction deleteAction = new SarahUserActions.DeleteAllUserAction(getUIContext(), Arrays
                .asList(partnerDataNodeSelection.getSelectedNodes()));
        deleteAction.setAccessPermitted(hasEditPermission());
        deleteAction.setEnabled(partnerDataNodeSelection.isDeleteActionEnabled());
        userActions.add(deleteAction);
    }

    private void addRenameAction(UserActionList userActions, TreeDataNodeSelection selection) {
        final UserAction renameAction = new SarahUserActions.RenameUserAction(getUIContext(), selection.getCurrentNode(), UIText.DE
                ("Umbenennen"));
        renameAction.setAccessPermitted(hasEditPermission());
        renameAction.setEnabled(selection.isRenameActionEnabled());
        userActions.add(renameAction);
    }

    private boolean hasEditPermission() {
        // The current security manager is asked anew on every call, so each menu build sees the
        // permission as it stands.
        return com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER);
    }

    /**
     * Replaces the capability hooks of TreeDataNodeSelection with the partner tree's rules.
     */
    private static class PartnerTreeDataNodeSelection extends TreeDataNodeSelection {

        public PartnerTreeDataNodeSelection(LNTreeTableSelection lnTreeTableSelection) {
            super(lnTreeTableSelection);
        }

        @Override
        protected boolean isNewActionable(TreeDataNode nodeForActionsAccessPermitted) {
            // This is decided by the selection's current object rather than by the argument: a
            // partner item never gets new children, and every other node may.
            return !(getCurrentObject() instanceof LegalEntityPartnerItemTreeDataNode);
        }

        @Override
        protected boolean isCuttable(TreeDataNode nodeForActionsAccessPermitted) {
            // Only the root is excluded, so default and query nodes can still be cut and renamed.
            return !isRoot(nodeForActionsAccessPermitted);
        }

        @Override
        protected boolean isDeletable(TreeDataNode nodeForActionsAccessPermitted) {
            // Delete is stricter than cut: default, query and root nodes are all protected.
            return !isProtectedNode(nodeForActionsAccessPermitted);
        }

        @Override
        protected boolean isCopyable(TreeDataNode nodeForActionsAccessPermitted) {
            return true;
        }

        @Override
        protected boolean isCopyableAsHyperlink(TreeDataNode nodeForActionsAccessPermitted) {
            return true;
        }

        @Override
        protected boolean isRenamable(TreeDataNode nodeForActionsAccessPermitted) {
            return !isRoot(nodeForActionsAccessPermitted);
        }

        @Override
        protected boolean isPastable(TreeDataNode nodeToPaste, TreeDataNode nodeToPasteInto, byte nodeToPasteType) {
            // Worked cases: a group into a folder fails the third clause, and a group into a query
            // fails the fourth. A folder into a group passes all four, while an item as the pasted
            // node fails the second clause.
            final boolean nodeToPasteIsGroup = LegalEntityPartnerUtil.isGroup(nodeToPaste);
            final boolean destinationIsFolder = LegalEntityPartnerUtil.isFolder(nodeToPasteInto);
            return (LegalEntityPartnerUtil.isItem(nodeToPasteInto) || LegalEntityPartnerUtil.isGroup(nodeToPasteInto) || destinationIsFolder) && // paste into specific elements only
                    (nodeToPasteIsGroup || LegalEntityPartnerUtil.isFolder(nodeToPaste)) && // paste only groups/ folders
                    (!destinationIsFolder || !nodeToPasteIsGroup) && // don't paste group into folder
                    (!LegalEntityPartnerUtil.isQuery(nodeToPasteInto) || !nodeToPasteIsGroup); // don't paste groups into queries
        }

        private boolean isProtectedNode(TreeDataNode node) {
            // isRoot comes from the base selection; any one of the three marks makes a node
            // undeletable.
            return LegalEntityPartnerUtil.isDefault(node) || LegalEntityPartnerUtil.isQuery(node) || isRoot(node);
        }
    }
}
