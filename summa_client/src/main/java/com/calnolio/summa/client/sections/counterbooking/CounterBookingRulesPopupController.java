/*
 * Builds the context menu for the counter-booking rules tree, offering copy, cut, paste, delete
 * and copy-to-other-journals actions. The nested selection class decides for each action whether
 * it is enabled, from lock state, the tree position of each node and the counter-booking wrapper
 * held for the view model's financial area and time level. Copy and cut only write a clipboard
 * entry; paste reads that entry back and sends the source and target IDs to the counter-booking
 * servlet. Paste, delete and copy-to-journals run their servlet call as a task in a please-wait
 * dialog, with a status listener keyed by a generated status ID registered before the dialog is
 * built and removed after buildAndShow returns.
 */
package com.calnolio.summa.client.sections.counterbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitBuilder;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitStatusForwarder;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.HierarchyElementPopupController;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.TreeDataNodeWrapper;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.JournalTreeViewModel;
import com.calnolio.summa.client.sections.journal.automaticbooking.ChooseJournalDialogCreator;
import com.calnolio.summa.client.sections.journal.automaticbooking.CounterBookingValidation;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.CounterBookingPanelServlet;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerMapWrapper;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.LedgerPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelElement;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

public class CounterBookingRulesPopupController extends HierarchyElementPopupController<CounterBookingRulesPopupController.MySelection> {

    /**
     * Supplies the financial area, time level, parent lookup and detail-panel refresh used by
     * every action, and is passed on to each selection.
     */
    private final CounterBookingRulesViewModel viewModel;

    public CounterBookingRulesPopupController(UIContext context, CounterBookingRulesViewModel viewModel, JournalTreeViewModel model) {
        super(context, model);
        this.viewModel = viewModel;
    }

    /**
     * Holds the rules for enabling each action; each check runs over the selected nodes and fails
     * as soon as one node fails its test.
     */
    public static final class MySelection extends TreeDataNodeSelection {
        private final CounterBookingRulesViewModel viewModel;

        private MySelection(final LNTreeTableSelection selection, final CounterBookingRulesViewModel viewModel) {
            super(selection);
            this.viewModel = viewModel;
        }

