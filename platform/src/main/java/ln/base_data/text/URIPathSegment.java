/*
 * Wraps one resource-path segment as a text value, checking on creation that it holds no '/' and
 * no line break. Both valueOf and the type's decoding pass through the same check, so stored text
 * that breaks the rule fails on reading just as it would on creation; NIL stands for the empty
 * segment.
 */
package ln.base_data.text;

import ln.base_data.AbstractDataType;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One segment of a resource path: a non-empty string without '/' and line breaks.
 */
public final class URIPathSegment extends AbstractTextData<URIPathSegment> {

	private static final long serialVersionUID = 1L;

	public static final URIPathSegment NIL = new URIPathSegment(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private URIPathSegment(ValueType valueType) {
		super(valueType);
	}

	private URIPathSegment(@NotNull String value) {
		super(value);
	}

	/**
	 * @throws IllegalArgumentException if the string holds '/' or a line break; null and "" give NIL
	 */
	@NotNull
	public static URIPathSegment valueOf(@Nullable String value) {
		if (value == null || value.isEmpty()) {
			return NIL;
		}
		// This check comes after the NIL case, so an empty string never reaches it; a value such
		// as "a/b" is rejected because it would read as two segments.
		if (value.indexOf('/') >= 0 || hasLineBreak(value)) {
			throw new IllegalArgumentException("not a path segment: " + value);
		}
		return new URIPathSegment(value);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends AbstractDataType<URIPathSegment> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(131, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Pfadsegment");
		}

		@Override
		protected String encodeNotNIL(URIPathSegment data) {
			return data.getValue();
		}

		@Override
		protected URIPathSegment decodeNotNIL(String data) {
			// Goes through valueOf rather than the constructor, so decoded text gets the same '/'
			// and line-break check.
			return valueOf(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
