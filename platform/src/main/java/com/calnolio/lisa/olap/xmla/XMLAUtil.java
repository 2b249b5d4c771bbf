package com.calnolio.lisa.olap.xmla;

import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.spi.UITranslationService;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for XMLA: MDX name quoting and the language of a request.
 */
public class XMLAUtil {

	/** Puts the name in MDX brackets, doubling closing brackets inside it. */
	@NotNull
	public static String addQuotes(@NotNull String name) {
		return "[" + name.replace("]", "]]") + "]";
	}

	/** Reverses addQuotes; a name without brackets is returned as it is. */
	@NotNull
	public static String unquote(@NotNull String name) {
		if (name.length() >= 2 && name.startsWith("[") && name.endsWith("]")) {
			return name.substring(1, name.length() - 1).replace("]]", "]");
		}
		return name;
	}

	/**
	 * The language of the Windows locale identifier (LCID) an XMLA client sends; the current
	 * language where the identifier is unset (-1) or unknown.
	 */
	@NotNull
	public static UITranslationService getUILocale(int localeIdentifier) {
		switch (localeIdentifier) {
			case 1031:
				return UILocale.German;
			case 1033:
				return UILocale.English_US;
			case 1043:
				return UILocale.Dutch;
			case 1036:
				return UILocale.French;
			case 1049:
				return UILocale.Russian;
			case 2052:
				return UILocale.Chinese;
			case 1034:
			case 3082:
				return UILocale.Spanish;
			default:
				return UILocaleManager.getTranslationService();
		}
	}
}
