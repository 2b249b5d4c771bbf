package com.calnolio.changeevent.database.model;

import com.calnolio.identifiable.database.model.Identifiable;

import java.util.HashSet;
import java.util.Set;

import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.imdb.txn.Transaction;

/**
 * Records change events in the change event manager of the current database. Recording can be
 * switched off for a while within a transaction (e.g. while sorting), each time under a reason;
 * it is on again once every reason is enabled again.
 */
public final class ChangeEventService {

	private static final ChangeEventService INSTANCE = new ChangeEventService();
	private static final String DISABLED_KEY = "disabledReasons";

	private ChangeEventService() {
	}

	public static ChangeEventService get() {
		return INSTANCE;
	}

	@SuppressWarnings("unchecked")
	private static Set<String> disabledReasons() {
		return Transaction.current().computeContextIfAbsent(ChangeEventService.class, DISABLED_KEY, HashSet::new);
	}

	public void disable(String reason) {
		disabledReasons().add(reason);
	}

	public void enable(String reason) {
		disabledReasons().remove(reason);
	}

	public boolean isEnabled() {
		return disabledReasons().isEmpty();
	}

	/**
	 * Records an action on the owner (any identifiable; a {@link ChangeEventOwner} gives its
	 * category); the owner is its own context where it provides one.
	 */
	public void create(Identifiable owner, int actionID, ChangeEventParameter... parameters) {
		create(owner, owner instanceof ChangeEventContextProvider ? (ChangeEventContextProvider) owner : null, actionID,
			parameters);
	}

	/** Records an action on the owner in the context given by the provider (none where null). */
	public void create(Identifiable owner, ChangeEventContextProvider contextProvider, int actionID,
			ChangeEventParameter... parameters) {
		if (!isEnabled()) {
			return;
		}
		ChangeEventManager.current().addChangeEvent(owner, contextProvider, actionID, parameters);
	}
}
