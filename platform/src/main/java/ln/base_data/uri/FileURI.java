/*
 * Wraps a URIPath as a file value, with NIL for "no file". valueOf turns a NIL path into NIL, so a
 * non-NIL FileURI always holds a non-NIL path. Equality, hashing and formatting use the path. The
 * nested Type stores the path text and parses it back.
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
 * A file, given by its path.
 */
public final class FileURI extends AbstractUnsortableData<FileURI> {

	private static final long serialVersionUID = 1L;

	public static final FileURI NIL = new FileURI(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final URIPath path;

	private FileURI(ValueType valueType) {
		super(valueType);
		path = URIPath.NIL;
	}

	private FileURI(URIPath path) {
		this.path = path;
	}

	@NotNull
	public static FileURI valueOf(@NotNull URIPath path) {
		// This is the only way besides NIL to make an instance, so the rule above holds for every
		// value.
		return path.isNIL() ? NIL : new FileURI(path);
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
	protected boolean equalsNotNIL(FileURI that) {
		// Two files are equal when their segments are equal one by one; for example, "/a/b" equals
		// URIPath.valueOf("a", "b").
		return path.equals(that.path);
	}

	@Override
	protected int hashCodeNotNIL() {
		return path.hashCode();
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(path.stringValue());
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<FileURI> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(193, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Datei");
		}

		@Override
		protected String encodeNotNIL(FileURI data) {
			return data.path.stringValue();
		}

		@Override
		protected FileURI decodeNotNIL(String data) {
			// parse strips one leading "/", so "a/b" and "/a/b" decode to the same file. A
			// trailing "/", as in "/a/b/", makes an empty segment and throws
			// IllegalArgumentException.
			return valueOf(URIPath.parse(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
