package com.calnolio.sarah.shared.datamodel.app;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.document.locale.Locale;
import com.calnolio.document.locale.TranslatableString;

import org.jetbrains.annotations.NotNull;

/**
 * An app that may be licensed in a model: its program ID (URL encoded) and its name.
 */
public final class AvailableAppInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String programID;
	private final String name;

	public AvailableAppInfo(@NotNull String programID, @NotNull String name) {
		this.programID = programID;
		this.name = name;
	}

	/** With the English name of an app's display name. */
	public AvailableAppInfo(@NotNull String programID, @NotNull TranslatableString name) {
		this(programID, Locale.translate_en(name));
	}

	@NotNull
	public String getProgramID() {
		return programID;
	}

	@NotNull
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AvailableAppInfo && ((AvailableAppInfo) o).programID.equals(programID);
	}

	@Override
	public int hashCode() {
		return programID.hashCode();
	}

	@Override
	public String toString() {
		return name + " (" + programID + ")";
	}
}
