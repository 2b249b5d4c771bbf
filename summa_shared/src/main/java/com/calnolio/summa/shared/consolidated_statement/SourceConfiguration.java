package com.calnolio.summa.shared.consolidated_statement;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnolio.lisa.util.ValidationUtil;

import ln.base_data.Data;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * Defines a source configuration
 */
@SuppressWarnings("unused")
public class SourceConfiguration {

	/**
	 * Creates a new source configuration
	 * @param organisationElement The organisation element to use
	 * @param displayCurrency The display currency to be used
	 */
	public SourceConfiguration(@JsonProperty(value = "organisationElement") @NotNull URIPath organisationElement,
							   @JsonProperty(value = "displayCurrency") @NotNull URIPath displayCurrency) {
		// organisationElement goes through requireNonNil, while displayCurrency only goes through
		// requireNonNull. The two parameters are held to different checks.
		ValidationUtil.requireNonNil((Data) organisationElement, "OrganisationElement is not allowed to be empty!");
		ValidationUtil.requireNonNull(displayCurrency, "DisplayCurrency is not allowed to be null!");
		// Parameter JSON names match the getter annotations ("organisationElement",
		// "displayCurrency"); renaming one side breaks reading back the serialized form.
		this.organisationElement = organisationElement;
		this.displayCurrency = displayCurrency;
	}

	/**
	 * Gets the organisation element
	 * @return The organisation element
	 */
	@JsonProperty("organisationElement")
	@NotNull
	public URIPath getOrganisationElement() {
		return organisationElement;
	}

	/**
	 * Gets the display currency
	 * @return The display currency
	 */
	@JsonProperty("displayCurrency")
	@NotNull
	public URIPath getDisplayCurrency() {
		return displayCurrency;
	}

	@NotNull
	private final URIPath organisationElement;
	@NotNull
	private final URIPath displayCurrency;

}
