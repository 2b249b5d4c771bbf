/*
 * Key made of a value source and its additional data map, either of which may be null. Equality
 * and hash code both use these two parts, so keys built from equal parts match in hash-based maps
 * and sets. Two keys whose parts are both null are equal.
 */
package com.calnolio.summa.database.accountvalue.database;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Key of the values of one update entry: the value source (null for sourceless values) and its
 * additional data map.
 */
final class EnhancedValueKey {

	@Nullable
	private final ValueSource valueSource;
	@Nullable
	private final AdditionalValueSourceDataMap additionalValueSourceDataMap;

	EnhancedValueKey(@Nullable ValueSource valueSource, @Nullable AdditionalValueSourceDataMap additionalValueSourceDataMap) {
		this.valueSource = valueSource;
		this.additionalValueSourceDataMap = additionalValueSourceDataMap;
	}

	@Nullable
	public ValueSource getValueSource() {
		return valueSource;
	}

	@Nullable
	public AdditionalValueSourceDataMap getAdditionalValueSourceDataMap() {
		return additionalValueSourceDataMap;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The class is final, so comparing getClass() gives the same result as an instanceof
		// check.
		if (o == null || getClass() != o.getClass())
			return false;
		EnhancedValueKey that = (EnhancedValueKey) o;
		// Objects.equals treats two nulls as equal, so all sourceless keys without a data map fall
		// into one entry.
		return Objects.equals(valueSource, that.valueSource)
				&& Objects.equals(additionalValueSourceDataMap, that.additionalValueSourceDataMap);
	}

	@Override
	public int hashCode() {
		return Objects.hash(valueSource, additionalValueSourceDataMap);
	}

	@Override
	public String toString() {
		return "EnhancedValueKey[" + valueSource + ", " + additionalValueSourceDataMap + "]";
	}
}
