package ln.base_data.num;

import ln.base_data.NaturalOrderedData;

/**
 * A number value.
 */
public interface NumericData<T extends NumericData<T>> extends NaturalOrderedData<T> {

	double doubleValue();
}
