/*
 * Wraps a long object ID as ordered data. Equality, hash and order all use the number, it is shown
 * as plain digits, and its Type stores it as the decimal string that it parses back.
 */
package ln.base_data.identifier;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The id of a stored object.
 */
public final class OID extends AbstractNaturalOrderedData<OID> {

	private static final long serialVersionUID = 1L;

	public static final OID NIL = new OID(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	/**
	 * NIL also holds 0 here, so whether a value is NIL is decided by the inherited isNIL, not by
	 * this field.
	 */
	private final long value;

	private OID(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private OID(long value) {
		this.value = value;
	}

	@NotNull
	public static OID valueOf(long objectID) {
		return new OID(objectID);
	}

	public long longValue() {
		return value;
	}

	public long getObjectID() {
		return value;
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(OID that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		return Long.hashCode(value);
	}

	@Override
	protected int compareToNotNIL(@NotNull OID that) {
		return Long.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// Long.toString adds no grouping, so 1234567 shows as "1234567" in every language.
		return Text.safeValueOf(Long.toString(value));
	}

	/**
	 * Deserializing NIL returns the shared NIL constant, so comparisons with NIL by identity still
	 * hold after a round trip.
	 */
	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<OID> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(50, NIL, ParameterCategory.OTHER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Objekt-ID");
		}

		@Override
		protected String encodeNotNIL(OID data) {
			return Long.toString(data.value);
		}

		@Override
		protected OID decodeNotNIL(String data) {
			return valueOf(Long.parseLong(data));
		}

		/**
		 * Keeps a single Type instance after deserialization.
		 */
		private Object readResolve() {
			return TYPE;
		}
	}
}
