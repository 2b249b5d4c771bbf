/*
 * Groups the small value and key types that the transfer code shares: attribute values over period
 * ranges, hash keys built from dimension, legal entity, element and attribute codes, posting
 * identifiers, and the kinds of value an attribute can hold. AttributeRecord is the main carrier.
 * It can be read from an 11-column row, split into single-period records, or turned into the keys
 * other classes group by. Each overridden equals compares getClass, so a subclass instance never
 * equals a parent instance.
 */
package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.source.api.Date;

public final class FinancialWarehouseTransferContainers {

	/**
	 * Placeholder code; the key constructors use the same "???" literal for a missing legal entity
	 * or attribute code.
	 */
	static final String UNKNOWN = "???";

	/**
	 * Null-safe trim: null stays null instead of throwing.
	 */
	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * Equality and hash use only the attribute code, so two definitions that differ only in type
	 * count as the same. A hash set keeps whichever was added first.
	 */
	static class AttributeDef {
		private final String attributeCode;
		private final ValueType type;

		AttributeDef(String attributeCode, ValueType type) {
			this.attributeCode = attributeCode;
			this.type = type;
		}

		public String getAttributeCode() {
			return this.attributeCode;
		}

		public ValueType getType() {
			return this.type;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			AttributeDef that = (AttributeDef) o;

			if (!this.attributeCode.equals(that.attributeCode)) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			return this.attributeCode.hashCode();
		}
	}

	/**
	 * Adds an attribute code to the element key. A null code becomes "???", so keys built without
	 * an attribute code are equal whenever their element fields match.
	 */
	static class AttributeKey extends ElementKey {
		private final String attributeCode;

		AttributeKey(String dimensionCode, String legalEntityCode, String elementCode, String attributeCode) {
			super(dimensionCode, legalEntityCode, elementCode);
			this.attributeCode = attributeCode == null ? "???" : attributeCode;
		}

		AttributeKey(String dimensionCode) {
			super(dimensionCode);
			this.attributeCode = "???";
		}

		String getAttributeCode3() {
			return this.attributeCode;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			// The parent check compares dimension, legal entity and element code, so all four
			// fields must match.
			if (!super.equals(o)) {
				return false;
			}

			AttributeKey that = (AttributeKey) o;

			return this.attributeCode.equals(that.attributeCode);
		}

		@Override
		public int hashCode() {
			int result = super.hashCode();
			result = 31 * result + this.attributeCode.hashCode();
			return result;
		}
	}

	/**
	 * Holds one attribute value for an element over an inclusive period range of a fiscal year,
	 * together with the value's type.
	 */
	static class AttributeRecord {
		private final String dimensionCode;
		private final String legalEntityCode;
		private final String elementCode;
		private final String attributeCode;
		private final int fiscalYear;
		private final int firstPeriod;
		private final int lastPeriod;
		private final Object value;
		private final ValueType valueType;

		AttributeRecord(String dimensionCode, String legalEntityCode, String elementCode, String attributeCode, int fiscalYear, int firstPeriod, int lastPeriod, ValueType type,
				Object value) {
			this.dimensionCode = dimensionCode;
			this.legalEntityCode = legalEntityCode;
			this.elementCode = elementCode;
			this.attributeCode = attributeCode;
			this.fiscalYear = fiscalYear;
			this.firstPeriod = firstPeriod;
			this.lastPeriod = lastPeriod;
			this.value = value;
			this.valueType = type;
		}

