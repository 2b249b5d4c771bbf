/*
 * Holds a base DataType and an optional DataConstraint as a storable value with its own nested
 * Type. accept is the way in for incoming values: it converts them to the base type and then
 * checks the constraint. The nested Type encodes the pair as text, and only VarChar constraints
 * can be written. Methods that need the base type throw on the NIL instance, which has neither
 * field set.
 */
package ln.base_data.other;

import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractUnsortableData;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;
import ln.base_data.constraints.DataConstraint;
import ln.base_data.constraints.VarCharDataConstraint;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data type chosen by the user (e.g. for a table column): a base type, optionally with a
 * constraint that every value must keep.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class UserDefinedDataType<T extends Data> extends AbstractUnsortableData<UserDefinedDataType> {

	private static final long serialVersionUID = 1L;

	public static final UserDefinedDataType NIL = new UserDefinedDataType(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final DataType<T> baseDataType;
	private final DataConstraint<T> constraint;

	// Used only for NIL. Both fields stay null, so getBaseDataType, NIL() and accept reject it
	// through checkNotNIL.
	private UserDefinedDataType(ValueType valueType) {
		super(valueType);
		baseDataType = null;
		constraint = null;
	}

	private UserDefinedDataType(@NotNull DataType<T> baseDataType, @Nullable DataConstraint<T> constraint) {
		this.baseDataType = baseDataType;
		this.constraint = constraint;
	}

	@NotNull
	public static <T extends Data> UserDefinedDataType<T> valueOf(@NotNull DataType<T> baseDataType) {
		return new UserDefinedDataType<>(baseDataType, null);
	}

	@NotNull
	public static <T extends Data> UserDefinedDataType<T> valueOf(@NotNull DataType<T> baseDataType, @Nullable DataConstraint<T> constraint) {
		return new UserDefinedDataType<>(baseDataType, constraint);
	}

	@NotNull
	public DataType<T> getBaseDataType() {
		checkNotNIL();
		return baseDataType;
	}

	@Nullable
	public DataConstraint<T> getConstraint() {
		// This getter has no checkNotNIL, so on NIL it returns null instead of throwing.
		return constraint;
	}

	/**
	 * The NIL value of the base type.
	 */
	@NotNull
	public T NIL() {
		checkNotNIL();
		return baseDataType.NIL();
	}

	/**
	 * The value converted to the base type; null gives NIL.
	 *
	 * @throws IllegalArgumentException if the value can't be converted or breaks the constraint
	 */
	@NotNull
	public T accept(@Nullable Object value) {
		checkNotNIL();
		T result;
		// A null input gives the base NIL. A Data value goes through the base convert. Anything
		// else is passed as the Text of its toString, so the Integer 5 is converted from the text
		// "5".
		if (value == null) {
			result = baseDataType.NIL();
		} else if (value instanceof Data) {
			result = baseDataType.convert((Data) value);
		} else {
			result = baseDataType.convert(Text.safeValueOf(value.toString()));
		}
		// The check runs after conversion, so a null input is also checked, as the base NIL value.
		if (constraint != null && !constraint.isValid(result)) {
			throw new IllegalArgumentException("value " + result + " breaks " + constraint);
		}
		return result;
	}

	private void checkNotNIL() {
		if (isNIL()) {
			throw new IllegalStateException("NIL has no base data type");
		}
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(UserDefinedDataType that) {
		return baseDataType.equals(that.baseDataType) && Objects.equals(constraint, that.constraint);
	}

	@Override
	protected int hashCodeNotNIL() {
		// A missing constraint hashes as 0, so a value without one hashes to
		// baseDataType.hashCode() * 31.
		return baseDataType.hashCode() * 31 + Objects.hashCode(constraint);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// Only the base type's name is shown, so values that differ only in their constraint
		// format the same.
		return baseDataType.getUIName().format(context);
	}

	public static final class Type extends AbstractDataType<UserDefinedDataType> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(61, NIL, ParameterCategory.OTHER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Datentyp");
		}

		// "baseTypeID" or, with a VarChar constraint, "baseTypeID;maxLength;fixedLength".
		@Override
		protected String encodeNotNIL(UserDefinedDataType data) {
			// Example: base type id 2 with a VarChar constraint of maximum length 50 that is not
			// fixed encodes as "2;50;false".
			String base = Integer.toString(data.baseDataType.getID());
			if (data.constraint == null) {
				return base;
			}
			if (data.constraint instanceof VarCharDataConstraint) {
				VarCharDataConstraint c = (VarCharDataConstraint) data.constraint;
				return base + ";" + c.getMaxLength() + ";" + c.isFixedLength();
			}
			// Any constraint other than VarChar can't be written, so encoding fails instead of
			// silently dropping the constraint.
			throw new IllegalArgumentException("constraint can't be encoded: " + data.constraint);
		}

		@Override
		protected UserDefinedDataType decodeNotNIL(String data) {
			// With three parts, the VarChar constraint is rebuilt from maxLength and fixedLength;
			// otherwise only the base type comes back. A non-numeric id makes parseInt throw
			// NumberFormatException.
			String[] parts = data.split(";");
			DataType base = DataType.forID(Integer.parseInt(parts[0]));
			if (base == null) {
				throw new IllegalArgumentException("unknown data type in " + data);
			}
			if (parts.length == 3) {
				return valueOf(base, new VarCharDataConstraint(Integer.parseInt(parts[1]), Boolean.parseBoolean(parts[2])));
			}
			return valueOf(base);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
