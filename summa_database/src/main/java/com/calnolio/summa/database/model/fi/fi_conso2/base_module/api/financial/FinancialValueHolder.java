/*
 * Describes a node in a tree of financial values: each holder has one value parent and may have
 * value children, carries currency support, and tells whether its values are cached. The default
 * bottom-level iterator builds a Tree from getValueChildren and keeps only the leaves, and
 * subtypes build their own leaf queries on top of it.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Iterator;
import java.util.Map;
import java.util.function.ToIntFunction;

import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.imdb.caching.CachePartIdentifier;

import org.jetbrains.annotations.NotNull;

public interface FinancialValueHolder extends CurrencySupportHolder, ManagedNameIdentifiable, Navigatable,
        PersistentNotificationKey, Attributable, CachePartIdentifier {

    /**
     * If this returns {@code false} we will not store any FinancialValue in AccountCache.
     */
    boolean isFullValueCachingActivated();

    /**
     * The upward link of the value tree, which may differ from other parent links an implementer
     * also has.
     */
    FinancialValueHolder getValueParent();

    Iterator<? extends FinancialValueHolder> getValueChildren();

    @NotNull
    default Iterator<FinancialValueHolder> getBottomLevelChildrenIterator() {
        // Walks the value tree rooted at this holder, asking each node for its value children.
        // Example: root R with children A and B, where A has children A1 and A2 and B has none,
        // yields A1, A2 and B but not R or A. A holder with no value children yields only itself.
        Iterator<FinancialValueHolder> treeIterator = IteratorUtil.getTreeIterator(new Tree<FinancialValueHolder>() {
            @Override
            public FinancialValueHolder getRoot() {
                return FinancialValueHolder.this;
            }

            @Override
            public Iterator<? extends FinancialValueHolder> getChildren(FinancialValueHolder element) {
                return element.getValueChildren();
            }
        });
        // A node counts as a leaf when a fresh call to getValueChildren has no first element, so
        // that method is called once more for every node visited.
        return IteratorUtil.createFilterIterator(treeIterator, valueHolder -> {
            try {
                return !valueHolder.getValueChildren().hasNext();
            } catch (UnsupportedOperationException uoe) {
                // rethrown unchanged
                throw uoe;
            }
        });
    }

    default Map<FinancialValueHolder, ToIntFunction<PersistentValue>> fetchAllRelatedValueCachingElementsWithFilterFunction() {
        throw new UnsupportedOperationException(
                "implement fetchAllRelatedValueCachingElementsWithFilterFunction, then use it!");
    }

    public boolean isPositionSaldoSwitchValueCachingActivated(ValueHolder valueHolder);

}
