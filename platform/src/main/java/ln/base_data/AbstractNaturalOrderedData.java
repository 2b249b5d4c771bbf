/*
 * Supplies the natural order for data values; subclasses compare only non-NIL values.
 */
package ln.base_data;

import org.jetbrains.annotations.NotNull;

/**
 * Orders NIL before every other value and leaves the rest to compareToNotNIL.
 */
public abstract class AbstractNaturalOrderedData<T extends Data> extends AbstractData<T> implements NaturalOrderedData<T> {

	private static final long serialVersionUID = 1L;

	protected AbstractNaturalOrderedData() {
	}

	protected AbstractNaturalOrderedData(ValueType valueType) {
		super(valueType);
	}

	@Override
	public final int compareTo(@NotNull T that) {
		if (isNIL() || that.isNIL()) {
			// With this NIL and that not, Boolean.compare(false, true) gives -1, so NIL sorts
			// first; with both NIL it gives 0.
			return Boolean.compare(!isNIL(), !that.isNIL());
		}
		return compareToNotNIL(that);
	}

	protected abstract int compareToNotNIL(@NotNull T that);
}
