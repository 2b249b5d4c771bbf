package com.calnolio.summa.servlet.rest.webclient.structure;

import com.calnolio.identifiable.database.model.Identifiable;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * A provider for the children of the element selected in a row dimension provider.
 *
 */
public interface ChildrenProvider {

    /**
     * Check if currently selected elements in row-dimension provider can be partitioned into subgroups
     */
    default boolean hasChildren(@NotNull RowDimensionProvider rowDimensionProvider) {
        // findFirst short-circuits, so only the first child is produced. This consumes the stream,
        // and listing the children needs a fresh call to getChildren.
        return getChildren(rowDimensionProvider).findFirst().isPresent();
    }


    /**
     * For the given tree parent, get a ordered and filtered stream of child elements
     *
     * @param rowDimensionProvider The elements used to parametrize the request
     * @return A stream of ordered and filtered children
     */
    @NotNull
    Stream<? extends Identifiable> getChildren(@NotNull RowDimensionProvider rowDimensionProvider);

    /**
     * If this child should be inlined, i.e. if it should appear in the tree with the same type as its parent
     *
     * @param child The child to check
     * @return True if this child should be inlined; false by default
     */
    default boolean inlineChildren(@NotNull Identifiable child) {
        return false;
    }

}
