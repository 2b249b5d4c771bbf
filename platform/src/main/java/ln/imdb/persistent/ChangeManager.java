package ln.imdb.persistent;

import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.txn.Transaction;

/**
 * Reads and writes the fields of persistent objects. A write inside a write transaction is
 * logged, so that a rollback restores the former value.
 */
public final class ChangeManager {

	static final ChangeManager INSTANCE = new ChangeManager();

	private ChangeManager() {
	}

	public Object getFieldValue(Object object, int index, Transaction transaction) {
		return ((PersistentObject) object)._ln_getFieldValue(index);
	}

	public void setFieldValue(Object object, int index, Object value, Transaction transaction) {
		PersistentObject target = (PersistentObject) object;
		Object old = target._ln_getFieldValue(index);
		if (old == value) {
			return;
		}
		if (transaction != null && transaction.isWriteTransaction()) {
			transaction.addUndo(() -> target._ln_setFieldValue(index, old));
		}
		target._ln_setFieldValue(index, value);
	}
}
