/*
 * Static helpers over the node tree of consolidated statement workspaces. They roll up execution
 * and configuration state over a node's direct children, build a ScriptFolderContainer tree
 * mirroring a node subtree for execution, and iterate the folder or script program nodes within a
 * subtree. Subtree walks go through createNodeTree, an adapter that presents any Node as a Tree
 * rooted at it.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic;

import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.summa.database.apps.ScriptProgramNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.ConsolidatedStatementRQLUtil;
import com.calnolio.summa.database.model.multidimensional.MultidimensionalTreeNode;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptFolderContainer;
import com.calnolio.summa.shared.fi.StateOwner;
import com.calnolio.summa.shared.fi.StateOwner.ConfigurationState;
import com.calnolio.summa.shared.fi.StateOwner.ExecutionState;

import java.util.Iterator;
import java.util.List;

import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Utils {

    private Utils() {
        // The private constructor throws, so even a reflective call cannot create an instance.
        throw new AssertionError("snh: not meant to be instantiated!");
    }

    public static ScriptFolderContainer createScriptFolderNodeTree(Node rootNode,
            boolean continueOnError) {
        // The root container has no parent, and the given flag is inherited by each descendant
        // that is neither a folder nor a tree node.
        return createScriptFolderContainer(rootNode, null, continueOnError);
    }

    /**
     * Priority is EMPTY, then RUNNING, ABORTED, ERROR, NOT_RUNNING and OK. Children that are not
     * StateOwners are skipped and leave isEmpty true, so a node whose only children are documents
     * counts as EMPTY. Example: ERROR plus RUNNING gives RUNNING; OK plus EMPTY gives OK.
     */
    public static ExecutionState getCurrentExecutionState(Node rootNode) {
        boolean isError = false;
        boolean isRunning = false;
        boolean isNotRunning = false;
        boolean isAborted = false;
        boolean isEmpty = true;

        if (rootNode.getChildCount() == 0) {
            return ExecutionState.EMPTY;
        }

        for (int i = 0; i < rootNode.getChildCount(); i++) {
            Node node = rootNode.getChild(i);
            if (node instanceof StateOwner) {
                StateOwner nodeContainer = (StateOwner) node;
                ExecutionState executionState = nodeContainer.getCurrentExecutionState();
                isAborted = isAborted || executionState == ExecutionState.ABORTED;
                isError = isError || executionState == ExecutionState.ERROR;
                isRunning = isRunning || executionState == ExecutionState.RUNNING;
                isNotRunning = isNotRunning || executionState == ExecutionState.NOT_RUNNING;
                isEmpty = isEmpty && executionState == ExecutionState.EMPTY;
            }
        }

        if (isEmpty) {
            return ExecutionState.EMPTY;
        } else if (isRunning) {
            return ExecutionState.RUNNING;
        } else if (isAborted) {
            return ExecutionState.ABORTED;
        } else if (isError) {
            return ExecutionState.ERROR;
        } else if (isNotRunning) {
            return ExecutionState.NOT_RUNNING;
        } else {
            return ExecutionState.OK;
        }
    }

    public static ConfigurationState getCurrentConfigurationState(Node rootNode) {
        // No children or no StateOwner children gives OK; the loop stops as soon as the worst
        // possible state has been reached.
        ConfigurationState result = ConfigurationState.OK;
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            Node node = rootNode.getChild(i);
            if (node instanceof StateOwner) {
                final StateOwner nodeContainer = (StateOwner) node;
                result = ConfigurationState.worstOf(result,
                        nodeContainer.getCurrentConfigurationState());
            }

            if (ConfigurationState.isWorstState(result)) {
                return result;
            }
        }

        return result;
    }

    /**
     * @param  node  the node to start retrieving sub folders from
     *
     * @return  an empty iterator if node == null, Iterator<MultidimensionalTaskableFolderNode>
     *          otherwise
     */
    @NotNull
    public static Iterator<MultidimensionalTaskableFolderNode> createSubFolderIterator(
            @Nullable Node node) {

        if (node == null) {
            return IteratorUtil.getEmptyIterator();
        }

        // Each node of the subtree maps to itself if it is a folder node and to null otherwise;
        // the walk can include the start node itself.
        return new IteratorUtil.TypeFilterIterator<MultidimensionalTaskableFolderNode, Node>(
                IteratorUtil.getTreeIterator(createNodeTree(node))) {
            @Override
            public MultidimensionalTaskableFolderNode filter(Node obj) {
                return (obj instanceof MultidimensionalTaskableFolderNode
                        ? (MultidimensionalTaskableFolderNode) obj : null);
            }
        };
    }

    @NotNull
    public static Iterator<ScriptProgramNode> getAssistantIterator(
            @NotNull InnerMultidimensionalTree innerMultidimensionalTree) {
        return getAssistantIterator(innerMultidimensionalTree.getRoot());
    }

    @NotNull
    public static Iterator<ScriptProgramNode> getAssistantIterator(
            @NotNull Node consolidatedStatementNode) {
        // The same filtering as the folder iterator, keeping ScriptProgramNode instances.
        return IteratorUtil.getTypeFilterIterator(IteratorUtil.getTreeIterator(createNodeTree(consolidatedStatementNode)), obj -> obj instanceof ScriptProgramNode ? (ScriptProgramNode) obj : null);
    }

    @NotNull
    public static Iterator<InnerMultidimensionalTree> getConsolidatedStatementWorkspaceInnerMultidimensionalTreeIterator() {
        final MultidimensionalTree consolidatedStatementWorkspace = ConsolidatedStatementRQLUtil.findConsolidatedStatementWorkspace();
        // When no consolidated statement workspace is found, the result is an empty iterator
        // instead of null.
        if (consolidatedStatementWorkspace != null) {
            return consolidatedStatementWorkspace.getTreeIterator();
        } else {
            return IteratorUtil.getEmptyIterator();
        }
    }

    private static ScriptFolderContainer createScriptFolderContainer(Node currentNode,
            @Nullable ScriptFolderContainer parent, boolean continueOnError) {
        // Each child type is handled in one of four ways: folder and tree nodes recurse with their
        // own flag, script programs become leaf ScriptContainers without recursing, and any other
        // node recurses with the inherited flag. Example: root true with a folder child set to
        // false gives false to that folder's plain subnodes.
        final ScriptFolderContainer returnValue = new ScriptFolderContainer(currentNode.getObjectID(), parent,
                continueOnError, currentNode.getNameData());
        for (final Node node : (List<Node>) (List) currentNode.getChildren()) {
            if (node instanceof MultidimensionalTaskableFolderNode) {
                final MultidimensionalTaskableFolderNode multidimensionalTaskableFolderNode = (MultidimensionalTaskableFolderNode) node;
                returnValue.addChild(createScriptFolderContainer(node, returnValue,
                        multidimensionalTaskableFolderNode.isContinueExecutionOnError()));
            } else if (node instanceof MultidimensionalTreeNode) {
                final MultidimensionalTreeNode multidimensionalTreeNode = (MultidimensionalTreeNode) node;
                returnValue.addChild(createScriptFolderContainer(node, returnValue,
                        multidimensionalTreeNode.isContinueExecutionOnError()));
            } else if (node instanceof ScriptProgramNode) {
                final ScriptProgramNode assistantNode = (ScriptProgramNode) node;
                returnValue.addChild(new ScriptContainer(returnValue,
                        assistantNode.createIdentifiableView(),
                        assistantNode.getPath()));
            } else {
                returnValue.addChild(
                        createScriptFolderContainer(node, returnValue, continueOnError));
            }
        }

        return returnValue;
    }

    private static Tree<Node> createNodeTree(Node initialNode) {
        // Children are fetched lazily from getChildren each time a node is expanded during the
        // walk.
        return new Tree<Node>() {
            @Override
            public Node getRoot() {
                return initialNode;
            }

            @Override
            public Iterator<? extends Node> getChildren(Node parent) {
                return parent.getChildren().iterator();
            }
        };
    }
}
