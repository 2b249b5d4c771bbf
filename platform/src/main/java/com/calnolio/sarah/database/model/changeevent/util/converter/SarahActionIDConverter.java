/*
 * Maps the change event action IDs of the base framework to German display texts. A switch over
 * the constants below picks the text, and any other ID gets a generic text that carries the
 * number.
 */
package com.calnolio.sarah.database.model.changeevent.util.converter;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * The texts of the change event actions of the base framework (IDs below 5000; the application
 * uses 5000 and above).
 */
public final class SarahActionIDConverter {

	/**
	 * Each constant is a case label in convert, so all must stay compile-time constants with
	 * distinct values; two equal IDs would not compile.
	 */
	public static final int CREATED = 1005;
	public static final int DELETED = 1008;
	public static final int RENAMED = 3;
	public static final int MOVED = 1010;
	public static final int CHANGED = 1007;
	public static final int COPIED = 6;
	public static final int DESCRIPTION_CHANGED = 7;
	public static final int STATE_CHANGED = 8;
	public static final int FILE_UPLOADED = 9;
	public static final int EXECUTED = 10;

	private SarahActionIDConverter() {
	}

	@NotNull
	public static UIText convert(int actionID) {
		switch (actionID) {
			case CREATED: return UIText.DE("Angelegt");
			case DELETED: return UIText.DE("Gelöscht");
			case RENAMED: return UIText.DE("Umbenannt");
			case MOVED: return UIText.DE("Verschoben");
			case CHANGED: return UIText.DE("Geändert");
			case COPIED: return UIText.DE("Kopiert");
			case DESCRIPTION_CHANGED: return UIText.DE("Beschreibung geändert");
			case STATE_CHANGED: return UIText.DE("Status geändert");
			case FILE_UPLOADED: return UIText.DE("Datei hochgeladen");
			case EXECUTED: return UIText.DE("Ausgeführt");
			// Fallback for IDs without a case: convert(42) gives "Aktion 42", with the ID filling
			// the %1 placeholder.
			default: return UIText.textDE("Aktion %1").param("%1", actionID).build();
		}
	}
}
