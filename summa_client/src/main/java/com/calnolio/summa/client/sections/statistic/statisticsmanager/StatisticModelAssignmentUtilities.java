/*
 * Static helpers that read a MultiDimNode's value-holder dimension to reach its IdentifiableView
 * and the view's transaction category. They also decide whether a node is a real account or
 * position outside any reference position. getTransactionTypeCategory maps a transaction type node
 * to the category containing it by searching the categories from TransactionTypeHandler.
 */
package com.calnolio.summa.client.sections.statistic.statisticsmanager;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.positionelement.PositionModelElement;
import com.calnolio.summa.shared.positionelement.ReferencePositionWrapper;
import com.calnolio.summa.shared.positionelement.TransactionCategoryOwner;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.List;

public class StatisticModelAssignmentUtilities {

    /**
     * The value-holder dimension node must be an IdentifiableViewDimNode, or the cast throws
     * ClassCastException.
     */
    public static IdentifiableView getValueHolderIdentifiableView(MultiDimNode node) {
        IdentifiableViewDimNode dim = (IdentifiableViewDimNode)node.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);
        return dim.getIdentifiableView();
    }

    /**
     * The categories are scanned in list order and the first whose search finds the type's object
     * ID wins. If a type sits under several categories, the earlier one is returned.
     */
    public static TreeDataNode getTransactionTypeCategory(TransactionTypeTreeDataNode typeNode) {
        List transactionCategories = TransactionTypeHandler.getInstance().getTransactionCategories();

        for(int i = 0; i < transactionCategories.size(); ++i) {
            TreeDataNode categoryNode = (TreeDataNode)transactionCategories.get(i);
            if (categoryNode.searchFirstRepresentant(typeNode.getObjectID()) != null) {
                return categoryNode;
            }
        }

        // Having no matching category is treated as an invariant violation.
        throw new IllegalStateException("snh: no category for transactiontype: " + typeNode);
    }

    /**
     * Returns null when the view does not implement TransactionCategoryOwner.
     */
    public static IdentifiableView getTransactionCategory(MultiDimNode multiDimNode) {
        IdentifiableViewDimNode wrapper = (IdentifiableViewDimNode)multiDimNode.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);
        IdentifiableView view = wrapper.getIdentifiableView();
        IdentifiableView transactionTypeCategory = null;
        if (view instanceof TransactionCategoryOwner) {
            transactionTypeCategory = ((TransactionCategoryOwner)view).getTransactionCategory();
        }

        return transactionTypeCategory;
    }

    /**
     * Returns false for any node below a reference position and for a reference position dimension
     * node itself. Otherwise the view must be a PositionModelElement, and the result is true only
     * for the ACCOUNT or POSITION kind.
     */
    public static boolean isRealAccountOrPosition(MultiDimNode multiDimNode) {
        if (isInsideReferencePosition(multiDimNode)) {
            return false;
        } else {
            IdentifiableViewDimNode wrapper = (IdentifiableViewDimNode)multiDimNode.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);
            IdentifiableView view = wrapper.getIdentifiableView();
            boolean result;
            if (wrapper instanceof ReferencePositionWrapper) {
                result = false;
            } else if (((PositionModelElement)view).getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.ACCOUNT)) {
                result = true;
            } else {
                result = ((PositionModelElement)view).getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.POSITION);
            }

            return result;
        }
    }

    /**
     * Only ancestors are checked, never the node itself. For example, with node, then a plain
     * parent, then a ReferencePositionWrapper grandparent, the recursion returns true at the
     * grandparent, while the root's null parent ends the climb with false.
     */
    private static boolean isInsideReferencePosition(MultiDimNode multiDimNode) {
        MultiDimNode parent = multiDimNode.getParent();
        return parent == null ? false : (parent.getViewNode() instanceof ReferencePositionWrapper ? true : isInsideReferencePosition(parent));
    }
}
