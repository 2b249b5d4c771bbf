package ln.imdb.txn;

import ln.imdb.ModuleIMDB;

/**
 * A transaction that may change the database.
 */
public class WriteTransaction extends Transaction {

	public enum ExecutionPriority {
		HIGH, NORMAL, LOW
	}

	private final ExecutionPriority priority;

	protected WriteTransaction(ModuleIMDB imdb, ExecutionPriority priority) {
		super(imdb, true);
		this.priority = priority;
	}

	/** Opens a write transaction and makes it the current one of this thread. */
	public static WriteTransaction beginWrite(ModuleIMDB imdb, ExecutionPriority priority) {
		return begin(new WriteTransaction(imdb, priority));
	}

	public static WriteTransaction current() {
		Transaction transaction = Transaction.current();
		if (!(transaction instanceof WriteTransaction)) {
			throw new IllegalStateException("no write transaction in this thread");
		}
		return (WriteTransaction) transaction;
	}

	public ExecutionPriority getPriority() {
		return priority;
	}
}
