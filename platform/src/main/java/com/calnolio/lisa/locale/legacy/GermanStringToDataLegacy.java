package com.calnolio.lisa.locale.legacy;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Reads names that older versions stored as plain (German) text attributes.
 */
public final class GermanStringToDataLegacy {

	private GermanStringToDataLegacy() {
	}

	/** The attribute's text as a name; NIL where the attribute is missing. */
	@NotNull
	public static Name getNameByImport(@NotNull LNElement element, @NotNull String attributeName) {
		return Name.safeValueOf(XMLUtil.getString(element, attributeName, null));
	}

	/** The attribute's text as a German UI name; an empty one where the attribute is missing. */
	@NotNull
	public static UIName getUINameByImport(@NotNull LNElement element, @NotNull String attributeName) {
		return UIName.DE(XMLUtil.getString(element, attributeName, ""));
	}
}
