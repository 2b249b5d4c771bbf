/*
 * Each value picks NIL or NOT_NIL once in its constructor, and that choice never changes; the
 * final equals, hashCode and isNIL therefore stay consistent for every subclass.
 */
package ln.base_data;

import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the data values: handles NIL in equals, hashCode and format, the rest is left to the
 * *NotNIL methods.
 */
public abstract class AbstractData<T extends Data> implements Data<T> {

	private static final long serialVersionUID = 1L;

	public enum ValueType {
		NIL, NOT_NIL
	}

	/**
	 * Constructors pass this to build a type's single NIL value.
	 */
	protected static final ValueType NIL_INSTANCE = ValueType.NIL;

	private final ValueType valueType;

	protected AbstractData() {
		this(ValueType.NOT_NIL);
	}

	protected AbstractData(@NotNull ValueType valueType) {
		this.valueType = valueType;
	}

	@Override
	public final boolean isNIL() {
		return valueType == ValueType.NIL;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// An exact class match keeps equals symmetric: a value never equals a value of a subclass
		// or superclass.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		AbstractData<?> that = (AbstractData<?>) obj;
		// Two NILs of the same class are equal and NIL never equals a non-NIL value, so
		// equalsNotNIL only ever sees two non-NIL values of one class.
		if (isNIL() || that.isNIL()) {
			return isNIL() == that.isNIL();
		}
		return equalsNotNIL((T) obj);
	}

	@Override
	public final int hashCode() {
		// All NILs of a class are equal, so they share hash 0.
		return isNIL() ? 0 : hashCodeNotNIL();
	}

	@NotNull
	@Override
	public Text format(@NotNull DataFormatContext context) {
		return isNIL() ? Text.NIL : formatNotNIL(context);
	}

	@Override
	public String toString() {
		// NIL shows as the empty string, matching its encoding; other values are formatted in the
		// display context.
		return isNIL() ? "" : format(DisplayDataFormatContextManager.getDisplayDataFormatContext()).toString();
	}

	protected abstract boolean equalsNotNIL(T that);

	protected abstract int hashCodeNotNIL();

	protected abstract Text formatNotNIL(DataFormatContext context);
}
