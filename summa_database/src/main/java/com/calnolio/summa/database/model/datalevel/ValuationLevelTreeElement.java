/*
 * Declares what every valuation level tree node must offer: folder membership, attributes, panel
 * data and a symbol, plus a blue content row format by default.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.attribute.Attributable;

import ln.base_data.other.Symbol;

/**
 * common properties of valuation levels
 */
public interface ValuationLevelTreeElement extends FolderElement, Attributable, PanelDataCapable, PanelDataProvider {
	
	String NAMESPACE_VALUATION_LEVEL = "namespaceValuationLevel";
	
	@Override
	Symbol getSymbol();

	
	
	/**
	 * Implementations that don't override this get the content format; the legacy initializer
	 * gives its two root folders a folder format instead.
	 */
	default int getRowFormatID() {
		return Resources.FORMAT_CONTENT_BLUE;
	}
}
