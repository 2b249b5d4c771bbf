/*
 * Holds the ratio of a reference value to another value as a fixed-point long with five decimal
 * digits. The rate is either computed from the two elements or supplied directly. getClone uses
 * the supplied-rate constructor, so a clone carries a new value but keeps the same pair of
 * elements.
 */
package com.calnolio.summa.shared;

@SuppressWarnings("serial")
public class DifferenceRateValueElement extends AbstractDifferenceValueElement {

	public DifferenceRateValueElement(final ValueElement referenceValueArrayElement, final ValueElement otherValueArrayElement) {
		super(referenceValueArrayElement, otherValueArrayElement);
		
		if (referenceValueArrayElement.getValue() == 0) {
			rate = 0;// safety for divide by zero
		} else {
			// Each value is scaled back by its own decimal digits before dividing, so the two
			// inputs may differ in precision; e.g. 15000 with 2 digits over 500 with 1 digit is
			// 150.0 / 50.0 = 3.0, stored as 300000.
			rate = Math.round(1.0 * referenceValueArrayElement.getValue() / Math.pow(10, referenceValueArrayElement.getDecimalDigits())
					/ (1.0 * otherValueArrayElement.getValue() / Math.pow(10, otherValueArrayElement.getDecimalDigits())) * SCALE_FACTOR);
		}
	}

	/** takes an already calculated rate instead of calculating it from the elements */
	public DifferenceRateValueElement(final long rate, final ValueElement referenceValueArrayElement, final ValueElement otherValueArrayElement) {
		super(referenceValueArrayElement, otherValueArrayElement);
		
		this.rate = rate;
	}

	@Override
	public int getDecimalDigits() {
		return DECIMAL_DIGITS;
	}

	@Override
	public boolean isUndefined() {
		// Reported undefined when either side is zero, which also covers the rate of 0 stored for
		// a zero reference.
		return referenceValueElement.getValue() == 0 || otherValueElement.getValue() == 0 || super.isUndefined();
	}

	@Override
	public long getValue() {
		return rate;
	}

	@Override
	public int getValueType() {
		return 5;
	}

	@Override
	public ValueElement getClone(final long value) {
		return new DifferenceRateValueElement(value, referenceValueElement, otherValueElement);
	}

	private static final int DECIMAL_DIGITS = 5;
	private static final long SCALE_FACTOR = Math.round(Math.pow(10, DECIMAL_DIGITS));

	private final long rate;
}
