package com.calnolio.sarah.shared.datamodel.attribute;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

/**
 * The attributes every element has by itself. Each has a display name, a key, a value type
 * (2 stands for whole numbers, 1 for text) and tells whether it may serve as element name.
 */
public enum ReservedAttribute {

	OID(UIName.DE("Objekt-ID"), "oid", (byte) 2, false),
	NAME(UIName.DE("Name"), "name", (byte) 1, true),
	TYPE(UIName.DE("Typ"), "type", (byte) 1, false),
	ICONID(UIName.DE("Symbol"), "iconID", (byte) 2, false),
	ROWFORMATID(UIName.DE("Zeilenformat"), "rowFormatID", (byte) 2, false),
	USER_DEPENDENT_MODEL_LOCALE(UIName.DE("Name in der Modellsprache des Benutzers"), "userDependentModelLocale", (byte) 1, true);

	@NotNull
	private final UIName name;
	@NotNull
	private final String key;
	private final byte type;
	private final boolean allowedAsElementName;

	ReservedAttribute(@NotNull UIName name, @NotNull String key, byte type, boolean allowedAsElementName) {
		this.name = name;
		this.key = key;
		this.type = type;
		this.allowedAsElementName = allowedAsElementName;
	}

	@NotNull
	public UIName getName() {
		return name;
	}

	@NotNull
	public String getKey() {
		return key;
	}

	public byte getType() {
		return type;
	}

	public boolean isAllowedAsElementName() {
		return allowedAsElementName;
	}
}
