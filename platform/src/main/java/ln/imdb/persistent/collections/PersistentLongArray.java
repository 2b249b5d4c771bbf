package ln.imdb.persistent.collections;

/**
 * Holds a long array; replacing it is undone when the transaction is rolled back.
 */
public class PersistentLongArray {

	private long[] array = new long[0];

	public long[] getArray() {
		return array;
	}

	public void setArray(long[] array) {
		long[] old = this.array;
		this.array = array;
		UndoLog.record(() -> this.array = old);
	}
}
