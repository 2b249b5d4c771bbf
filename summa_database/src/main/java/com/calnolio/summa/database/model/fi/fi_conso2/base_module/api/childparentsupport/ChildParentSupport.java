/*
 * Declares parent and child navigation for a consolidatable element: setting and reading its
 * parent, reading its children by iterator or index, reading its own position among siblings,
 * moving a child, and a flag for alphabetical sorting. The static helper walks a whole subtree
 * without any state of its own, because each node supplies its own children.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.childparentsupport;

import com.calnolio.identifiable.server.model.Sortable;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;

import java.util.Iterator;
import java.util.Set;

import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.imdb.Persistent;

/**
 * A ChildParentSupport works with a {@link ConsolidatableElement} that it is "of".
 */
@Persistent
public interface ChildParentSupport<T extends ConsolidatableElement<T>> extends Sortable<T> {

    void setParent(T parent);

    void setParent(T parent, Set<OptionalStructureChangeHint> optionalStructureChangeHints);

    T getParent();

    /** Same as {@link #getParent()}. */
    default T getParent_2() {
        // Delegates to getParent, so an implementation that overrides getParent changes both
        // methods.
        return getParent();
    }

    Iterator<T> getChildIterator();

    int getChildCount();

    T getChild(int index);

    int getChildIndex();

    boolean isSortAlphabetically();
    
    void moveChildToIndex(T child, int index);
    
    /**
     * Builds an anonymous Tree rooted at the given element and hands it to
     * IteratorUtil.getTreeIterator. Every element reached must return a ChildParentSupport, whose
     * child iterator supplies the next level down.
     */
    public static <T2 extends ConsolidatableElement<T2>> Iterator<T2> createDepthTreeIterator(T2 root) {
        Tree<T2> tree = new Tree<T2>() {
            @Override
            public T2 getRoot() {
                return root;
            }
            
            @Override
            public Iterator<T2> getChildren(T2 element) {
                return element.getChildParentSupport().getChildIterator();
            }
        };
        
        return IteratorUtil.getTreeIterator(tree);
    }
    
}