        @Override
        public boolean isCopyActionEnabled() {
            // Copy is offered for a single-node selection only; when isMultiNodeSelection reports
            // true, the per-node loop is skipped.
            if(isMultiNodeSelection()) {
                return false;
            }
            for (final TreeDataNode node : getSelectedNodes()) {
                if (!isCopyable(node)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Same single-node rule as copy, but each node must pass isCuttable, which is the same
         * test as isDeletable.
         */
        @Override
        public boolean isCutActionEnabled() {
            if(isMultiNodeSelection()) {
                return false;
            }
            for (final TreeDataNode node : getSelectedNodes()) {
                if (!isCuttable(node)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isPasteActionEnabled() {
            // With no counter-booking entry on the clipboard there is nothing to paste, so the
            // loop is skipped; otherwise each selected node is tested against the wrapper the
            // entry carries.
            final CounterBookingRulesClipboardContent clipboardContent = CounterBookingRulesClipboardContent.fromClipboard();
            if (clipboardContent == null){
                return false;
            }
            for (final TreeDataNode node : getSelectedNodes()) {
                if (!isPasteTarget(node, clipboardContent.getContainer())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isDeleteActionEnabled() {
            // There is no single-node limit here, so several configurations can be deleted at
            // once; an empty selection passes the loop and yields true.
            for (final TreeDataNode node : getSelectedNodes()) {
                if (!isDeletable(node)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Only the lock state is checked, so a node without a counter-booking wrapper can still be
         * offered for copying to other journals.
         */
        boolean isCopyToJournalsEnabled() {
            for (final TreeDataNode node : getSelectedNodes()) {
                if (isLocked(node)) {
                    return false;
                }
            }
            return true;
        }


        @Override
        protected boolean isNewActionable(TreeDataNode treeDataNode) {
            return false;
        }

        @Override
        protected boolean isCopyable(TreeDataNode node) {
            return !isLocked(node);
        }

        @Override
        protected boolean isCopyableAsHyperlink(TreeDataNode node) {
            return false;
        }

        @Override
        protected boolean isRenamable(TreeDataNode node) {
            return false;
        }

        @Override
        protected boolean isDeletable(TreeDataNode node) {
            // Worked case: an unlocked node whose parent, as the view model reports it, is a
            // ledger position is deletable only if its wrapper exists and has an active
            // configuration; an unlocked node elsewhere needs only a wrapper. A node with no
            // wrapper is never deletable.
            if (isLocked(node)) {
                return false;
            }
            boolean underLedgerPosition = viewModel.getParent(node) instanceof LedgerPositionTreeDataNode;
            final CounterBookingContainerMapWrapper counterBookingWrapper = getCounterBookingWrapper(node);
            final boolean hasCounterBookingWrapper = counterBookingWrapper != null;
            final boolean hasConfiguration = hasCounterBookingWrapper && counterBookingWrapper.hasActiveConfiguration();
            return underLedgerPosition ? hasConfiguration : hasCounterBookingWrapper;
        }

        @Override
        protected boolean isCuttable(TreeDataNode node) {
            return isDeletable(node);
        }

        @Override
        protected boolean isPastable(TreeDataNode target, TreeDataNode node, byte sourceContainer) {
            // For a drag or paste of node onto target, the wrapper looked up for the source node
            // takes the place of the clipboard container used by isPasteActionEnabled.
            return isPasteTarget(target, getCounterBookingWrapper(node));
        }

        private boolean isPasteTarget(final TreeDataNode node, final CounterBookingContainerMapWrapper currentWrapper) {
            // A root node is a target only when the wrapper is non-null; any other node must also
            // be a valid counter-booking node, sit at or below a ledger position, and be unlocked.
            return (!node.isRoot() || currentWrapper != null)
                    && CounterBookingValidation.isValidCounterBookingNode(node)
                    && isUnderLedgerPosition(node)
                    && !isLocked(node);
        }

        /**
         * @return <code>true</code> if <code>node</code> cannot be modified
         */
        private boolean isLocked(final TreeDataNode node) {
            // Any one of three conditions locks a node: the fixed object ID -123, a null delegate
            // class, or failing CounterBookingValidation.
            return node.getObjectID() == -123L ||
                    node.getDelegateClass() == null ||
                    !CounterBookingValidation.isValidCounterBookingNode(node);
        }

        private boolean hasCreatePermissions() {
            // All three permissions must hold: write access to the view model's time level, write
            // access to its financial area, and the create-counter-booking-rules permission. The
            // third is only checked when the first two are granted.
            final boolean hasTimeLevelWritePerm = com.calnolio.permission.SecurityManager.current().hasPermission(
                    SummaPermissions.createTimeLevelAccessPermission(
                            viewModel.getTimeLevel().getObjectID(), true));
            final boolean hasFinancialAreaWritePerm = com.calnolio.permission.SecurityManager.current().hasPermission(
                    ConsolidatableElementClientUtil.getPermission(viewModel.getFinancialArea(), true, true));
            return hasTimeLevelWritePerm && hasFinancialAreaWritePerm && com.calnolio.permission.SecurityManager.current().hasPermission(
                    SummaPermissions.CounterBookingRulesPermissions.CREATE_COUNTER_BOOKING_RULES);
        }

        private boolean isUnderLedgerPosition(final TreeDataNode node) {
            // Account wrappers are skipped by walking up through getParent, so an account under an
            // account under a ledger position still counts; the first non-wrapper ancestor decides
            // the result.
            if (node instanceof CounterBookingRulesTreeViewModel.AccountWrapper) {
                return isUnderLedgerPosition(node.getParent());
            } else {
                return node instanceof LedgerPositionTreeDataNode;
            }
        }

        private CounterBookingContainerMapWrapper getCounterBookingWrapper(final TreeDataNode node) {
            // The map is fetched fresh from the shared data model manager on every call, keyed by
            // the current financial area and time level; a node with no entry gives null, which
            // callers treat as having no wrapper.
            final CounterBookingRulesDataModelManager modelManager = CounterBookingRulesDataModelManager.getInstance();
            return modelManager
                    .getCounterBookingMap(viewModel.getFinancialArea(), viewModel.getTimeLevel()).get(node);
        }

        @Override
        protected boolean isRoot(Object o) {
            // Root is decided by the view model's parent relation, not by the node itself: the
            // object counts as root when its parent equals the model root, with Util.equals used
            // for the comparison.
            return Util.equals(viewModel.getParent(o), viewModel.getRoot());
        }
    }

    @Override
    @Nullable
    protected MySelection createUserActionSelection(final LNTreeTableContext context) {
        // A new selection is built for each context-menu request, so the enable checks reflect the
        // tree and clipboard at the moment the menu opens.
        return new MySelection(context.getSelection(), viewModel);
    }

    @Override
    protected void fillUserActionList(final UserActionList list, final LNTreeTableContext context, final MySelection selection) {
        // Copy and cut act on the current node only, while paste, delete and copy-to-journals get
        // the whole selected-node array.
        final TreeDataNode[] selectedNodes = selection.getSelectedNodes();
        {
            UserAction action = new CopyUserAction(selection.getCurrentNode());
            // Copy gets no access-permission check, so it is offered without create rights, unlike
            // the four actions below.
            action.setEnabled(selection.isCopyActionEnabled());
            list.add(action);
        }
        {
            UserAction action = new CutUserAction(selection.getCurrentNode());
            action.setEnabled(selection.isCutActionEnabled());
            // Enabled state comes from the node checks and access comes from the permission
            // checks; both are set separately on each action.
            action.setAccessPermitted(selection.hasCreatePermissions());
            list.add(action);
        }
        {
            UserAction action = new PasteUserAction(selectedNodes);
            action.setEnabled(selection.isPasteActionEnabled());
            action.setAccessPermitted(selection.hasCreatePermissions());
            list.add(action);
        }
        {
            UserAction action = new DeleteUserAction(selectedNodes);
            action.setEnabled(selection.isDeleteActionEnabled());
            action.setAccessPermitted(selection.hasCreatePermissions());
            list.add(action);
        }
        list.addSeparator();
        {
            UserAction action = new CopyToJournalsUserAction(selectedNodes);
            action.setEnabled(selection.isCopyToJournalsEnabled());
            action.setAccessPermitted(selection.hasCreatePermissions());
            list.add(action);
        }
        list.addSeparator();
    }

    /**
     * Holds one node and, when run, writes it to the clipboard as a copy entry.
     */
    private class CopyUserAction extends ClientUserAction {

        private TreeDataNode node;

        private CopyUserAction(final TreeDataNode node) {
            super(CounterBookingRulesPopupController.this.getUIContext(), UIText.DE("Kopieren"), Symbol.COPY_16);
            this.node = node;
            setAccelerator(LNKeyStroke.COPY);
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            // The wrapper is looked up when the action runs rather than when the menu is built,
            // and it may be null if the node has no entry in the map.
            final CounterBookingContainerMapWrapper wrapper =
                    CounterBookingRulesDataModelManager.getInstance()
                            .getCounterBookingMap(viewModel.getFinancialArea(), viewModel.getTimeLevel()).get(node);
            // 1 marks a copied entry
            final CounterBookingRulesClipboardContent clipboardContent = new CounterBookingRulesClipboardContent(
                    (byte) 1, viewModel.getTimeLevel(), viewModel.getFinancialArea(),
                    node, wrapper);
            clipboardContent.toClipboard();
        }
    }

    private class CutUserAction extends ClientUserAction {

        private TreeDataNode node;

        private CutUserAction(final TreeDataNode node) {
            super(CounterBookingRulesPopupController.this.getUIContext(), UIText.DE("Ausschneiden"), Symbol.CUT_16);
            this.node = node;
            setAccelerator(LNKeyStroke.CUT);
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            // Builds the same clipboard entry as copy apart from the marker byte; the server-side
            // move happens only at paste time.
            final CounterBookingContainerMapWrapper wrapper =
                    CounterBookingRulesDataModelManager.getInstance()
                            .getCounterBookingMap(viewModel.getFinancialArea(), viewModel.getTimeLevel()).get(node);
            // 2 marks a cut entry
            final CounterBookingRulesClipboardContent clipboardContent = new CounterBookingRulesClipboardContent(
                    (byte) 2, viewModel.getTimeLevel(), viewModel.getFinancialArea(),
                    node, wrapper);
            clipboardContent.toClipboard();
        }
    }

    /**
     * Reads the clipboard entry and asks the servlet to copy or move the stored counter-booking
     * owner onto every selected node.
     */
    private class PasteUserAction extends ClientUserAction {

        private TreeDataNode[] nodes;

        private PasteUserAction(final TreeDataNode[] nodes) {
            super(CounterBookingRulesPopupController.this.getUIContext(), UIText.DE("Einfügen (DE:Kopieren)"), Symbol.PASTE_16);
            setAccelerator(LNKeyStroke.PASTE);
            // The array is copied so later changes to the caller's selection array do not alter
            // the paste targets; a null array is kept as null and checked in doExecute.
            this.nodes = nodes == null ? null : Arrays.copyOf(nodes, nodes.length);
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            if (nodes == null) {
                Logger.fatal(Text.valueOf("No selectedNodes"));
                return;
            }
            // The clipboard is read again at execution time, so it can differ from the entry that
            // enabled the action, and the action returns silently if it no longer holds a
            // counter-booking entry.
            final CounterBookingRulesClipboardContent content = CounterBookingRulesClipboardContent.fromClipboard();
            if (content == null) {
                return;
            }

            // The status ID joins the current time in milliseconds with the class name; the
            // servlet call and the status listener share it so progress from the server reaches
            // this action's please-wait dialog.
            final String statusID = System.currentTimeMillis() + this.getClass().toString();
            final CounterBookingRulesClipboardContent finalContent = content;
            Runnable runnable = () -> {
                boolean success = true;
                try {
                    // Targets are sent as object IDs, one per selected node, while source area,
                    // time level and owner come from the clipboard entry. The count picks the
                    // singular or plural dialog text.
                    final List<Long> targetNodeIDs = Arrays.stream(nodes).map(IdentifiableView::getObjectID).collect(Collectors.toList());
                    final Data dialogMessage = UIText.iif(targetNodeIDs.size() == 1).thenDE("Element wird eingefügt...")
                            .otherwise("Elemente werden eingefügt...").build();
                    try {
                        // A cut is sent as a ServerAccessRunnable that returns nothing, and a copy
                        // as a ServerAccessCall whose returned value is ignored here; the inner
                        // please-wait dialog shows the message chosen above.
                        if (finalContent.isCut()) {
                            //Cut
                            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(), dialogMessage, (ServerAccessRunnable) () -> {
                                        CounterBookingPanelServlet servlet = ServletAccess.get(CounterBookingPanelServlet.class);
                                        servlet.executeWritingCutAndPasteCounterBookings(viewModel.getFinancialArea().getObjectID(),
                                                viewModel.getTimeLevel().getObjectID(), targetNodeIDs,
                                                finalContent.getAccountingArea().getObjectID(), finalContent.getTimeLevel().getObjectID(),
                                                finalContent.getCounterBookingOwner().getObjectID(), statusID);
                                    }
                            );
                        } else {
                            //Copy
                            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(), dialogMessage, (ServerAccessCall) () -> {
                                        CounterBookingPanelServlet servlet = ServletAccess.get(CounterBookingPanelServlet.class);
                                        return servlet.executeWritingCopyAndPasteCounterBookings(viewModel.getFinancialArea().getObjectID(),
                                                viewModel.getTimeLevel().getObjectID(), targetNodeIDs,
                                                finalContent.getAccountingArea().getObjectID(), finalContent.getTimeLevel().getObjectID(),
                                                finalContent.getCounterBookingOwner().getObjectID(), statusID);
                                    }
                            );
                        }
                    } catch (ServerAccessException sea) {
                        // A server error is shown to the user and marks the paste as failed, so
                        // the clipboard is left unchanged.
                        success = false;
                        ServerAccessUIUtil.showErrorMessage(getUIContext(), sea);
                    } catch (Exception exc) {
                        // Any other exception is shown in an exception dialog titled with the
                        // action name and is then thrown again out of the task.
                        LNExceptionDialogCreator.newDialog(getUIContext()).withTitle(getName())
                                .withMessage(LNException.getMessageDataFrom(exc)).withThrowable(exc).show();
                        throw exc; //throw again
                    }
                    // Only after a cut that raised no server error is the clipboard entry replaced
                    // via stringToClipboard.
                    if (success && content.isCut()) {
                        content.stringToClipboard();
                    }
                } catch (ServerAccessException sea) {
                    throw sea;
                }
            };

            PleaseWaitStatusForwarder pwsf = new PleaseWaitStatusForwarder();
            // The listener must be registered before the dialog starts the task, or early status
            // messages for this ID would not reach the forwarder.
            getAccessBridge().addStatusListener(statusID, pwsf);

            new PleaseWaitBuilder()
                    .setUiContext(getUIContext())
                    .setMessage(UIText.DE("Einfügen der Gegenbuchung"))
                    .setTask(runnable)
                    .setStatusForwarder(pwsf)
                    .setPrefSize(480, 80)
                    .buildAndShow();
            // Removes the listener once buildAndShow returns, so the listener for this status ID
            // does not outlive the action.
            getAccessBridge().removeStatusListener(statusID, pwsf);
        }
    }

    /**
     * Deletes the counter-booking configurations of the selected nodes after asking the user to
     * confirm.
     */
    public class DeleteUserAction extends ClientUserAction {

        private TreeDataNode[] nodes;

        private DeleteUserAction(final TreeDataNode[] nodes) {
            // The label depends on how many nodes were selected, before any filtering, for example
            // five nodes give the plural text with 5.
            super(CounterBookingRulesPopupController.this.getUIContext(),
                    UIText.iif(nodes.length == 1).thenDE("Konfiguration löschen").otherwise("%1 Konfigurationen löschen").param("%1", nodes
                            .length)
                            .build(), Symbol.DELETE_16);
            setAccelerator(LNKeyStroke.DELETE_SELECTION);
            // Unlike paste, this constructor has no null check, so the node array must not be
            // null.
            this.nodes = Arrays.copyOf(nodes, nodes.length);
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            final Set<TreeDataNode> setNodes = new HashSet<>();

            for (TreeDataNode node : nodes) {
                // Every selected node must be a PositionModelElement, or the cast throws a
                // ClassCastException.
                PositionModelElement pme = (PositionModelElement) node;
                CreatableWorkspaceElement cwe = pme.getCreatableWorkspaceElement();
                // Calculated elements and separator lines are skipped; the rest are unwrapped and
                // gathered in a set, so a node reached twice is sent once.
                if (!CreatableWorkspaceElement.isCalculated(cwe) &&
                        cwe != CreatableWorkspaceElement.SEPARATOR_LINE) {

                    if (node instanceof TreeDataNodeWrapper) {
                        node = ((TreeDataNodeWrapper) node).getWrappedNode();
                    }
                    setNodes.add(node);
                }
            }

            boolean confirm;

            // The confirmation follows the filtered count: selecting three nodes of which one is
            // calculated asks about 2 configurations, and if every node was filtered out an error
            // is shown and nothing is deleted.
            if (setNodes.size() == 1) {
                Data dialogMessage = UIText.textDE("Soll die Konfiguration '%1' wirklich gelöscht werden?")
                        .param("%1", setNodes.iterator().next().getNameData()).build();
                confirm = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), getName(), dialogMessage);
            } else if (setNodes.size() > 1) {
                Data dialogMessage = UIText.textDE("Sollen alle %1 Konfigurationen gelöscht werden?")
                        .param("%1", setNodes.size())
                        .build();
                confirm = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), getName(), dialogMessage);
            } else {
                Data dialogMessage = UIText.DE("Es wurden keine Konfigurationen ausgewählt!");
                LNOptionPane.showErrorMessage(getUIContext().getXWindow(), getName(), dialogMessage);
                confirm = false;
            }

            if (!confirm) {
                return;
            }
            final String statusID = System.currentTimeMillis() + this.getClass().toString();
            // The nodes themselves, not their IDs, go to the servlet together with the current
            // financial area and time level; a server error is shown and the task ends without a
            // retry.
            Runnable runnable = () -> {
                try {
                    CounterBookingPanelServlet servlet = ServletAccess.get(CounterBookingPanelServlet.class);
                    servlet.deleteCounterBookings(viewModel.getFinancialArea().getObjectID(),
                            viewModel.getTimeLevel().getObjectID(), setNodes, statusID);
                } catch (ServerAccessException sea) {
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), sea);
                }
            };

            PleaseWaitStatusForwarder pwsf = new PleaseWaitStatusForwarder();
            getAccessBridge().addStatusListener(statusID, pwsf);

            new PleaseWaitBuilder()
                    .setUiContext(getUIContext())
                    .setMessage(UIText.DE("Löschen der Gegenbuchung"))
                    .setTask(runnable)
                    .setStatusForwarder(pwsf)
                    .setPrefSize(480, 80)
                    .buildAndShow();
            getAccessBridge().removeStatusListener(statusID, pwsf);
            // Refreshes the detail panel after the dialog, even if the servlet call failed.
            viewModel.refreshDetailPanelIfVisible();
        }
    }

    /**
     * Copies the rules of the selected nodes into accounting areas and time levels the user picks
     * in a dialog.
     */
    private class CopyToJournalsUserAction extends ClientUserAction {

        private TreeDataNode[] nodes;

        private CopyToJournalsUserAction(final TreeDataNode[] nodes) {
            super(CounterBookingRulesPopupController.this.getUIContext(), UIText.iif(nodes.length == 1)
                    .thenDE("Buchungsregel in andere Journale übernehmen")
                    .otherwise("%1 Buchungsregeln in andere Journale übernehmen")
                    .param("%1", nodes.length)
                    .build());
            this.nodes = Arrays.copyOf(nodes, nodes.length);
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            // The financial area and time level are stripped before they are given to the dialog
            // and their IDs to the servlet; the cast assumes the stripped financial area is a
            // FinancialAreaTreeDataNode.
            final FinancialAreaTreeDataNode faModel = (FinancialAreaTreeDataNode) viewModel.getFinancialArea().strip();
            final TimeLevelTreeDataNode tlModel = viewModel.getTimeLevel().strip();
            final ChooseJournalDialogCreator.Result result = ChooseJournalDialogCreator.showDialog(getUIContext().getUiContainer(),
                    getUIContext(), faModel, tlModel, nodes);

            // Cancelling the dialog ends the action before any servlet call or listener
            // registration.
            if (result.wasDialogCanceled()) {
                return;
            }

            // The dialog's isAllChildren choice is passed on as the flag that decides whether all
            // counter bookings at the targets are overwritten.
            final boolean overwriteAllCounterBookings = result.isAllChildren();
            // Selected accounting areas and time levels are cast to IdentifiableView and stripped
            // into two separate sets, so duplicates in the dialog result are sent once.
            final Set target = new HashSet<>();
            for (final Object node : result.getSelectedAccountingAreas()) {
                target.add(((IdentifiableView) node).strip());
            }
            final Set target2 = new HashSet<>();
            for (final Object node : result.getSelectedTimeLevels()) {
                target2.add(((IdentifiableView) node).strip());
            }
            // The source nodes are stripped as well, so only stripped objects are passed to the
            // servlet.
            final Set copyObjects = new HashSet<>();
            for (TreeDataNode node : nodes) {
                copyObjects.add(node.strip());
            }

            final String statusID = System.currentTimeMillis() + this.getClass().toString();
            Runnable runnable = () -> {
                try {
                    CounterBookingPanelServlet servlet = ServletAccess.get(CounterBookingPanelServlet.class);
                    servlet.createCounterBookingCopy(statusID, copyObjects, faModel.getObjectID(), tlModel.getObjectID(),
                            target, target2, overwriteAllCounterBookings);
                } catch (ServerAccessException sae) {
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), sae);
                }
            };

            PleaseWaitStatusForwarder pwsf = new PleaseWaitStatusForwarder();
            // A forwarder is registered for the status ID but is not handed to this
            // PleaseWaitBuilder, unlike the paste and delete dialogs.
            getAccessBridge().addStatusListener(statusID, pwsf);

            new PleaseWaitBuilder().setUiContext(getUIContext())
                    .setMessage(UIText.DE("Kopieren der Buchungsregeln"))
                    .setTask(runnable)
                    .setPrefWidth(520).buildAndShow();
            getAccessBridge().removeStatusListener(statusID, pwsf);
            // The detail panel is refreshed after the dialog closes, whether or not the copy
            // succeeded.
            viewModel.refreshDetailPanelIfVisible();
        }
    }

    /**
     * Fetches the shared access bridge inside AccessController.doPrivileged, so the lookup runs
     * with this class's own permissions rather than those of its callers.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
