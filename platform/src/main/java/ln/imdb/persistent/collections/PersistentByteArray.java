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

	/**
	 * The bytes; with uncompress the stored bytes are taken as compressed (see setArray) and
	 * returned inflated, else as stored.
	 */
	public byte[] getArray(boolean uncompress) {
		if (!uncompress || array.length == 0) {
			return array;
		}
		java.util.zip.Inflater inflater = new java.util.zip.Inflater();
		inflater.setInput(array);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(array.length * 2);
		byte[] buffer = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IllegalStateException("truncated compressed bytes");
				}
				out.write(buffer, 0, n);
			}
		} catch (java.util.zip.DataFormatException e) {
			throw new IllegalStateException("bytes not compressed", e);
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}

	/** Stores the bytes; with compress they are stored deflated, else as given. */
	public void setArray(byte[] array, boolean compress) {
		if (!compress || array.length == 0) {
			setArray(array);
			return;
		}
		java.util.zip.Deflater deflater = new java.util.zip.Deflater();
		deflater.setInput(array);
		deflater.finish();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(array.length / 2 + 16);
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		setArray(out.toByteArray());
	}
}
