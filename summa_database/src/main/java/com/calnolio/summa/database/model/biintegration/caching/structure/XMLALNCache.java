package com.calnolio.summa.database.model.biintegration.caching.structure;

import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.olap.xmla.XMLAUtil;

/**
 * holds the locale identifier used to resolve the UI translation service
 *
 */
public class XMLALNCache implements XMLACache, OLAPInterfaceCache {

	/**
	 * Stays -1 until setLocaleIdentifier is called, and getUILocale passes it to XMLAUtil
	 * unchanged.
	 */
	private int localeIdentifier = -1;

	public UITranslationService getUILocale() {
		return XMLAUtil.getUILocale(localeIdentifier);
	}

	public void setLocaleIdentifier(int localeIdentifier) {
		this.localeIdentifier = localeIdentifier;
	}

}
