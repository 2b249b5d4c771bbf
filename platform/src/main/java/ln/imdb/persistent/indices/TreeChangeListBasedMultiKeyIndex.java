package ln.imdb.persistent.indices;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;

/**
 * A sorted multi key index over the objects of one class.
 */
public abstract class TreeChangeListBasedMultiKeyIndex<T> extends AbstractMultiKeyIndex<T> {

	private final Class<T> type;

	/**
	 * @param keyFieldIndexes the stored field indexes of the element class the keys are read from
	 */
	protected TreeChangeListBasedMultiKeyIndex(Class<T> type, int[] keyFieldIndexes, String[] fieldNames) {
		super(fieldNames);
		this.type = type;
	}

	protected TreeChangeListBasedMultiKeyIndex(LogConstructorElement element) {
		super(element);
		this.type = null;
	}

	protected TreeChangeListBasedMultiKeyIndex(InstanceConstructorElement element) {
		super(element);
		this.type = null;
	}

	@Override
	public T getOrAdd(T element) {
		return super.getOrAdd(type == null ? element : type.cast(element));
	}
}
