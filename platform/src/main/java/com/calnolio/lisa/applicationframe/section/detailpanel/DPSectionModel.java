package com.calnolio.lisa.applicationframe.section.detailpanel;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.beans.VetoableChangeFacade;
import com.calnolio.lisa.panelwidgets.PanelModel;

import ln.base_binding.bool.W_ObservableBoolean;
import ln.imdb.util.LockingException;

/**
 * The model of a detail panel section: the values by key, whether they were changed, and the
 * load / lock / commit / abort cycle the detail panel drives.
 */
public interface DPSectionModel extends PanelModel {

	/** What the current user may do with the shown object. */
	enum DPSectionMode {
		NO_ACCESS, READ_ACCESS, WRITE_ACCESS
	}

	/**
	 * Told of the steps of a commit or abort.
	 */
	interface CommitAbortListener {
		/** The changes were committed. */
		byte COMMITTED = 1;
		/** The changes were dropped. */
		byte ABORTED = 2;
		/** A commit starts: pending edits must be written into the model now. */
		byte BEFORE_COMMIT = 3;
		/** An abort starts. */
		byte BEFORE_ABORT = 4;

		void handle(byte event);

		/** Whether a please-wait message may be shown while the listener runs. */
		default boolean isShowPleaseWaitMessage() {
			return true;
		}
	}

	DetailPanelContext getContext();

	void setContext(DetailPanelContext context);

	/** Listeners that may veto a new value before it is set. */
	VetoableChangeFacade getVetoableChangeFacade();

	/** Whether the values were changed since they were loaded or committed. */
	W_ObservableBoolean propHasChanged();

	DPSectionMode getDPSectionMode();

	/** Whether a please-wait message is shown while the changes are committed. */
	default boolean isShowPleaseWaitMessage() {
		return false;
	}

	/** Reads the values of the current explorer node. */
	void loadData() throws LoadDataException;

	/** Locks what a change would touch, before editing starts. */
	void lockPanelData() throws LockingException;

	/** Hands what this model holds locked over to the model that takes its place; a model that locks nothing has none. */
	default void handOverLock(DPSectionModel successor) {
	}

	void activate();

	void deactivate();

	/**
	 * Writes the changes back.
	 *
	 * @return false when the commit failed and the changes are still pending
	 */
	boolean commitChanges();

	/** Drops the changes. */
	void abortChanges();

	void addCommitAbortListener(CommitAbortListener listener);

	void removeCommitAbortListener(CommitAbortListener listener);
}
