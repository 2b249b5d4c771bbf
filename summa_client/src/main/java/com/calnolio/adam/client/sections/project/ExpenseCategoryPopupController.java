/*
 * Builds the context menu for an expense category tree: when the current node is the tree root it
 * offers creating a category through a name prompt and sorting, and for any other node it offers
 * deleting every selected object. MySelection wraps the tree selection together with the tree view
 * model, so its enablement checks can compare nodes against that model's root and ask it for child
 * counts. fillUserActionList receives a MySelection of the kind createUserActionSelection builds
 * and reads the enabled state of each action from it. Creating, sorting and deleting all require
 * the expense-category edit permission, while cut, copy, hyperlink copy, rename and paste are
 * refused for every node.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.adam.shared.communication.servlet.imdb.ExpenseServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.querydialogs.QueryDialogs;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.HierarchyElementPopupController;
import com.calnolio.sarah.client.misc.IdentifiableViewSelection;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.SummaPermissions;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * FUNCTION <br>
 * = Popup controller for the expense category section <br>
 * = Provides user actions for creating, sorting and deleting expense categories.
 *
 */
public class ExpenseCategoryPopupController extends HierarchyElementPopupController<ExpenseCategoryPopupController.MySelection> {

    /**
     * Package-private, so only classes in this package, such as the section generator, can
     * construct it.
     */
    ExpenseCategoryPopupController(AbstractLNTreeTableViewModel treeViewModel, UIContext uiContext) {
        super(uiContext, treeViewModel);
    }

    @Nullable
    @Override
    protected MySelection createUserActionSelection(LNTreeTableContext treeTableContext) {
        // A fresh selection is built from the current tree selection and bound to this
        // controller's view model, so root checks use the model's own root object.
        return new MySelection(treeTableContext.getSelection(), getTreeViewModel());
    }

    @Override
    protected void fillUserActionList(UserActionList actionList, LNTreeTableContext treeTableContext, MySelection selection) {
        // The two branches never mix: the root gets create and sort, and any other current object
        // gets delete instead.
        if (selection.isRoot((IdentifiableView) selection.getCurrentObject())) {
            UserAction newUserAction = new CreateCategoryUserAction(getUIContext());
            newUserAction.setEnabled(selection.isNewActionEnabled());
            actionList.add(newUserAction);

            //add action for sorting the child nodes
            IdentifiableView parent = new IdentifiableView(5400l);
            // The sort action is given a fixed IdentifiableView built from a constant id, not the
            // tree's root object.
            UserAction sortAction = new SortCategoriesUserAction(getUIContext(), parent);
            sortAction.setEnabled(selection.isSortActionEnabled());
            actionList.add(sortAction);
        } else {
            // add the delete user action
            UserAction action = new SarahUserActions.DeleteAllUserAction(treeTableContext.getUIContext(), Arrays.asList(selection.getSelectedObjects()));
            action.setEnabled(selection.isDeleteActionEnabled());
            actionList.add(action);
        }
    }

    private static class CreateCategoryUserAction extends ClientUserAction {

        private CreateCategoryUserAction(UIContext uiContext) {
            super(uiContext, (Data) UIText.DE("Neue Kategorie anlegen"));
        }

        protected void doExecute(ActionEvent e) {
            // The validator returns a hint text for blank input and UIText.NIL otherwise, so a
            // whitespace-only name is flagged inside the dialog before any value is returned.
            Optional<String> optional = QueryDialogs.queryString(getUIContext().getUiContainer().getXWindow(), getUIContext(), UIText.DE("Spesenkategorie anlegen"), UIText.DE("Bitte geben Sie einen neuen Namen ein:"), UIText.NIL, s -> s.isBlank() ? UIText.DE("Bitte geben Sie einen Namen ein!") : UIText.NIL);
            if (optional.isPresent()) {
                try {
                    // The server is called only when the dialog yields a name; a
                    // ServerAccessException is shown to the user instead of propagating.
                    ServletAccess.get(ExpenseServlet.class).createExpenseCategory(19L, Name.safeValueOf(optional.get()));
                } catch (ServerAccessException exception) {
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), exception);
                }
            }
        }
    }

    private static class SortCategoriesUserAction extends SarahUserActions.SortChildrenUserAction<IdentifiableView> {
        private SortCategoriesUserAction(UIContext parent, IdentifiableView root) {
            // Nothing is added to the inherited sort action; both boolean flags are passed through
            // as false.
            super(parent, root, false, false);
        }
    }

    public static final class MySelection extends IdentifiableViewSelection {

        /**
         * This model supplies the root object for isRoot and the child counts for getChildCount.
         */
        private final AbstractLNTreeTableViewModel treeViewModel;

        private MySelection(LNTreeTableSelection selection, AbstractLNTreeTableViewModel treeViewModel) {
            super(selection);
            this.treeViewModel = treeViewModel;
        }

        @Override
        public boolean isSortActionEnabled() {
            // Sorting needs a single selected node, the edit permission, and that node to be the
            // root.
            return !isMultiNodeSelection() && SecurityManager.current().hasPermission(SummaPermissions.EDIT_EXPENSE_CATEGORIES_PERMISSION) && isRoot(getCurrentObject());
        }

        protected int getChildCount(Object node) {
            return treeViewModel.getChildCount(node);
        }

        protected boolean isRoot(Object node) {
            // Root identity is taken from the view model at call time, not cached in the
            // selection.
            return Util.equals(node, treeViewModel.getRoot());
        }

        protected boolean isNewActionable(Object dropInto) {
            // New categories can be dropped only into the root, and only with the edit permission.
            return isRoot(dropInto) && SecurityManager.current().hasPermission(SummaPermissions.EDIT_EXPENSE_CATEGORIES_PERMISSION);
        }

        /**
         * From here on every clipboard, rename and paste check returns false for any node.
         */
        protected boolean isCuttable(Object object) {
            return false;
        }

        protected boolean isDeletable(Object object) {
            return !isRoot(object) && SecurityManager.current().hasPermission(SummaPermissions.EDIT_EXPENSE_CATEGORIES_PERMISSION);
        }

        protected boolean isCopyable(Object object) {
            return false;
        }

        protected boolean isCopyableAsHyperlink(Object object) {
            return false;
        }

        protected boolean isRenamable(Object object) {
            return false;
        }

        protected boolean isPastable(Object dropInto, Object o, byte b) {
            return false;
        }
    }
}
