/*
 * Exposes the two value elements a derived difference value is computed from.
 */
package com.calnolio.summa.shared;

public interface DifferenceValueElement extends ValueElement {

	ValueElement getReferenceValueArrayElement();

	ValueElement getOtherValueArrayElement();
	
}
