/*
 * Builds the right-click menu of the BI integration tree. The folder "new" entries are chosen by
 * the folder's delegate class: one virtual database entry, one entry per cube type, or one entry
 * per dimension type under a bold heading. Each entry asks for a name and calls
 * BIIntegrationManagerServlet to create the element under the selected node. PopupSelection
 * decides which nodes may receive new elements or be renamed, deleted, cut, copied or pasted,
 * combining the MODIFY_BI_INTEGRATION permission with fixed object IDs and matching folder kinds.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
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
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.biintegration.CubeType;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.FinancialCubeTreeDataNode;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetTreeDataNode;
import com.calnolio.summa.shared.communication.servlet.imdb.BIIntegrationManagerServlet;

import java.awt.event.ActionEvent;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_util.Util;

/**
 * The popup controller of the BI integration tree.
 */
public class BIIntegrationPopupController extends HierarchyFolderElementPopupController {

    /**
     * @param model
     * 		The view model of the tree.
     * @param context
     * 		The UI context.
     */
    public BIIntegrationPopupController(final AbstractLNTreeTableViewModel model, final UIContext context) {
        // The superclass takes context and model in the reverse order of this constructor.
        super(context, model);
    }

    @Override
    protected TreeDataNodeSelection getTreeDataNodeSelection(final LNTreeTableContext context) {
        // Each call wraps the current selection in a new PopupSelection, so the permission
        // snapshot it takes is fresh for each wrapping.
        return new PopupSelection(context.getSelection());
    }

    protected void addUserActionsToFolderNewList(final UserActionList userActionList,
                                                 final FolderTreeDataNode currentNode,
                                                 final TreeDataNodeSelection selection) {
        // Nothing is added without MODIFY_BI_INTEGRATION, and folders of any other delegate class
        // get no entries here either.
        if (isElementEditingPermitted(selection)) {
            // The branch is chosen by the folder's delegate class, while each action is parented
            // at selection.getCurrentNode().
            if (Util.equals(currentNode.getDelegateClass(),
                    "com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabaseFolder")) {
                userActionList.add(new VirtualDatabaseCreateAction(getUIContext(), selection.getCurrentNode()));
            } else if (Util.equals(currentNode.getDelegateClass(),
                    "com.calnolio.summa.database.model.biintegration.financialcubes.FinancialCubeFolder")) {
                // One entry per CubeType constant, in declaration order.
                for (CubeType type : CubeType.values()) {
                    userActionList.add(new CubeCreateAction(getUIContext(), type, selection.getCurrentNode()));
                }
            } else if (Util.equals(currentNode.getDelegateClass(),
                    "com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionFolder")) {
                // A heading label with the name between two "---" markers, such as "--- Financial
                // Dimension Subset ---", followed by a separator.
                userActionList.addLabel(UIText
                                .textGlobal("%1 %2 %1")
                                .param("%1", Text.valueOf("---"))
                                .param("%2", UIText.DE("Financial Dimension Subset")).build(),
                        false, LookAndFeel.FONT_STANDARD_BOLD);
                userActionList.addSeparator();
                for (DimensionType type : DimensionType.values()) {
                    // The legal-entity-partner type is offered only when DimensionAccess reports a
                    // user-defined legal-entity partner; every other type is always listed.
                    if (type != DimensionType.LEGALENTITYPARTNER
                            || DimensionAccess.getInstance().hasUserDefinedLegalEntityPartner()) {
                        userActionList.add(new DimensionSubsetCreateAction(getUIContext(), type, selection.getCurrentNode()));
                    }
                }
            }
        }
    }

