package com.calnolio.lisa.applicationframe.section;

import com.calnolio.lisa.doc.html.MediaDocument;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The section class of an administration workspace (e.g. the workspace manager); whether the user
 * may open it is decided where it is made.
 */
public class AdminSectionClass extends DefaultSectionClass {

	private static final long serialVersionUID = 1L;

	private final boolean accessable;

	public AdminSectionClass(@NotNull String key, @NotNull Data name, @Nullable String generatorClassName, @Nullable Symbol symbol,
			@Nullable MediaDocument description, boolean accessable) {
		super(key, name, generatorClassName, symbol, description);
		this.accessable = accessable;
	}

	@Override
	public boolean isAccessable() {
		return accessable;
	}
}
