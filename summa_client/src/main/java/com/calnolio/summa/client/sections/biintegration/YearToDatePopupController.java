/*
 * Builds the context-menu actions for year-to-date tree nodes. It always offers a
 * copy-as-hyperlink action, and it adds a rename action only for users with the permission to
 * modify year-to-date values. MySelection wraps the tree-table selection and turns off new, copy,
 * cut, paste and delete. It leaves renaming possible, and allows hyperlink copy only for
 * YearToDateTreeDataNode instances.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.misc.HierarchyElementPopupController;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.treedatanodes.YearToDateTreeDataNode;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class YearToDatePopupController extends HierarchyElementPopupController<YearToDatePopupController.MySelection> {

   public YearToDatePopupController(UIContext uiContext, AbstractLNTreeTableViewModel model) {
      super(uiContext, model);
   }

   @Override
   @Nullable
   protected MySelection createUserActionSelection(LNTreeTableContext ttCtx) {
      return new MySelection(ttCtx.getSelection());
   }

   @Override
   protected void fillUserActionList(final UserActionList list, LNTreeTableContext ttCtx, MySelection sel) {
      // A current node whose object ID is 4000 gets no actions at all, so its menu stays empty.
      if (sel.getCurrentNode().getObjectID() != 4000) {
         addUserActions(list, sel);
      }
   }

   private void addUserActions(UserActionList list, MySelection sel) {

      // The action receives every selected node, not only the current one.
      List nodes = Arrays.asList(sel.getSelectedNodes());

      UserAction toHyperLinkAction = new SarahUserActions.CopyAllAsHyperLinkUserAction(getUIContext(), nodes);
      // This action is always added; whether it is enabled depends on the selection.
      toHyperLinkAction.setEnabled(sel.isCopyAsHyperlinkActionEnabled());
      list.add(toHyperLinkAction);

      // Without the permission the rename action is left out of the menu entirely rather than
      // shown disabled.
      if (com.calnolio.permission.SecurityManager.current()
            .hasPermission(SummaPermissions.YearToDatePermissions.MODIFY_YEAR_TO_DATE_VALUES)) {
         UserAction renameAction = new SarahUserActions.RenameUserAction(getUIContext(), sel.getCurrentNode());
         renameAction.setEnabled(sel.isRenameActionEnabled());
         list.add(renameAction);
      }
   }

   public static class MySelection extends TreeDataNodeSelection {

      private MySelection(LNTreeTableSelection ttSel) {
         super(ttSel);
      }

      @Override
      protected boolean isNewActionable(TreeDataNode currentParent) {
         return false;
      }

      @Override
      protected boolean isCopyable(TreeDataNode currentNode) {
         return false;
      }

      @Override
      protected boolean isCopyableAsHyperlink(TreeDataNode currentNode) {
         // Only YearToDateTreeDataNode instances can be copied as a hyperlink. The cast to Object
         // lets this instanceof test compile whatever the static relation between the two types.
         return (Object) currentNode instanceof YearToDateTreeDataNode;
      }

      @Override
      protected boolean isRenamable(TreeDataNode currentNode) {
         // Renaming is allowed for every node; the menu can still withhold it through the
         // permission check.
         return true;
      }

      @Override
      protected boolean isDeletable(TreeDataNode currentNode) {
         return false;
      }

      @Override
      protected boolean isCuttable(TreeDataNode currentNode) {
         return false;
      }

      @Override
      protected boolean isPastable(TreeDataNode currentNode, TreeDataNode clipNode, byte clipAction) {
         return false;
      }
   }
}
