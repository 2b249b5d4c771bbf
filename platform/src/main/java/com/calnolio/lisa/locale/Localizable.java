package com.calnolio.lisa.locale;

/**
 * Told when the user interface language changes (see UILocaleManager).
 */
public interface Localizable {

	void localeChanged();
}
