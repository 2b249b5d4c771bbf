/*
 * Immutable set of display options for numbers and periods: a scale (ViewType), a count of decimal
 * digits (DecimalDigitType), and five flags for absolute and relative differences, quarter and
 * year subtotals, and a grand total. Instances come from create, createDefault,
 * createByURLParameters or createByPersistent, and each of these goes through the private
 * constructor. There are two text forms. toPersistent writes a prefixed, pipe-separated string
 * that createByPersistent reads back. toURLString writes the mnemonic, the digit count and a flag
 * bitmask, which createByURLParameters reads back when those three parts are passed separately.
 */
package com.calnolio.summa.shared.viewconfig;

import java.util.StringTokenizer;

public class DigitAndPeriodViewConfig {

	/**
	 * No separator follows this prefix in toPersistent; the view type mnemonic is appended
	 * straight after it.
	 */
	private static final String PERSISTENT_PREFIX = "FinancialViewAppFrameViewConfig_V1";
	private static final String SEPARATOR = "|";

	private final ViewType viewType;
	private final DecimalDigitType decimalDigitType;
	private final boolean diffAbs;
	private final boolean diffRel;
	private final boolean subtotalAfterQuarter;
	private final boolean subtotalAfterYear;
	private final boolean totalAfterAll;

	public enum ViewType {

		DEFAULT("D", 0),

		IN_THOUSAND("T", 3),

		IN_MILLION("M", 6);

		/**
		 * Short code written to the persistent and URL forms and matched by createByMnomic.
		 */
		private String mnemonic;
		/**
		 * Holds 0, 3 and 6 for DEFAULT, IN_THOUSAND and IN_MILLION; this class only stores and
		 * returns it.
		 */
		private int potence;

		ViewType(final String mnemonic, final int potence) {
			this.mnemonic = mnemonic;
			this.potence = potence;
		}

		public String getMnemonic() {
			return mnemonic;
		}

		public int getPotence() {
			return potence;
		}

		public static ViewType createByMnomic(final String mnemonic) {
			// Linear search over the three constants; a null or unknown mnemonic such as "X"
			// matches none and throws IllegalArgumentException.
			for (final ViewType type : ViewType.values()) {
				if (type.getMnemonic().equals(mnemonic)) {
					return type;
				}
			}

			throw new IllegalArgumentException("unknown mnemonic: " + mnemonic);
		}
	}

	public enum DecimalDigitType {

		WITHOUT(0),

		ONE(1),

		/**
		 * Standard decimal digit type
		 */
		TWO(2),

		THREE(3);

		private final int decimalDigits;

		DecimalDigitType(final int decimalDigits) {
			this.decimalDigits = decimalDigits;
		}

		public int getDecimalDigits() {
			return decimalDigits;
		}

		public static DecimalDigitType createByDecimalDigits(final int decimalDigits) {

			// Finds the constant with this digit count, so 2 gives TWO; any value outside 0 to 3
			// throws IllegalArgumentException.
			for (final DecimalDigitType type : DecimalDigitType.values()) {
				if (type.getDecimalDigits() == decimalDigits) {
					return type;
				}
			}

			throw new IllegalArgumentException("unknown decimalDigits: " + decimalDigits);
		}
	}

	public static DigitAndPeriodViewConfig create(
			final ViewType viewType,
			final DecimalDigitType decimalDigitType,
			final boolean diffAbs,
			final boolean diffRel,
			final boolean subtotalAfterQuarter,
			final boolean subtotalAfterYear,
			final boolean totalAfterAll) {


		return new DigitAndPeriodViewConfig(viewType, decimalDigitType, diffAbs, diffRel, subtotalAfterQuarter, subtotalAfterYear, totalAfterAll);
	}

	public static DigitAndPeriodViewConfig createByURLParameters(final String viewType, final String decimalDigitType, final String flags) {
		final ViewType viewTypeImpl = ViewType.createByMnomic(viewType);
		// Integer.valueOf throws NumberFormatException for text that is not a whole number, before
		// any config is built.
		final DecimalDigitType decimalDigitTypeImpl = DecimalDigitType.createByDecimalDigits(Integer.valueOf(decimalDigitType));
		final int flagsImpl = Integer.valueOf(flags);

		// Each flag is one bit of flagsImpl: 1 diffAbs, 2 diffRel, 4 quarter subtotal, 8 year
		// subtotal, 16 total. For example "5" (4+1) sets diffAbs and subtotalAfterQuarter, and
		// bits above 16 are ignored.
		return new DigitAndPeriodViewConfig(
				viewTypeImpl,
				decimalDigitTypeImpl,
				(flagsImpl & 1) > 0,
				(flagsImpl & 2) > 0,
		        (flagsImpl & 4) > 0,
		        (flagsImpl & 8) > 0,
		        (flagsImpl & 16) > 0);
	}

