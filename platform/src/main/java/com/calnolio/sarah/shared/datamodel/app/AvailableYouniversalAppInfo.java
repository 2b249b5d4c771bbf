package com.calnolio.sarah.shared.datamodel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A licensable app of the app platform: besides address and name it names the features a licence
 * may switch on and the objects whose number a licence may limit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AvailableYouniversalAppInfo extends AvailableAppInfo {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final List<String> features;
	@NotNull
	private final List<String> limitableObjects;

	@JsonCreator
	public AvailableYouniversalAppInfo(
			@JsonProperty("appUri") @JsonAlias({ "programID", "programId", "uri" }) @NotNull String appUri,
			@JsonProperty("name") @NotNull String name,
			@JsonProperty("features") @Nullable List<String> features,
			@JsonProperty("limitableObjects") @Nullable List<String> limitableObjects) {
		super(appUri, name);
		this.features = features == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(features));
		this.limitableObjects = limitableObjects == null ? Collections.emptyList()
				: Collections.unmodifiableList(new ArrayList<>(limitableObjects));
	}

	/** The names of the features a licence may switch on. */
	@NotNull
	public List<String> features() {
		return features;
	}

	/** The names of the objects whose number a licence may limit. */
	@NotNull
	public List<String> limitableObjects() {
		return limitableObjects;
	}
}
