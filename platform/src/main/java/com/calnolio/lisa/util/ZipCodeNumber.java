package com.calnolio.lisa.util;

/**
 * A five-digit postal code, printed with leading zeros and without grouping ("01067").
 */
public class ZipCodeNumber extends NaturalFormattedNumber {

	private static final long serialVersionUID = 1L;

	public ZipCodeNumber(long zipCode) {
		super(zipCode, true);
		if (zipCode < 0) {
			throw new IllegalArgumentException("negative zip code: " + zipCode);
		}
	}

	@Override
	public String toString() {
		return String.format("%05d", longValue());
	}
}
