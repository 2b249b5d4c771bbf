package com.calnolio.lisa.time;

import org.jetbrains.annotations.NotNull;

/**
 * A month given by its distance in months from the reference month (0 is the same month).
 */
public class RelativeMonth extends RelativeDate {

	private static final long serialVersionUID = 1L;

	static final String PERSISTENT_PREFIX = "RM:";

	private final int offsetMonthes;

	public RelativeMonth(int offsetMonthes) {
		this.offsetMonthes = offsetMonthes;
	}

	/**
	 * @param offsetMonthes the offset as a number, e.g. "-2", or in its persistent form (see makePersistent), e.g. "RM:-2"
	 * @throws NumberFormatException if it is neither
	 */
	public RelativeMonth(@NotNull String offsetMonthes) {
		this(Integer.parseInt(offsetMonthes.trim().startsWith(PERSISTENT_PREFIX) ? offsetMonthes.trim().substring(PERSISTENT_PREFIX.length())
				: offsetMonthes.trim()));
	}

	@Override
	public int getOffsetMonthes() {
		return offsetMonthes;
	}

	@NotNull
	@Override
	public Day calcRelativeDay(@NotNull Day reference, @NotNull DeviantYear deviantYear) {
		return sameDayIn(reference, reference.toMonth().createMonth(offsetMonthes));
	}

	@NotNull
	@Override
	public String makePersistent() {
		return PERSISTENT_PREFIX + offsetMonthes;
	}

	@NotNull
	@Override
	public String toDisplayFormat() {
		return describe();
	}

	/** The same text as toDisplayFormat; subclasses may show their toString as their display format. */
	@Override
	public String toString() {
		return describe();
	}

	@NotNull
	private String describe() {
		if (offsetMonthes == 0) {
			return "im selben Monat";
		}
		int n = Math.abs(offsetMonthes);
		return n + (n == 1 ? " Monat" : " Monate") + (offsetMonthes > 0 ? " später" : " früher");
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((RelativeMonth) o).offsetMonthes == offsetMonthes;
	}

	@Override
	public int hashCode() {
		return offsetMonthes;
	}
}
