package com.calnolio.sarah.database.model.changeevent.util.converter;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * The texts of the change event categories (kinds of element) of the base framework. The change event report
 * searches users and user groups as the categories 3, 8 and 12, workspaces as 9 and 13.
 */
public final class SarahCategoryIDConverter {

	public static final short NODE = 1;
	public static final short FOLDER = 2;
	public static final short WORKSPACE = 13;
	public static final short USER = 12;
	public static final short USER_GROUP = 3;
	public static final short ATTRIBUTE = 6;
	public static final short FILE = 7;
	public static final short TEXT_DOCUMENT = 8;
	public static final short APP = 9;

	private SarahCategoryIDConverter() {
	}

	@NotNull
	public static UIText convert(short categoryID) {
		switch (categoryID) {
			case NODE: return UIText.DE("Element");
			case FOLDER: return UIText.DE("Ordner");
			case WORKSPACE: return UIText.DE("Arbeitsbereich");
			case USER: return UIText.DE("Benutzer");
			case USER_GROUP: return UIText.DE("Benutzergruppe");
			case ATTRIBUTE: return UIText.DE("Attribut");
			case FILE: return UIText.DE("Datei");
			case TEXT_DOCUMENT: return UIText.DE("Textdokument");
			case APP: return UIText.DE("App");
			default: return UIText.textDE("Kategorie %1").param("%1", categoryID).build();
		}
	}
}
