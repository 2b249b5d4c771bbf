/*
 * Builds the context menu for the journal folder tree. It holds a New submenu with a folder
 * action, then cut, copy, copy-as-hyperlink, paste, delete and properties. New folder, cut, paste,
 * delete and properties all depend on booking permissions, and delete and properties are also
 * disabled for top-level nodes.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.tree.DeleteNodeUserAction;

import java.util.Arrays;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class NewDefaultBEPopupController extends BookingPopupController {

    public NewDefaultBEPopupController(UIContext uiContext, AbstractLNTreeTableViewModel treeViewModel,
            BookingTreeViewModel delegate) {
        super((ExplorerContext) uiContext, treeViewModel, delegate);
    }

    @Override
    protected void fillUserActionList(UserActionList list, LNTreeTableContext context, MySelection selection) {
        // The tree table context is not used; the menu depends only on the selection.
        addActions(list, selection);
    }

    /**
     * Always returns a new empty list, so no structural actions are offered.
     */
    protected UserActionList getStructuralUserActions(MySelection selection) {
        return new UserActionList();
    }

    private void addActions(UserActionList list, MySelection selection) {
        boolean permissions = hasBookingPermissions();

        // A node counts as top level when it has no parent or no grandparent. A node directly
        // under the root (parent is the root, grandparent null) gets true; a node two levels below
        // the root gets false.
        boolean isTopLevel = selection.getCurrentNode().getParent() != null
                && selection.getCurrentNode().getParent().getParent() != null ? false : true;

        // The new folder action needs both permissions and a single selected node.
        boolean actionsEnabled = permissions && !selection.isMultiNodeSelection();

        UIContext uiContext = getUIContext();
        UserActionList newActions = new UserActionList((Data) UIText.DE("Neu"), LNKeyStroke.NEW);

        UserAction newFolderAction = new NewFolderAction(getUIContext(), selection.getCurrentNode());
        newFolderAction.setEnabled(actionsEnabled);
        newActions.add(newFolderAction);

        list.addChildren(newActions);
        list.addSeparator();

        list.add(createCutUserAction(selection, permissions));
        list.add(createCopyUserAction(selection));
        list.add(createCopyAsHyperlinkAction(selection));
        list.add(createPasteUserAction(selection.getCurrentNode(), permissions && selection.isPasteActionEnabled()));

        // Delete covers every selected node, but is enabled only with permissions, an allowed
        // delete and a current node that is not top level.
        UserAction deleteAction = new DeleteNodeUserAction(uiContext, Arrays.asList(selection.getSelectedNodes()));
        deleteAction.setEnabled(permissions && selection.isDeleteActionEnabled() && !isTopLevel);
        list.add(deleteAction);

        list.addSeparator();

        UserAction propertiesAction = new SarahUserActions.ShowBasicPropertiesUserAction(uiContext,
                selection.getCurrentNode(), (Data) UIText.DE("Ordner"));
        propertiesAction.setEnabled(permissions && !selection.isMultiNodeSelection() && !isTopLevel);
        list.add(propertiesAction);
    }
}
