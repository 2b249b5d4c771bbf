/*
 * Stores, in its single IMDB field, a map from each master's object ID to the list of slaves it
 * registered, and reads it through map() in the current transaction. register and deregister keep
 * each list free of duplicates and drop emptied lists, and each addition or removal calls the
 * master's scheduleSlaveEvent. killAllSlavesFor kills a copy of the master's slaves through
 * doKillOnMasterRequest, and then deregisters whatever remains. getMasterOf finds a slave's master
 * by scanning every entry.
 */
package com.calnolio.sarah.database.model.master_slave.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.model.master_slave.SlaveCapable;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps which elements (slaves) each master created, in the order they were registered.
 */
public class MasterSlaveFacade extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * Keyed by the master's object ID, not by the master; a master with no slaves has no entry.
	 */
	private PersistentHashMap<Long, PersistentArrayList<SlaveCapable>> slaves;

	public MasterSlaveFacade() {
		Transaction txn = Transaction.current();
		// Writes field 0 through the change manager instead of assigning slaves directly, in the
		// same way map() reads it.
		_ln_getChangeManager(txn).setFieldValue(this, 0, new PersistentHashMap<Long, PersistentArrayList<SlaveCapable>>(), txn);
	}

	public MasterSlaveFacade(LogConstructorElement element) {
		super(element);
	}

	public MasterSlaveFacade(InstanceConstructorElement element) {
		super(element);
	}

	@SuppressWarnings("unchecked")
	private Map<Long, PersistentArrayList<SlaveCapable>> map() {
		// Each call fetches the map anew for the current transaction; register calls it once to
		// look up and again to put.
		return (Map<Long, PersistentArrayList<SlaveCapable>>) _ln_getChangeManager(Transaction.current())
				.getFieldValue(this, 0, Transaction.current());
	}

	/** Records that the master created the slave (once). */
	public void register(@NotNull MasterCapable master, @NotNull SlaveCapable slave) {
		PersistentArrayList<SlaveCapable> list = map().get(master.getObjectID());
		if (list == null) {
			list = new PersistentArrayList<>();
			map().put(master.getObjectID(), list);
		}
		// Registering the same slave twice adds it once and fires REGISTERED only once.
		if (!list.contains(slave)) {
			list.add(slave);
			master.scheduleSlaveEvent(MasterCapable.SlaveEventType.REGISTERED);
		}
	}

	public void deregister(@NotNull MasterCapable master, @NotNull SlaveCapable slave) {
		PersistentArrayList<SlaveCapable> list = map().get(master.getObjectID());
		// remove returns false for a slave not in the list, so an unknown slave fires no event.
		if (list != null && list.remove(slave)) {
			master.scheduleSlaveEvent(MasterCapable.SlaveEventType.DEREGISTERED);
			// Dropping the emptied list means that removing a master's only slave removes its key,
			// leaving it like a master that never had slaves.
			if (list.isEmpty()) {
				map().remove(master.getObjectID());
			}
		}
	}

	public void deregisterAllSlavesFor(@NotNull MasterCapable master) {
		// Removes the whole entry and fires one DEREGISTERED per slave it held, so three slaves
		// give three events.
		List<SlaveCapable> removed = map().remove(master.getObjectID());
		if (removed != null) {
			removed.forEach(slave -> master.scheduleSlaveEvent(MasterCapable.SlaveEventType.DEREGISTERED));
		}
	}

	/** The slaves of the master, in the order they were registered. */
	@NotNull
	public Set<SlaveCapable> getSlavesFor(@NotNull MasterCapable master) {
		List<SlaveCapable> list = map().get(master.getObjectID());
		// The LinkedHashSet copy keeps registration order and is apart from the stored list, so
		// callers may change the registrations while iterating it.
		return list == null ? new LinkedHashSet<>() : new LinkedHashSet<>(list);
	}

	/** The master the slave is registered with; null where it is registered with none. */
	@Nullable
	public MasterCapable getMasterOf(@NotNull SlaveCapable slave) {
		// A linear scan over all masters that returns the first entry found holding the slave.
		for (Map.Entry<Long, PersistentArrayList<SlaveCapable>> entry : map().entrySet()) {
			if (entry.getValue().contains(slave)) {
				return IdentifiableManager.current().getIdentifiableThrowRuntimeException(entry.getKey());
			}
		}
		return null;
	}

	/** Kills every slave of the master and forgets them. */
	public void killAllSlavesFor(@NotNull MasterCapable master) {
		// Iterates the copy from getSlavesFor, so a kill that deregisters its own slave does not
		// disturb the loop.
		for (SlaveCapable slave : getSlavesFor(master)) {
			slave.doKillOnMasterRequest(master);
		}
		// Runs after the kills and removes the master's entry, firing DEREGISTERED for each slave
		// still listed.
		deregisterAllSlavesFor(master);
	}

	@Override
	public int _ln_getFieldCount() {
		// A single field, index 0, the map of slaves.
		return 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index == 0) {
			return slaves;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		// Any index other than 0 throws IllegalStateException here, and the same holds in the
		// value, name and swapped accessors.
		if (index != 0) {
			throw new IllegalStateException("wrong index: " + index);
		}
		slaves = (PersistentHashMap<Long, PersistentArrayList<SlaveCapable>>) value;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index == 0) {
			return "slaves";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index == 0) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
