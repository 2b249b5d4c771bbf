package ln.imdb.persistent.collections;

/**
 * Holds a byte array; replacing it is undone when the transaction is rolled back.
 */
public class PersistentByteArray {

	private byte[] array = new byte[0];

	public byte[] getArray() {
		return array;
	}

	public void setArray(byte[] array) {
		byte[] old = this.array;
		this.array = array;
		UndoLog.record(() -> this.array = old);
	}
}
