/*
 * Immutable set of three flags that tell an entry update whether to check time level changes,
 * valuation level changes and audit trails authorization. Two shared presets (all on and all off)
 * are provided, along with a merge that combines two settings. Instances compare by flag values,
 * so any instance with the same flags equals a preset.
 */
package com.calnolio.summa.database.model.businessevent;

import org.jetbrains.annotations.Nullable;

public final class EntryUpdateValidatorProperties {
	
	/**
	 * All three flags on; merge returns an argument equal to this preset as it is.
	 */
	private static final EntryUpdateValidatorProperties allValidator;
	private static final EntryUpdateValidatorProperties emptyValidator;
	
	static {
		allValidator = new EntryUpdateValidatorPropertiesBuilder()
				.setValidateTimeLevel(true)
				.setValidateValuationLevel(true)
				.setCheckAuditTrailsAuthorization(true)
				.build();
		
		emptyValidator = new EntryUpdateValidatorPropertiesBuilder()
				.setValidateTimeLevel(false)
				.setValidateValuationLevel(false)
				.setCheckAuditTrailsAuthorization(false)
				.build();
	}
	
	public static EntryUpdateValidatorProperties getAllValidator() {
		return allValidator;
	}

	public static EntryUpdateValidatorProperties getEmptyValidator() {
		return emptyValidator;
	}

	/**
	 * Combines two settings so that a check is on if either side asks for it. An argument equal to
	 * allValidator wins at once, a null side yields the other side, and two nulls yield null.
	 * Otherwise each flag is ORed: for example, (true, false, false) with (false, false, true)
	 * gives a new (true, false, true), and a new instance is built even when the result equals a
	 * preset.
	 */
	public static EntryUpdateValidatorProperties merge(@Nullable EntryUpdateValidatorProperties first, @Nullable EntryUpdateValidatorProperties second) {
		if (first != null && first.equals(allValidator)) {
			return first;
		} else if (second != null && second.equals(allValidator)) {
			return second;
		} else if (first == null) {
			return second;
		} else if (second == null) {
			return first;
		} else {
			return new EntryUpdateValidatorPropertiesBuilder()
					.setValidateTimeLevel(first.validateTimeLevel || second.validateTimeLevel)
					.setValidateValuationLevel(first.validateValuationLevel || second.validateValuationLevel)
					.setCheckAuditTrailsAuthorization(first.checkAuditTrailsAuthorization || second.checkAuditTrailsAuthorization)
					.build();
		}
	}
	
	/**
	 * Determines whether it should be checked for modifications of the time level
	 */
	private final boolean validateTimeLevel;
	
	/**
	 * Determines whether it should be checked for modifications of the valuation level
	 */
	private final boolean validateValuationLevel;
	
	/**
	 * Determines whether the audit trails authorization should be checked
	 */
	private final boolean checkAuditTrailsAuthorization;

	/**
	 * Takes the flags in the same order that the builder passes them.
	 */
	public EntryUpdateValidatorProperties(boolean validateTimeLevel, boolean validateValuationLevel, boolean checkAuditTrailsAuthorization) {
		this.validateTimeLevel = validateTimeLevel;
		this.validateValuationLevel = validateValuationLevel;
		this.checkAuditTrailsAuthorization = checkAuditTrailsAuthorization;
	}

	public boolean isValidateTimeLevel() {
		return validateTimeLevel;
	}

	public boolean isValidateValuationLevel() {
		return validateValuationLevel;
	}

	public boolean isCheckAuditTrailsAuthorization() {
		return checkAuditTrailsAuthorization;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		EntryUpdateValidatorProperties that = (EntryUpdateValidatorProperties) o;

		if (checkAuditTrailsAuthorization != that.checkAuditTrailsAuthorization) return false;
		if (validateTimeLevel != that.validateTimeLevel) return false;
		if (validateValuationLevel != that.validateValuationLevel) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: combines the same three flags, each counted as 0 or 1.
		int result = (validateTimeLevel ? 1 : 0);
		result = 31 * result + (validateValuationLevel ? 1 : 0);
		result = 31 * result + (checkAuditTrailsAuthorization ? 1 : 0);
		return result;
	}

	/**
	 * Fluent builder; any flag that is not set stays false, the Java default for boolean fields.
	 */
	public static class EntryUpdateValidatorPropertiesBuilder {
		
		private boolean validateTimeLevel;
		private boolean validateValuationLevel;
		private boolean checkAuditTrailsAuthorization;
		
		public EntryUpdateValidatorPropertiesBuilder setValidateTimeLevel(boolean validateTimeLevel) {
			this.validateTimeLevel = validateTimeLevel;
			return this;
		}
		
		public EntryUpdateValidatorPropertiesBuilder setValidateValuationLevel(boolean validateValuationLevel) {
			this.validateValuationLevel = validateValuationLevel;
			return this;
		}
		
		public EntryUpdateValidatorPropertiesBuilder setCheckAuditTrailsAuthorization(boolean checkAuditTrailsAuthorization) {
			this.checkAuditTrailsAuthorization = checkAuditTrailsAuthorization;
			return this;
		}
		
		public EntryUpdateValidatorProperties build() {
			return new EntryUpdateValidatorProperties(validateTimeLevel, validateValuationLevel, checkAuditTrailsAuthorization);
		}
	}
}
