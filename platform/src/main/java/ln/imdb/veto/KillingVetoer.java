package ln.imdb.veto;

import ln.imdb.txn.Transaction;

/**
 * An object that keeps other objects from being killed while it refers to them. It must call
 * fireVetoerModified whenever the set it fills changes, and fireVetoerKilled when it goes.
 */
public interface KillingVetoer {

	void fillKillingVetos(KillingVetoableSet vetoables);

	default void fireVetoerModified() {
		Transaction.current().getIMDB().getKillingVetoRegistry().update(this);
	}

	default void fireVetoerKilled() {
		Transaction.current().getIMDB().getKillingVetoRegistry().remove(this);
	}
}
