/*
 * Base for values derived from a reference element and another element. Decimal digits and value
 * type follow the reference. The receiving, undefined and unlimited flags are set when either side
 * has them. Distribution values are not stored: each one is computed per index as other minus
 * reference, with the same digit alignment as the scalar difference.
 */
package com.calnolio.summa.shared;

import com.calnolio.lisa.util.MathUtil;

public abstract class AbstractDifferenceValueElement implements DifferenceValueElement
{
	protected final ValueElement referenceValueElement;
	protected final ValueElement otherValueElement;

	protected AbstractDifferenceValueElement(ValueElement referenceValueElement, ValueElement otherValueElement)
	{
		super();

		this.referenceValueElement = referenceValueElement;
		this.otherValueElement = otherValueElement;
	}

	@Override
	public int getDecimalDigits()
	{
		return referenceValueElement.getDecimalDigits();
	}

	@Override
	public int getValueType()
	{
		return referenceValueElement.getValueType();
	}

	@Override
	public final boolean isReceiving()
	{
		return referenceValueElement.isReceiving() || otherValueElement.isReceiving();
	}

	@Override
	public boolean isUndefined()
	{
		return (referenceValueElement.isUndefined() || otherValueElement.isUndefined());
	}

	@Override
	public boolean isUnlimited()
	{
		return (referenceValueElement.isUnlimited() || otherValueElement.isUnlimited());
	}

	@Override
	public final ValueElement getReferenceValueArrayElement()
	{
		return referenceValueElement;
	}

	@Override
	public final ValueElement getOtherValueArrayElement()
	{
		return otherValueElement;
	}

	@Override
	public final long getDistributionValue(int index)
	{
		// Each entry is brought to the larger digit count and subtracted. It is returned in the
		// reference's digit count. The index is read from both elements, so it must be in range
		// for each.
		int commonDecimalDigits = Math.max(referenceValueElement.getDecimalDigits(), otherValueElement.getDecimalDigits());
		long difference = MathUtil.convertLegacy(otherValueElement.getDistributionValue(index), otherValueElement.getDecimalDigits(), commonDecimalDigits)
				- MathUtil.convertLegacy(referenceValueElement.getDistributionValue(index), referenceValueElement.getDecimalDigits(), commonDecimalDigits);
		return MathUtil.convertLegacy(difference, commonDecimalDigits, getDecimalDigits());
	}

	@Override
	public final int getDistributionCount()
	{
		// Mismatched counts yield 0, so a loop bounded by this count never reads past the shorter
		// side. For example, 12 and 12 give 12, while 12 and 4 give 0.
		if (referenceValueElement.getDistributionCount() != otherValueElement.getDistributionCount())
			return 0;
		else
			return referenceValueElement.getDistributionCount();
	}
}
