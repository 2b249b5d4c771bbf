/*
 * Models a type with exactly one value, the shared NIL instance. Every conversion and every
 * decoding yields NIL, and encoding writes an empty string. The readResolve methods on the value
 * and on its nested Type hand back the static singletons after deserialization, so identity
 * comparisons keep working.
 */
package ln.base_data.other;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractUnsortableData;
import ln.base_data.Data;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a value whose type isn't known yet; its only value is NIL, and it takes any value as
 * NIL.
 */
public final class Unknown extends AbstractUnsortableData<Unknown> {

	private static final long serialVersionUID = 1L;

	public static final Unknown NIL = new Unknown();
	public static final Type TYPE = new Type();

	private Unknown() {
		super(NIL_INSTANCE);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Unknown that) {
		// Every value equals every other, which matches the constant hash of zero.
		return true;
	}

	@Override
	protected int hashCodeNotNIL() {
		return 0;
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.NIL;
	}

	/**
	 * Deserialization would otherwise create a second instance; returning NIL keeps it the only
	 * one.
	 */
	private Object readResolve() {
		return NIL;
	}

	public static final class Type extends AbstractDataType<Unknown> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(0, NIL, ParameterCategory.NONE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Unbekannt");
		}

		@NotNull
		@Override
		public Unknown convert(@NotNull Data data) {
			// Whatever the input is, the result is NIL, and nothing of the source value is kept.
			return NIL;
		}

		@Override
		protected String encodeNotNIL(Unknown data) {
			return "";
		}

		@Override
		protected Unknown decodeNotNIL(String data) {
			return NIL;
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
