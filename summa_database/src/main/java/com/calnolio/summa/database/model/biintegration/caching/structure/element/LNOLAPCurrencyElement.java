/*
 * Represents a display currency as a childless OLAP element whose type, icon and row format are
 * fixed and do not depend on the currency. Only its object ID and display string vary.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

import ln.base_data.other.Symbol;

/**
 * An element representing a display currency
 */
public class LNOLAPCurrencyElement extends LNOLAPNoChildrenIdentifiableElement {

	public LNOLAPCurrencyElement(LNOLAPHierarchy hierarchy,
			DisplayCurrency displayCurrency, String displayString) {
		// Only the currency's object ID is kept.
		super(hierarchy, displayCurrency.getObjectID(), displayString);
	}

	@Override
	public String getType() {
		return "Currency";
	}

	@Override
	public String getIconID() {
		return Integer.toString(Symbol.CURRENCY_16.getIconID());
	}

	@Override
	public String getRowFormatID() {
		return Integer.toString(Resources.FORMAT_CONTENT_BLUE);
	}
}
