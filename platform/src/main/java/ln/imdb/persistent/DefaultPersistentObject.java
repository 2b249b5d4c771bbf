package ln.imdb.persistent;

import java.util.concurrent.atomic.AtomicInteger;

import ln.imdb.DatabaseAccess;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

/**
 * Base of the persistent objects. Subclasses list their stored fields through the _ln_ methods
 * and read and write them through the change manager.
 */
public class DefaultPersistentObject implements PersistentObject {

	private static final AtomicInteger NEXT_LNID = new AtomicInteger();

	private final int lnID = NEXT_LNID.incrementAndGet();

	public DefaultPersistentObject() {
		if (DatabaseAccess.isInProgress()) {
			DatabaseAccess.current().registerNewCreated(this);
		}
	}

	public DefaultPersistentObject(LogConstructorElement element) {
	}

	public DefaultPersistentObject(InstanceConstructorElement element) {
	}

	/** The XML element of this object under the given tag; subclasses add their own content to it. */
	protected LNElement getXMLElement(String elementName) {
		return new LNElement(elementName);
	}

	@Override
	public final int _ln_getLNID() {
		return lnID;
	}

	public ChangeManager _ln_getChangeManager(Transaction transaction) {
		return ChangeManager.INSTANCE;
	}

	@Override
	public int _ln_getFieldCount() {
		return 0;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public void _ln_setFieldValue(int i, Object o) {
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public String _ln_getFieldName(int i) {
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		throw new IllegalStateException("wrong index: " + i);
	}
}
