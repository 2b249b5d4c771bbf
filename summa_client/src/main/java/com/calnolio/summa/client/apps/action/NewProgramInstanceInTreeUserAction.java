/*
 * Creates a new program or platform-assistant instance beneath a parent node in a tree, configured
 * by a NodeCreationConfig. The constructor works out three things from the config's tree info and
 * parent node and hands them to the base action: the program type, the allowed deployment classes
 * and a blueprint filter that is built only when needed. Creating a program calls the apps servlet
 * behind a please-wait dialog and then runs the new node's initial task. If that task reports any
 * views, they are deleted again. Server access errors from either creation hook are shown to the
 * user rather than propagated.
 */
package com.calnolio.summa.client.apps.action;

import com.calnolio.app_descriptor.AppDescriptor;
import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.common.ide.nodes.mainclasses.ProgramType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.project.IDEProgramTaskGroup;
import com.calnolio.sarah.client.view.AppsTreeSelectionField;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.sarah.shared.container.ProgramNodeExecutionContainer;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;
import com.calnolio.sarah.shared.misc.ProgramTypeAddableChildDetailsContainer;
import com.calnolio.summa.client.misc.ConsolidatedFinancialStatementTreeUtils;
import com.calnolio.summa.shared.NodeIDs;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_util.EqualsAndHashCodeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewProgramInstanceInTreeUserAction extends AbstractNewProgramInstanceUserAction {

    public NewProgramInstanceInTreeUserAction(UIContext uiContext, NodeCreationConfig creationConfig) {
        // The helpers used here are static because no instance method may be called before super
        // returns. The blueprint filter is passed as a supplier, so createBlueprintFilter runs
        // only when the base class asks for it.
        super(uiContext, creationConfig.getParentNode(),
                determineProgramType(creationConfig),
                () -> createBlueprintFilter(creationConfig),
                creationConfig.getTreeInfo(),
                determineDeploymentClasses(creationConfig));
    }

    @Override
    protected void doCreateProgramInstance(IdentifiableView parent, IdentifiableView selectedBlueprint, String name) {
        Set<AppDeploymentClass> deploymentClassSet = new HashSet<>();
        Collections.addAll(deploymentClassSet, getDeploymentClasses());

        try {

            // The dialog runs the server call and returns its result, which is cast to the node's
            // execution container. A ServerAccessException thrown here lands in the outer catch
            // and is shown to the user.
            ProgramNodeExecutionContainer programNodeExecutionContainer =
                    (ProgramNodeExecutionContainer) ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(),
                            UIText.DE("Die Anwendung wird erzeugt..."),
                            (ServerAccessCall) () -> ServletAccess.get(AppsServlet.class).createProgramTreeNode(parent, selectedBlueprint, name));

            // A null result becomes a null list, not an empty one, and executeInitialTask receives
            // it as is.
            List<ProgramNodeExecutionContainer> programNodeExecutionContainerList =
                    programNodeExecutionContainer != null ? Collections.singletonList(programNodeExecutionContainer) : null;

            // The initial task adds views here through the callback; any entry at all is treated
            // as failure.
            List<IdentifiableView> initialTaskResults = new ArrayList<>();

            try {

                // execute initial task
                IDEProgramTaskGroup.executeInitialTask(getUIContext(), programNodeExecutionContainerList, initialTaskResults::add);

                // Example: if the task reports one view, that view is deleted through the access
                // bridge. The returned list of views that could not be deleted is not used here.
                if (!initialTaskResults.isEmpty()) {
                    // initial task failed with errors -> automatic rollback of created node
                    getSarahAccessBridge().deleteAndGetNotDeletableViews(getUIContext(), initialTaskResults);
                }

            } catch (ServerAccessException e) {
                // Rethrows the same exception unchanged, so a failure of the task or of the
                // rollback reaches the outer catch and is shown like a creation error.
                throw passThroughAccessException(e);
            }

        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
        }
    }

    @Override
    protected void doCreatePlatformAssistantInstance(IdentifiableView parent, AppDescriptor appDescriptor, String name) {
        // The server call receives the parent's object ID and the descriptor's app id value, not
        // the views themselves.
        Name name1 = Name.safeValueOf(name);
        try {
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(),
                    UIText.DE("Die Anwendung wird erzeugt..."),
                    (ServerAccessRunnable) () -> ServletAccess.get(AppsServlet.class).createPlatformAssistantNode(parent.getObjectID(), name1, appDescriptor.getAppId().value));

        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
        }
    }

    /**
     * Looks up the bridge singleton inside AccessController.doPrivileged, so the lookup runs with
     * this class's own permissions rather than those of its callers.
     */
    private static SarahAccessBridge getSarahAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * Consolidated financial statement trees and fast-close trees get ASSISTANT; any other tree
     * gets PROGRAM.
     */
    private static ProgramType determineProgramType(NodeCreationConfig creationConfig) {
        if (ConsolidatedFinancialStatementTreeUtils.isConsolidatedFinancialStatementTree(creationConfig.getTreeInfo()) ||
                isFastCloseTree(creationConfig.getTreeInfo())) {
            return ProgramType.ASSISTANT;
        } else {
            return ProgramType.PROGRAM;
        }
    }

    /**
     * Yields exactly one deployment class when tree info is present and an empty array when it is
     * null. The tree type is checked first, then the parent node. Example: a fast-close tree whose
     * parent's delegate class is FAST_CLOSE_FINANCIAL_STATEMENT_NODE gives INSIDE_FIN_STATEMENTS,
     * and any other parent gives OUTSIDE_FIN_STATEMENTS.
     */
    private static AppDeploymentClass[] determineDeploymentClasses(NodeCreationConfig creationConfig) {
        NodeInfoContainer.TreeInfo treeInfo = creationConfig.getTreeInfo();
        List<AppDeploymentClass> deploymentClasses = new ArrayList<>();
        if (treeInfo != null) {
            if (ConsolidatedFinancialStatementTreeUtils.isConsolidatedFinancialStatementTree(treeInfo)) {
                // Within a consolidation tree, a consolidated statement anywhere above the parent
                // selects the wizard class; otherwise the group statement application class is
                // used.
                if (ConsolidatedFinancialStatementTreeUtils.hasConsolidatedFinancialStatementInAncestry(creationConfig.getParentNode())) {
                    deploymentClasses.add(AppDeploymentClass.CONSOLIDATION_WIZARD);
                } else {
                    deploymentClasses.add(AppDeploymentClass.GROUP_STATEMENT_APPLICATION);
                }
            } else if (isFastCloseTree(treeInfo)) {
                if (EqualsAndHashCodeUtil.equals(NodeIDs.FAST_CLOSE_FINANCIAL_STATEMENT_NODE,
                        creationConfig.getParentNode().getDelegateClass())) {
                    deploymentClasses.add(AppDeploymentClass.INSIDE_FIN_STATEMENTS);
                } else {
                    deploymentClasses.add(AppDeploymentClass.OUTSIDE_FIN_STATEMENTS);
                }
            } else {
                deploymentClasses.add(AppDeploymentClass.DIRECTORY_STRUCTURE);
            }
        }
        return deploymentClasses.toArray(new AppDeploymentClass[0]);
    }

    private static boolean isFastCloseTree(@Nullable NodeInfoContainer.TreeInfo treeInfo) {
        // A null tree info counts as not fast-close.
        return treeInfo != null && treeInfo.getTreeType() == NodeInfoContainer.TreeInfo.TreeType.FAST_CLOSE;
    }

    @NotNull
    private static AppsTreeSelectionField.BlueprintFilter createBlueprintFilter(@NotNull NodeCreationConfig creationConfig) {
        // Without a blueprint configuration every blueprint is accepted.
        ProgramTypeAddableChildDetailsContainer programTypeAddableChildDetailsContainer = creationConfig.getBlueprintConfiguration();
        if (programTypeAddableChildDetailsContainer != null) {
            return new ProgramTypeBlueprintFilter(programTypeAddableChildDetailsContainer);
        }
        return AppsTreeSelectionField.BlueprintFilter.ACCEPT_ALL;
    }

    private static ServerAccessException passThroughAccessException(ServerAccessException e) {
        return e;
    }

    /**
     * Blueprint filter driven by the creation config's addable-child details. A node passes if it
     * has one of the configured program types or is itself listed among the accepted blueprints.
     */
    private static class ProgramTypeBlueprintFilter implements AppsTreeSelectionField.BlueprintFilter {

        private final ProgramTypeAddableChildDetailsContainer childDetails;

        private ProgramTypeBlueprintFilter(
                ProgramTypeAddableChildDetailsContainer childDetails
        ) {
            this.childDetails = childDetails;
        }

        @Override
        public boolean isAccepted(TreeDataNode treeDataNode) {
            ProgramType programType = (ProgramType) treeDataNode.getUserObject("programType");
            // Example: a node with no programType user object is accepted at once, so neither list
            // is consulted.
            return programType == null ||
                    this.childDetails.getProgramTypes().contains(programType) ||
                    this.childDetails.getAcceptedBlueprints().contains(treeDataNode);
        }
    }
}
