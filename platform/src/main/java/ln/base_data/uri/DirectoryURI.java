/*
 * Wraps a URIPath as a directory value, with NIL for "no directory". valueOf maps a NIL path to
 * NIL, so a non-NIL DirectoryURI always holds a non-NIL path. Equality, hashing and formatting all
 * go through the path. The nested Type writes the path text and parses it back.
 */
package ln.base_data.uri;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractUnsortableData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A directory, given by its path.
 */
public final class DirectoryURI extends AbstractUnsortableData<DirectoryURI> {

	private static final long serialVersionUID = 1L;

	public static final DirectoryURI NIL = new DirectoryURI(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final URIPath path;

	private DirectoryURI(ValueType valueType) {
		super(valueType);
		path = URIPath.NIL;
	}

	private DirectoryURI(URIPath path) {
		this.path = path;
	}

	@NotNull
	public static DirectoryURI valueOf(@NotNull URIPath path) {
		// URIPath.parse("/") is NIL, so a path of "/" gives NIL rather than a directory.
		return path.isNIL() ? NIL : new DirectoryURI(path);
	}

	@NotNull
	public URIPath getPath() {
		return path;
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(DirectoryURI that) {
		return path.equals(that.path);
	}

	@Override
	protected int hashCodeNotNIL() {
		return path.hashCode();
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// Formats as the path text, for example "/home/data".
		return Text.safeValueOf(path.stringValue());
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<DirectoryURI> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(194, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Verzeichnis");
		}

		@Override
		protected String encodeNotNIL(DirectoryURI data) {
			return data.path.stringValue();
		}

		@Override
		protected DirectoryURI decodeNotNIL(String data) {
			// Goes through valueOf, so "" or "/" decode to NIL. URIPath.parse throws
			// IllegalArgumentException for a path with an empty segment, such as "/a//b".
			return valueOf(URIPath.parse(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
