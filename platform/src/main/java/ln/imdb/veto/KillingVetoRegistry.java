package ln.imdb.veto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.imdb.DatabaseAccess;
import ln.imdb.txn.Transaction;

/**
 * Which vetoers keep which objects from being killed, in one module database. Changes made in a
 * write transaction are undone on rollback.
 */
public final class KillingVetoRegistry {

	private final Map<KillingVetoer, Set<KillingVetoable>> byVetoer = new IdentityHashMap<>();
	private final Map<KillingVetoable, Set<KillingVetoer>> byVetoable = new IdentityHashMap<>();

	/**
	 * Asks the vetoer again what it vetoes at the end of the running access, or before the registry
	 * is asked, once the change is whole (a vetoer may be in its constructor, its fields not yet set,
	 * or an entry told before its booking entries are stored).
	 */
	public void update(KillingVetoer vetoer) {
		DatabaseAccess.runAtEnd(this, vetoer, this::ask);
	}

	private void ask(KillingVetoer vetoer) {
		KillingVetoableSet set = new KillingVetoableSet();
		vetoer.fillKillingVetos(set);
		Set<KillingVetoable> vetoables = Collections.newSetFromMap(new IdentityHashMap<>());
		for (KillingVetoable vetoable : set) {
			vetoables.add(vetoable);
		}
		replace(vetoer, vetoables);
	}

	public void remove(KillingVetoer vetoer) {
		DatabaseAccess.forgetPending(this, vetoer);
		replace(vetoer, null);
	}

	private synchronized void replace(KillingVetoer vetoer, Set<KillingVetoable> vetoables) {
		Set<KillingVetoable> old = set(vetoer, vetoables);
		if (Transaction.containsTransaction() && Transaction.current().isWriteTransaction()) {
			Transaction.current().addUndo(() -> set(vetoer, old));
		}
	}

	private synchronized Set<KillingVetoable> set(KillingVetoer vetoer, Set<KillingVetoable> vetoables) {
		Set<KillingVetoable> old = vetoables == null ? byVetoer.remove(vetoer) : byVetoer.put(vetoer, vetoables);
		if (old != null) {
			for (KillingVetoable vetoable : old) {
				Set<KillingVetoer> vetoers = byVetoable.get(vetoable);
				vetoers.remove(vetoer);
				if (vetoers.isEmpty()) {
					byVetoable.remove(vetoable);
				}
			}
		}
		if (vetoables != null) {
			for (KillingVetoable vetoable : vetoables) {
				byVetoable.computeIfAbsent(vetoable, v -> Collections.newSetFromMap(new IdentityHashMap<>())).add(vetoer);
			}
		}
		return old;
	}

	/** The vetoers that keep the object from being killed. */
	public synchronized List<KillingVetoer> getVetoers(KillingVetoable vetoable) {
		DatabaseAccess.runPending(this, this::ask);
		Set<KillingVetoer> vetoers = byVetoable.get(vetoable);
		return vetoers == null ? new ArrayList<>() : new ArrayList<>(vetoers);
	}

	public synchronized boolean isVetoed(KillingVetoable vetoable) {
		DatabaseAccess.runPending(this, this::ask);
		return byVetoable.containsKey(vetoable);
	}
}