		/**
		 * Reads columns 0 to 10 in fixed order: dimension, legal entity, element, attribute,
		 * fiscal year, first period, last period, then the string, decimal, boolean and date value
		 * columns.
		 */
		AttributeRecord(MutableInputDataRow row) throws SQLException, FinancialWarehouseVerificationException {
			this.dimensionCode = row.getString(0);
			this.legalEntityCode = row.getString(1);
			this.elementCode = trim(row.getString(2));
			this.attributeCode = row.getString(3);
			this.fiscalYear = row.getInt(4);
			this.firstPeriod = row.getInt(5);
			this.lastPeriod = row.getInt(6);

			String stringValue = trim(row.getString(7));
			String decimalValue = row.getString(8);
			String booleanValue = row.getString(9);
			Date dateValue = row.getDate(10);
			// The first non-null value column sets the type, checked in the order string, decimal,
			// boolean, date. A row with both a string and a decimal keeps only the string.
			if (stringValue != null) {
				this.value = stringValue.trim();
				this.valueType = ValueType.STRING;
			} else if (decimalValue != null) {
				// Decimal text is parsed as a double, so non-numeric text throws
				// NumberFormatException.
				this.value = Double.parseDouble(decimalValue);
				this.valueType = ValueType.DOUBLE;
			} else if (booleanValue != null) {
				// Boolean.valueOf yields true only for "true" in any letter case; any other text
				// becomes false.
				this.value = Boolean.valueOf(booleanValue);
				this.valueType = ValueType.BOOLEAN;
			} else if (dateValue != null) {
				this.value = dateValue;
				this.valueType = ValueType.DATE;
			} else if (attributeCode.equals("name")) {
				this.value = "";
				this.valueType = ValueType.STRING;
			} else {
				throw new FinancialWarehouseVerificationException(
						UIText.textDE("Attribut (%1|%2|%3|%4|%5|%6) ohne Wert gefunden!").param("%1", (Data) Text.safeValueOf(this.dimensionCode))
								.param("%2", (Data) Text.safeValueOf(this.legalEntityCode)).param("%3", (Data) Text.safeValueOf(this.elementCode)).param("%4", (Data) Text.safeValueOf(this.attributeCode))
								.param("%5", this.fiscalYear).param("%6", this.firstPeriod).build());
			}
		}

		String getDimensionCode2() {
			return this.dimensionCode;
		}

		String getLegalEntityCode2() {
			return this.legalEntityCode;
		}

		String getElementCode2() {
			return this.elementCode;
		}

		String getAttributeCode2() {
			return this.attributeCode;
		}

		public int getFiscalYear() {
			return this.fiscalYear;
		}

		int getFirstPeriod() {
			return this.firstPeriod;
		}

		int getLastPeriod() {
			return this.lastPeriod;
		}

		Object getValue() {
			return this.value;
		}

		ValueType getValueType() {
			return this.valueType;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			AttributeRecord that = (AttributeRecord) o;

			if (this.fiscalYear != that.fiscalYear) {
				return false;
			}
			if (this.firstPeriod != that.firstPeriod) {
				return false;
			}
			if (this.lastPeriod != that.lastPeriod) {
				return false;
			}
			if (!this.attributeCode.equals(that.attributeCode)) {
				return false;
			}
			if (!this.dimensionCode.equals(that.dimensionCode)) {
				return false;
			}
			if (!this.elementCode.equals(that.elementCode)) {
				return false;
			}
			if (!this.legalEntityCode.equals(that.legalEntityCode)) {
				return false;
			}
			if (this.valueType != that.valueType) {
				return false;
			}
			if (this.value != null ? !this.value.equals(that.value) : that.value != null) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			int result = this.dimensionCode.hashCode();
			result = 31 * result + this.legalEntityCode.hashCode();
			result = 31 * result + this.elementCode.hashCode();
			result = 31 * result + this.attributeCode.hashCode();
			result = 31 * result + this.fiscalYear;
			result = 31 * result + this.firstPeriod;
			result = 31 * result + this.lastPeriod;
			result = 31 * result + (this.value != null ? this.value.hashCode() : 0);
			result = 31 * result + this.valueType.hashCode();
			return result;
		}

		/**
		 * Drops fiscal year and periods, so records with the same codes and value map to one key
		 * across years and ranges.
		 */
		ElementValueKey toElementValueKey() {
			return new ElementValueKey(this.dimensionCode, this.legalEntityCode, this.elementCode, this.attributeCode, this.value);

		}

		/**
		 * Puts the fiscal year in the YearPeriod's first slot and the first period in its second,
		 * so sorting orders by year and then by first period. The last period is not carried over.
		 */
		YearPeriod toYearPeriod() {
			return new YearPeriod(this.fiscalYear, this.firstPeriod);
		}

