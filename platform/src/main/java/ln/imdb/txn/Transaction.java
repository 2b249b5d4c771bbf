package ln.imdb.txn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.imdb.ModuleIMDB;
import ln.imdb.Revision;
import ln.imdb.search.FullTextSearchable;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;

/**
 * A unit of work on one module database. Writes made during the transaction are logged; commit
 * keeps them, rollback undoes them in reverse order. A read transaction refuses writes.
 */
public class Transaction {

	private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<>();

	private final ModuleIMDB imdb;
	private final Revision revision;
	private final boolean write;
	/** Synchronized, as the tasks a thread pool runs for the transaction's thread share the transaction. */
	private final List<Runnable> undoLog = Collections.synchronizedList(new ArrayList<>());
	private final Map<List<Object>, Object> context = Collections.synchronizedMap(new HashMap<>());
	private final Set<FullTextSearchable> changedSearchables = Collections.synchronizedSet(new LinkedHashSet<>());
	private volatile boolean canceled;
	private volatile boolean cancellationDisabled;
	private long versionID;
	private boolean finished;

	protected Transaction(ModuleIMDB imdb, boolean write) {
		this.imdb = imdb;
		this.write = write;
		this.revision = write ? imdb.nextRevision() : imdb.getCurrentRevision();
	}

	/** Opens a read transaction and makes it the current one of this thread. */
	public static Transaction beginRead(ModuleIMDB imdb) {
		return begin(new Transaction(imdb, false));
	}

	protected static <T extends Transaction> T begin(T transaction) {
		if (CURRENT.get() != null) {
			throw new IllegalStateException("a transaction is already running in this thread");
		}
		CURRENT.set(transaction);
		return transaction;
	}

	public static Transaction current() {
		Transaction transaction = CURRENT.get();
		if (transaction == null) {
			throw new IllegalStateException("no transaction in this thread");
		}
		return transaction;
	}

	public static boolean containsTransaction() {
		return CURRENT.get() != null;
	}

	/** Makes the transaction (e.g. that of the thread a task works for) the current one of this thread; null removes it. */
	public static void restoreToThread(Transaction transaction) {
		if (transaction == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(transaction);
		}
	}

	public ModuleIMDB getIMDB() {
		return imdb;
	}

	public Revision getRevision() {
		return revision;
	}

	public boolean isWriteTransaction() {
		return write;
	}

	public void checkWritable() {
		if (!write) {
			throw new IllegalStateException("write access in a read transaction");
		}
		if (finished) {
			throw new IllegalStateException("transaction already finished");
		}
	}

	/** Logs how to undo a write just made. */
	public void addUndo(Runnable undo) {
		checkWritable();
		undoLog.add(undo);
	}

	public void commit() {
		finish();
		undoLog.clear();
		if (write) {
			imdb.committed(revision);
		}
	}

	/** Undoes the writes, the transaction still the current one (undos may read the model), then ends it. */
	public void rollback() {
		try {
			for (int i = undoLog.size() - 1; i >= 0; i--) {
				undoLog.get(i).run();
			}
		} finally {
			undoLog.clear();
			finish();
		}
	}

	private void finish() {
		if (finished) {
			throw new IllegalStateException("transaction already finished");
		}
		finished = true;
		if (CURRENT.get() == this) {
			CURRENT.remove();
		}
	}

	/** Cancels the transaction, unless its cancellation was disabled. */
	public void cancel() {
		if (!cancellationDisabled) {
			canceled = true;
		}
	}

	/** From now on, cancel() leaves the transaction running (for work that must not be cut short). */
	public void disableCancellation() {
		cancellationDisabled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** Throws if the transaction was canceled. */
	public void checkCanceled() {
		if (canceled) {
			throw new CancellationException("transaction canceled");
		}
	}

	private static List<Object> key(Object owner, Object key) {
		return List.of(Objects.requireNonNull(owner), Objects.requireNonNull(key));
	}

	/** The value set for the owner and key in this transaction, else the default (typed as the caller expects). */
	@SuppressWarnings("unchecked")
	public <T> T getContext(Object owner, Object key, Object defaultValue) {
		return (T) context.getOrDefault(key(owner, key), defaultValue);
	}

	public void setContext(Object owner, Object key, Object value) {
		context.put(key(owner, key), value);
	}

	public void removeContext(Object owner, Object key) {
		context.remove(key(owner, key));
	}

	@SuppressWarnings("unchecked")
	public <T> T computeContextIfAbsent(Object owner, Object key, Supplier<? extends T> supplier) {
		return (T) context.computeIfAbsent(key(owner, key), k -> supplier.get());
	}

	public Data readSwapData(DefaultObjectGraphMember object, int index) {
		return imdb.getSwapStore().get(object, index);
	}

	public void writeSwapData(DefaultObjectGraphMember object, int index, Data data) {
		Data old = imdb.getSwapStore().get(object, index);
		addUndo(() -> imdb.getSwapStore().put(object, index, old));
		imdb.getSwapStore().put(object, index, data);
	}

	/** Remembers a searchable whose text changed; the search index is updated on commit. */
	public void fullTextSearchableChanged(FullTextSearchable searchable) {
		changedSearchables.add(searchable);
	}

	public Set<FullTextSearchable> getChangedFullTextSearchables() {
		return changedSearchables;
	}

	public long getVersionID() {
		return versionID;
	}

	public void setVersionID(long versionID) {
		this.versionID = versionID;
	}
}
