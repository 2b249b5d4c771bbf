package com.calnolio.summa.shared.fi.fi_conso2.datamodel.base;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes one element type by its delegate class name and labels, and decides which child types
 * may be placed or pasted under it.
 */
public interface ConsolidatableElementMetaData {

    /**
     * Creates a compacted collection of class names. Can be used to determine if elements are contained in the collection.
     *
     * @param children List of child {@link ConsolidatableElementMetaData} elements.
     * @return The distilled collection of names in delegate class notation.
     */
    static @NotNull Collection<String> createDelegateClassNames(@Nullable ConsolidatableElementMetaData... children) {
        // A set, so repeated types collapse; a null array yields an empty collection.
        Set<String> set = new HashSet<>();
        if (children != null) {
            for (ConsolidatableElementMetaData child : children) {
                set.add(child.getDelegateClassName());
            }
        }
        return set;
    }

    @NotNull UIName getLabelName();

    @NotNull Symbol getLabelSymbol();

    @NotNull UIName getLabelNameWithColon();

    @NotNull String getDelegateClassName();

    <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T child);

    /**
     * Permits every parent and target unless an implementation narrows it.
     */
    default <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValid(@NotNull T parent, @NotNull T target) {
        return true;
    }

    /**
     * This method should return true if the given child element is allowed for pasted to the target element.
     */
    <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T child, @NotNull T parent,
                                                                                        @NotNull ElementAction action);

    /**
     * True only when both elements sit in the same nearest element of the given type, counting the
     * elements themselves. If neither has such an ancestor the result is false, so two nulls never
     * count as a match.
     */
    static <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean hasSameParent(@NotNull ConsolidatableElementMetaData elementType, @Nullable T source,
                                                                                         @Nullable T target) {
        T sourceParent = findCorresponding(elementType, source);
        T targetParent = findCorresponding(elementType, target);
        return sourceParent != null && Util.equals(sourceParent, targetParent);
    }

    /**
     * Convenience method used for easy checks if a given typed tree node is one of the given types.
     *
     * @param n                A grouping node
     * @param metaDataElements List of types to check for.
     * @param <T>              The type of the grouping node.
     */
    static <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isNodeType(@Nullable T n, @NotNull ConsolidatableElementMetaData... metaDataElements) {
        if (n == null) {
            return false;
        }
        // Matches when the node's class name equals any of the given types.
        return n.matchServerClassName(createDelegateClassNames(metaDataElements));
    }

    static <T_META_DATA extends ConsolidatableElementMetaData, T_NODE extends ConsolidatableElementMetaDataTreeElement<T_NODE>> @NotNull T_META_DATA getMetaDataType(@NotNull T_NODE node,
                                                                                                                                                     @NotNull Set<T_META_DATA> metaDataSet) {
        // The first matching type in the set's iteration order wins, so overlapping types in an
        // unordered set give no fixed result.
        for (T_META_DATA metaDataType : metaDataSet) {
            if (isNodeType(node, metaDataType)) {
                return metaDataType;
            }
        }
        // Thrown when no type in the set matches, including when the set is empty.
        throw new IllegalArgumentException("snh: type not supported");
    }

    /**
     * Finds the corresponding parent node of the given {@link ConsolidatableElementMetaDataTreeElement} of the given {@link ConsolidatableElementMetaData} type.
     */
    static <T extends ConsolidatableElementMetaDataTreeElement<T>> @Nullable T findCorresponding(@NotNull ConsolidatableElementMetaData t, @Nullable T n) {
        // Climbs from the node itself towards the root and returns null once the top is passed
        // without a match.
        if (n == null) {
            return null;
        }
        if (isNodeType(n, t)) {
            return n;
        } else {
            return findCorresponding(t, n.getTreeParent());
        }
    }

    /**
     * Finds the node of the given {@link ConsolidatableElementMetaDataTreeElement}s
     */
    static <T extends ConsolidatableElementMetaDataTreeElement<T>> @Nullable T findCorresponding(@Nullable T n, @NotNull ConsolidatableElementMetaData... ts) {
        if (n == null) {
            return null;
        }
        // Each level is checked against all types before moving up, so the nearest match wins over
        // type order.
        for (ConsolidatableElementMetaData t : ts) {
            if (isNodeType(n, t)) {
                return n;
            }
        }
        return findCorresponding(n.getTreeParent(), ts);
    }

    /**
     * This interface is required to generally decide whether an element corresponds to a certain type or whether it has some parent that corresponds.
     *
     * @param <T> The implementing element type.
     */
    interface ConsolidatableElementMetaDataTreeElement<T extends ConsolidatableElementMetaDataTreeElement<T>> {

        @Nullable T getTreeParent();

        boolean matchServerClassName(@NotNull Collection<String> classNames);

    }

    /**
     * Defines how an {@link IdentifiableView} should be converted to a {@link ConsolidatableElementMetaData}.
     */
    interface Converter {

        ConsolidatableElementMetaData convert(IdentifiableView identifiableView);

    }

    /**
     * Define an action for a target element
     */
    enum ElementAction {
        WILL_BE_CUT,
        WILL_BE_COPIED
    }
}
