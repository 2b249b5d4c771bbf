/*
 * Wraps any name value in one data type, so names of different kinds can be stored and encoded
 * alike. valueOf collapses null and NIL names to NIL and never nests an AnyName. The wrapped name
 * answers formatting, equality and the global name, and the nested Type writes the wrapped name's
 * type id in front of its encoded form.
 */
package ln.base_data.i18n;

import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractUnsortableData;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A name of any kind (a plain, translatable or attributed name) as one value.
 */
public final class AnyName extends AbstractUnsortableData<AnyName> implements NameData<AnyName> {

	private static final long serialVersionUID = 1L;

	public static final AnyName NIL = new AnyName(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final NameData<?> name;

	private AnyName(ValueType valueType) {
		super(valueType);
		// Only NIL has a null name; getName maps it to Name.NIL, and the NotNIL methods rely on a
		// non-null name.
		name = null;
	}

	private AnyName(NameData<?> name) {
		this.name = name;
	}

	/** The name as AnyName; null or a NIL name give NIL. */
	@NotNull
	public static AnyName valueOf(@Nullable NameData<?> name) {
		if (name == null || name.isNIL()) {
			return NIL;
		}
		// Returning an AnyName argument as it is keeps wrappers one level deep.
		return name instanceof AnyName ? (AnyName) name : new AnyName(name);
	}

	/** The wrapped name; NIL wraps Name.NIL. */
	@NotNull
	public NameData<?> getName() {
		return isNIL() ? Name.NIL : name;
	}

	@NotNull
	@Override
	public Name getGlobalName() {
		return getName().getGlobalName();
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(AnyName that) {
		return name.equals(that.name);
	}

	@Override
	protected int hashCodeNotNIL() {
		return name.hashCode();
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return name.format(context);
	}

	private Object readResolve() {
		// Maps a deserialized NIL back to the NIL constant so identity checks against NIL still
		// hold.
		return isNIL() ? NIL : this;
	}

	/** The string form is the id of the wrapped name's type, ':' and the wrapped name's string form. */
	public static final class Type extends AbstractDataType<AnyName> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(133, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Name");
		}

		@Override
		@SuppressWarnings({"unchecked", "rawtypes"})
		protected String encodeNotNIL(AnyName data) {
			DataType type = data.name.getDataType();
			// Example: a name whose type has id 7 and encodes as abc becomes 7:abc. Raw types let
			// the wildcard type accept the name for encoding.
			return type.getID() + ":" + type.encode(data.name);
		}

		@Override
		protected AnyName decodeNotNIL(String data) throws ln.base_encode.DecodingException {
			// Splits at the first colon, so the encoded name may itself contain colons; a
			// non-numeric prefix makes parseInt throw NumberFormatException.
			int colon = data.indexOf(':');
			if (colon < 0) {
				throw new IllegalArgumentException("not an AnyName: " + data);
			}
			DataType<?> type = DataType.forID(Integer.parseInt(data.substring(0, colon)));
			if (type == null) {
				throw new IllegalArgumentException("unknown data type in " + data);
			}
			Object name = type.decode(data.substring(colon + 1));
			if (!(name instanceof NameData)) {
				throw new IllegalArgumentException("not a name: " + data);
			}
			// A decoded NIL name comes back as NIL through valueOf.
			return valueOf((NameData<?>) name);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
