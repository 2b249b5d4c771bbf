/*
 * Identifies a row's display format by an int id; values are compared and hashed by that id and
 * are shown or stored as its decimal digits. Id 0 maps to NIL, so NIL and 0 are the same value
 * wherever a factory or decoding is used. Unlike the number types, it defines no ordering
 * comparison.
 */
package ln.base_data.other;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractUnsortableData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a table row is shown (font and colour), known by its id.
 */
public final class RowFormat extends AbstractUnsortableData<RowFormat> {

	private static final long serialVersionUID = 1L;

	public static final RowFormat NIL = new RowFormat(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final int value;

	private RowFormat(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private RowFormat(int value) {
		this.value = value;
	}

	/**
	 * Named constants are separate instances, so valueOf(1) returns a new instance that equals
	 * FORMAT_CONTENT_BLACK but is not identical to it.
	 */
	public static final RowFormat FORMAT_CONTENT_BLACK = new RowFormat(1);
	public static final RowFormat FORMAT_CONTENT_BLUE = new RowFormat(2);
	public static final RowFormat FORMAT_FOLDER_4_STANDARD = new RowFormat(4);
	public static final RowFormat FORMAT_FOLDER_4_STANDARD_BOLD = new RowFormat(5);
	public static final RowFormat FORMAT_FOLDER_7_LIGHT_BLUE = new RowFormat(7);

	/**
	 * 0 gives NIL.
	 */
	@NotNull
	public static RowFormat valueOf(int id) {
		// Any non-zero id is accepted, including negatives and ids without a named constant.
		return id == 0 ? NIL : new RowFormat(id);
	}

	/**
	 * Like valueOf, but null for null.
	 */
	@Nullable
	public static RowFormat tryValueOf(@Nullable Integer id) {
		// Null gives null, not NIL, while 0 still gives NIL.
		return id == null ? null : valueOf(id.intValue());
	}

	public int getRowFormatID() {
		return value;
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(RowFormat that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		return value;
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// Shows the raw id, such as "5", not a description.
		return Text.safeValueOf(Integer.toString(value));
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<RowFormat> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(32, NIL, ParameterCategory.OTHER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Zeilenformat");
		}

		@Override
		protected String encodeNotNIL(RowFormat data) {
			return Integer.toString(data.value);
		}

		@Override
		protected RowFormat decodeNotNIL(String data) {
			// Goes through valueOf, so "0" decodes to NIL; non-numeric text throws
			// NumberFormatException.
			return valueOf(Integer.parseInt(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
