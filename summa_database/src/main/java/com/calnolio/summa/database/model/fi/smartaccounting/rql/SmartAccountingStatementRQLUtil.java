package com.calnolio.summa.database.model.fi.smartaccounting.rql;

import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.MultidimensionalTaskableFolderNode;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes.SmartAccountingStatementRQLCapable;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.workspace.SmartAccountingStatementRQLRootWrapper;
import com.calnolio.summa.database.model.smartaccounting.SmartAccountingFinancialStatementNode;
import com.calnolio.summa.database.model.smartaccounting.SmartAccountingTreeConfiguration;

import calnolio.plaf.jre.service.res.operation.OperationArgumentException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class with methods for working with RQL objects for SmartAccountingFinancialStatementNode scenarios.
 */
public class SmartAccountingStatementRQLUtil {

    /**
     * @return the {@link MultidimensionalTree} of the smart accounting statement module, if any.
     */
    public static MultidimensionalTree findSmartAccountingWorkspace() {
        // The search starts at the workspace manager's root folder and yields null when no tree in
        // that folder tree qualifies.
        return findSmartAccountingTree(SummaRoot.current().getWorkspaceManager().getRootFolder());
    }

    /**
     * Returns the given {@code node} as a workspace element. If this is the root,
     * a wrapper is returned, representing the root of the
     * {@link #findSmartAccountingWorkspace()}.
     */
    public static RQLSmartAccountingStatementWorkspaceElement getWrappedParent(Node node) {
        // A node without a parent is the root, which is wrapped so it can appear as a workspace
        // element. The root must be a TaskableFolderNode, and every other node must itself
        // implement RQLSmartAccountingStatementWorkspaceElement, or the cast throws
        // ClassCastException.
        if (node.getParent() == null) {
            return new SmartAccountingStatementRQLRootWrapper((TaskableFolderNode) node);
        } else {
            return (RQLSmartAccountingStatementWorkspaceElement) node;
        }
    }

    /**
     * Unwraps parents created by {@link #getWrappedParent(Node)}
     *
     * @param element the directory to unwrap
     * @return the unwrapped parent
     * @throws OperationArgumentException
     */
    public static Node getUnwrapParent(RQLDirectoryElement element) throws OperationArgumentException {
        // Reverses getWrappedParent: a wrapper yields its root node, and the two supported node
        // types pass through unchanged. Any other element yields null, which create reports as a
        // missing parent.
        if (element instanceof SmartAccountingStatementRQLRootWrapper) {
            return ((SmartAccountingStatementRQLRootWrapper) element).getRoot();
        }
        if (element instanceof MultidimensionalTaskableFolderNode
        ) {
            return (MultidimensionalTaskableFolderNode) element;
        }
        if (element instanceof SmartAccountingFinancialStatementNode
        ) {
            return (SmartAccountingFinancialStatementNode) element;
        }
        return null;
    }

    /**
     * Finds the smart accounting tree in the given workspace subFolder tree.
     *
     * @return the smart accounting tree, if any
     */
    private static MultidimensionalTree findSmartAccountingTree(WorkspaceElement element) {
        // Depth-first pre-order search in which the first qualifying tree wins. Children that are
        // not WorkspaceElements are skipped together with their subtrees.
        if (element instanceof MultidimensionalTree
                && SmartAccountingTreeConfiguration.isSmartAccountingMultidimensionalTree((MultidimensionalTree) element)) {
            return (MultidimensionalTree) element;
        }
        for (SearchElement child : element.getChildren()) {
            if (child instanceof WorkspaceElement) {
                MultidimensionalTree result = findSmartAccountingTree((WorkspaceElement) child);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * The walk starts at the parent, so the given node itself is never returned even if it is a
     * statement node. It climbs to the root and yields null if no ancestor matches.
     */
    @Nullable
    public static SmartAccountingStatementRQLCapable findSmartAccountingFinancialStatement(@NotNull Node node) {
        Node nodeParent = node;
        do {
            nodeParent = nodeParent.getParent();
            if (nodeParent instanceof SmartAccountingFinancialStatementNode) {
                return (SmartAccountingStatementRQLCapable) nodeParent;
            }
        } while (nodeParent != null);
        return null;
    }
}
