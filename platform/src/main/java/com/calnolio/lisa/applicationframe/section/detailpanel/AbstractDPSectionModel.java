/*
 * Keeps a section model's values in a map by key. set stores a value only if it differs from the
 * old one and no vetoable listener objects, then marks the model as changed and fires a property
 * change. putValue stores without the veto round and without marking. commitChanges and
 * abortChanges wrap the subclass hooks with before and after events to the commit/abort listeners,
 * and clear the changed flag once the hook has run.
 */
package com.calnolio.lisa.applicationframe.section.detailpanel;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.beans.VetoableChangeFacade;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;

import ln.base_binding.bool.W_ObservableBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Base of section models: keeps the values in a map; setting a different value tells its
 * listeners and marks the model as changed. Subclasses load, commit and abort.
 */
public abstract class AbstractDPSectionModel extends AbstractPanelModel implements DPSectionModel {

	/** The context of the detail panel showing this model; set before loadData. */
	protected DetailPanelContext context;

	/**
	 * A missing key and a stored null both read as null, so set treats either as an old value of
	 * null.
	 */
	private final Map<String, Object> values = new HashMap<>();
	/**
	 * Becomes true only in set, and false only after a successful commit or after an abort.
	 */
	private final W_ObservableBoolean hasChanged = W_ObservableBoolean.of(false);
	/**
	 * A listener may add or remove listeners while fireCommitAbort loops; the loop keeps the list
	 * as it was when it started.
	 */
	private final List<CommitAbortListener> commitAbortListeners = new CopyOnWriteArrayList<>();
	private final VetoableChangeSupport vetoableChangeSupport = new VetoableChangeSupport(this);
	private final VetoableChangeFacade vetoableChangeFacade = new VetoableChangeFacade(vetoableChangeSupport);

	protected AbstractDPSectionModel() {
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(@NotNull String key) {
		// The cast is unchecked: a wrong T fails with ClassCastException at the caller, not here.
		return (T) values.get(key);
	}

	/**
	 * A vetoed value is not set.
	 */
	@Override
	public void set(@NotNull String key, Object value) {
		Object old = values.get(key);
		// Setting an equal value, e.g. "a" over "a" or null over a missing key, returns at once,
		// with no veto, no flag and no event.
		if (Objects.equals(old, value)) {
			return;
		}
		try {
			// Vetoable listeners see the change before the map holds it, so a veto leaves the map
			// and the flag untouched.
			vetoableChangeSupport.fireVetoableChange(key, old, value);
		} catch (PropertyVetoException e) {
			return;
		}
		// Storing comes before the event, so property listeners already read the new value through
		// get.
		values.put(key, value);
		hasChanged.set(true);
		firePropertyChange(key, old, value);
	}

	@Override
	public VetoableChangeFacade getVetoableChangeFacade() {
		return vetoableChangeFacade;
	}

	/**
	 * Stores a value without marking the model as changed, e.g. while loading.
	 */
	public void putValue(String key, Object value) {
		// Fires an event only when the value differs, and never marks the model as changed.
		Object old = values.put(key, value);
		if (!Objects.equals(old, value)) {
			firePropertyChange(key, old, value);
		}
	}

	@Override
	public DetailPanelContext getContext() {
		return context;
	}

	@Override
	public void setContext(DetailPanelContext context) {
		this.context = context;
	}

	@Override
	public W_ObservableBoolean propHasChanged() {
		return hasChanged;
	}

	@Override
	public DPSectionMode getDPSectionMode() {
		return DPSectionMode.WRITE_ACCESS;
	}

	@Override
	public void lockPanelData() throws ln.imdb.util.LockingException {
	}

	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
	}

	/**
	 * @return false when the changes could not be written
	 */
	protected abstract boolean doCommitChanges();

	protected abstract void doAbortChanges();

	@Override
	public boolean commitChanges() {
		fireCommitAbort(CommitAbortListener.BEFORE_COMMIT);
		// On failure, BEFORE_COMMIT has already gone out, but hasChanged stays true and COMMITTED
		// is not sent.
		if (!doCommitChanges()) {
			return false;
		}
		hasChanged.set(false);
		fireCommitAbort(CommitAbortListener.COMMITTED);
		return true;
	}

	@Override
	public void abortChanges() {
		fireCommitAbort(CommitAbortListener.BEFORE_ABORT);
		// If doAbortChanges throws, the flag stays set and ABORTED is not sent.
		doAbortChanges();
		hasChanged.set(false);
		fireCommitAbort(CommitAbortListener.ABORTED);
	}

	@Override
	public void addCommitAbortListener(CommitAbortListener listener) {
		commitAbortListeners.add(listener);
	}

	@Override
	public void removeCommitAbortListener(CommitAbortListener listener) {
		commitAbortListeners.remove(listener);
	}

	private void fireCommitAbort(byte event) {
		// Listeners run in the order they were added. An exception from one skips the rest and
		// leaves commitChanges or abortChanges.
		for (CommitAbortListener listener : commitAbortListeners) {
			listener.handle(event);
		}
	}
}
