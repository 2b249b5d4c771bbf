package ln.base_data.text;

import ln.base_data.InvalidDataException;
import ln.base_data.AbstractDataType;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A name: one line without surrounding blanks.
 */
public final class Name extends AbstractTextData<Name> implements NameData<Name> {

	private static final long serialVersionUID = 1L;

	public static final Name NIL = new Name(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private Name(ValueType valueType) {
		super(valueType);
	}

	private Name(@NotNull String value) {
		super(value);
	}

	/**
	 * The name without surrounding blanks; null and blank strings give NIL.
	 *
	 * @throws IllegalArgumentException for a string with a line break
	 */
	@NotNull
	public static Name valueOf(@Nullable String value) {
		try {
			return tryValueOf(value);
		} catch (InvalidDataException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Like valueOf, but a string with a line break throws a checked exception.
	 *
	 * @throws InvalidDataException for a string with a line break
	 */
	@NotNull
	public static Name tryValueOf(@Nullable String value) throws InvalidDataException {
		if (value == null) {
			return NIL;
		}
		if (hasLineBreak(value)) {
			throw new InvalidDataException("a name can't hold a line break: " + value);
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? NIL : new Name(trimmed);
	}

	/**
	 * This name, the separator and the other name joined (a NIL part is left out with its
	 * separator).
	 */
	/** This name with the text appended. */
	@NotNull
	public Name concat(@NotNull String suffix) {
		return safeValueOf(stringValue() + suffix);
	}

	/** This name with the texts appended in order. */
	@NotNull
	public Name concat(@NotNull String first, @NotNull String... more) {
		StringBuilder sb = new StringBuilder(stringValue()).append(first);
		for (String part : more) {
			sb.append(part);
		}
		return safeValueOf(sb.toString());
	}

	@NotNull
	public Name concat(@NotNull String separator, @NotNull Name other) {
		if (other.isNIL()) {
			return this;
		}
		if (isNIL()) {
			return other;
		}
		return safeValueOf(stringValue() + separator + other.stringValue());
	}

	/**
	 * Never fails: line breaks become blanks, surrounding blanks are removed.
	 */
	@NotNull
	public static Name safeValueOf(@Nullable String value) {
		return value == null ? NIL : valueOf(oneLine(value));
	}

	/**
	 * The object's String.valueOf as a name; null gives NIL.
	 */
	@NotNull
	public static Name safeValueOf(@Nullable Object value) {
		return value == null ? NIL : safeValueOf(String.valueOf(value));
	}

	@NotNull
	@Override
	public Name translateToName() {
		return this;
	}

	@NotNull
	@Override
	public Name getGlobalName() {
		return this;
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends AbstractDataType<Name> implements NameDataType<Name> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(2, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Name");
		}

		@Override
		protected String encodeNotNIL(Name data) {
			return data.getValue();
		}

		@Override
		protected Name decodeNotNIL(String data) {
			return new Name(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
