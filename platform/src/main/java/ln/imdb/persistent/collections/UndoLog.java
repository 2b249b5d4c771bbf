package ln.imdb.persistent.collections;

import ln.imdb.txn.Transaction;

/**
 * Logs how to undo a change of a persistent collection in the current write transaction.
 */
final class UndoLog {

	private UndoLog() {
	}

	static void record(Runnable undo) {
		if (Transaction.containsTransaction() && Transaction.current().isWriteTransaction()) {
			Transaction.current().addUndo(undo);
		}
	}
}
