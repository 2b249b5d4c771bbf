/*
 * Wraps a java.util.UUID as a data value with a NIL form, ordering and text formatting, plus a
 * data type that stores it as the standard UUID text.
 */
package ln.base_data.other;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A UUID value.
 */
public final class UUID extends AbstractNaturalOrderedData<UUID> {

	private static final long serialVersionUID = 1L;

	/**
	 * NIL is created before TYPE because the Type constructor passes NIL on.
	 */
	public static final UUID NIL = new UUID(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final java.util.UUID value;

	private UUID(ValueType valueType) {
		super(valueType);
		value = null;
	}

	private UUID(java.util.UUID value) {
		this.value = value;
	}

	@NotNull
	public static UUID valueOf(@NotNull java.util.UUID value) {
		return new UUID(value);
	}

	/**
	 * @throws IllegalArgumentException if the text isn't a UUID; null and "" give NIL
	 */
	@NotNull
	public static UUID fromString(@Nullable String text) {
		// null and "" give NIL; any other text goes to java.util.UUID.fromString, which throws
		// IllegalArgumentException on malformed input.
		return text == null || text.isEmpty() ? NIL : new UUID(java.util.UUID.fromString(text));
	}

	@NotNull
	public static UUID randomUUID() {
		return new UUID(java.util.UUID.randomUUID());
	}

	@NotNull
	public java.util.UUID toJavaUUID() {
		if (isNIL()) {
			// NIL holds no value, so this throws instead of returning null.
			throw new IllegalStateException("NIL has no UUID");
		}
		return value;
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(UUID that) {
		return value.equals(that.value);
	}

	@Override
	protected int hashCodeNotNIL() {
		return value.hashCode();
	}

	@Override
	protected int compareToNotNIL(@NotNull UUID that) {
		// java.util.UUID compares its two halves as signed longs, so this order can differ from
		// the order of the text forms.
		return value.compareTo(that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(value.toString());
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<UUID> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(31, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("UUID");
		}

		@Override
		protected String encodeNotNIL(UUID data) {
			return data.value.toString();
		}

		@Override
		protected UUID decodeNotNIL(String data) {
			// Goes through fromString, so it reverses encodeNotNIL.
			return fromString(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
