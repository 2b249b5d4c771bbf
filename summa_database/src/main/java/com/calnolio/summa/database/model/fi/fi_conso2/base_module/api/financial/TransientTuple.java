/*
 * Holds a fixed pair of values set at construction, and compares equal to any Tuple whose two
 * components equal its own in the same order.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

public class TransientTuple<A, B> implements Tuple<A, B> {

    private final A first;
    private final B second;

    public TransientTuple(final A first, final B second) {
        this.first = first;
        this.second = second;
    }

    @Override public A getA() {
        return this.first;
    }

    @Override public B getB() {
        return this.second;
    }

    @Override public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Tuple)) {
            return false;
        }

        final Tuple<?, ?> tuple = (Tuple<?, ?>) other;

        return this.first.equals(tuple.getA()) && this.second.equals(tuple.getB());
    }

    @Override public int hashCode() {
        // Mixes both hashes in an order-sensitive way: first hash 2 and second hash 5 give 31*2+5
        // = 67, while the swapped pair gives 31*5+2 = 157.
        return 31 * this.first.hashCode() + this.second.hashCode();
    }
}
