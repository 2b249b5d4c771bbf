package ln.base_data.num;

import ln.base_data.NaturalOrderedData;

/**
 * A number value.
 */
public interface NumericData<T extends NumericData<T>> extends NaturalOrderedData<T> {

	double doubleValue();

	/** The sum of this and the other number. */
	T add(T other);

	/** The number with the opposite sign. */
	T negate();
}
