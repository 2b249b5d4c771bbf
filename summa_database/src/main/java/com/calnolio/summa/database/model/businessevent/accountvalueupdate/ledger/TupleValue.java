/*
 * Pairs two long accumulators, a and b, that add up field by field.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

class TupleValue {
    private long a;
    private long b;

    void add(final TupleValue other) {
        this.a += other.a;
        this.b += other.b;
    }

    long getA() {
        return this.a;
    }

    /**
     * Setting a also resets b to zero.
     */
    void setA(final long a) {
        this.resetB();
        this.a = a;
    }

    long getB() {
        return this.b;
    }

    void addB(final long b) {
        this.b += b;
    }

    void addA(final long a) {
        this.a += a;
    }

    void resetB() {
        this.b = 0L;
    }
}
