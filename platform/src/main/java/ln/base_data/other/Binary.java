/*
 * Holds a byte array as a data value, compared and hashed by content, with Base64 as its string
 * form. Arrays are copied when valueOf makes a value and when getBytes hands one out, so no caller
 * shares the held array. NIL holds no array, which is why the public accessors check isNIL first.
 */
package ln.base_data.other;

import java.util.Arrays;
import java.util.Base64;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractUnsortableData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A sequence of bytes; its string form is Base64.
 */
public final class Binary extends AbstractUnsortableData<Binary> {

	private static final long serialVersionUID = 1L;

	public static final Binary NIL = new Binary(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final byte[] bytes;

	private Binary(ValueType valueType) {
		super(valueType);
		bytes = null;
	}

	private Binary(byte[] bytes) {
		this.bytes = bytes;
	}

	/** A copy of the bytes as a value; null gives NIL. */
	@NotNull
	public static Binary valueOf(@Nullable byte[] bytes) {
		// Cloning means later writes to the caller's array do not change this value.
		return bytes == null ? NIL : new Binary(bytes.clone());
	}

	/** A copy of the bytes; NIL has none. */
	@NotNull
	public byte[] getBytes() {
		return isNIL() ? new byte[0] : bytes.clone();
	}

	/** The bytes in Base64; "" for NIL. */
	@NotNull
	public String encode() {
		// Uses the standard Base64 alphabet with padding, so bytes 1, 2, 3 encode to "AQID".
		return isNIL() ? "" : Base64.getEncoder().encodeToString(bytes);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Binary that) {
		return Arrays.equals(bytes, that.bytes);
	}

	@Override
	protected int hashCodeNotNIL() {
		return Arrays.hashCode(bytes);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// Shows only the length, such as "3 bytes", not the content.
		return Text.safeValueOf(bytes.length + " bytes");
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Binary> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(132, NIL, ParameterCategory.OTHER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Binärdaten");
		}

		@Override
		protected String encodeNotNIL(Binary data) {
			return data.encode();
		}

		@Override
		protected Binary decodeNotNIL(String data) {
			// The decoder returns a new array, so no copy is needed; invalid Base64 throws
			// IllegalArgumentException.
			return new Binary(Base64.getDecoder().decode(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
