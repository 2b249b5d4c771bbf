/*
 * Holds the difference between two value elements, other minus reference. The difference is
 * computed once in the constructor and expressed in the reference element's decimal digits. Flags,
 * distribution values and digits come from the shared difference base class.
 */
package com.calnolio.summa.shared;

import com.calnolio.lisa.util.MathUtil;

public class AbsoluteDifferenceValueElement extends AbstractDifferenceValueElement
{
	private final long absoluteDifference;

	public AbsoluteDifferenceValueElement(ValueElement referenceValues, ValueElement otherValues)
	{
		super(referenceValues, otherValues);

		// Use the highest number of digits after decimal point for both elements
		int commonDecimalDigits = Math.max(referenceValues.getDecimalDigits(), otherValues.getDecimalDigits());
		long referenceValue = MathUtil.convertLegacy(referenceValues.getValue(), referenceValues.getDecimalDigits(), commonDecimalDigits);
		long otherValue = MathUtil.convertLegacy(otherValues.getValue(), otherValues.getDecimalDigits(), commonDecimalDigits);
		long difference = otherValue - referenceValue;
		// Both values are first brought to the larger digit count so that the subtraction lines
		// up. The result then goes to the digit count that getDecimalDigits reports, which is the
		// reference's. Example: a reference with 2 digits and another with 4 give a common count
		// of 4, and the result ends with 2.
		absoluteDifference = MathUtil.convertLegacy(difference, commonDecimalDigits, getDecimalDigits());
	}

	private AbsoluteDifferenceValueElement(long difference, ValueElement referenceValues, ValueElement otherValues)
	{
		super(referenceValues, otherValues);
		
		absoluteDifference = difference;
	}

	@Override
	public long getValue()
	{
		return absoluteDifference;
	}

	@Override
	public ValueElement getClone(long newValue)
	{
		// Keeps the same pair of elements but stores the given value as is, without recomputing it
		// from them.
		return new AbsoluteDifferenceValueElement(newValue, referenceValueElement, otherValueElement);
	}
}