		/**
		 * Drops periods and value, so all ranges of one attribute within a fiscal year share one
		 * key.
		 */
		ElementAttributeKey toElementAttributeKey() {
			return new ElementAttributeKey(this.dimensionCode, this.legalEntityCode, this.elementCode, this.attributeCode, this.fiscalYear);
		}

		/**
		 * Splits the range into one record per period. Periods 3 to 5 give three records, (3,3),
		 * (4,4) and (5,5). A first period above the last gives an empty list.
		 */
		List<AttributeRecord> expand() {
			List<AttributeRecord> result = new ArrayList<>();
			for (int i = this.firstPeriod; i <= this.lastPeriod; ++i) {
				result.add(new AttributeRecord(this.dimensionCode, this.legalEntityCode, this.elementCode, this.attributeCode, this.fiscalYear, i, i, this.valueType, this.value));
			}
			return result;
		}
	}

	/**
	 * Adds a period type but inherits equals and hashCode. Two duration keys with the same element
	 * fields are therefore equal whatever their period type.
	 */
	static class DurationKey extends ElementKey {

		private final String periodType;

		DurationKey(String dimensionCode, String legalEntityCode, String elementCode, String periodType) {
			super(dimensionCode, legalEntityCode, elementCode);
			this.periodType = periodType;
		}

		/**
		 * The dimension-only form uses the period type "DURATION" and the parent's placeholder
		 * fields.
		 */
		DurationKey(String dimensionCode) {
			super(dimensionCode);
			this.periodType = "DURATION";
		}

		public String getStatisticValuePeriodType() {
			return this.periodType;
		}
	}

	/**
	 * Hash key for one element attribute in one fiscal year. Its fields are package-visible and
	 * not final, so a key must not change while it sits in a hash map.
	 */
	static class ElementAttributeKey {
		String dimensionCode;
		String legalEntityCode;
		String elementCode;
		String attributeCode;
		int fiscalYear;

		/**
		 * The accounting area code is stored as the legal entity code.
		 */
		ElementAttributeKey(String dimensionCode, String accountingAreaCode, String elementCode, String attributeCode, int fiscalYear) {
			this.dimensionCode = dimensionCode;
			this.legalEntityCode = accountingAreaCode;
			this.elementCode = elementCode;
			this.attributeCode = attributeCode;
			this.fiscalYear = fiscalYear;
		}

		public String getDimensionCode() {
			return this.dimensionCode;
		}

		public String getLegalEntityCode() {
			return this.legalEntityCode;
		}

		public String getElementCode() {
			return this.elementCode;
		}

		public String getAttributeCode() {
			return this.attributeCode;
		}

		public int getFiscalYear() {
			return this.fiscalYear;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			ElementAttributeKey that = (ElementAttributeKey) o;

			if (this.fiscalYear != that.fiscalYear) {
				return false;
			}
			if (!this.attributeCode.equals(that.attributeCode)) {
				return false;
			}
			if (!this.dimensionCode.equals(that.dimensionCode)) {
				return false;
			}
			if (!this.elementCode.equals(that.elementCode)) {
				return false;
			}
			if (!this.legalEntityCode.equals(that.legalEntityCode)) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			int result = this.dimensionCode.hashCode();
			result = 31 * result + this.legalEntityCode.hashCode();
			result = 31 * result + this.elementCode.hashCode();
			result = 31 * result + this.attributeCode.hashCode();
			result = 31 * result + this.fiscalYear;
			return result;
		}

		/**
		 * Ignores element code and fiscal year, so it selects every element and year for one legal
		 * entity, dimension and attribute. The argument order starts with the legal entity.
		 */
		public boolean matches(String legalEntityCode, String dimensionCode, String attributeCode) {
			return dimensionCode.equals(this.dimensionCode) && attributeCode.equals(this.attributeCode) && legalEntityCode.equals(this.legalEntityCode);
		}
	}

	/**
	 * Base key of dimension, legal entity and element. A null legal entity becomes "???", while
	 * the element code may stay null.
	 */
	static class ElementKey {
		private final String dimensionCode;
		private final String legalEntityCode;
		private final String elementCode;

