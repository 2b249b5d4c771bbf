package com.calnolio.sarah.server.session;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.sarah.server.modelaccess.IMDBManager;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.locking.LockManager;
import ln.imdb.locking.LockOwner;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A session of the desktop client: it is told of the progress of long jobs and exchanges files
 * with the user.
 */
public interface LNFCSession extends Session, StatusListener {

	@NotNull
	DownloadManager getDownloadManager();

	@NotNull
	UploadManager getUploadManager();

	/**
	 * Whether the session already holds a data model generator of the class.
	 */
	boolean isDataModelGeneratorPresent(@NotNull Class<?> generatorClass);

	/**
	 * The session's data model generator of the class; created (and kept) on first use.
	 */
	@NotNull
	<G extends com.calnolio.sarah.server.communication.framework.datamodel.ImdbAccessDataModelGenerator> G getDataModelGenerator(
			@NotNull Class<G> generatorClass);

	/**
	 * Manages the data model generators of the session.
	 */
	@NotNull
	SessionHandler getSessionHandler();

	/**
	 * Locks the element of the session's model for the owner.
	 *
	 * @throws LockingException if another owner holds the lock
	 */
	default void lock(@NotNull Identifiable element, @NotNull LockOwner owner) throws LockingException {
		LockManager lockManager = IMDBManager.instance().getBaseIMDBThrowRuntimeException(getModelKey()).getLockManager();
		if (!lockManager.lock(element, owner)) {
			LockOwner holder = lockManager.getLockOwner(element);
			throw new LockingException(UITextBlock.textDE("'%1' wird gerade von %2 bearbeitet.")
					.param("%1", Text.safeValueOf(element.getNameAsString()))
					.param("%2", holder == null ? Text.NIL : holder.getNameData()).build());
		}
	}

	/**
	 * Runs the access on the session's model and returns its result.
	 *
	 * @throws DatabaseAccessException what the access threw (it was rolled back)
	 */
	<T> T execute(@NotNull DatabaseAccess access) throws DatabaseAccessException, DatabaseException, TimeoutException;

	/** Releases every lock the owner holds in the session's model. */
	default void unlockAll(@NotNull LockOwner owner) {
		IMDBManager.instance().getBaseIMDBThrowRuntimeException(getModelKey()).getLockManager().unlockAll(owner);
	}

	/** Releases the owner's lock on the element; does nothing if the owner holds none. */
	default void unlock(@NotNull Identifiable element, @NotNull LockOwner owner) {
		IMDBManager.instance().getBaseIMDBThrowRuntimeException(getModelKey()).getLockManager().unlock(element, owner);
	}

	/** The owner of the lock on the element; null if it is not locked. */
	@Nullable
	default LockOwner getLockOwner(@NotNull Identifiable element) {
		return IMDBManager.instance().getBaseIMDBThrowRuntimeException(getModelKey()).getLockManager().getLockOwner(element);
	}

	default boolean holdsLock(@NotNull Identifiable element, @NotNull LockOwner owner) {
		return IMDBManager.instance().getBaseIMDBThrowRuntimeException(getModelKey()).getLockManager().holdsLock(element, owner);
	}

	/**
	 * The data model generators of a session, by their generator key (the value of their
	 * {@code @Generator} annotation).
	 */
	interface SessionHandler {

		boolean isDataModelGeneratorPresent(int generatorKey);
	}

	/**
	 * Reports the progress of a job of known size to the session: each step counts one up until the
	 * done message.
	 */
	final class ProgressBarStatusUpdater {

		private final LNFCSession session;
		private int total;
		private int current;
		private String source;

		public ProgressBarStatusUpdater(@NotNull LNFCSession session) {
			this.session = session;
		}

		/** Starts a job of totalCount steps; source names it in the status reports. */
		public void initProgressBarStatusUpdater(int totalCount, @Nullable String source, @NotNull Data title) {
			this.total = Math.max(1, totalCount);
			this.current = 0;
			this.source = source;
			session.statusChanged(new Status(source, title, 0, total, Text.NIL));
		}

		/** One more step is done. */
		public void updateStatus(@NotNull Data title) {
			current = Math.min(total, current + 1);
			session.statusChanged(new Status(source, title, current, total, Text.NIL));
		}

		public void sendDoneMessage() {
			session.statusChanged(new Status(source, Text.NIL, Status.TYPE_FINISHED));
		}

		public int getCurrent() {
			return current;
		}

		public int getTotal() {
			return total;
		}
	}
}
