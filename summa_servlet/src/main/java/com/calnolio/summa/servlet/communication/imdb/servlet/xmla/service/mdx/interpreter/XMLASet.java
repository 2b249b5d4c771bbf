package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Naive implementation of List&lt;Tuple&gt; for now
 */
public class XMLASet extends ArrayList<Tuple> implements MDXResultCapable {
    public XMLASet(int initialCapacity) {
        super(initialCapacity);
    }

    public XMLASet() {
        super();
    }

    /**
     * ArrayList's collection constructor doesn't go through addAll, so the example tuple must be
     * set explicitly.
     */
    public XMLASet(Collection<? extends Tuple> c) {
        super(c);
        saveExampleTuple();
    }

    /**
     * This builds the cartesian product, with this set's tuple first in each result. For example,
     * sizes 2 and 3 give 6 tuples, and an empty side gives an empty set. If the size product
     * overflows int, the capacity goes negative and ArrayList throws.
     */
    public XMLASet join(XMLASet otherSet) {
        XMLASet newSet = new XMLASet(this.size() * otherSet.size());
        for(Tuple thisTuple : this) {
            for(Tuple otherTuple : otherSet) {
                newSet.add(new Tuple(thisTuple, otherTuple));
            }
        }
        return newSet;
    }

    @Override
    public boolean add(Tuple tuple) {
        boolean result = super.add(tuple);
        saveExampleTuple();
        return result;
    }

    @Override
    public void add(int index, Tuple element) {
        super.add(index, element);
        saveExampleTuple();
    }

    @Override
    public boolean addAll(Collection<? extends Tuple> c) {
        boolean result = super.addAll(c);
        saveExampleTuple();
        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends Tuple> c) {
        boolean result = super.addAll(index, c);
        saveExampleTuple();
        return result;
    }

    /**
     * This field is needed by MDX functions that receive a set and only inspect the internal
     * structure of the tuples, without considering cell values at all. It holds the first tuple
     * stored in the set, or stays null while the set has been empty.
     */
    private Tuple exampleTuple;

    public Tuple getExampleTuple() {
        return exampleTuple;
    }

    /**
     * Once set, the example tuple is kept even if add(0, t) later puts another tuple first.
     */
    public void saveExampleTuple() {
        if (exampleTuple == null && !isEmpty()) {
            exampleTuple = get(0);
        }
    }

    @Override
// clear()/remove() from ArrayList cannot be reliably used with this implementation.
// The field exampleTuple is not unset, even if the list becomes empty.
    public void clear() {
        super.clear();
    }

    @Override
    public Tuple remove(int index) {
        return super.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        return super.remove(o);
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return super.removeAll(c);
    }

    @Override
    public MDXResultType getResultType() {
        return MDXResultType.XMLASet;
    }

    public interface TuplePredicate {
        public boolean evaluate(Tuple tuple) throws LNXMLAException;
    }

    /**
     * Removes tuples that fail the predicate.
     * @param predicate a tuple predicate, such as that used in the Filter() MDX function and its
     *                  implementation
     * @throws LNXMLAException if an error occurs during the evaluation of the predicate
     */
    public void retainTuples(TuplePredicate predicate) throws LNXMLAException {
        // Tuples are collected first and the set is replaced only after every predicate succeeded.
        // An exception therefore leaves the set unchanged.
        List<Tuple> retained = new ArrayList<Tuple>();
        for (Tuple t : this) {
            try {
                if (predicate.evaluate(t)) {
                    retained.add(t);
                }
            } catch (LNXMLAException ex) {
                throw passThrough(ex);
            }
        }
        // The example tuple is kept even if no tuple is retained.
        super.clear();
        super.addAll(retained);
    }

    private static LNXMLAException passThrough(LNXMLAException ex) {
        return ex;
    }
}
