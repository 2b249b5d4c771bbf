package com.calnolio.summa.database.model.businessevent.listener;

import com.calnolio.sarah.server.modelaccess.ScheduledSingleMAPostDatabaseAccessRunner;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.Nullable;

/**
 * <p>Special access runner that collects modified Journals and, after the
 * database access, updates the states of the dependent business events and
 * schedules a revalidation job if automatic recalculation is enabled</p>
 * <p>You can get the only instance of this class per DatabaseAccess with:
 * <br/>ValueDependentBEModificationController.getInstance()</p>
 */
public class ValueDependentBEModificationController extends ScheduledSingleMAPostDatabaseAccessRunner {

	/**
	 * Flag showing if the schedule is suspended
	 */
	private boolean suspended = false;
	/**
	 * Set of journal-ids which are flagged to revalidate
	 */
	private Set<Long> modifiedJournalIds;
	/**
	 * Unmodifyable view of modifiedJournalIds
	 */
	private Set<Long> modifiedJournalIdsView;
	/**
	 * true when all journals are flagged
	 */
	private boolean allJournalsFlagged;

	/**
	 * The session in which this belongs to
	 */
	private final DatabaseUserSession session;
	
	/**
	 * Returns the valid object instance for the current DatabaseAccess
	 * @return instance, can't be null
	 */
	public static ValueDependentBEModificationController getInstance() {
		return getInstance(SessionManager.currentSessionOrNull());
	}

	/**
	 * Returns the valid object instance for the current DatabaseAccess and given session
	 * @param session the session for which this should be used
	 * @return instance, can't be null
	 */
	public static ValueDependentBEModificationController getInstance(@Nullable Session session) {
		// There is one runner per DatabaseAccess, registered under a fixed name. The session only
		// counts on the first call; later calls return the existing runner whatever session is
		// passed.
		DatabaseAccess da = DatabaseAccess.current();
		ValueDependentBEModificationController runner = (ValueDependentBEModificationController) da.getScheduledPostDatabaseAccessRunner(
				"ValueDependentBEModificationController");
		if (runner == null) {
			// Any session that is not a DatabaseUserSession throws ClassCastException here. Null
			// passes through.
			runner = new ValueDependentBEModificationController((DatabaseUserSession) session);
			da.addScheduledPostDatabaseAccessRunner("ValueDependentBEModificationController", runner);
		}
		return runner;
	}

	/**
	 * do not instance this class directly, use getInstance!
	 */
	private ValueDependentBEModificationController(@Nullable DatabaseUserSession session) {
		super("ValueDependentBEModificationController", false);
		suspended=false;
		modifiedJournalIds = new HashSet<Long>();
		modifiedJournalIdsView = Collections.unmodifiableSet(modifiedJournalIds);
		allJournalsFlagged = false;
		this.session = session;
	}

	/**
	 * Flags the journal to revalidate its dependent journals
	 * @param journalId the id of the modified journal
	 */
	public void addModifiedJournal(long journalId) {
		// While suspended, changes are dropped, not queued. resume does not replay them.
		if (suspended) {
			return;
		}
		// Once all journals are flagged, single ids are no longer collected.
		if (!allJournalsFlagged) {
			modifiedJournalIds.add(journalId);
		}
	}

	/**
	 * Flags all journals to revalidate their dependent journals
	 */
	public void allJournalsModified() {
		if (suspended) {
			return;
		}
		allJournalsFlagged = true;
		// Cleared so that only the all-journals path runs.
		modifiedJournalIds.clear();
	}

	/**
	 * This is the function being called after the database access -> schedules the revalidation job
	 */
	public void run() {
		ValueDependentBEHandler valBEH = SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler();
		if (allJournalsFlagged) {
			valBEH.updateStatesAllJournals();
		} else {
			// The read-only view keeps the handler from changing the collected ids.
			valBEH.updateStateForJournals(modifiedJournalIdsView);
		}
		// A revalidation job is scheduled only with automatic recalculation on and at least one
		// journal flagged.
		if (valBEH.isAutomaticRecalculation() && (allJournalsFlagged || !modifiedJournalIds.isEmpty())) {
			ValueDependentBERevalidater.schedule(session);
		}
	}

	/**
	 * Stops tracking of modified journals until resume is called
	 */
	void suspend() {
		suspended = true;
	}

	/**
	 * Continues normal tracking of modified journals
	 */
	void resume() {
		suspended = false;
	}

}
