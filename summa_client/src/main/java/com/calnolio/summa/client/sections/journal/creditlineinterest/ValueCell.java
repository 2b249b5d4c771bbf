/*
 * Describes one cell's value, validity, emptiness, hyperlink reference and non-null tooltip.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

interface ValueCell {
	
	Object getValue();
	
	boolean isValid();
	boolean isEmpty();
	boolean isHyperLink();
	String getReference();
	@NotNull
	Data getToolTipText();
}
