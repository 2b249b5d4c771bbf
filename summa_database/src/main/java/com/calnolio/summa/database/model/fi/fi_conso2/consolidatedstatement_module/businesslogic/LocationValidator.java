/*
 * Checks whether a node may be pasted below a given parent. When the parent is a Node in an inner
 * multidimensional tree, the checks run in this order: the tree dimensions, the node itself, all
 * its descendants with an optional nesting rule, and then the outer tree configuration's special
 * constraints. The first check that fails throws an IllegalUserActionException. Outside such a
 * tree, the paste is rejected only when ensureMultiDimensional is set.
 * JournalDependantPasteValidator calls this for copy-paste and passes true in its
 * ENSURE_MULTIDIMENSIONAL_TREE mode.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.smartaccounting.SmartAccountingFinancialStatementNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;
import ln.modeling.node.NodeID;

import org.jetbrains.annotations.NotNull;

/**
 * Validates the parent a {@link Node} is pasted into, including its sub-hierarchy;
 * used by {@link JournalDependantPasteValidator}.
 * 
 *
 */
public class LocationValidator {
    /**
     * Throwing here also stops creation through reflection, so only the static methods can be
     * used.
     */
    private LocationValidator() {
        throw new AssertionError("snh: This class is not meant to be instantiated!");
    }
    
