/*
 * Wraps one immutable string so that the text types share equality, hashing, ordering and
 * formatting. It also serves as a CharSequence by delegating to that string. Subclass factories
 * check the string; this class stores it as given.
 */
package ln.base_data.text;

import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.locale.DataFormatContext;

import org.jetbrains.annotations.NotNull;

/**
 * Common base of the plain text values: holds, compares, hashes and prints a string.
 */
public abstract class AbstractTextData<T extends AbstractTextData<T>> extends AbstractNaturalOrderedData<T> implements TextData<T>, UnicodeData<T>, CharSequence {

	private static final long serialVersionUID = 1L;

	private final String value;

	/**
	 * NIL holds the empty string, so its length is 0 and stringValue gives "".
	 */
	protected AbstractTextData(ValueType valueType) {
		super(valueType);
		this.value = "";
	}

	protected AbstractTextData(@NotNull String value) {
		this.value = value;
	}

	@NotNull
	@Override
	public final String getValue() {
		return value;
	}

	@Override
	public int length() {
		return value.length();
	}

	@Override
	public char charAt(int index) {
		return value.charAt(index);
	}

	@NotNull
	@Override
	public CharSequence subSequence(int start, int end) {
		return value.subSequence(start, end);
	}

	@NotNull
	public String stringValue() {
		return value;
	}

	public boolean isEmpty() {
		return value.isEmpty();
	}

	@Override
	protected boolean equalsNotNIL(T that) {
		return value.equals(that.getValue());
	}

	@Override
	protected int hashCodeNotNIL() {
		return value.hashCode();
	}

	@Override
	protected int compareToNotNIL(@NotNull T that) {
		// Uses String.compareTo, which orders by UTF-16 code unit, so "B" sorts before "a".
		return value.compareTo(that.getValue());
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(value);
	}

	@NotNull
	@Override
	public String toString() {
		return value;
	}

	static String oneLine(String s) {
		// "\r\n" is replaced first so that a two-character line break becomes a single blank:
		// "a\r\nb" gives "a b", not "a  b".
		return s.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
	}

	static boolean hasLineBreak(String s) {
		return s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0;
	}
}
