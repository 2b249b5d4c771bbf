/*
 * Tracks which financial areas' journals still need synchronizing, and keeps two copies of that
 * state: the normal one and one that collects changes made while a synchronization runs.
 * beginSynchronizing sets the synchronizing flag. While that flag is set, addUnsynchronizedArea
 * and markAllUnsynchronized write only to the while-syncing set and flag. endSynchronization then
 * replaces the normal state with what was collected. getSyncStatus and getUnsynchronizedJournals
 * read only the normal state. Every access goes by field index through the current transaction's
 * change manager, and the _ln_ switch methods map each index to a Java field.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.SummaKeys;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class JournalSyncStateHandler extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * Object IDs of financial areas whose journals are out of sync (index 0).
	 * markAllUnsynchronized empties it, and getUnsynchronizedJournals bypasses it while
	 * allJournalsUnsync is true.
	 */
	private PersistentSet<Long> unsyncFinancialAreas;
	/**
	 * Area IDs marked out of sync while a synchronization runs (index 1). They are merged into the
	 * normal set by endSynchronization, or by a repeated beginSynchronizing call.
	 */
	private PersistentSet<Long> unsyncFinancialAreasWhileSyncing;
	/**
	 * When true, every journal counts as out of sync, whatever the area set holds (index 2).
	 */
	private boolean allJournalsUnsync;
	/**
	 * The counterpart of allJournalsUnsync that is written only while synchronizing (index 3).
	 */
	private boolean allJournalsUnsyncWhileSyncing;
	/**
	 * Set by beginSynchronizing and cleared by endSynchronization (index 4). It chooses which set
	 * and flag addUnsynchronizedArea and markAllUnsynchronized write to.
	 */
	private boolean synchronizing;
	
	/**
	 * Needs a current transaction. The handler starts with both sets empty and all three flags
	 * false, so getSyncStatus reports OK.
	 */
	JournalSyncStateHandler() {
		Transaction transaction = Transaction.current();
		writePersistentField(new PersistentHashSet<>(), UNSYNC_AREAS_FIELD, transaction);
		writePersistentField(new PersistentHashSet<>(), UNSYNC_AREAS_WHILE_SYNC_FIELD, transaction);
		writePersistentField(false, ALL_UNSYNC_FIELD, transaction);
		writePersistentField(false, ALL_UNSYNC_WHILE_SYNC_FIELD, transaction);
		writePersistentField(false, SYNCHRONIZING_FIELD, transaction);
	}

	/**
	 * Replaces the normal state with what was collected during the sync. The normal set is cleared
	 * first, so areas that were out of sync before the sync began are dropped; then the
	 * while-syncing flag and set are copied over and reset. Example: normal {3} and while-syncing
	 * {5} give normal {5} and an empty while-syncing set.
	 */
	void endSynchronization() {
		Transaction transaction = Transaction.current();
		writePersistentField(false, SYNCHRONIZING_FIELD, transaction);
		((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_FIELD, transaction)).clear();
		writePersistentField(readPersistentField(ALL_UNSYNC_WHILE_SYNC_FIELD, transaction), ALL_UNSYNC_FIELD, transaction);
		((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_FIELD, transaction)).addAll((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_WHILE_SYNC_FIELD, transaction)); // both cannot be set!
		// Resetting after the copy leaves the while-syncing state empty and false, ready for the
		// next sync.
		writePersistentField(false, ALL_UNSYNC_WHILE_SYNC_FIELD, transaction);
		((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_WHILE_SYNC_FIELD, transaction)).clear();
	}

	/**
	 * Add the given financial area to the unsynchronized elements.
	 * @param area The area that is unsynchronized.
	 * @return True, if no area was unsynchronized before (i.e.: the given area is the first unsynchronized element).
	 */
	boolean addUnsynchronizedArea(FinancialArea area) {
		Transaction transaction = Transaction.current();
		
		// If the all-flag of the current phase is already set, nothing is added and false is
		// returned. Otherwise the result is true only if the target set was empty. Example: not
		// synchronizing with an empty set, adding area 7 returns true, then adding area 9 returns
		// false.
		boolean isAll = false;
		// While a sync runs, the area goes to the while-syncing set, so the normal state is left
		// as it was when the sync started.
		if((Boolean) readPersistentField(SYNCHRONIZING_FIELD, transaction) && !(Boolean) readPersistentField(ALL_UNSYNC_WHILE_SYNC_FIELD, transaction)) {
			isAll = ((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_WHILE_SYNC_FIELD, transaction)).isEmpty();
			((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_WHILE_SYNC_FIELD, transaction)).add(area.getObjectID()); // when all is unsynchronized, nothing else matters...
		} else if(!(Boolean) readPersistentField(SYNCHRONIZING_FIELD, transaction) && !(Boolean) readPersistentField(ALL_UNSYNC_FIELD, transaction)) {
			isAll = ((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_FIELD, transaction)).isEmpty();
			((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_FIELD, transaction)).add(area.getObjectID()); // when all is unsynchronized, nothing else matters...
		}
		return isAll;
	}

	/**
	 * Mark all journals as "unsynchronized".
	 *
	 * @return True, if the journals were not already all marked as unsynchronized.
	 */
	boolean markAllUnsynchronized() {
		Transaction transaction = Transaction.current();
		// Works on the pair of set and flag chosen by the synchronizing flag: it sets that flag
		// and empties that set, since a list of single areas adds nothing once all are out of
		// sync. It returns the negation of the old flag, so a second call in the same phase
		// returns false.
		boolean notedWasAll = true;
		if((Boolean) readPersistentField(SYNCHRONIZING_FIELD, transaction)) {
			notedWasAll = !(Boolean) readPersistentField(ALL_UNSYNC_WHILE_SYNC_FIELD, transaction);
			writePersistentField(true, ALL_UNSYNC_WHILE_SYNC_FIELD, transaction);
			((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_WHILE_SYNC_FIELD, transaction)).clear();
		} else {
			notedWasAll = !(Boolean) readPersistentField(ALL_UNSYNC_FIELD, transaction);
			writePersistentField(true, ALL_UNSYNC_FIELD, transaction);
			((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_FIELD, transaction)).clear();
		}
		return notedWasAll;
	}

	/**
	 * Removes the financial area of the given journal from the unsynchronized elements.
	 */
	void markJournalSynchronized(Journal journal) {
		// Removes the journal's area from each set whose all-flag is clear. The flags themselves
		// are never reset here, so after markAllUnsynchronized this method changes nothing in that
		// phase.
		Transaction transaction = Transaction.current();
		
		if(!(Boolean) readPersistentField(ALL_UNSYNC_FIELD, transaction)) {
			((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_FIELD, transaction)).remove(journal.getFinancialArea().getObjectID());
		}
		
		if(!(Boolean) readPersistentField(ALL_UNSYNC_WHILE_SYNC_FIELD, transaction)) {
			((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_WHILE_SYNC_FIELD, transaction)).remove(journal.getFinancialArea().getObjectID());
		}
	}
	
	/**
	 * Returns unsynced journals as a list.
	 * @param level The context time level.
	 * @return a list of Journals.
	 */
	List<Journal> getUnsynchronizedJournals(TimeLevel level) {
		Transaction transaction = Transaction.current();
		
		// Only the normal state is read, so areas marked while a sync runs are not returned until
		// they are merged. With the all-flag set, the level's complete journal list is returned as
		// it is.
		if((Boolean) readPersistentField(ALL_UNSYNC_FIELD, transaction)) {
			return level.getJournalList();
		}
		List<Journal> result = new ArrayList<>();
		// Each stored ID is resolved to its FinancialArea through the IdentifiableManager, then
		// looked up on the level, giving one journal per ID.
		for(Long id : (PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_FIELD, transaction)) {
			result.add(level.getJournal((FinancialArea) IdentifiableManager.current().getIdentifiableThrowRuntimeException(id)));
		}
		return result;
	}
	
	
	LNElement toXmlElement() {
		Transaction transaction = Transaction.current();
		// Writes all five fields: the three flags as attributes (the all-unsync flag under the
		// name allDesync) and each set ID as its own child with an oid attribute.
		// loadFromXmlElement reads the same names back.
		LNElement result = new LNElement("JournalSyncState");
		result.setAttribute("synchronizing", XMLUtil.toString((Boolean) readPersistentField(SYNCHRONIZING_FIELD, transaction)));
		result.setAttribute("allDesync", XMLUtil.toString((Boolean) readPersistentField(ALL_UNSYNC_FIELD, transaction)));
		result.setAttribute("allJournalsUnsyncWhileSyncing", XMLUtil.toString((Boolean) readPersistentField(ALL_UNSYNC_WHILE_SYNC_FIELD, transaction)));

		for(Long id : (PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_FIELD, transaction)) {
			LNElement child = new LNElement("unsynchronizedFinancialAreas");
			child.setAttribute("oid", XMLUtil.toString(id));
			result.addChild(child);
		}
		for(Long id : (PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_WHILE_SYNC_FIELD, transaction)) {
			LNElement child = new LNElement("unsynchronizedFinancialAreasWhileSyncing");
			child.setAttribute("oid", XMLUtil.toString(id));
			result.addChild(child);
		}
		return result;
	}
	
	void loadFromXmlElement(LNElement element) {
		Transaction transaction = Transaction.current();
		
		// The synchronizing attribute is read but never written back, so the handler keeps its own
		// flag. The state recorded during the sync is folded into the normal state instead, as a
		// repeated beginSynchronizing call does.
		boolean synchronizing = XMLUtil.getBoolean(element, "synchronizing", false);

		// IDs are added to the normal set without clearing it first, so entries it already holds
		// stay.
		writePersistentField(XMLUtil.getBoolean(element, "allDesync", false), JournalSyncStateHandler.ALL_UNSYNC_FIELD, transaction);
		List<LNElement> unsynchronizedFinancialAreas = element.getChildren("unsynchronizedFinancialAreas");
		if(unsynchronizedFinancialAreas.size() == 0) {
			unsynchronizedFinancialAreas = element.getChildren("Ben"); // fall back to the alternative child element name
		}
		for(LNElement unsynchronizedFinancialArea : unsynchronizedFinancialAreas) {
			((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_FIELD, transaction)).add(XMLUtil.getLong(unsynchronizedFinancialArea, "oid"));
		}
		if(synchronizing) {
			boolean allJournalsUnsyncWhileSyncing = XMLUtil.getBoolean(element, "allJournalsUnsyncWhileSyncing", false);
			// An all-flag recorded while syncing overrides the area list just read: the normal
			// flag is set and the normal set is cleared.
			if(allJournalsUnsyncWhileSyncing) {
				writePersistentField(allJournalsUnsyncWhileSyncing, JournalSyncStateHandler.ALL_UNSYNC_FIELD, transaction);
				((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_FIELD, transaction)).clear();
			} else {
				// Otherwise the while-syncing IDs join the normal set.
				List<LNElement> unsynchronizedFinancialAreasWhileSync = element.getChildren("unsynchronizedFinancialAreasWhileSyncing");
				for(LNElement unsynchronizedFinancialArea : unsynchronizedFinancialAreasWhileSync) {
					((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_FIELD, transaction)).add(XMLUtil.getLong(unsynchronizedFinancialArea, "oid"));
				}
			}	
		}
	}
	
	/**
	 * Marks the start of a synchronization. If a synchronization is already running,
	 * the state collected while syncing is merged into the unsynchronized state.
	 * @return True, if no synchronization was running before.
	 */
	boolean beginSynchronizing() {
		// Returns true, and sets the flag, only if no sync was running. On a repeated call the
		// flag stays set, and the while-syncing state is merged into the normal state and reset.
		// Example: while-syncing {4} and normal {2} become normal {2, 4}.
		boolean okay = !(Boolean) readPersistentField(SYNCHRONIZING_FIELD, Transaction.current());
		if(okay) {
			writePersistentField(true, SYNCHRONIZING_FIELD, Transaction.current());
		} else {
			// A while-syncing all-flag wins over merging: the normal flag is set and the normal
			// set emptied.
			if((Boolean) readPersistentField(ALL_UNSYNC_WHILE_SYNC_FIELD, Transaction.current())) {
				writePersistentField(readPersistentField(ALL_UNSYNC_WHILE_SYNC_FIELD, Transaction.current()), JournalSyncStateHandler.ALL_UNSYNC_FIELD, Transaction.current());
				((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_FIELD, Transaction.current())).clear();
				writePersistentField(false, ALL_UNSYNC_WHILE_SYNC_FIELD, Transaction.current());
			} else {
				((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_FIELD, Transaction.current())).addAll((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_WHILE_SYNC_FIELD, Transaction.current()));
				((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_WHILE_SYNC_FIELD, Transaction.current())).clear();
			}
		}
		return okay;
	}

	SummaKeys.Constants.TimeLevelSyncStatus getSyncStatus() {
		// SYNCHRONIZING takes precedence. Otherwise the result is UNSYNCHRONIZED if the normal
		// all-flag is set or the normal set is not empty, and OK if neither holds. The
		// while-syncing state is not consulted.
		if((Boolean) readPersistentField(SYNCHRONIZING_FIELD, Transaction.current())) {
			return SummaKeys.Constants.TimeLevelSyncStatus.SYNCHRONIZING;
		}
		if((Boolean) readPersistentField(ALL_UNSYNC_FIELD, Transaction.current()) || ((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_FIELD, Transaction.current())).size() > 0) {
			return SummaKeys.Constants.TimeLevelSyncStatus.UNSYNCHRONIZED;
		}
		return SummaKeys.Constants.TimeLevelSyncStatus.OK;
	}

	boolean hasPendingSyncChanges() {
		// Reports whether the running sync has collected any change, that is a non-empty
		// while-syncing set or a set while-syncing all-flag.
		if(((PersistentSet<Long>) readPersistentField(UNSYNC_AREAS_WHILE_SYNC_FIELD, Transaction.current())).isEmpty() && !(Boolean) readPersistentField(ALL_UNSYNC_WHILE_SYNC_FIELD, Transaction.current())) {
			return false;
		}
		return true;
	}

	/**
	 * Indices passed to readPersistentField and writePersistentField. Each must match the case of
	 * the same number in the _ln_ switch methods below.
	 */
	private static int UNSYNC_AREAS_FIELD = 0;
	private static int UNSYNC_AREAS_WHILE_SYNC_FIELD = 1;
	private static int ALL_UNSYNC_FIELD = 2;
	private static int ALL_UNSYNC_WHILE_SYNC_FIELD = 3;
	private static int SYNCHRONIZING_FIELD = 4;
	private static int RESERVED_FIELD = 5;
	
	@SuppressWarnings("deprecation")
	public Object _ln_getFieldValue(int index) {
		try {
			switch (index) {
			case 0: return unsyncFinancialAreas;
			case 1: return unsyncFinancialAreasWhileSyncing;
			case 2: return allJournalsUnsync;
			case 3: return allJournalsUnsyncWhileSyncing;
			case 4: return synchronizing;
			default:
				throw new IllegalStateException("wrong index: " + index);
			}
		} catch (IllegalStateException ex) {
			throw unwrapIllegalStateException(ex);
		}
	}

	@SuppressWarnings("deprecation")
	public void _ln_setFieldValue(int index, Object value) {
		try {
			switch (index) {
			case 0: unsyncFinancialAreas = (PersistentSet) value; break;
			case 1: unsyncFinancialAreasWhileSyncing = (PersistentSet) value; break;
			case 2: allJournalsUnsync = (Boolean) value; break;
			case 3: allJournalsUnsyncWhileSyncing = (Boolean) value; break;
			case 4: synchronizing = (Boolean) value; break;
			default:
				throw new IllegalStateException("wrong index: " + index);
			}
		} catch (IllegalStateException ex) {
			throw unwrapIllegalStateException(ex);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Must stay equal to the number of cases in the index switches.
		return 5;
	}

	public String _ln_getFieldName(int index) {
		try {
			switch (index) {
			case 0: return "unsyncFinancialAreas";
			case 1: return "unsyncFinancialAreasWhileSyncing";
			case 2: return "allJournalsUnsync";
			case 3: return "allJournalsUnsyncWhileSyncing";
			case 4: return "synchronizing";
			default:
				throw new IllegalStateException("wrong index: " + index);
			}
		} catch (IllegalStateException ex) {
			throw unwrapIllegalStateException(ex);
		}
	}

	public boolean _ln_isSwappedField(int index) {
		try {
			switch (index) {
			case 0: return false;
			case 1: return false;
			case 2: return false;
			case 3: return false;
			case 4: return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
			}
		} catch (IllegalStateException ex) {
			throw unwrapIllegalStateException(ex);
		}
	}

	/**
	 * All state access in this class goes through these two helpers by index, not through the Java
	 * fields, and reaches the change manager of the given transaction.
	 */
	private Object readPersistentField(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
	}

	private void writePersistentField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
	}

	@SuppressWarnings("unused")
	private Object readSwapField(int index, Transaction transaction) {
		// Swap data indices are offset by the superclass's field count, so they come after its
		// fields.
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	@SuppressWarnings("unused")
	private void writeSwapField(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * These constructors only pass the element on. Unlike the no-argument constructor, they write
	 * no initial field values.
	 */
	public JournalSyncStateHandler(LogConstructorElement elem) {
		super(elem);
	}

	public JournalSyncStateHandler(InstanceConstructorElement elem) {
		super(elem);
	}

	/**
	 * Returns the exception it is given, unchanged.
	 */
	private static IllegalStateException unwrapIllegalStateException(IllegalStateException ex) {
		return ex;
	}

}
