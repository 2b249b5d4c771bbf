package com.calnolio.summa.shared.consolidated_statement;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnolio.lisa.util.ValidationUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Pairs a non-empty list of source configurations with one target configuration, serialized as
 * "organisationElements" and "targetConfiguration".
 */
@SuppressWarnings("unused")
public class OrganisationElementConfiguration {

	/**
	 * Creates a new organisation element configuration
	 * @param sourceOrganisationElements List with the source organisation elements
	 * @param targetConfiguration Target configuration
	 */
	@JsonCreator
	public OrganisationElementConfiguration(@JsonProperty(value = "organisationElements") @NotNull List<SourceConfiguration> sourceOrganisationElements,
									  @JsonProperty(value = "targetConfiguration") @NotNull TargetConfiguration targetConfiguration) {
		// An empty source list is rejected as well as a null one. The target is only null-checked
		// here; its own constructor validates its contents.
		ValidationUtil.requireNonEmpty(sourceOrganisationElements, "SourceConfigurations is not allowed to be empty!");
		ValidationUtil.requireNonNull(targetConfiguration, "TargetConfiguration is not allowed to be null!");
		// The list is stored as passed in, so later changes made by the caller through that
		// reference show through the getter.
		this.sourceOrganisationElements = sourceOrganisationElements;
		this.targetConfiguration = targetConfiguration;
	}

	/**
	 * Gets the source configuration
	 * @return The source configuration
	 */
	@JsonProperty("organisationElements")
	@NotNull
	public List<SourceConfiguration> getSourceOrganisationElements() {
		return sourceOrganisationElements;
	}

	/**
	 * Gets the target configuration
	 * @return Target configuration
	 */
	@JsonProperty("targetConfiguration")
	@NotNull
	public TargetConfiguration getTargetConfiguration() {
		return targetConfiguration;
	}

	@NotNull
	private final List<SourceConfiguration> sourceOrganisationElements;

	@NotNull
	private final TargetConfiguration targetConfiguration;

}
