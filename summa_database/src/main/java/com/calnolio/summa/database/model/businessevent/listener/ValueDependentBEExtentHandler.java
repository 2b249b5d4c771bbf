/*
 * Keeps the bookkeeping for value-dependent business events in step: one ValueDependentBEExtent
 * per event holds its state and dependency level, and one SourceJournalExtent per (source journal,
 * event) pair records a link. Each kind of record lives in two indexes, and every add or remove
 * here touches both, so lookups from either side agree. updateSourceJournals must run for an event
 * before updateState, getState or getDependencyLevel, because it creates the first extent.
 * Removals and state changes schedule notifications, and the query methods return the events
 * behind matching records through ValueListenerIterator.
 */
package com.calnolio.summa.database.model.businessevent.listener;

import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.database.notification.StateModelEvent;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ln.base_util.StringUtil;

/**
 * Handler class to manage ValueDependentBEExtent and SourceJournalExtent.
 * 
 */
public class ValueDependentBEExtentHandler {

	private final SummaIndexManager indexManager;

	/**
	 * current() returns a new handler on every call, each bound to the index manager that is
	 * current at that moment.
	 */
	ValueDependentBEExtentHandler() {
		indexManager = SummaIndexManager.current();
	}

	public static ValueDependentBEExtentHandler current() {
		return new ValueDependentBEExtentHandler();
	}

	public void remove(ValueDependentBE valueDepBE) {
		
		// Drops every source-journal link of the event from both indexes before the state record
		// is removed, then notifies once at the end.
		Iterator<SourceJournalExtent> iterator = getSourceJournalExtents(valueDepBE);
		while (iterator.hasNext()) {
			SourceJournalExtent sourceJournalExtent = iterator.next();
			//stop the listening to the source journal
			indexManager.getSourceJournalExtentBySourceJournalIndex().remove(sourceJournalExtent);
			//delete the entry
			indexManager.getSourceJournalExtentByValueDependentBEIndex().remove(sourceJournalExtent);
		}

		ValueDependentBEExtent valueDepBEExtent = findExtent(valueDepBE);
		indexManager.getValueDependentBEExtentByStateAndTimLevelIndex().remove(valueDepBEExtent);
		indexManager.getValueDependentBEExtentByValueDependentBEIndex().remove(valueDepBEExtent);
		notifyStatesChanged();
	}
	
	public void updateSourceJournals(ValueDependentBE valueDepBE) {
		// A missing extent means the event is new; it starts as Valid at dependency level 0 so
		// that later findExtent calls succeed.
		if (findExtent(valueDepBE) == null) {
			// the valuedepbe has been created now, set the default memory state
			ValueDependentBEExtent valueDepBEextent = new ValueDependentBEExtent(valueDepBE, BusinessEventState.createValidState(), 0);
			indexManager.getValueDependentBEExtentByStateAndTimLevelIndex().getOrAdd(valueDepBEextent);
			indexManager.getValueDependentBEExtentByValueDependentBEIndex().getOrAdd(valueDepBEextent);
		}
		
		//before adding entries, delete old entries
		Iterator<SourceJournalExtent> iterator = getSourceJournalExtents(valueDepBE);
		// Copied so the event's own set is left untouched; after the loop it holds only journals
		// that have no link yet. For example, existing links {A, B} with sources {B, C} remove A,
		// keep B and add a link for C.
		Set<Journal> newSourceJournals = new HashSet<Journal>(valueDepBE.getSourceJournals());
		while (iterator.hasNext()) {
			SourceJournalExtent sourceJournalExtent = iterator.next();
			if(newSourceJournals.contains(sourceJournalExtent.getSourceJournal())){
				newSourceJournals.remove(sourceJournalExtent.getSourceJournal());
			} else {
				//stop the listening to the source journal
				indexManager.getSourceJournalExtentBySourceJournalIndex().remove(sourceJournalExtent);
				//delete the entry
				indexManager.getSourceJournalExtentByValueDependentBEIndex().remove(sourceJournalExtent);
			}
		}
		//the remaining journals are new
		for (Journal newSourceJournal : newSourceJournals){
			SourceJournalExtent entry = new SourceJournalExtent(newSourceJournal, valueDepBE);
			indexManager.getSourceJournalExtentBySourceJournalIndex().getOrAdd(entry);
			indexManager.getSourceJournalExtentByValueDependentBEIndex().getOrAdd(entry);
		}
	}

	public boolean updateState(ValueDependentBE valueDepBE, BusinessEventState state) {
		ValueDependentBEExtent oldExtent = findExtent(valueDepBE);

		// Compares type names only, so two error states with different messages count as unchanged
		// and the stored message is kept. A missing extent throws NullPointerException here.
		if (StringUtil.equalStrings(state.getType().name(), oldExtent.getPersistentState())) {
			return false;  // state does not change
		}

		// Extents are replaced, not edited: the new one keeps the old dependency level, and the
		// old one is removed from both indexes before the new one is added.
		ValueDependentBEExtent newExtent = new ValueDependentBEExtent(oldExtent.getValueDependentBE(), state, oldExtent.getDependencyLevel());
		indexManager.getValueDependentBEExtentByStateAndTimLevelIndex().remove(oldExtent);
		indexManager.getValueDependentBEExtentByValueDependentBEIndex().remove(oldExtent);

		indexManager.getValueDependentBEExtentByStateAndTimLevelIndex().getOrAdd(newExtent);
		indexManager.getValueDependentBEExtentByValueDependentBEIndex().getOrAdd(newExtent);
		notifyStatesChanged();
		return true;
	}