		ElementKey(String dimensionCode, String legalEntityCode, String elementCode) {
			this.dimensionCode = dimensionCode;
			this.legalEntityCode = legalEntityCode == null ? "???" : legalEntityCode;
			this.elementCode = elementCode;
		}

		ElementKey(String dimensionCode) {
			this.dimensionCode = dimensionCode;
			this.legalEntityCode = "???";
			this.elementCode = null;
		}

		String getDimensionCode3() {
			return this.dimensionCode;
		}

		String getLegalEntityCode3() {
			return this.legalEntityCode;
		}

		String getElementCode3() {
			return this.elementCode;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			ElementKey that = (ElementKey) o;

			return this.dimensionCode.equals(that.dimensionCode) && this.legalEntityCode.equals(that.legalEntityCode) && Util.equals(this.elementCode, that.elementCode);
		}

		@Override
		public int hashCode() {
			int result = this.dimensionCode.hashCode();
			result = 31 * result + this.legalEntityCode.hashCode();
			// A null element code hashes as 0, so dimension-only keys can be hashed.
			result = 31 * result + (this.elementCode != null ? this.elementCode.hashCode() : 0);
			return result;
		}
	}

	/**
	 * Key that includes the attribute value, so the same attribute with different values gives
	 * different keys.
	 */
	static class ElementValueKey {
		String dimensionCode;
		String legalEntityCode;
		String elementCode;
		String attributeCode;
		Object value;

		ElementValueKey(String dimensionCode, String legalEntityCode, String elementCode, String attributeCode, Object value) {
			this.dimensionCode = dimensionCode;
			this.legalEntityCode = legalEntityCode;
			this.elementCode = elementCode;
			this.attributeCode = attributeCode;
			this.value = value;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			ElementValueKey that = (ElementValueKey) o;

			return this.attributeCode.equals(that.attributeCode) && this.dimensionCode.equals(that.dimensionCode) && this.elementCode.equals(that.elementCode)
					&& this.legalEntityCode.equals(that.legalEntityCode) && Util.equals(this.value, that.value);
		}

		@Override
		public int hashCode() {
			int result = this.dimensionCode.hashCode();
			result = 31 * result + this.legalEntityCode.hashCode();
			result = 31 * result + this.elementCode.hashCode();
			result = 31 * result + this.attributeCode.hashCode();
			result = 31 * result + this.value.hashCode();
			return result;
		}
	}

	static class LastPosting {
		private final double lastPostingId;
		private final String originalLastPostingId;

		LastPosting(double lastPostingId, String originalLastPostingId) {
			this.lastPostingId = lastPostingId;
			this.originalLastPostingId = originalLastPostingId;
		}

		public double getLastFinancialPostingID() {
			return this.lastPostingId;
		}

		public String getOriginalLastFinancialPostingID() {
			return this.originalLastPostingId;
		}
	}

	/**
	 * Element period range without attribute or value. Equality covers all five fields.
	 */
	static class PeriodRange {
		private final String dimensionCode;
		private final String legalEntityCode;
		private final String elementCode;
		private final int firstPeriod;
		private final int lastPeriod;

		PeriodRange(String dimensionCode, String legalEntityCode, String elementCode, int firstPeriod, int lastPeriod) {
			this.dimensionCode = dimensionCode;
			this.legalEntityCode = legalEntityCode;
			this.elementCode = elementCode;
			this.firstPeriod = firstPeriod;
			this.lastPeriod = lastPeriod;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			PeriodRange that = (PeriodRange) o;

			return this.firstPeriod == that.firstPeriod && this.lastPeriod == that.lastPeriod && this.dimensionCode.equals(that.dimensionCode)
					&& this.elementCode.equals(that.elementCode) && this.legalEntityCode.equals(that.legalEntityCode);
		}

		@Override
		public int hashCode() {
			int result = this.dimensionCode.hashCode();
			result = 31 * result + this.legalEntityCode.hashCode();
			result = 31 * result + this.elementCode.hashCode();
			result = 31 * result + this.firstPeriod;
			result = 31 * result + this.lastPeriod;
			return result;
		}
	}

	/**
	 * Public composite key of bundle and posting codes. Its hash is 31 × bundle + posting, so (1,
	 * 2) hashes to 33.
	 */
	public static class PostingKey {
		private final int bundleCode;
		private final int postingCode;

