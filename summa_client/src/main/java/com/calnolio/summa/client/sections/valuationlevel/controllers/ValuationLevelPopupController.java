/*
 * Builds the popup-menu actions for a valuation-level explorer tree: creating deltas and groups
 * inside their folders, and merging several selected deltas into one. The controller tells folder
 * kinds apart by comparing the node's delegate class string, and its ValuationLevelSelection
 * subclass decides, node by node, whether cut, copy, paste, rename, delete and new are allowed.
 * Each create action shows a new-element dialog, sends the name and attributes to
 * ValuationLevelPanelServlet, and on a name clash asks whether to force creation or reopens the
 * dialog. Every create action is enabled only when the current security manager grants the
 * modify-valuation-levels permission.
 */
package com.calnolio.summa.client.sections.valuationlevel.controllers;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.MergeDialogCreator;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.misc.HierarchyFolderElementPopupController;
import com.calnolio.sarah.client.tree.IdentifiableViewArrayClipboardContent;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuationLevelPanelServlet;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.delayedexecution.MergeParameter;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plugs into HierarchyFolderElementPopupController by overriding its selection factory and its
 * hooks that fill the folder-new list and the element list.
 */
public final class ValuationLevelPopupController
        extends HierarchyFolderElementPopupController {

    /**
     * Returns the create action for a folder node, or null for any node that is neither a delta
     * folder nor a group folder. The selection supplier is fixed to true, so the enabled state
     * rests only on isWritingPermitted. Here the delta folder gets only the DEFAULT_DELTA action,
     * whereas addUserActionsToFolderNewList may also add a CONSOLIDATION_DELTA one.
     */
    @Nullable
    public static UserAction createValuationLevelAction(
            final @NotNull TreeDataNode treeDataNode,
            @NotNull final UIContext context) {

        if (treeDataNode instanceof FolderTreeDataNode) {
            final FolderTreeDataNode folder = (FolderTreeDataNode) treeDataNode;

            if (ValuationLevelPopupController.isValuationLevelDeltaFolder(treeDataNode)) {
                return ValuationLevelPopupController.createDeltaAction(folder, () -> true, ValuationLevelDeltaType.DEFAULT_DELTA, context);
            }
            else if (ValuationLevelPopupController.isValuationLevelGroupFolder(treeDataNode)) {
                return ValuationLevelPopupController.createGroupAction(folder, () -> true, context);
            }
        }

        return null;
    }

    /**
     * Asks the current security manager on each call; the builders below read it once when they
     * create an action, so the action's enabled state is fixed at that moment.
     */
    public static boolean isWritingPermitted() {
        return com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.ValuationLevelPermissions.MODIFY_VALUATION_LEVELS);
    }

    /**
     * Matches only when the node is a folder and its delegate class name equals this string
     * exactly.
     */
    private static boolean isValuationLevelGroupFolder(
            final TreeDataNode treeDataNode) {

        return (treeDataNode instanceof FolderTreeDataNode) &&
                Util.equals(treeDataNode.getDelegateClass(), "com.calnolio.summa.database.model.datalevel.ValuationLevelGroupFolder");
    }

    /**
     * Same exact-string test as for group folders, against the delta folder class name.
     */
    private static boolean isValuationLevelDeltaFolder(
            final TreeDataNode treeDataNode) {

        return (treeDataNode instanceof FolderTreeDataNode) &&
                Util.equals(treeDataNode.getDelegateClass(), "com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder");
    }

    /**
     * Reads the supplier once here, so the enabled state combines the selection at menu-build time
     * with the write permission.
     */
    private static UserAction createGroupAction(
            final FolderTreeDataNode folderTreeDataNode,
            final BooleanSupplier isActionEnabledBySelection,
            final UIContext context) {
        final UserAction action = new CreateValuationLevelGroupUserAction(context, folderTreeDataNode);
        action.setEnabled(isActionEnabledBySelection.getAsBoolean() && isWritingPermitted());
        return action;
    }

    /**
     * The delta type decides the action's title and icon and is handed on to the server call.
     */
    private static UserAction createDeltaAction(
            final TreeDataNode folderTreeDataNode,
            final BooleanSupplier isActionEnabledBySelection,
            final ValuationLevelDeltaType type,
            final UIContext context) {
        final UserAction action = new CreateValuationLevelDeltaUserAction(context, folderTreeDataNode, type);
        action.setEnabled(isActionEnabledBySelection.getAsBoolean() && isWritingPermitted());
        return action;
    }

    /**
     * Menu action that creates a valuation-level delta of one type under the folder in view; the
     * folder's object ID is passed to the servlet along with the new element.
     */
    private static final class CreateValuationLevelDeltaUserAction
            extends ClientUserAction {

        private final IdentifiableView view;
        private final ValuationLevelDeltaType deltaType;

        private CreateValuationLevelDeltaUserAction(
                final UIContext context,
                final IdentifiableView view,
                final ValuationLevelDeltaType type) {

            // The icon layers the type's own symbol over the generic valuation-level symbol
            // through a cascading symbol.
            super(context,
                    type.getTitle(),
                    Symbol.createCascadingSymbol(
                            Symbol.VALUATIONLEVEL_16,
                            type.getSymbol()));

            this.view = view;
            this.deltaType = type;
        }

        /**
         * Only after a successful creation does it queue work on the Swing event thread. That work
         * rebuilds the current frame's HideElementsConfiguration, copying every flag from the
         * current one except the eighth constructor argument, which is forced to false. Frames
         * whose view config is not a ClarkAppFrameViewConfig are left untouched.
         */
        @Override
        protected void doExecute(
                final ActionEvent actionEvent) {

            if (showCreateDialog(Collections.emptyMap(), this.deltaType)) {
                SwingUtilities.invokeLater(() -> {
                    AppFrameViewConfig viewConfig = UIController.getInstance().getCurrentUIContainer().getAppFrameViewConfig();
                    if(viewConfig instanceof ClarkAppFrameViewConfig) {
                        HideElementsConfiguration hideConfig = ((ClarkAppFrameViewConfig) viewConfig).getHideElementsConfiguration();
                        ((ClarkAppFrameViewConfig) viewConfig).setHideElementsConfiguration(new HideElementsConfiguration(
                                hideConfig.isHideAccounts(),
                                hideConfig.isHidePositions(),
                                hideConfig.isHideCalculationSums(),
                                hideConfig.isHideFormulas(),
                                hideConfig.isHideCalculationSpecials(),
                                hideConfig.isHideOrganisationElements(),
                                hideConfig.isHideConsolidationSums(),
                                false,
                                hideConfig.isHideLegalEntityPartners(),
                                hideConfig.isHideTransactionTypes()));
                    } } );
            }
        }

        /**
         * Shows the new-element dialog, pre-filled with attrValueMap, and returns true only if the
         * user confirmed and createDelta succeeded. The result keys newElementName and
         * attributeValueMap are read by name, so they must match what the dialog creator stores.
         */
        private boolean showCreateDialog(
                final Map<String,Object> attrValueMap,
                final ValuationLevelDeltaType type) {

            final ResultMap<String> resultMap = new AbstractNewElementOKCancelDialogCreator.Builder()
                    .setUiContext(this.getUIContext())
                    .setTypeText(type.getTitle())
                    .setAttributableDimensionType(AttributableDimensionType.VALUATIONLEVEL)
                    .setHelpIDDelegate(() -> null)
                    .setAttributeValueMap(attrValueMap)
                    .createAndShow();

            // The check short-circuits, so a cancelled dialog returns false without contacting the
            // server.
            return !resultMap.wasDialogCanceled() &&
                    this.createDelta(
                            resultMap.get("newElementName"),
                            resultMap.get("attributeValueMap"),
                            false, type);
        }

        /**
         * Sends the create request and returns true on success. On a NameAlreadyInUse error the
         * user is asked whether to proceed: yes retries with forceCreationIfNameAlreadyInUse set
         * to true, and no reopens the dialog with the entered attributes but not the name.
         * Whichever path runs supplies this method's result, and any other server error is shown
         * and yields false. Example: entering a name already in use, answering no, then cancelling
         * returns false overall.
         */
        private boolean createDelta(
                final Name name,
                final Map<String, Object> attributeValueMap,
                final boolean forceCreationIfNameAlreadyInUse,
                final ValuationLevelDeltaType type) {

            try {
                final ValuationLevelPanelServlet valuationPanelService =
                        ServletAccess.get(ValuationLevelPanelServlet.class);
                valuationPanelService.createValuationLevelDelta(NameAndAttributes.valueOf(name),
                        forceCreationIfNameAlreadyInUse,
                        type,
                        attributeValueMap,
                        this.view.getObjectID());
                return true;
            }
            catch (final ServerAccessException ex) {
                if (Util.equals(ex.getErrorCode(), "NameAlreadyInUse")) {
                    if (LNOptionPane.showYesNoDialog(this.getUIContext().getUiContainer(),
                            this.getName(), ex.getMessageData())) {
                        return this.createDelta(name, attributeValueMap, true, type);
                    }
                    else {
                        return this.showCreateDialog(attributeValueMap, type);
                    }
                }
                else {
                    ServerAccessUIUtil.showErrorMessage(this.getUIContext(), ex);
                    return false;
                }
            }
        }
    }

    /**
     * Menu action that creates a valuation-level group under the folder in view; unlike the delta
     * action it reports no result and triggers no follow-up view change.
     */
    private static final class CreateValuationLevelGroupUserAction
            extends ClientUserAction {

        private final IdentifiableView view;

        private CreateValuationLevelGroupUserAction(
                final UIContext context,
                final IdentifiableView view) {
            super(context, UIText.DE("Bewertungsebenengruppe"), Symbol.VALUATIONLEVELGROUP_16);
            this.view = view;
        }

        @Override
        protected void doExecute(
                final ActionEvent actionEvent) {

            this.showCreateDialog(Collections.emptyMap());
        }

        /**
         * Also re-entered from createGroup when the user declines to force a clashing name,
         * carrying over the attributes already entered.
         */
        private void showCreateDialog(final Map<String,Object> attrValueMap) {
            final ResultMap<String> resultMap = new AbstractNewElementOKCancelDialogCreator.Builder()
                    .setUiContext(this.getUIContext())
                    .setTypeText(UIText.DE("Bewertungsebenengruppe"))
                    .setAttributableDimensionType(AttributableDimensionType.VALUATIONLEVEL)
                    .setHelpIDDelegate(() -> null)
                    .setAttributeValueMap(attrValueMap)
                    .createAndShow();

            if (!resultMap.wasDialogCanceled()) {
                // The qualified outer this names this same action instance, so this is the same as
                // calling createGroup directly.
                ValuationLevelPopupController.CreateValuationLevelGroupUserAction.this.createGroup(
                        resultMap.get("newElementName"),
                        resultMap.get("attributeValueMap"),
                        false);
            }
        }

        /**
         * Follows createDelta: NameAlreadyInUse leads to a yes/no prompt that either retries with
         * the force flag set or reopens the dialog, and other errors are shown. It returns
         * nothing, so success is silent, and the prompt text comes from
         * LNException.getMessageDataFrom rather than from the exception's own getter.
         */
        private void createGroup(
                final Name name,
                final Map<String, Object> attributeValueMap,
                final boolean forceCreationIfNameAlreadyInUse) {

            try {
                final ValuationLevelPanelServlet valuationPanelService =
                        ServletAccess.get(ValuationLevelPanelServlet.class);
                valuationPanelService.createValuationLevelGroup(NameAndAttributes.valueOf(name),
                        forceCreationIfNameAlreadyInUse,
                        attributeValueMap,
                        this.view.getObjectID());
            }
            catch (final ServerAccessException ex) {
                if (Util.equals(ex.getErrorCode(), "NameAlreadyInUse")) {
                    if (LNOptionPane.showYesNoDialog(this.getUIContext().getUiContainer(),
                            this.getName(), LNException.getMessageDataFrom(ex))) {
                        this.createGroup(name, attributeValueMap, true);
                    }
                    else {
                        this.showCreateDialog(attributeValueMap);
                    }
                }
                else {
                    ServerAccessUIUtil.showErrorMessage(this.getUIContext(), ex);
                }
            }
        }
    }

    /**
     * Merges several selected valuation levels into one target chosen in a merge dialog and runs
     * the server call behind an abortable please-wait dialog. Every element of selectedNodes must
     * be both an IdentifiableView and a ValuationLevelTreeDataNode, because doExecute casts each
     * element to both.
     */
    public static final class MergeValuationLevelsUserAction
            extends ClientUserAction {

        /**
         * Nothing here reassigns it, so the merge dialog is always given true for this argument;
         * the user's actual choice is read back through isKillOther.
         */
        private boolean allowKillOther = true;

        private final List selectedNodes;

        public MergeValuationLevelsUserAction(
                final UIContext uiContext,
                final List selectedNodes) {

            // The label embeds the selection size; for example, three selected nodes put 3 in
            // place of %1.
            super(uiContext, UIText.textDE("%1 Bewertungsebenen verschmelzen")
                    .param("%1", selectedNodes.size())
                    .build());

            this.selectedNodes = selectedNodes;
        }

        @Override
        protected void doExecute(
                final ActionEvent actionEvent) {

            // Holds stripped views of the selection; these are the choices offered in the dialog
            // and, once the target is removed, the merge sources.
            final List candidateValuationLevels = new ArrayList();

            boolean defaultDataImportInList = false;
            for (final Object node : this.selectedNodes) {
                candidateValuationLevels.add(((IdentifiableView) node).strip());
                // Becomes true if any selected level is the default data import level, and that
                // flag is handed to the dialog.
                defaultDataImportInList |= ((ValuationLevelTreeDataNode) node).isDefaultDataImportValuationLevel();
            }

            // Matches entries that are valuation-level tree nodes of type CONSOLIDATION_DELTA; the
            // dialog receives it as its filter argument.
            final Predicate removalFilter = entry -> entry instanceof ValuationLevelTreeDataNode &&
                    ((ValuationLevelTreeDataNode) entry).getType().equals(ValuationLevelDeltaType.CONSOLIDATION_DELTA);

            final MergeDialogCreator.Result res = MergeDialogCreator.showDialog(
                            this.getUIContext(),
                            candidateValuationLevels,
                            this.allowKillOther,
                            UIText.DE("Bewertungsebenen verschmelzen"),
                            UIText.DE("Alle anderen Bewertungsebenen löschen"),
                            UIText.DE("Bitte wählen Sie die Zielbewertungsebene:"),
                            UIText.DE("Bitte wählen Sie eine Zielbewertungsebene."),
                            removalFilter,
                            defaultDataImportInList);

            // A cancelled dialog ends the action without any server call.
            if (res.wasDialogCanceled()) {
                return;
            }

            // The selected item is expected to be one of the candidates; the assert fires only
            // when assertions are enabled.
            final IdentifiableView targetView = (IdentifiableView) res.getSelectedItem();
            assert targetView != null;
            final boolean allowKillOtherLevel = res.isKillOther();

            // Removing the target leaves only the sources. For example, selecting A, B and C with
            // target B gives sourceIds holding the IDs of A and C. The removal relies on equals
            // matching the selected item to its list entry.
            candidateValuationLevels.remove(targetView);
            try {
                final ServerAccessRunnable runnable;
                {
                    // The IDs are extracted before the lambda is built, so the runnable captures a
                    // fixed array instead of the list.
                    final long[] sourceIds = candidateValuationLevels.stream().mapToLong(v -> ((IdentifiableView) v).getObjectID()).toArray();
                    // The same controller is given to ServletAccess and to the please-wait dialog,
                    // which ties an abort in the dialog to this request.
                    final SchedulableServletRequestAbortController controller =
                            new SchedulableServletRequestAbortController(this.getUIContext());
                    runnable = () -> {
                        ValuationLevelPanelServlet valuationService =
                                ServletAccess.get(ValuationLevelPanelServlet.class, controller);
                        valuationService.executeWritingMergeValuationLevelDeltas(new MergeParameter(targetView.getObjectID(),
                                sourceIds, allowKillOtherLevel, UIText.DE("Bewertungsebenen verschmelzen")));
                    };
                    // Runs the runnable while a please-wait dialog is shown; a
                    // ServerAccessException thrown from here is reported through the catch below.
                    ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(this.getUIContext(),
                            UIText.DE("Die Bewertungsebenen werden verschmolzen..."), runnable, controller);
                }
            }
            catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(this.getUIContext(), e);
            }
        }
    }

    /**
     * Fetches the bridge singleton inside doPrivileged, so the lookup runs with this class's own
     * permissions rather than those of its callers.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    public ValuationLevelPopupController(
            final ExplorerContext explorerContext,
            final ExplorerTreeViewModel treeViewModel) {
        super(explorerContext, treeViewModel);
    }

    /**
     * The casts in addUserActionsToFolderNewList and addUserActionsToElementList depend on this
     * override supplying a ValuationLevelSelection.
     */
    @Override
    protected TreeDataNodeSelection getTreeDataNodeSelection(
            final LNTreeTableContext treeTableContext) {
        return new ValuationLevelSelection(treeTableContext.getSelection());
    }

    /**
     * Ignores the selection: editing is allowed exactly when the write permission is granted.
     */
    protected boolean isElementEditingPermitted(final TreeDataNodeSelection selection) {
        return ValuationLevelPopupController.isWritingPermitted();
    }

    /**
     * Adds one delta action for a delta folder, plus a second for CONSOLIDATION_DELTA when the
     * license enables FIConsolidation_2, or one group action for a group folder. Any other folder
     * class throws IllegalArgumentException, so this hook must only be reached for these two
     * folder kinds.
     */
    @Override
    protected void addUserActionsToFolderNewList(
            final UserActionList userActionList,
            final FolderTreeDataNode folder,
            final TreeDataNodeSelection selection) {

        final ValuationLevelSelection vSelection = (ValuationLevelSelection) selection;
        // The method reference binds this selection, and each create helper evaluates it once.
        final BooleanSupplier isActionEnabledBySelection = vSelection::isNewActionEnabled;

        if (isValuationLevelDeltaFolder(folder)) {
            userActionList.add(createDeltaAction(folder, isActionEnabledBySelection, ValuationLevelDeltaType.DEFAULT_DELTA, this.getUIContext()));
            if(getAccessBridge().getLicense().isFIConsolidation_2_Enabled())
            userActionList.add(createDeltaAction(folder, isActionEnabledBySelection, ValuationLevelDeltaType.CONSOLIDATION_DELTA, this.getUIContext()));
        }
        else if (isValuationLevelGroupFolder(folder)) {
            userActionList.add(createGroupAction(folder, isActionEnabledBySelection, this.getUIContext()));
        }
        else {
            throw new IllegalArgumentException("snh: unexpected folder-class: " + folder.getClass().getSimpleName());
        }
    }

    @Override
    protected void addUserActionsToElementList(
            final UserActionList userActionList,
            final TreeDataNode treeDataNode,
            final TreeDataNodeSelection selection) {

        // Only multi-node selections get an entry from this hook: a merge action that is always
        // listed but enabled only when every selected node is a valuation-level delta.
        if (selection.isMultiNodeSelection()) {
            UserAction mergeAction = new MergeValuationLevelsUserAction(
                    this.getUIContext(), Arrays.asList(selection.getSelectedObjects()));
            mergeAction.setEnabled(((ValuationLevelSelection)selection).isMultiDeltaSelection());
            userActionList.add(mergeAction);
        }
    }

    /**
     * Per-node rules for which edit operations apply to valuation-level tree nodes. The object IDs
     * 1126 and 1127 are the ones isDeltaRootNode and isGroupRootNode test for.
     */
    private static class ValuationLevelSelection
            extends TreeDataNodeSelection {

        public ValuationLevelSelection(
                final LNTreeTableSelection selection) {

            super(selection);
        }

        /**
         * Returns false for a selection that is not multi-node, or as soon as any node is not a
         * valuation-level delta; for example, two deltas plus one group gives false.
         */
        boolean isMultiDeltaSelection() {
            if (!this.isMultiNodeSelection()) {
                return false;
            }
            for (final TreeDataNode node : this.getSelectedNodes()) {
                if (!(node instanceof ValuationLevelTreeDataNode)) {
                    return false;
                }
                if (!((ValuationLevelTreeDataNode) node).isValuationLevelDelta()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected boolean isNewActionable(
                final TreeDataNode selectedNode) {
            // Negative object IDs are refused; zero and above allow new actions.
            return selectedNode.getObjectID() >= 0;
        }

        @Override
        protected boolean isCuttable(
                final TreeDataNode selectedNode) {
            // Both folder kinds are cuttable, and so are valuation-level nodes that are deltas or
            // groups; any other node is not.
            if (ValuationLevelPopupController.isValuationLevelDeltaFolder(selectedNode) ||
                    ValuationLevelPopupController.isValuationLevelGroupFolder(selectedNode)) {
                return true;
            }
            if (!(selectedNode instanceof ValuationLevelTreeDataNode)) {
                return false;
            }
            final ValuationLevelTreeDataNode valuationLevelNode = (ValuationLevelTreeDataNode) selectedNode;
            return (valuationLevelNode.isValuationLevelDelta() || valuationLevelNode.isValuationLevelGroup());
        }

        @Override
        protected boolean isDeletable(TreeDataNode selectedNode) {
            // Folders are deletable unless their ID is 1127 or 1126, and valuation-level nodes
            // unless they are the default data import level; any other node type is refused.
            if (selectedNode instanceof FolderTreeDataNode) {
                return !this.isGroupRootNode(selectedNode) && !this.isDeltaRootNode(selectedNode);
            } else if (selectedNode instanceof ValuationLevelTreeDataNode) {
                return ! ((ValuationLevelTreeDataNode)selectedNode).isDefaultDataImportValuationLevel();
            }
            return false;
        }

        @Override
        protected boolean isCopyable(
                final TreeDataNode selectedNode) {

            // Every node may be copied, whatever its type.
            return true;
        }

        @Override
        protected boolean isCopyableAsHyperlink(
                final TreeDataNode selectedNode) {

            // Likewise every node may be copied as a hyperlink.
            return true;
        }

        @Override
        protected boolean isRenamable(
                final TreeDataNode selectedNode) {
            // Only the node with object ID 1100 is refused renaming.
            return (selectedNode.getObjectID() != 1100L);
        }

        @Override
        protected boolean isPastable(
                final TreeDataNode selectedNode,
                final TreeDataNode pastedNode,
                final byte pasteOperation) {

            // Pasting is refused unless the target is a folder, and the nodes with IDs 1126 or
            // 1127 are never pasted.
            if (!(selectedNode instanceof FolderTreeDataNode) ||
                    pastedNode.getObjectID() == 1126L ||
                    pastedNode.getObjectID() == 1127L) {

                return false;
            }

            // The isCopy flag of the current clipboard content decides this; when it is true, any
            // non-folder node is refused.
            final boolean cutPasteAffectsDbObjectIds =
                    IdentifiableViewArrayClipboardContent.fromClipboard().isCopy();
            if (cutPasteAffectsDbObjectIds && !(pastedNode instanceof FolderTreeDataNode)) {
                return false;
            }

            // Kinds must pair up: deltas and delta folders go only into a delta folder, and groups
            // and group folders only into a group folder. For example, a ValuationLevelDelta node
            // pasted onto a ValuationLevelDeltaFolder gives true, and onto a
            // ValuationLevelGroupFolder gives false. Both delegate class names must be non-null
            // here, since equals is called on them.
            if (((pastedNode.getDelegateClass().equals("com.calnolio.summa.database.model.datalevel.ValuationLevelDelta") ||
                    pastedNode.getDelegateClass().equals("com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder")) &&
                        (selectedNode.getDelegateClass().equals("com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder")))

                    ||

                    ((pastedNode.getDelegateClass().equals("com.calnolio.summa.database.model.datalevel.ValuationLevelGroup") ||
                            pastedNode.getDelegateClass().equals("com.calnolio.summa.database.model.datalevel.ValuationLevelGroupFolder")) &&
                        (selectedNode.getDelegateClass().equals("com.calnolio.summa.database.model.datalevel.ValuationLevelGroupFolder")))) {
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * isDeletable uses this test to keep this folder from being deleted, and isPastable
         * refuses pasting a node with this ID.
         */
        private boolean isDeltaRootNode(final TreeDataNode node) {
            return node.getObjectID() == 1126L;
        }

        /**
         * Serves isDeletable and isPastable the same way for the node with ID 1127.
         */
        private boolean isGroupRootNode(final TreeDataNode node) {
            return node.getObjectID() == 1127L;
        }
    }
}
