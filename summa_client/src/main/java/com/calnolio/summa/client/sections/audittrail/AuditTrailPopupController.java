/*
 * Supplies the popup menu logic for the audit trail folder tree: per-type create actions,
 * permission gates for editing and folder creation, and a node selection that limits delete, cut
 * and paste. Two fixed permission managers, one per audit trail type, are created with the
 * controller. They are shared by the create actions, the editing checks and the selection's
 * lookup. The lookup and the editing check both reach them through managerFor, which maps a node
 * to its type's manager.
 */
package com.calnolio.summa.client.sections.audittrail;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.misc.HierarchyFolderElementPopupController;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.AuditTrailPanelServlet;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailType;

import java.awt.event.ActionEvent;
import java.util.function.Function;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.Nullable;

import static com.calnolio.summa.client.sections.audittrail.AuditTrailPermissionManager.isAddDeleteAnyAuditTrailTypeGranted;
import static com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailType.BusinessEvent;
import static com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailType.CurrencyConversion;

/** Popup Handler for Audit Trail Folder view */
public class AuditTrailPopupController extends HierarchyFolderElementPopupController
{
   /**
    * Each supplier always returns the same type, so each manager's checks never switch type.
    * managerFor hands out these same instances instead of building new ones.
    */
   private AuditTrailPermissionManager businessEventPermissions = new AuditTrailPermissionManager(() -> BusinessEvent);
   private AuditTrailPermissionManager currencyConversionPermissions = new AuditTrailPermissionManager(() -> CurrencyConversion);


   public AuditTrailPopupController(UIContext context, AbstractLNTreeTableViewModel model) {
      super(context, model);
   }

   /**
    * Passes managerFor as the lookup so paste checks can resolve a target node's audit trail type
    * to its manager.
    */
   @Override
   protected TreeDataNodeSelection getTreeDataNodeSelection(LNTreeTableContext context) {
      return new AuditTrailNodeSelection(context.getSelection(), this::managerFor);
   }


   /**
    * Both create actions are always added. Each action then enables or disables itself from its
    * own manager's create permission, so an entry can show up but be unusable.
    */
   protected void addUserActionsToFolderNewList(UserActionList list,
                                                FolderTreeDataNode node,
                                                TreeDataNodeSelection selection)
   {
      list.add(new AuditTrailCreateAction(getUIContext(), selection.getCurrentNode(), businessEventPermissions));
      list.add(new AuditTrailCreateAction(getUIContext(), selection.getCurrentNode(), currencyConversionPermissions));
   }

   protected boolean isElementEditingPermitted(TreeDataNodeSelection selection)
   {
      // A null manager means the node's type did not resolve to either managed type, such as a
      // folder. That case falls back to the check that accepts either type's add/delete
      // permission.
      AuditTrailPermissionManager manager = managerFor(selection.getCurrentNode());

      if (manager != null) {
         // for elements allow adding or removing elements matching their type
         return manager.addDeleteAuditTrailPermitted();
      } else {
         // for folders allow adding or removing elements if permitted for any element type
         return isAddDeleteAnyAuditTrailTypeGranted();
      }
   }

   /**
    * Folder creation is allowed if the user may add or delete audit trails of at least one type.
    */
   protected boolean createDefaultNewFolderUserAction(TreeDataNodeSelection selection) {
      return isAddDeleteAnyAuditTrailTypeGranted();
   }



   /* *****************************************************************
    * Private methods
    * ***************************************************************** */

   @Nullable
   private static HelpID helpIdFor(AuditTrailType type) {
      // Any type other than these two yields null, so the dialog's help delegate returns no help
      // ID for it.
      if (type == CurrencyConversion) {
         return HelpID.create("NewAuditTrailDialog.Currency");
      } else if (type == BusinessEvent) {
         return HelpID.create("NewAuditTrailDialog.Posting");
      } else {
         return null;
      }
   }


   private AuditTrailPermissionManager managerFor(IdentifiableView view) {
      // AuditTrailType.of can give null here, which is why it is checked before comparing.
      AuditTrailType type = AuditTrailType.of(view);
      if (type != null) {
         if (type == CurrencyConversion) {
            return currencyConversionPermissions;
         } else if (type == BusinessEvent) {
            return businessEventPermissions;
         }
      }
      // Reached for a null type and for any type without a manager. Callers treat null as "type
      // unknown".
      return null;
   }





   /* *****************************************************************
    * Nested Classes
    * ***************************************************************** */

   /* *****************************************************************
    * Creation of audit trails
    * ***************************************************************** */

   private static final class AuditTrailCreateAction extends ClientUserAction
   {
      private final TreeDataNode node;
      private final AuditTrailType type;
      private final IdentifiableView timeLevelView;


