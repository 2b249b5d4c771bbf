/*
 * Holds a path as an array of segments, each non-empty and free of "/", with NIL for the empty
 * path. Every public way in checks segments through valueOf(String...), while getParent reuses
 * segments that were already checked. stringValue writes "/" plus the segments joined by "/", and
 * parse reads that back. The nested Type stores exactly that text.
 */
package ln.base_data.uri;

import java.util.Arrays;
import java.util.List;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_data.text.URIPathSegment;

import org.jetbrains.annotations.NotNull;

/**
 * The path of a resource: segments written "/a/b/c". Segments hold no "/".
 */
public final class URIPath extends AbstractNaturalOrderedData<URIPath> {

	private static final long serialVersionUID = 1L;

	public static final URIPath NIL = new URIPath(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final String[] value;

	private URIPath(ValueType valueType) {
		super(valueType);
		value = null;
	}

	private URIPath(String[] value) {
		this.value = value;
	}

	/**
	 * The path of the given segments; no segments give NIL.
	 *
	 * @throws IllegalArgumentException for an empty segment or one holding "/"
	 */
	@NotNull
	public static URIPath valueOf(@NotNull String... segments) {
		if (segments.length == 0) {
			return NIL;
		}
		for (String segment : segments) {
			// A null, empty or "/"-holding segment would not come back the same after stringValue
			// and parse, so it is refused.
			if (segment == null || segment.isEmpty() || segment.indexOf('/') >= 0) {
				throw new IllegalArgumentException("not a path segment: " + segment);
			}
		}
		// Cloned so that a caller changing its array later can't alter this path.
		return new URIPath(segments.clone());
	}

	/** The path of the given segments; no segments give NIL. */
	@NotNull
	public static URIPath valueOf(@NotNull URIPathSegment[] segments) {
		String[] strings = new String[segments.length];
		for (int i = 0; i < segments.length; i++) {
			strings[i] = segments[i].stringValue();
		}
		return valueOf(strings);
	}

	/**
	 * Reads "/a/b/c"; "" and "/" give NIL.
	 */
	@NotNull
	public static URIPath parse(@NotNull String path) {
		String trimmed = path.startsWith("/") ? path.substring(1) : path;
		// Only one leading "/" is dropped, and split with limit -1 keeps trailing empty strings.
		// So "/a/b" gives [a, b], but "/a/" and "//a" give an empty segment and throw.
		return trimmed.isEmpty() ? NIL : valueOf(trimmed.split("/", -1));
	}

	@NotNull
	public List<String> getSegments() {
		// List.of copies the array into an unmodifiable list, so callers can't reach the internal
		// array.
		return isNIL() ? List.of() : List.of(value);
	}

	public int getSegmentCount() {
		return isNIL() ? 0 : value.length;
	}

	/**
	 * This path with the segment added at its end.
	 */
	@NotNull
	public URIPath append(@NotNull String segment) {
		String[] segments = isNIL() ? new String[0] : value;
		String[] result = Arrays.copyOf(segments, segments.length + 1);
		result[segments.length] = segment;
		// Goes through valueOf, so an empty or "/"-holding segment throws, for example when
		// appending "x/y".
		return valueOf(result);
	}

	/**
	 * This path without its last segment; NIL for a path of one segment.
	 */
	@NotNull
	public URIPath getParent() {
		// A path of one segment, or NIL, gives NIL. The checks in valueOf are skipped because the
		// kept segments were checked when this path was made.
		return getSegmentCount() <= 1 ? NIL : new URIPath(Arrays.copyOf(value, value.length - 1));
	}

	@NotNull
	public String stringValue() {
		return isNIL() ? "" : "/" + String.join("/", value);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(URIPath that) {
		return Arrays.equals(value, that.value);
	}

	@Override
	protected int hashCodeNotNIL() {
		return Arrays.hashCode(value);
	}

	@Override
	protected int compareToNotNIL(@NotNull URIPath that) {
		// Sorts by the joined text, not segment by segment. "/a-b" comes before "/a/b" because "-"
		// is below "/" in character code.
		return stringValue().compareTo(that.stringValue());
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(stringValue());
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<URIPath> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(70, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Pfad");
		}

		@Override
		protected String encodeNotNIL(URIPath data) {
			return data.stringValue();
		}

		@Override
		protected URIPath decodeNotNIL(String data) {
			// parse(encodeNotNIL(p)) gives back p, because stringValue writes the form that parse
			// reads.
			return parse(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
