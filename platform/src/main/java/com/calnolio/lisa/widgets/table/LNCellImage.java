package com.calnolio.lisa.widgets.table;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * An image drawn into a table cell.
 */
public final class LNCellImage {

	private final Icon icon;

	public LNCellImage(@NotNull Icon icon) {
		this.icon = icon;
	}

	@NotNull
	public Icon getIcon() {
		return icon;
	}
}
