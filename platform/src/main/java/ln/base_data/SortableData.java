package ln.base_data;

import ln.base_data.locale.DataFormatContext;

/**
 * A data value that can be ordered against other values in the conventions of a locale, e.g. texts
 * by the locale's collation.
 */
public interface SortableData<T extends Data> extends Data<T> {

	int compareTo(SortableData<?> other, DataFormatContext context);
}
