package com.calnolio.sarah.shared.datamodel.app;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.document.locale.Locale;
import com.calnolio.document.locale.TranslatableString;

import org.jetbrains.annotations.NotNull;

/**
 * An app that may be licensed in a model: its program ID (URL encoded) and its name.
 */
@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
public class AvailableAppInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String programID;
	private final String name;

	/** Also the form read from a server's list of licensable apps (JSON with "appUri" and "name"). */
	@com.fasterxml.jackson.annotation.JsonCreator
	public AvailableAppInfo(
			@com.fasterxml.jackson.annotation.JsonProperty("appUri") @com.fasterxml.jackson.annotation.JsonAlias({ "programID", "programId", "uri" }) @NotNull String programID,
			@com.fasterxml.jackson.annotation.JsonProperty("name") @NotNull String name) {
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

	/** The program ID, i.e. the app's address in URL encoded form. */
	@NotNull
	public String getAppUri() {
		return programID;
	}

	/** The app's address; NIL if the program ID is no URI. Not part of the JSON form, which carries the program ID. */
	@NotNull
	@com.fasterxml.jackson.annotation.JsonIgnore
	public ln.base_data.uri.URI getURI() {
		try {
			return ln.base_data.uri.URI.parse(programID);
		} catch (IllegalArgumentException e) {
			return ln.base_data.uri.URI.NIL;
		}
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
