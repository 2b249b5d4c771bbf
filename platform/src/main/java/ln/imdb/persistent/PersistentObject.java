package ln.imdb.persistent;

/**
 * Index based access to the stored fields of a persistent object.
 */
public interface PersistentObject {

	/** A number that tells this object from all others of the process. */
	int _ln_getLNID();

	int _ln_getFieldCount();

	Object _ln_getFieldValue(int i);

	void _ln_setFieldValue(int i, Object o);

	String _ln_getFieldName(int i);

	boolean _ln_isSwappedField(int i);
}
