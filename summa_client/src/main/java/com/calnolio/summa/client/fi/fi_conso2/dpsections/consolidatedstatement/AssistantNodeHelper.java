package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptProgramNodeServlet;
import com.calnolio.summa.shared.fi.StateOwner;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import ln.base_data.i18n.UIText;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.modeling.node.NodeID;

/**
 * Helper class for accessing assistant nodes.
 */
public final class AssistantNodeHelper {

    private AssistantNodeHelper() {
        throw new AssertionError("snh: This class is not meant to be instantiated!");
    }

    /**
     * Yields, in traversal order, only the non-null nodes of the tree under root whose node ID is
     * in validNodeIDs. A null root gives an empty iterator, and an empty validNodeIDs gives no
     * nodes.
     */
    public static Iterator<TreeDataNode> getNodeIterator(TreeDataNode root, Collection<NodeID> validNodeIDs) {
        if (root == null) {
            return Collections.emptyIterator();
        }
        Tree<TreeDataNode> tree = new Tree<TreeDataNode>() {
            @Override
            public TreeDataNode getRoot() {
                return root;
            }

            @Override
            public Iterator<? extends TreeDataNode> getChildren(TreeDataNode node) {
                // Children are read only when the traversal reaches a node, so getChildren() must
                // not return null for any visited node.
                return node.getChildren().iterator();
            }
        };
        return new IteratorUtil.FilterIterator<TreeDataNode>(IteratorUtil.getTreeIterator(tree)) {
            @Override
            public boolean accept(TreeDataNode node) {
                // validNodeIDs is held by reference and checked once per node, so changes to it
                // during iteration affect the nodes not yet reached.
                return node != null && validNodeIDs.contains(node.getNodeID());
            }
        };
    }

    /**
     * Updates the state of the given program node on the server, showing a wait dialog if necessary.
     *
     * @param nodeId The node which to update.
     * @param state  The state to set.
     * @param lock   The lock used for the servlet access.
     */
    static void updateProgramNodeState(final long nodeId, final StateOwner.ExecutionState state, final Lock lock) {
        // Server errors are shown as a dialog with no owner and are not rethrown, so the caller is
        // never told whether the update failed.
        Runnable runnable = () -> {
            try {
                ScriptProgramNodeServlet servlet =
                        ServletAccess.get(ScriptProgramNodeServlet.class, lock, false);
                servlet.updateStateOnProgramNode(nodeId, state);
            } catch (ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(null, ex);
            }
        };
        // The server call runs through PleaseWaitFactory with no parent window. All failures are
        // already handled inside the runnable.
        PleaseWaitFactory.showIfNecessary(null, UIText.DE("Der Assistent wird gespeichert..."), runnable, null);
    }

    /**
     * Returns an iterator for all assistants under the given {@link TreeDataNode}. The assistant is found either
     * as the node itself, or as a descendant node.
     *
     * @param node The {@link TreeDataNode}.
     * @return Iterator for all assistants under the given {@link TreeDataNode}.
     */
    public static Iterator<TreeDataNode> getAssistantNodeIterator(TreeDataNode node) {
        if (node == null) {
            return Collections.emptyIterator();
        }
        Tree<TreeDataNode> tree = new Tree<TreeDataNode>() {
            @Override
            public TreeDataNode getRoot() {
                return node;
            }

            @Override
            public Iterator<? extends TreeDataNode> getChildren(TreeDataNode n) {
                return n.getChildren().iterator();
            }
        };
        return new IteratorUtil.FilterIterator<TreeDataNode>(IteratorUtil.getTreeIterator(tree)) {
            @Override
            public boolean accept(TreeDataNode n) {
                return isAssistantNode(n);
            }
        };
    }

    /**
     * Both node ID constants count as assistants. n must not be null, because getNodeID() is
     * called on it without a check.
     */
    static boolean isAssistantNode(TreeDataNode n) {
        return EqualsAndHashCodeUtil.equals(n.getNodeID(), NodeIDs.ASSISTANT)
                || EqualsAndHashCodeUtil.equals(n.getNodeID(), NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE);
    }
}
