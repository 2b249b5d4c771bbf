/*
 * Wraps a NumericData as the MDX number result type and supports addition and negation that treat
 * NIL or zero as a neutral value. add keeps the wrapped data type when both sides share it, sums
 * in long when both are integer data of different types, and otherwise sums in double. Instances
 * are never modified; add and negate return either an existing instance or a new one.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter;

import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;

import ln.base_data.num.Float64;
import ln.base_data.num.Int64;
import ln.base_data.num.IntData;
import ln.base_data.num.NumericData;

import org.jetbrains.annotations.NotNull;

/**
 * A numeric value of an MDX measure, which supports the add operation.
 */
public final class MeasureNumberValue implements MDXResultCapable {

    private final NumericData value;

    /**
     * Constructs a number value wrapping the underlying numeric data.
     *
     * @param value the number to wrap
     */
    public MeasureNumberValue(NumericData value) {
        this.value = value;
    }

    /**
     * Stores a double as Float64 data.
     */
    public MeasureNumberValue(double number) {
        value = Float64.valueOf(number);
    }

    /**
     * Stores a long as Int64 data.
     */
    public MeasureNumberValue(long number) {
        value = Int64.valueOf(number);
    }

    @Override
    public MDXResultType getResultType() {
        return MDXResultType.MDXNumber;
    }

    @Override
    public String toString() {
        return stringValue();
    }

    public String stringValue() {
        // Integer data prints without a fraction, for example "5", while other numeric data prints
        // through Double.toString, for example "5.0".
        return value instanceof IntData ? Long.toString(((IntData)value).longValue()) : Double.toString(value.doubleValue());
    }

    /**
     * If one side is NIL or zero, the other instance is returned unchanged, so a Float64 0.0 plus
     * an Int64 7 gives the Int64 7. Mixing Int64 2 with Float64 1.5 falls to the double branch and
     * gives Float64 3.5. In the long branch, an overflowing sum wraps as Java long addition does.
     */
    public final MeasureNumberValue add(@NotNull MeasureNumberValue o) {
        if(value.isNIL() || isZero())
            return o;
        else if(o.value.isNIL() || o.isZero())
            return this;
        else if(value.getDataType().equals(o.value.getDataType()))
            return new MeasureNumberValue(value.add(o.value));
        else if(value instanceof IntData && o.value instanceof IntData)
            return new MeasureNumberValue(((IntData)value).longValue() + ((IntData)o.value).longValue());
        else
            return new MeasureNumberValue(value.doubleValue() + o.value.doubleValue());
    }

    /**
     * NIL and zero are returned as they are, so negating zero never produces a negative zero.
     */
    public MeasureNumberValue negate() {
        if(value.isNIL() || isZero())
            return this;
        else
            return new MeasureNumberValue(value.negate());
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    public NumericData getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MeasureNumberValue that = (MeasureNumberValue) o;
        // Equality and the hash code both come only from the wrapped data, so they stay consistent
        // with each other.
        return value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * For non-integer data the test is doubleValue() == 0, which also treats -0.0 as zero.
     */
    private boolean isZero() {
        if(value instanceof IntData) {
            return ((IntData)value).longValue() == 0;
        } else {
            return value.doubleValue() == 0;
        }
    }
}
