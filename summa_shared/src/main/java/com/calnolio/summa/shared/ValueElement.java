package com.calnolio.summa.shared;

/**
 * Represents a single numeric value including information about the type of the value and the
 * number of decimal digits.
 */
public interface ValueElement {
    /**
     * Shared markers. They are two separate instances, so a reference comparison tells them apart.
     */
    ValueElement UNDEFINED = new DefaultValueArrayElement();
    ValueElement RECEIVING = new DefaultValueArrayElement();

    /**
     * These carry the same codes as the TYPE_* constants in ValueArray, so a new type must get the
     * same number in both places.
     */
    final int TYPE_CURRENCY = 1;
    final int TYPE_UNIT = 2;
    final int TYPE_PERCENTAGE = 3;
    final int TYPE_CHECKSUM = 4;
    final int TYPE_DIFF_RATE = 5;
    final int TYPE_INDIVIDUAL = 6;

    /**
     * @return the non-fixpoint value stored in this element.
     */
    long getValue();

    /**
     * @return the number of digits after the fixed decimal point
     */
    int getDecimalDigits();

    /**
     * @return the type of value, see TYPE_* constants
     */
    int getValueType();

    /**
     *
     * @return true if the value holds a receiving value
     */
    boolean isReceiving();

    /**
     * @return true if the value is uninitialized
     */
    boolean isUndefined();

    /**
     * @return true if the value holds an unlimited check amount
     */
    boolean isUnlimited();

    /**
     * @return a new value element with the given value that has the same type and
     *         decimal format as this instance
     */
    ValueElement getClone(long value);

    /**
     * @return the number of distributed data elements
     */
    int getDistributionCount();

    /**
     * @return the distributed values of this value element
     */
    long getDistributionValue(int distributionOffset);
}
