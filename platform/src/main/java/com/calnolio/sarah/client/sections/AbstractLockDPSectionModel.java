package com.calnolio.sarah.client.sections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.view.AbstractExplorerNodeDPSectionModel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A detail panel model that locks the objects it edits on the server while they are edited, and
 * releases them when the changes are committed or aborted or the panel is left.
 */
public abstract class AbstractLockDPSectionModel extends AbstractExplorerNodeDPSectionModel {

	@Nullable
	private Lock lock;
	private final Map<String, Object> data = new LinkedHashMap<>();

	@Override
	public void set(@NotNull String key, @Nullable Object value) {
		super.set(key, value);
		if (Objects.equals(get(key), value)) {
			data.put(key, value);
		}
	}

	@Override
	public void putValue(String key, Object value) {
		super.putValue(key, value);
		data.put(key, value);
	}

	/** A copy of the panel's values, e.g. to send them to the server. */
	@NotNull
	public HashMap<String, Object> getMap() {
		return new HashMap<>(data);
	}

	/** Forgets the values, e.g. before loading new ones. */
	protected void clearMap() {
		data.clear();
	}

	/** The objects an edit of this panel changes. */
	@NotNull
	protected abstract Set<Long> getOIDsToLock();

	/** The lock of this panel; null until the panel data was locked. */
	@Nullable
	public Lock getLock() {
		return lock;
	}

	@Nullable
	public String getLockIdentifier() {
		return lock == null ? null : lock.getLockIdentifier();
	}

	@Override
	public void lockPanelData() throws LockingException {
		if (lock == null) {
			lock = new Lock();
		}
		lock.lockObjects(getOIDsToLock());
	}

	@Override
	public void handOverLock(DPSectionModel successor) {
		if (successor instanceof AbstractLockDPSectionModel) {
			((AbstractLockDPSectionModel) successor).lock = lock;
			lock = null;
		}
	}

	/** Releases all objects this panel holds locked. */
	protected void unlockPanelData() {
		if (lock != null) {
			lock.unlockAllObjects();
		}
	}

	@Override
	public boolean commitChanges() {
		boolean committed = super.commitChanges();
		if (committed) {
			unlockPanelData();
		}
		return committed;
	}

	@Override
	public void abortChanges() {
		super.abortChanges();
		unlockPanelData();
	}

	@Override
	public void deactivate() {
		unlockPanelData();
		super.deactivate();
	}

	@Override
	protected void doAbortChanges() {
		// the edited values are dropped by reloading them when the panel is shown again
	}

	/** The more restrictive of two modes. */
	@NotNull
	protected static DPSectionMode matchDPSectionMode(@NotNull DPSectionMode first, @NotNull DPSectionMode second) {
		return first.ordinal() <= second.ordinal() ? first : second;
	}
}