      /**
       * The label, type and enabled state are all fixed when the action is built, so later
       * permission changes are not reflected. The cast requires the app frame view config to be a
       * ClarkAppFrameViewConfig, otherwise construction throws ClassCastException.
       */
      private AuditTrailCreateAction(UIContext context,
                                     TreeDataNode node,
                                     AuditTrailPermissionManager manager)
      {
         super(context, manager.getAuditTrailType().getName(), Symbol.AUDIT_TRAIL_16);
         this.node = node;
         this.type = manager.getAuditTrailType();
         this.timeLevelView = ((ClarkAppFrameViewConfig) getUIContext().getAppFrameViewConfig()).getJournalTimeLevel();
         // For CurrencyConversion this also requires the currency show permission; for
         // BusinessEvent only the add/delete permission counts.
         setAccessPermitted(manager.addCreateAuditTrailActionPermitted());
      }

      /**
       * Shows a name dialog, sends a create request for the chosen type with the entered name and
       * the selected node's object ID, and reports server errors to the user.
       */
      protected void doExecute(ActionEvent e) {
         AbstractNewElementOKCancelDialogCreator creator = new AbstractNewElementOKCancelDialogCreator.Builder()
            .setUiContext(getUIContext())
            .setTypeText(type.getName())
            .setAttributableDimensionType(AttributableDimensionType.UITYPE_INTERN)
            .setHelpIDDelegate(() -> helpIdFor(type))
            .create();

         // The time level is only displayed, as bold text in its own row; it is not sent with the
         // create request.
         LNLabel label = LNLabel.createText(Text.safeValueOf(timeLevelView.toString()));
         label.setFont(LookAndFeel.FONT_STANDARD_BOLD);
         creator.addLabelWithComponentRow(UIText.DE("Datenebene:"), label, FormPanel.WEST, true);

         ResultMap map = AbstractNewElementOKCancelDialogCreator.showDialog(getUIContext(), creator);
         // Cancelling returns before the name is read, so no server call is made.
         if (map.wasDialogCanceled()) {
            return;
         }
         // The name comes from the result map under the "newElementName" key and is cast to Name.
         final Name name = (Name) map.get("newElementName");

         try {
            if (type == CurrencyConversion) {
               ServletAccess.get(AuditTrailPanelServlet.class).createCurrencyConversionAuditTrail(name, node.getObjectID(), false);
            } else {
               ServletAccess.get(AuditTrailPanelServlet.class).createBusinessEventAuditTrail(name, node.getObjectID(), false, false);
            }
         } catch (ServerAccessException ex) {
            // The error is shown in the UI and the method returns normally, so nothing is rethrown
            // to the caller.
            ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
         }
      }
   }



   /* *****************************************************************
    * Restrictions on Element Manipulation
    * ***************************************************************** */

   /** Additional checks that include the element type. */
   private static final class AuditTrailNodeSelection extends TreeDataNodeSelection
   {
      /**
       * Bound to the controller's managerFor, and returns null for nodes of unknown type.
       */
      private final Function<TreeDataNode, AuditTrailPermissionManager> managerLookup;

      private AuditTrailNodeSelection(LNTreeTableSelection selection,
                                      Function<TreeDataNode, AuditTrailPermissionManager> managerLookup)
      {
         super(selection);
         this.managerLookup = managerLookup;
      }

      /**
       * Creation is not restricted here; the gating happens through each create action's enabled
       * state.
       */
      protected boolean isNewActionable(TreeDataNode node) {
         // Always allow creation
         return true;
      }

      protected boolean isCopyable(TreeDataNode node) { return true; }

      protected boolean isCopyableAsHyperlink(TreeDataNode node) { return true; }

      protected boolean isRenamable(TreeDataNode node) { return true; }

      /**
       * For example, the root gives false, an empty folder gives true, a folder with one child
       * gives false, and a non-folder element gives true.
       */
      protected boolean isDeletable(TreeDataNode node) {
         // Root must not be deleted, allow deletion of empty folders, but not folders with elements
         return !isRoot(node)
            && (!(node instanceof FolderTreeDataNode) || (node.getChildren().isEmpty()));
      }

      protected boolean isCuttable(TreeDataNode node) {
         // Root must not be cut
         return !isRoot(node);
      }

      protected boolean isPastable(TreeDataNode node, TreeDataNode pasteTarget, byte pasteMode) {
         // Only folders can be pasted, and the target must have a parent. A paste onto a
         // parentless target such as the root is refused.
         if (!(node instanceof FolderTreeDataNode)
            || pasteTarget.getParent() == null)
         {
            return false;
         }

         // The target's delegate class is compared by its full class name. Only these three audit
         // trail classes accept a paste, and any other class refuses it.
         String cls = pasteTarget.getDelegateClass();
         if ("com.calnolio.summa.database.model.businessevent.audittrail.BusinessEventAuditTrail".equals(cls)
           || "com.calnolio.summa.database.model.businessevent.audittrail.CurrencyConversionAuditTrail".equals(cls)
           || "com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailFolder".equals(cls)) {
            // For example, pasting onto a currency conversion audit trail node requires that
            // type's create permission. A target whose type does not resolve, which gives a null
            // manager, accepts the paste.
            AuditTrailPermissionManager manager = managerLookup.apply(pasteTarget);
            // if the element type is known, check if the element type can be created
            // if the element type is unknown, the element can be pasted
            return manager != null
               ? manager.addCreateAuditTrailActionPermitted()
               : true;
         }
         return false;
      }
   }
}
