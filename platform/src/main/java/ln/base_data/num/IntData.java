/*
 * Whole numbers supply a long, and their int and double forms derive from it by default.
 */
package ln.base_data.num;

/**
 * A whole number value.
 */
public interface IntData<T extends IntData<T>> extends NumericData<T> {

	long longValue();

	default int intValue() {
		return (int) longValue();
	}

	@Override
	default double doubleValue() {
		return longValue();
	}
}
