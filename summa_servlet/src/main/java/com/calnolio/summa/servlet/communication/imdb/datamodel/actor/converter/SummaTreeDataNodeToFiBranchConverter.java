package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.converter;

import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class for converting a SummaTreeDataNode to an FI-branch
 */
public final class SummaTreeDataNodeToFiBranchConverter {

    private SummaTreeDataNodeToFiBranchConverter() {
    }

    /**
     * Converts the given SummaTreeDataNode instance and its child items to a {@link WBranch} hierarchy
     * using the converter function.
     *
     * @param item The SummaTreeDataNode to convert
     * @param converter The converter to apply
     * @param <T> The type the items of the list or tree are mapped to in the converter.
     * @return The root of the converted hierarchy
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> WNode<T> convertTreeDataNode(@NotNull final TreeDataNode item,
            final Function<TreeDataNode, T> converter) {
        // The parent is converted before its children, so the converter sees nodes in pre-order.
        // The recursion depth equals the tree depth.
        final T converted = converter.apply(item);
        // Every node becomes a WBranch, leaves included. A leaf is simply a branch with no
        // children.
        final WBranch<T> branch = WBranch.of(converted);
        // The raw cast is unchecked. A child that is not a TreeDataNode only fails, with a
        // ClassCastException, when this loop reaches it.
        for (TreeDataNode child : (List<TreeDataNode>) (List) item.getChildren()) {
            branch.children().inject(convertTreeDataNode(child, converter));
        }
        return branch;
    }

    /**
     * Converts the given Folder and its {@link FolderElement}s to a {@link TreeDataNode} hierarchy.
     * Note that the elements will be mapped in a general way, meaning even additional information on
     * any subclasses of TreeDataNodes will be lost.
     *
     * @param folder The folder to convert
     * @return The root of the converted hierarchy
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static TreeDataNode convertToTreeDataNode(Folder folder) {
        // The root folder yields the top view, and each direct child is converted recursively
        // below it. Nested folders keep their full depth.
        TreeDataNode root = folder.createIdentifiableView();
        List<FolderElement> children = (List<FolderElement>) (List) folder.getChildren();
        for (FolderElement element : children) {
            TreeDataNode child = convertFolderElement(element);
            root.addChild(child);
        }

        return root;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static TreeDataNode convertFolderElement(FolderElement element) {
        TreeDataNode node = (TreeDataNode) element.createIdentifiableView();
        // Only Folder elements get children. Any other FolderElement ends up as a leaf node.
        if (element instanceof Folder) {
            List<FolderElement> children = (List<FolderElement>) (List) ((Folder) element).getChildren();
            for (FolderElement child : children) {
                node.addChild(convertFolderElement(child));
            }
        }
        return node;
    }
}
