/*
 * Wraps a signed count of days as an ordered, formattable and encodable data value with a NIL
 * instance; Date uses its length to move a day forward or back.
 */
package ln.base_data.time.period;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A number of days.
 */
public final class Days extends AbstractNaturalOrderedData<Days> {

	private static final long serialVersionUID = 1L;

	public static final Days NIL = new Days(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	/**
	 * Stays 0 in NIL, and getPeriodLength returns it without a NIL check, so NIL reads as zero
	 * days.
	 */
	private final int value;

	private Days(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private Days(int value) {
		this.value = value;
	}

	@NotNull
	public static Days valueOf(int days) {
		// Takes any int, zero and negative included, and makes a new object on each call.
		return new Days(days);
	}

	public int getPeriodLength() {
		return value;
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Days that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		return value;
	}

	@Override
	protected int compareToNotNIL(@NotNull Days that) {
		return Integer.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// Always writes the German word after the number, whatever the context's locale, e.g. 3
		// gives "3 Tage".
		return Text.safeValueOf(value + " Tage");
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Days> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(110, NIL, ParameterCategory.OTHER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Tage");
		}

		@Override
		protected String encodeNotNIL(Days data) {
			return Integer.toString(data.value);
		}

		@Override
		protected Days decodeNotNIL(String data) {
			// Integer.parseInt throws NumberFormatException for text that is no decimal int or
			// lies outside the int range, a leading blank included.
			return valueOf(Integer.parseInt(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
