package com.calnolio.summa.shared;

/**
 * Relative value difference, represented as quotient of the values minus one, scaled by 10000.
 */
public class RelativeDifferenceValueElement extends AbstractDifferenceValueElement {

    private final long differenceValue;

    /**
     * RelativeValueDifferences are represented as quotient of values
     *
     * @param referenceValueElement reference value element
     * @param otherValueElement other value element
     */
    public RelativeDifferenceValueElement(ValueElement referenceValueElement, ValueElement otherValueElement) {
        super(referenceValueElement, otherValueElement);
        // A zero reference value gives 0 rather than dividing by zero.
        if (referenceValueElement.getValue() == 0) {
            differenceValue = 0L;
        } else {
            // Both values are scaled by their own decimal digits, so elements with different
            // precision compare correctly.
            double referenceValue = referenceValueElement.getValue() * 1.0d / Math.pow(10, referenceValueElement.getDecimalDigits()) ;
            double otherValue = otherValueElement.getValue() * 1.0d / Math.pow(10, otherValueElement.getDecimalDigits()) ;
            // Example: reference 200 and other 250 give (1.25 - 1) * 10000 = 2500.
            differenceValue = Math.round( (otherValue /referenceValue - 1) * 10000.0);
        }
    }

    /**
     * Keeps the given value as is without recomputing it; used by getClone.
     */
    private RelativeDifferenceValueElement(long relativeDifference, ValueElement referenceValueElement, ValueElement otherValueElement) {
        super(referenceValueElement, otherValueElement);
        this.differenceValue = relativeDifference;
    }

    @Override
    public long getValue() {
       return differenceValue;
    }

    @Override
    public ValueElement getClone(long differenceValue) {
        return new RelativeDifferenceValueElement(differenceValue, this.referenceValueElement, this.otherValueElement);
    }
}
