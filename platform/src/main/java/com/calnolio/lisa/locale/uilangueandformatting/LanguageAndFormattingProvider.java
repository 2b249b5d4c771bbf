/*
 * Four getters, one per setting, that together describe the language and the formats;
 * UILanguageAndFormattingProvider returns fixed values for them.
 */
package com.calnolio.lisa.locale.uilangueandformatting;

import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILanguageTag;

import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;

/**
 * A user's choice of user interface language and formats.
 */
public interface LanguageAndFormattingProvider {

	UILanguageTag getUILanguageTag();

	UIDateFormat getUIDateFormat();

	UINumberFormat getUINumberFormat();

	UINegativeNumberFormat getUINegativeNumberFormat();
}
