package ln.base_data.time.point;

import java.time.format.TextStyle;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A month of the year (1 = January ... 12 = December) without a year, shown by its name in the
 * language of the format context; with {@link #SHORT_NAME} the short name is shown.
 */
public final class MonthOfYear extends AbstractNaturalOrderedData<MonthOfYear> {

	private static final long serialVersionUID = 1L;

	/** How a month's name is written. */
	public enum NameStyle {
		FULL_NAME, SHORT_NAME
	}

	/** Pass to {@link DataFormatContext#with(NameStyle)} to show the short names ("Jan"). */
	public static final NameStyle SHORT_NAME = NameStyle.SHORT_NAME;

	/** Pass to {@link DataFormatContext#with(NameStyle)} to show the full names ("January"). */
	public static final NameStyle FULL_NAME = NameStyle.FULL_NAME;

	public static final MonthOfYear NIL = new MonthOfYear(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private static final MonthOfYear[] MONTHS = new MonthOfYear[12];

	static {
		for (int i = 0; i < 12; i++) {
			MONTHS[i] = new MonthOfYear(i + 1);
		}
	}

	private final int month;

	private MonthOfYear(ValueType valueType) {
		super(valueType);
		month = 0;
	}

	private MonthOfYear(int month) {
		this.month = month;
	}

	/**
	 * @throws IllegalArgumentException for a month outside 1..12
	 */
	@NotNull
	public static MonthOfYear valueOf(int month) {
		if (month < 1 || month > 12) {
			throw new IllegalArgumentException("no month of the year: " + month);
		}
		return MONTHS[month - 1];
	}

	/** The number of the month, 1 to 12 (0 for NIL). */
	public int getMonth() {
		return month;
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(MonthOfYear that) {
		return month == that.month;
	}

	@Override
	protected int hashCodeNotNIL() {
		return month;
	}

	@Override
	protected int compareToNotNIL(@NotNull MonthOfYear that) {
		return Integer.compare(month, that.month);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		TextStyle style = context.getMonthNameStyle() == NameStyle.SHORT_NAME ? TextStyle.SHORT : TextStyle.FULL;
		return Text.safeValueOf(java.time.Month.of(month).getDisplayName(style, context.getLocale()));
	}

	private Object readResolve() {
		return isNIL() ? NIL : MONTHS[month - 1];
	}

	public static final class Type extends AbstractDataType<MonthOfYear> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(197, NIL, ParameterCategory.DATE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Monat des Jahres");
		}

		@Override
		protected String encodeNotNIL(MonthOfYear data) {
			return Integer.toString(data.month);
		}

		@Override
		protected MonthOfYear decodeNotNIL(String data) {
			return valueOf(Integer.parseInt(data.trim()));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
