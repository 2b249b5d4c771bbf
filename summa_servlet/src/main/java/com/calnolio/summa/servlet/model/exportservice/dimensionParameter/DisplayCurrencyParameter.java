/*
 * Describes a display currency. Its decimal digits decide how amounts are formatted.
 */
package com.calnolio.summa.servlet.model.exportservice.dimensionParameter;

public class DisplayCurrencyParameter extends DimensionParameter {

	private final int decimalDigits;
	
	public DisplayCurrencyParameter(long oid, String name, int decimalDigits) {
		// Currencies carry no GMT value, so the attribute name is always null.
		super(oid, name, null);
		
		this.decimalDigits = decimalDigits;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}
}
