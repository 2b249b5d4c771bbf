package ln.base_data.time.financial;

import ln.base_data.InvalidDataException;
import java.util.Comparator;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.Data;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A posting period of a fiscal year: the months 1 to 12 and the closing periods 13 to 16. Held as year * 100 + period.
 */
public final class PostingPeriod extends AbstractNaturalOrderedData<PostingPeriod> {

	private static final long serialVersionUID = 1L;

	public static final PostingPeriod NIL = new PostingPeriod(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final int value;

	private PostingPeriod(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private PostingPeriod(int value) {
		this.value = value;
	}

	public static final int MAX_PERIOD = 16;

	/**
	 * @throws IllegalArgumentException for a period outside 1 to 16
	 */
	@NotNull
	public static PostingPeriod valueOf(int year, int periodInYear) {
		try {
			return tryValueOf(year, periodInYear);
		} catch (InvalidDataException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Like valueOf, but with a checked exception where there is no such period.
	 *
	 * @throws InvalidDataException for a period outside 1 to 16 or a year outside 1 to 9999
	 */
	@NotNull
	public static PostingPeriod tryValueOf(int year, int periodInYear) throws InvalidDataException {
		if (periodInYear < 1 || periodInYear > MAX_PERIOD || year < 1 || year > 9999) {
			throw new InvalidDataException("no posting period: " + year + "/" + periodInYear);
		}
		return new PostingPeriod(year * 100 + periodInYear);
	}

	/**
	 * Orders by year, then period; NIL first.
	 */
	@NotNull
	public static Comparator<PostingPeriod> getNaturalOrderedComparator() {
		return PostingPeriod::compareTo;
	}

	public int getYear() {
		checkNotNIL();
		return value / 100;
	}

	public int getPeriodInYear() {
		checkNotNIL();
		return value % 100;
	}

	/**
	 * The month of the period; closing periods (13 to 16) belong to December.
	 */
	public int getMonthOfYear() {
		return Math.min(getPeriodInYear(), 12);
	}

	/**
	 * How many periods lie from this period to the other, counting periodsPerYear periods a year
	 * (negative where the other comes first).
	 */
	public int periodsBetween(@NotNull PostingPeriod other, int periodsPerYear) {
		return (other.getYear() - getYear()) * periodsPerYear + other.getPeriodInYear() - getPeriodInYear();
	}

	public boolean isClosingPeriod() {
		return getPeriodInYear() > 12;
	}

	private void checkNotNIL() {
		if (isNIL()) {
			throw new IllegalStateException("NIL is no period");
		}
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(PostingPeriod that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		return value;
	}

	@Override
	protected int compareToNotNIL(@NotNull PostingPeriod that) {
		return Integer.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(String.format("%02d/%d", getPeriodInYear(), getYear()));
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<PostingPeriod> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(120, NIL, ParameterCategory.DATE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Buchungsperiode");
		}

		/** A date is taken as the period of its month; other values as AbstractDataType takes them. */
		@NotNull
		@Override
		public PostingPeriod convert(@NotNull Data data) {
			if (data instanceof Date && !data.isNIL()) {
				return valueOf(((Date) data).getYear(), ((Date) data).getMonthOfYear());
			}
			return super.convert(data);
		}

		@Override
		protected String encodeNotNIL(PostingPeriod data) {
			return Integer.toString(data.value);
		}

		@Override
		protected PostingPeriod decodeNotNIL(String data) {
			return new PostingPeriod(Integer.parseInt(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