    /**
     * The selection is not consulted; only the current user's global modify permission counts.
     */
    protected boolean isElementEditingPermitted(TreeDataNodeSelection selection) {
        return com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.BIIntegrationPermission.MODIFY_BI_INTEGRATION);
    }

    /**
     * Creates a financial dimension subset of one dimension type under parentNode.
     */
    private static class DimensionSubsetCreateAction extends ClientUserAction {

        private final DimensionType dimensionType;
        private final TreeDataNode parentNode;

        /**
         * @param context
         * 		The UI context.
         */
        private DimensionSubsetCreateAction(final UIContext context, final DimensionType dimensionType, final TreeDataNode parentNode) {
            // The menu text is the dimension type's name and the icon is the BII node symbol.
            super(context, dimensionType.getTypeName(), Symbol.BII_NODE);
            this.dimensionType = dimensionType;
            this.parentNode = parentNode;
        }

        /**
         * Prompts for a name in a loop. A NIL name ends it without creating anything, and a
         * successful server call also ends it. A ServerAccessException shows the error and opens
         * the name dialog again.
         */
        protected void doExecute(final ActionEvent event) {
            boolean success = false;

            while (!success) {
                Name newName = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(getUIContext(),
                        UIText.textDE("Financial Dimension Subset - %1")
                                .param("%1", dimensionType.getTypeName()).build(),
                        AttributableDimensionType.UITYPE_INTERN);
                if (newName.isNIL()) {
                    return;
                }

                try {
                    ServletAccess.get(BIIntegrationManagerServlet.class).createFinancialDimensionSubset(
                            parentNode.getObjectID(), newName, dimensionType);
                    success = true;
                } catch (ServerAccessException e) {
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
                }
            }
        }

    }

    /**
     * Creates a view cube of one cube type under parentNode. Unlike the dimension action, a
     * failure is reported once and the name is not asked for again.
     */
    private static class CubeCreateAction extends ClientUserAction {

        private final CubeType cubeType;
        private final TreeDataNode parentNode;

        /**
         * @param context
         * 		The UI context.
         */
        private CubeCreateAction(final UIContext context, final CubeType cubeType, final TreeDataNode parentNode) {
            // The icon is the blue cube symbol cascaded with the small view symbol.
            super(context, cubeType.getTypeName(), Symbol.createCascadingSymbol(
                    Symbol.BII_CUBES_BLUE,
                    Symbol.SMALL_VIEW_16));
            this.cubeType = cubeType;
            this.parentNode = parentNode;
        }

        protected void doExecute(final ActionEvent event) {
            // The cube type's name serves as the dialog label for the new name.
            Name newName = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(getUIContext(),
                    cubeType.getTypeName(), AttributableDimensionType.UITYPE_INTERN);
            if (newName.isNIL()) {
                return;
            }

            try {
                ServletAccess.get(BIIntegrationManagerServlet.class).createFinancialViewCube(parentNode.getObjectID(),
                        newName, cubeType);
            } catch (ServerAccessException e) {
                // The message is taken from the exception through LNException.getMessageDataFrom,
                // under a title naming the cube type.
                LNExceptionDialogCreator.newDialog(getUIContext())
                        .withTitle(UIText.textDE("Neuen %1 anlegen")
                                .param("%1", cubeType.getTypeName()).build())
                        .withMessage(LNException.getMessageDataFrom(e))
                        .withThrowable(e)
                        .show();
            }
        }
    }

    /**
     * Creates a virtual database under parentNode with a single name prompt and a single server
     * attempt.
     */
    private static class VirtualDatabaseCreateAction extends ClientUserAction {

        private final TreeDataNode parentNode;

        /**
         * @param context The UI context.
         */
        private VirtualDatabaseCreateAction(UIContext context, final TreeDataNode parentNode) {
            // The same German label is used for the menu entry and for the name prompt.
            super(context, UIText.DE("Virtuelle Datenbank"), Symbol.BII_SERVER);
            this.parentNode = parentNode;
        }

        protected void doExecute(final ActionEvent event) {
            Name newName = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(getUIContext(),
                    UIText.DE("Virtuelle Datenbank"), AttributableDimensionType.UITYPE_INTERN);
            if (newName.isNIL()) {
                return;
            }

            try {
                ServletAccess.get(BIIntegrationManagerServlet.class).createVirtualDatabase(parentNode.getObjectID(), newName);
            } catch (ServerAccessException e) {
                // Unlike the cube action, the message is the raw exception message wrapped by
                // TextBlock.safeValueOf.
                LNExceptionDialogCreator.newDialog(getUIContext())
                        .withTitle(UIText.DE("Neue virtuelle Datenbank anlegen"))
                        .withMessage(TextBlock.safeValueOf(e.getMessage()))
                        .withThrowable(e)
                        .show();
            }
        }
    }

    /**
     * Per-node rules for the popup's edit actions, using the modify permission read once at
     * construction.
     */
    private static class PopupSelection extends TreeDataNodeSelection {

        /**
         * Captured once when this selection is created, so later permission changes do not affect
         * this instance.
         */
        private final boolean modifyPermitted;

        private PopupSelection(final LNTreeTableSelection adaptee) {
            super(adaptee);

            this.modifyPermitted = com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.BIIntegrationPermission.MODIFY_BI_INTEGRATION);
        }

        /**
         * Only folder nodes accept new elements, and only with modify permission.
         */
        protected boolean isNewActionable(final TreeDataNode node) {
            return node instanceof FolderTreeDataNode && modifyPermitted;
        }

        /**
         * Copying, including copying as a hyperlink, is open to every node and ignores the
         * permission.
         */
        protected boolean isCopyable(final TreeDataNode node) {
            return true;
        }

        protected boolean isCopyableAsHyperlink(final TreeDataNode node) {
            return true;
        }

        /**
         * Rename, delete and cut share one rule: the user has modify permission and the node is
         * not a fixed node.
         */
        protected boolean isRenamable(final TreeDataNode node) {
            return !isFixedNode(node) && modifyPermitted;
        }

        protected boolean isDeletable(final TreeDataNode node) {
            return !isFixedNode(node) && modifyPermitted;
        }

        protected boolean isCuttable(final TreeDataNode node) {
            return !isFixedNode(node) && modifyPermitted;
        }

        /**
         * Paste needs a folder target, a source ID other than -1, 4110, 4120 and 4130, and a
         * matching kind. A dimension subset or dimension folder may go into a dimension folder, a
         * cube or cube folder into a cube folder, and a virtual database or its folder into a
         * virtual database folder. For example, a cube node dropped on a dimension folder gives
         * false. The mode argument is not consulted.
         */
        protected boolean isPastable(TreeDataNode targetNode,
                                     TreeDataNode sourceNode, byte mode) {
            long sourceID = sourceNode.getObjectID();
            // && binds tighter than ||, so the three kind pairings are alternatives inside the
            // last group, each requiring both its source test and its target test.
            return (targetNode instanceof FolderTreeDataNode)
                    && (sourceID != -1L) && (
                    sourceID != 4110L) && (
                    sourceID != 4120L) && (
                    sourceID != 4130L) && ((
                    (sourceNode instanceof FinancialDimensionSubsetTreeDataNode)
                            || Util.equals(sourceNode.getDelegateClass(),
                            "com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionFolder")) && Util.equals(
                    targetNode.getDelegateClass(), "com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionFolder")
                    || ((sourceNode instanceof FinancialCubeTreeDataNode)
                    || Util.equals(sourceNode.getDelegateClass(),
                    "com.calnolio.summa.database.model.biintegration.financialcubes.FinancialCubeFolder")) && Util.equals(
                    targetNode.getDelegateClass(), "com.calnolio.summa.database.model.biintegration.financialcubes.FinancialCubeFolder")
                    || (Util.equals(sourceNode.getDelegateClass(),
                    "com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabase")
                    || Util.equals(sourceNode.getDelegateClass(),
                    "com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabaseFolder")) && Util.equals(
                    targetNode.getDelegateClass(), "com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabaseFolder"));
        }

        /**
         * Fixed nodes are those with object ID 4120 or 4130; 4110 is excluded from pasting but not
         * from rename, delete or cut.
         */
        private boolean isFixedNode(final TreeDataNode node) {
            return isFirstFixedNode(node) || isSecondFixedNode(node);
        }

        private boolean isFirstFixedNode(final TreeDataNode node) {
            return Util.equals(node.getObjectID(), 4120L);
        }

        private boolean isSecondFixedNode(final TreeDataNode node) {
            return Util.equals(node.getObjectID(), 4130L);
        }
    }
}