		public PostingKey(int bundleCode, int postingCode) {
			this.bundleCode = bundleCode;
			this.postingCode = postingCode;
		}

		public int getBundleCode() {
			return this.bundleCode;
		}

		public int getPostingCode() {
			return this.postingCode;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			PostingKey that = (PostingKey) o;

			return this.bundleCode == that.bundleCode && this.postingCode == that.postingCode;
		}

		@Override
		public String toString() {
			return "PostingKey{bundleCode=" + this.bundleCode + ", postingCode=" + this.postingCode + "}";
		}

		@Override
		public int hashCode() {
			int result = this.bundleCode;
			result = 31 * result + this.postingCode;
			return result;
		}
	}

	/**
	 * Defines no equals or hashCode, so instances compare by identity.
	 */
	static class PeriodRef {
		private final int period;
		private final int fiscalYear;
		private final String legalEntityCode;

		PeriodRef(int period, int fiscalYear, String legalEntityCode) {
			this.period = period;
			this.fiscalYear = fiscalYear;
			this.legalEntityCode = legalEntityCode;
		}

		public int getPeriod() {
			return this.period;
		}

		public int getFiscalYear() {
			return this.fiscalYear;
		}

		public String getLegalEntityCode() {
			return this.legalEntityCode;
		}

	}

	/**
	 * Combines a posting key with dimension and element codes. Equality needs all three to match.
	 */
	static class PostingRef {
		private final PostingKey postingKey;
		private final String dimensionCode;
		private final String elementCode;

		PostingRef(int bundleCode, int postingCode, String dimensionCode, String elementCode) {
			this.postingKey = new PostingKey(bundleCode, postingCode);
			this.dimensionCode = dimensionCode;
			this.elementCode = elementCode;
		}

		PostingKey getPostingKey() {
			return this.postingKey;
		}

		String getDimensionCode4() {
			return this.dimensionCode;
		}

		String getElementCode4() {
			return this.elementCode;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			PostingRef that = (PostingRef) o;

			return this.dimensionCode.equals(that.dimensionCode) && this.elementCode.equals(that.elementCode) && this.postingKey.equals(that.postingKey);
		}

		@Override
		public int hashCode() {
			int result = this.postingKey.hashCode();
			result = 31 * result + this.dimensionCode.hashCode();
			result = 31 * result + this.elementCode.hashCode();
			return result;
		}
	}

	/**
	 * A pair of ints ordered first slot first. AttributeRecord.toYearPeriod fills it with the
	 * fiscal year and the first period.
	 */
	static class YearPeriod implements Comparable<YearPeriod> {
		private final int firstPeriod;
		private final int lastPeriod;

		YearPeriod(int firstPeriod, int lastPeriod) {
			this.firstPeriod = firstPeriod;
			this.lastPeriod = lastPeriod;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			YearPeriod that = (YearPeriod) o;

			return this.firstPeriod == that.firstPeriod && this.lastPeriod == that.lastPeriod;
		}

		@Override
		public int hashCode() {
			int result = this.firstPeriod;
			result = 31 * result + this.lastPeriod;
			return result;
		}

		/**
		 * Compares with < rather than subtraction, so extreme int values cannot overflow. For
		 * example, (2023, 4) sorts after (2023, 1) and before (2024, 1).
		 */
		@Override
		public int compareTo(YearPeriod o) {
			if (this.firstPeriod == o.firstPeriod) {
				return this.lastPeriod < o.lastPeriod ? -1 : this.lastPeriod == o.lastPeriod ? 0 : 1;
			}
			return this.firstPeriod < o.firstPeriod ? -1 : this.firstPeriod == o.firstPeriod ? 0 : 1;
		}
	}

	/**
	 * The four kinds of attribute value, each with a display label. AttributeRecord takes its type
	 * from whichever value column is filled.
	 */
	enum ValueType {
		STRING("String"), DOUBLE("Double"), BOOLEAN("Boolean"), DATE("Date");

		private final String label;

		ValueType(String label) {
			this.label = label;
		}

		String getLabel() {
			return this.label;
		}
	}
}