	/** The states that list the expired and the misconfigured events are told that their lists may have changed. */
	private static void notifyStatesChanged() {
		// Both events are scheduled on every call, whichever list actually changed.
		NotificationHandler.current().schedule(new StateModelEvent(StateType.JournalRecalculationNecessary));
		NotificationHandler.current().schedule(new StateModelEvent(StateType.BusinessEventConfigurationInvalid));
	}
	
	public void setDependencyLevel(ValueDependentBE valueDepBE, int dependencyLevel) {
		ValueDependentBEExtent oldExtent = findExtent(valueDepBE);
		// Unlike updateState, this method ignores a missing extent, and a level change sends no
		// notification.
		if (oldExtent == null) {
			return;
		}

		if (oldExtent.getDependencyLevel() == dependencyLevel) {
			return;
		}

		// The state is rebuilt from the stored name and message, so an error message carries over
		// to the new extent.
		ValueDependentBEExtent newExtent = new ValueDependentBEExtent(oldExtent.getValueDependentBE(),
				oldExtent.createBusinessEventState(), dependencyLevel);

		indexManager.getValueDependentBEExtentByStateAndTimLevelIndex().remove(oldExtent);
		indexManager.getValueDependentBEExtentByValueDependentBEIndex().remove(oldExtent);

		indexManager.getValueDependentBEExtentByStateAndTimLevelIndex().getOrAdd(newExtent);
		indexManager.getValueDependentBEExtentByValueDependentBEIndex().getOrAdd(newExtent);
	}



	/**
	 * Returns an iterator over the ValueDependentBEs that have registered for
	 * change events on <b>journal</b>.
	 * @param journal the journal on which change events are listening
	 * @return iterator over all ValueDependentBEs that depend on the given journal
	 */
	public Iterator<ValueDependentBE> getValueDependentBEsForSourceJournal(Journal journal) {
		SummaIndexManager indexManager = SummaIndexManager.current();
		// Queries the source-journal index with the journal alone as a partial key, which yields
		// every link to that journal.
		Iterator elements = indexManager.getSourceJournalExtentBySourceJournalIndex().getElements(new Object[]{journal});
		return new ValueListenerIterator(elements);
	}
	
	public Iterator<ValueDependentBE> getExpiredValueDependentBEs() {
		String state = BusinessEventState.Type.Expired.name();
		Iterator elements = SummaIndexManager.current().getValueDependentBEExtentByStateAndTimLevelIndex().getElements(new Object[] {state});
		return new ValueListenerIterator(elements);
	}

	public Iterator<ValueDependentBE> getInvalidValueDependentBEs() {
		String state = BusinessEventState.Type.Configuration_Error.name();
		Iterator elements = SummaIndexManager.current().getValueDependentBEExtentByStateAndTimLevelIndex().getElements(new Object[] {state});
		return new ValueListenerIterator(elements);
	}

	public Iterator<ValueDependentBE> getExpiredValueDependentBEs(TimeLevel tl) {
		String state = BusinessEventState.Type.Expired.name();
		byte timeLevelId = tl.getByteID();
		// The two-part key (state name, time level id) narrows the state-only queries above to a
		// single time level.
		Iterator elements = SummaIndexManager.current().getValueDependentBEExtentByStateAndTimLevelIndex().
				getElements(new Object[] {state, timeLevelId});
		return new ValueListenerIterator(elements);
	}

	public BusinessEventState getState(ValueDependentBE valueDepBE) {
		ValueDependentBEExtent extent = findExtent(valueDepBE);
		// With assertions disabled, a missing extent leads to NullPointerException on the next
		// line.
		assert (extent != null) : "snh: valueListenerExtent is null";
		return extent.createBusinessEventState();
	}

	public int getDependencyLevel(ValueDependentBE valueDepBE) {
		ValueDependentBEExtent extent = findExtent(valueDepBE);
		assert (extent != null) : "snh: valueListenerExtent is null";
		return extent.getDependencyLevel();
	}

	private ValueDependentBEExtent findExtent(ValueDependentBE valueDepBE) {
		// Takes the first match only; the handler's own methods remove the old extent before
		// adding a new one, which keeps one extent per event.
		Iterator elements = SummaIndexManager.current().getValueDependentBEExtentByValueDependentBEIndex().getElements(new Object[] {valueDepBE});
		if (elements.hasNext()) {
			return (ValueDependentBEExtent) elements.next();
		}
		return null;
	}
	
	private Iterator<SourceJournalExtent> getSourceJournalExtents(ValueDependentBE valueDepBE){
		return SummaIndexManager.current().getSourceJournalExtentByValueDependentBEIndex().getElements(valueDepBE);
	}

	private static class ValueListenerIterator implements Iterator<ValueDependentBE> {
		private Iterator elements;

		private ValueListenerIterator(Iterator elements) {
			this.elements = elements;
		}

		@Override
		public boolean hasNext() {
			return elements.hasNext();
		}

		@Override
		public ValueDependentBE next() {
			// Records from the source-journal index are SourceJournalExtent, and records from the
			// state indexes are ValueDependentBEExtent; any other element type fails the cast.
			Object element = elements.next();
			if (element instanceof SourceJournalExtent) {
				return ((SourceJournalExtent) element).getValueDependentBE();
			}
			return ((ValueDependentBEExtent) element).getValueDependentBE();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

}
