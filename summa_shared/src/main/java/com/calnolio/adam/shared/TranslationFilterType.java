/*
 * Three translation filter choices, each carrying a German UI label for display.
 */
package com.calnolio.adam.shared;

import java.io.Serializable;

import ln.base_data.i18n.UIText;

public enum TranslationFilterType implements Serializable {
	ALL(UIText.DE("alle")), FEATURES(UIText.DE("nicht integriert")), RELEASES(UIText.DE("integriert"));

	private final UIText name;

	private TranslationFilterType(UIText name) {
		this.name = name;
	}

	public UIText getName() {
		return name;
	}
}