    /**
     * A null or non-Node current gives a null tree, so it takes the else branch.
     */
    public static void validateParent(HierarchyElement current, Node newNode, boolean ensureMultiDimensional) {
        //noinspection ConstantConditions
		Tree tree = current instanceof Node ? ((Node)current).getTree() : null;
		if (tree instanceof InnerMultidimensionalTree) {
            InnerMultidimensionalTree multiDimensionalTree = (InnerMultidimensionalTree) tree;
            NodeID nodeID = newNode.getNodeID();
            // A node ID that is null or has no registered meta info needs no dimensions, so the
            // dimension check below always passes for it.
            NodeMetaInfo nodeMetaInfo = nodeID != null && NodeMetaInfo.nodeMetaInfoExists(nodeID) ?
                    NodeMetaInfo.getNodeMetaInfo(nodeID) : null;
            List<TreeDimension> dimensionsForNode = nodeMetaInfo == null ? Collections.emptyList() : nodeMetaInfo.getTreeDimensions();

            /*
            * Check that the multidimensional tree contains all dimensions the node needs
            * */
            if (!containsAllDimensions(multiDimensionalTree, dimensionsForNode)) {
                // Lists all the dimensions the node needs, not only the missing ones, joined with
                // ", ". Two dimensions give "label1, label2", and one gives just its label.
                UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
                for (Iterator<TreeDimension> iterator = dimensionsForNode.iterator(); iterator.hasNext(); ) {
                    builder.append((Data) iterator.next().getDimensionLabel());
                    if (iterator.hasNext()) {
                        builder.append(", ");
                    }
                }
                throw new IllegalUserActionException(UITextBlock.textDE("Das Element '%1' kann nur in eine multidimensionale Verzeichnisstruktur mit folgenden Dimensionen eingefügt werden: %2")
                    .param("%1", (Data) newNode.getName_2())
                    .param("%2", (Data) builder.toUITextBlock())
                    .build());
            }

            // The outer tree's name is used only in the error messages of the addability checks.
            String parentTreeName = multiDimensionalTree.getParentMultiDimensionalTree().getNameAsString();
            AddableChildrenConfig addableChildrenConfig = multiDimensionalTree.getAddableChildrenConfig();

            /*
             * Check if the node itself is addable to the tree with the help of the AddableChildrenConfig
             */
            checkNodeAddable(newNode, parentTreeName, addableChildrenConfig);

            /*
             * Check if children of node are addable to the tree with the help of the AddableChildrenConfig
             */
            boolean checkNestedConsolidationLimitation = isTaskableFolderOfStatement(current);
            String newNodeName = newNode.getNameAsString();
            // Descendants are checked against the same config as the node. Whether the nesting
            // rule applies is decided once, from the paste target, not anew at each level.
            checkChildrenAddable(newNode, newNodeName, parentTreeName, addableChildrenConfig, checkNestedConsolidationLimitation);

            /*
             * Check constraints like "GroupStatementApplication" in {@link ConsolidatedFinancialStatementTreeConfiguration}
             */
            applySpecialConstraints(newNode, multiDimensionalTree);
        } else {
            if (ensureMultiDimensional) {
                throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann nur in multidimensionalen Verzeichnisstrukturen eingefügt werden!")
                    .param("%1", (Data) newNode.getName_2()).build());
            }
        }
    }

	/**
	 * The constraints come from the outer tree's configuration. For
	 * ConsolidatedFinancialStatementTreeConfiguration, this rejects a second group statement
	 * application.
	 */
	private static void applySpecialConstraints(Node newNode, InnerMultidimensionalTree multiDimensionalTree) {
		MultidimensionalTree parentMultiDimensionalTree = multiDimensionalTree.getParentMultiDimensionalTree();
		parentMultiDimensionalTree.getMultidimensionaltreeConfiguration().checkSpecialConstraints(multiDimensionalTree, newNode);
	}

	/**
	 * An empty list of needed dimensions returns true.
	 */
	private static boolean containsAllDimensions(InnerMultidimensionalTree multiDimensionalTree, @NotNull List<TreeDimension> neededDimensions) {
        for (TreeDimension treeDimension : neededDimensions) {
            if (!multiDimensionalTree.containsDimension(treeDimension)) {
                return false;
            }
        }
        return true;
    }

	/**
	 * True only for a MultidimensionalTaskableFolderNode that reports itself as a child of a
	 * consolidated or smart accounting financial statement node.
	 */
	private static boolean isTaskableFolderOfStatement(HierarchyElement current) {
		return current instanceof MultidimensionalTaskableFolderNode && ((MultidimensionalTaskableFolderNode) current).isChildOfConsolidatedOrSmartAccountingFinancialStatementNode();
	}

    /**
     * Checks only the pasted node itself. Its descendants are handled by checkChildrenAddable.
     */
    private static void checkNodeAddable(Node newNode, String parentTreeName, AddableChildrenConfig addableChildrenConfig) {
		if (!addableChildrenConfig.isAddable(newNode)) {
			throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann dem Arbeitsbereich '%2' nicht hinzugefügt werden, da es im Arbeitsbereich nicht erlaubt ist!")
					.param("%1", (Data) newNode.getName_2())
					.param("%2", (Data) Text.safeValueOf(parentTreeName))
					.build());
		}
	}

	/**
	 * Walks the subtree depth-first and throws at the first offending descendant. The addability
	 * message names the pasted top node rather than that descendant. The nesting rule looks only
	 * at descendants; the pasted node itself is checked only by checkNodeAddable.
	 */
	private static void checkChildrenAddable(Node parentNode, String newNodeName, String parentTreeName, AddableChildrenConfig addableChildrenConfig, boolean checkNestedConsolidationLimitation) {
		// Each child is cast to Node as it is iterated, so a child that is not a Node throws a
		// ClassCastException.
		for (Node child : (List<Node>) (List) parentNode.getChildren()) {
			if (!addableChildrenConfig.isAddable(child)) {
				throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann dem Arbeitsbereich '%2' nicht hinzugefügt werden, da es untergeordnete Elemente enthält, die im Arbeitsbereich nicht erlaubt sind!")
						.param("%1", (Data) Text.safeValueOf(newNodeName))
						.param("%2", (Data) Text.safeValueOf(parentTreeName))
						.build());
			}

			/*
			 * Below a taskable folder of a statement, no further consolidated or smart accounting
			 * financial statement nodes may be nested
			 */
			if (checkNestedConsolidationLimitation) {
				// With the rule active, a consolidated financial statement anywhere in the pasted
				// subtree rejects the whole paste.
				if (child instanceof ConsolidatedFinancialStatementNode) {
					throw new IllegalUserActionException(UIText.textDE("Der Konzernabschluss '%1' darf nicht unterhalb eines anderen Konzernabschlusses eingefügt werden!")
							.param("%1", (Data) child.getName_2())
							.build());
				} else if (child instanceof SmartAccountingFinancialStatementNode) {
					// Smart accounting financial statement nodes are rejected in the same way.
					throw new IllegalUserActionException(UIText.textDE("Der Einzelabschluss '%1' darf nicht unterhalb eines anderen Einzelabschlusses eingefügt werden!")
						.param("%1", (Data) child.getName_2())
						.build());
				}
			}

			/*
			 * Check the children of every element recursively
			 */
			checkChildrenAddable(child, newNodeName, parentTreeName, addableChildrenConfig, checkNestedConsolidationLimitation);
		}
	}
}