	public static DigitAndPeriodViewConfig createByPersistent(final String persistent) {

		try {
			// A null argument fails here with NullPointerException; a wrong prefix gives
			// IllegalArgumentException.
			if (!persistent.startsWith(PERSISTENT_PREFIX)) {
				throw new IllegalArgumentException("Could not parse: " + persistent);
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		}
		// Cutting the prefix by its length leaves e.g. "D|2|false|false|false|false|false".
		// StringTokenizer skips empty tokens, fields are read in the order toPersistent wrote
		// them, and a string with too few fields throws NoSuchElementException.
		final StringTokenizer tokenizer = new StringTokenizer(persistent.substring(PERSISTENT_PREFIX.length()), SEPARATOR);

		final ViewType viewType = ViewType.createByMnomic(tokenizer.nextToken());
		final DecimalDigitType decimalDigitType = DecimalDigitType.createByDecimalDigits(Integer.valueOf(tokenizer.nextToken()));
		// Boolean.valueOf yields true only for the text true in any letter case, so any other
		// token reads as false.
		final boolean diffAbs = Boolean.valueOf(tokenizer.nextToken());
		final boolean diffRel = Boolean.valueOf(tokenizer.nextToken());
		final boolean subtotalAfterQuarter = Boolean.valueOf(tokenizer.nextToken());
		final boolean subtotalAfterYear = Boolean.valueOf(tokenizer.nextToken());
		final boolean totalAfterAll = Boolean.valueOf(tokenizer.nextToken());


		return new DigitAndPeriodViewConfig(viewType, decimalDigitType, diffAbs, diffRel, subtotalAfterQuarter, subtotalAfterYear, totalAfterAll);
	}

	public static DigitAndPeriodViewConfig createDefault() {

		// No scaling, two decimal digits and every flag off.
		return new DigitAndPeriodViewConfig(ViewType.DEFAULT, DecimalDigitType.TWO, false, false, false, false, false);
	}

	private DigitAndPeriodViewConfig(
			final ViewType viewType,
			final DecimalDigitType decimalDigitType,
			final boolean diffAbs,
			final boolean diffRel,
			final boolean subtotalAfterQuarter,
			final boolean subtotalAfterYear,
			final boolean totalAfterAll) {

		this.viewType = viewType;
		this.decimalDigitType = decimalDigitType;
		this.diffAbs = diffAbs;
		this.diffRel = diffRel;
		this.subtotalAfterQuarter = subtotalAfterQuarter;
		this.subtotalAfterYear = subtotalAfterYear;
		this.totalAfterAll = totalAfterAll;
	}

	public ViewType getViewType() {
		return viewType;
	}

	public DecimalDigitType getDecimalDigitType() {
		return decimalDigitType;
	}

	public boolean isDiffAbs() {
		return diffAbs;
	}

	public boolean isDiffRel() {
		return diffRel;
	}

	public boolean isSubtotalAfterQuarter() {
		return subtotalAfterQuarter;
	}

	public boolean isSubtotalAfterYear() {
		return subtotalAfterYear;
	}

	public boolean isTotalAfterAll() {
		return totalAfterAll;
	}

	public String toPersistent() {

		final StringBuilder resultBuilder = new StringBuilder();

		resultBuilder.append(PERSISTENT_PREFIX);
		// The mnemonic follows the prefix directly, which matches createByPersistent cutting the
		// prefix off by its length.
		resultBuilder.append(getViewType().getMnemonic());
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(getDecimalDigitType().getDecimalDigits());
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(isDiffAbs());
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(isDiffRel());
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(isSubtotalAfterQuarter());
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(isSubtotalAfterYear());
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(isTotalAfterAll());


		return resultBuilder.toString();
	}

	public String toURLString(final String separator) {

		// With separator "/", IN_THOUSAND, TWO, and diffRel plus subtotalAfterYear set, this gives
		// T/2/10 (2+8).
		return getViewType().getMnemonic() + separator + getDecimalDigitType().getDecimalDigits() + separator + encodeFlags();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		// instanceof lets subclass instances compare equal when all seven values match.
		if (!(o instanceof DigitAndPeriodViewConfig))
			return false;

		final DigitAndPeriodViewConfig that = (DigitAndPeriodViewConfig) o;

		if (diffAbs != that.diffAbs)
			return false;
		if (diffRel != that.diffRel)
			return false;
		if (subtotalAfterQuarter != that.subtotalAfterQuarter)
			return false;
		if (subtotalAfterYear != that.subtotalAfterYear)
			return false;
		if (totalAfterAll != that.totalAfterAll)
			return false;
		if (decimalDigitType != that.decimalDigitType)
			return false;
		if (viewType != that.viewType)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// viewType and decimalDigitType are dereferenced here, so both must be non-null.
		int result = viewType.hashCode();
		result = 31 * result + decimalDigitType.hashCode();
		result = 31 * result + (diffAbs ? 1 : 0);
		result = 31 * result + (diffRel ? 1 : 0);
		result = 31 * result + (subtotalAfterQuarter ? 1 : 0);
		result = 31 * result + (subtotalAfterYear ? 1 : 0);
		result = 31 * result + (totalAfterAll ? 1 : 0);
		return result;
	}

	private int encodeFlags() {

		// Inverse of the bit decoding in createByURLParameters: diffAbs and totalAfterAll set give
		// 1|16 = 17.
		int flags = 0;
		if (isDiffAbs()) {
			flags = flags | 1;
		}
		if (isDiffRel()) {
			flags = flags | 2;
		}
		if (isSubtotalAfterQuarter()) {
			flags = flags | 4;
		}
		if (isSubtotalAfterYear()) {
			flags = flags | 8;
		}
		if (isTotalAfterAll()) {
			flags = flags | 16;
		}

		return flags;
	}
}
