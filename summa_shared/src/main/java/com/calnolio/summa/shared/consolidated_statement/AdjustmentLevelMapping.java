package com.calnolio.summa.shared.consolidated_statement;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnolio.lisa.util.ValidationUtil;

import ln.base_data.Data;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * Defines mappings for adjustment levels from source to destination system
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AdjustmentLevelMapping {

	/**
	 * Creates a new adjustment level mapping
	 * @param sourceAdjustmentLevel The source adjustmentlevel
	 * @param targetAdjustmentLevel The target adjustmentlevel
	 */
	@JsonCreator
	public AdjustmentLevelMapping(@JsonProperty(value = "sourceAdjustmentLevel") @NotNull URIPath sourceAdjustmentLevel,
								  @JsonProperty(value = "targetAdjustmentLevel") @NotNull URIPath targetAdjustmentLevel) {
		// Both paths are checked before either field is assigned, so a mapping never holds an
		// empty source or target level.
		ValidationUtil.requireNonNil((Data) sourceAdjustmentLevel, "SourceAdjustmentLevel is not allowed to be empty!");
		ValidationUtil.requireNonNil((Data) targetAdjustmentLevel, "TargetAdjustmentLevel is not allowed to be empty!");
		// The fields are final and set only here. The JSON names on the parameters match those on
		// the getters, so a serialized mapping can be read back through this constructor.
		this.sourceAdjustmentLevel = sourceAdjustmentLevel;
		this.targetAdjustmentLevel = targetAdjustmentLevel;
	}

	/**
	 * Gets the source adjustment level from source system
	 * @return Source adjustment level
	 */
	@JsonProperty("sourceAdjustmentLevel")
	@NotNull
	public URIPath getSourceAdjustmentLevel() {
		return sourceAdjustmentLevel;
	}

	/**
	 * Gets the target adjustment level from the destination system
	 * @return Target adjustment level
	 */
	@JsonProperty("targetAdjustmentLevel")
	@NotNull
	public URIPath getTargetAdjustmentLevel() {
		return targetAdjustmentLevel;
	}

	@NotNull
	private final URIPath sourceAdjustmentLevel;
	@NotNull
	private final URIPath targetAdjustmentLevel;

}
