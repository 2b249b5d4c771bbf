package com.calnolio.summa.servlet.rest.webclient.structure;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNode;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNodeStyle;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for generating tree nodes in the treeview.
 */
public interface TreeNodeGenerator {

    /**
     * Create a {@code TreeNode} for the given node element.
     * @param nodeElement element to create a node for.
     * @param rowDimensionProvider row dimension provider for the {@code TreeNode}.
     * @return {@code TreeNode} for given {@code nodeElement}
     */
    @NotNull
    TreeNode createTreeNode(@NotNull Identifiable nodeElement, @NotNull RowDimensionProvider rowDimensionProvider);

    /**
     * Create a default tree node.
     * @param nodeElement element for which the default tree node should be created
     * @param rowDimensionProvider nodes row dimension provider.
     * @param defaultStyle default style for the tree node
     * @return tree node with default configuration
     */
    static @NotNull TreeNode createDefaultTreeNode(@NotNull Identifiable nodeElement, @NotNull RowDimensionProvider rowDimensionProvider, @NotNull TreeNodeStyle defaultStyle) {
        final TreeNode treeNode = new TreeNode();

        final ReferencePosition referencePosition = rowDimensionProvider.getParentReferencePosition();
        if (referencePosition != null) {
            final Name name = referencePosition.getIndividualName(nodeElement.getObjectID());
            if (name.isNIL()) {
                treeNode.name = WebReportUtil.getName(nodeElement);
            } else {
                treeNode.name = DisplayDataFormatContextManager.toDisplayString((Data) name);
            }
        } else {
            treeNode.name = WebReportUtil.getName(nodeElement);
        }
        treeNode.id = rowDimensionProvider.toPersistent(nodeElement);
        treeNode.style = defaultStyle;
        treeNode.account_details = null;
        treeNode.symbol = null;
        return treeNode;
    }

    /**
     * Configure a row dimension provider for the given node element.
     * @param rowDimensionProvider row dimension provider to modify. Must not be null.
     * @param nodeElement element which the row dimension provider should be configured for. Must not be null.
     */
    void configureRowDimensionProvider(@NotNull RowDimensionProvider rowDimensionProvider, @NotNull Identifiable nodeElement);

    /**
     * Determine the initial drill down dimension for the given node element and row dimension provider.
     * @param nodeElement structure element to determine the drill down dimension for.
     * @param rowDimensionProvider current row dimension provider.
     * @return initial drill down dimension.
     */
    @NotNull DrillDownDimension getInitialDrillDownDimension(@NotNull Identifiable nodeElement, @NotNull RowDimensionProvider rowDimensionProvider);

    /**
     * Checks if a {@link TreeNode} can be generated for the given {@code nodeElement} with the {@code treeNodeGenerator}.
     * @param nodeElement element to create a node for
     * @return {@code TRUE} if the {@link TreeNode} can be created by the {@code treeNodeGenerator}
     *         <br> or {@code FALSE} if the {@link TreeNode} can't be created by the {@code treeNodeGenerator}.
     */
    boolean canHandle(@NotNull Identifiable nodeElement);
}
