/*
 * Holds two transactional settings for value dependent business events, an automatic flag and a
 * maximum number of recalculation rounds, and drives state checks and recalculation through the
 * current ValueDependentBEExtentHandler, which stores each event's state and source journals. A
 * state check refreshes an event's source journals, then stores the state that the event's own
 * checkState returns. Recalculation runs in rounds. Each round gathers the expired events and has
 * ValueDependentBERevalidationHelper order them by dependency level. It then updates and rechecks
 * them level by level, and finally rechecks the events that depend on the journals involved, so
 * events expired by that work are taken up in the next round.
 */
package com.calnolio.summa.database.model.businessevent.listener;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the state (valid, expired, configuration error) of the business events whose values
 * depend on other journals, and recalculates expired ones in the order of their dependencies,
 * automatically after changes if so configured.
 */
@Persistent
public class ValueDependentBEHandler extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * Used when no element is given or the element lacks the attribute.
	 */
	private static final int DEFAULT_NUMBER_OF_ITERATIONS = 10;

	private boolean automaticRecalculation;
	private int numberOfIterations;

	/**
	 * Indices handed to the change manager; they must match the switch cases in the _ln_ methods
	 * below.
	 */
	private static final int AUTOMATIC_FIELD = 0;
	private static final int ITERATIONS_FIELD = 1;

	/** Restores the settings written by {@link #getXMLElement(String)}; defaults without an element. */
	public ValueDependentBEHandler(@Nullable LNElement element) {
		Transaction transaction = Transaction.current();
		// Without an element, or without the attribute, automatic recalculation is on.
		writeField(element == null || XMLUtil.getBoolean(element, "automaticRecalculation", true), AUTOMATIC_FIELD, transaction);
		writeField(element == null ? DEFAULT_NUMBER_OF_ITERATIONS
				: XMLUtil.getInteger(element, "numberOfIterations", DEFAULT_NUMBER_OF_ITERATIONS), ITERATIONS_FIELD, transaction);
	}

	/**
	 * Used by the persistence layer to restore an existing object, so no defaults are written
	 * here.
	 */
	public ValueDependentBEHandler(LogConstructorElement element) {
		super(element);
	}

	public ValueDependentBEHandler(InstanceConstructorElement element) {
		super(element);
	}

	public boolean isAutomaticRecalculation() {
		return (Boolean) readField(AUTOMATIC_FIELD, Transaction.current());
	}

	public void setAutomaticRecalculation(boolean automatic) {
		writeField(automatic, AUTOMATIC_FIELD, Transaction.current());
	}

	/** How many rounds one recalculation runs at most. */
	public int getNumberOfIterations() {
		return (Integer) readField(ITERATIONS_FIELD, Transaction.current());
	}

	public void setNumberOfIterations(int iterations) {
		// Clamped to at least one round, so 0 or -5 is stored as 1 and revalidate always runs at
		// least one round.
		writeField(Math.max(1, iterations), ITERATIONS_FIELD, Transaction.current());
	}

	public BusinessEventState getState(ValueDependentBE valueDependentBE) {
		return ValueDependentBEExtentHandler.current().getState(valueDependentBE);
	}

	public Iterator<ValueDependentBE> getExpiredListeners() {
		return ValueDependentBEExtentHandler.current().getExpiredValueDependentBEs();
	}

	public Iterator<ValueDependentBE> getInvalidListeners() {
		return ValueDependentBEExtentHandler.current().getInvalidValueDependentBEs();
	}

	/** The event was changed: its source journals and its state are taken anew. */
	public void valueListenerChanged(ValueDependentBE valueDependentBE) {
		// Source journals are refreshed before the state is stored, so the journal lookup used in
		// revalidate already sees the event's current sources.
		ValueDependentBEExtentHandler extents = ValueDependentBEExtentHandler.current();
		extents.updateSourceJournals(valueDependentBE);
		extents.updateState(valueDependentBE, valueDependentBE.checkState());
	}

	public void valueListenerKilled(ValueDependentBE valueDependentBE) {
		ValueDependentBEExtentHandler.current().remove(valueDependentBE);
	}

	/** Takes anew the states of the value dependent events of the journal. */
	public void checkState(Journal journal) {
		// Events of any other kind in the journal are skipped.
		for (Iterator<BusinessEvent> events = journal.getBusinessEvents(); events.hasNext(); ) {
			BusinessEvent event = events.next();
			if (event instanceof ValueDependentBE) {
				valueListenerChanged((ValueDependentBE) event);
			}
		}
	}

	public void updateStatesAllJournals() {
		for (Iterator<TimeLevel> levels = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false); levels.hasNext(); ) {
			for (Journal journal : levels.next().getJournalList()) {
				checkState(journal);
			}
		}
	}

	public void updateStateForJournals(Collection<Long> journalIDs) {
		for (Long id : journalIDs) {
			// IDs with no identifiable are skipped; an ID of an identifiable that is not a Journal
			// fails the cast.
			IdentifiableManager.current().getIdentifiableOptional(id).ifPresent(journal -> checkState((Journal) journal));
		}
	}

	/**
	 * Recalculates the expired events (with all, also the valid ones) of all time levels, level by
	 * level of their dependencies, for at most the configured number of rounds.
	 *
	 * @param session the session the recalculation runs for
	 * @throws CircleReferenceException if the events depend on each other in a circle
	 */
	public void revalidate(boolean all, @Nullable Session session) throws CircleReferenceException {
		// A null time level makes the private revalidate collect expired events from all time
		// levels.
		revalidate(null, all);
	}

	/** Recalculates the expired events of one time level. */
	public void revalidate(@NotNull TimeLevel timeLevel, @Nullable Session session) throws CircleReferenceException {
		// Never includes the valid events.
		revalidate(timeLevel, false);
	}

	private void revalidate(@Nullable TimeLevel timeLevel, boolean all) throws CircleReferenceException {
		ValueDependentBEExtentHandler extents = ValueDependentBEExtentHandler.current();
		// Valid events are added only in the first round; later rounds take only what is expired
		// by then.
		boolean includeValid = all;
		for (int round = 0; round < getNumberOfIterations(); round++) {
			// A LinkedHashSet keeps expired events ahead of valid ones and holds each event once.
			Set<ValueDependentBE> toRevalidate = new LinkedHashSet<>();
			addAll(toRevalidate, timeLevel == null ? extents.getExpiredValueDependentBEs() : extents.getExpiredValueDependentBEs(timeLevel));
			if (includeValid) {
				addValidEvents(toRevalidate);
				includeValid = false;
			}
			// Ends early once a round finds nothing to do; otherwise it stops after
			// getNumberOfIterations() rounds even if expired events remain.
			if (toRevalidate.isEmpty()) {
				return;
			}
			ValueDependentBERevalidationHelper helper = new ValueDependentBERevalidationHelper(extents);
			// Groups the events by dependency level; the levels are then processed in the order
			// getLevels returns them.
			ValueDependentBERevalidationHelper.Iteration iteration = helper.computeIterations(toRevalidate.iterator());
			List<Integer> levels = iteration.getLevels();
			for (int i = 0; i < levels.size(); i++) {
				int level = levels.get(i);
				Set<ValueDependentBE> events = iteration.getEventsAt(level);
				for (ValueDependentBE event : events) {
					((BusinessEvent) event).update(new RevalidateUpdateContainer());
					extents.updateState(event, event.checkState());
				}
				// Tells the helper the next level to expect; the last level gets level + 1. With
				// levels [0, 2, 5] the calls are (0, 2), (2, 5) and (5, 6).
				helper.addLevel(level, events, i + 1 < levels.size() ? levels.get(i + 1) : level + 1);
			}
			helper.applyDependencyLevels();
			// the events on the journals booked into are checked anew: those the bookings expired are taken in the next round
			for (Journal journal : iteration.getJournals()) {
				// Collected into a list first, so states are not updated while the extent
				// handler's iterator is still being walked.
				List<ValueDependentBE> dependents = new ArrayList<>();
				addAll(dependents, extents.getValueDependentBEsForSourceJournal(journal));
				for (ValueDependentBE dependent : dependents) {
					extents.updateState(dependent, dependent.checkState());
				}
			}
		}
	}

	/**
	 * Takes every extent filed under the Valid state name in the index, across all time levels,
	 * even when revalidate was given one level.
	 */
	private static void addValidEvents(Set<ValueDependentBE> target) {
		Iterator<ValueDependentBEExtent> extents = SummaIndexManager.current().getValueDependentBEExtentByStateAndTimLevelIndex()
				.getElements(BusinessEventState.Type.Valid.name());
		while (extents.hasNext()) {
			target.add(extents.next().getValueDependentBE());
		}
	}

	/**
	 * Drains the source iterator completely before the target is changed.
	 */
	private static void addAll(Collection<ValueDependentBE> target, Iterator<ValueDependentBE> source) {
		List<ValueDependentBE> copy = new ArrayList<>();
		source.forEachRemaining(copy::add);
		target.addAll(copy);
	}

	/**
	 * Writes the two attributes that the element constructor reads back.
	 */
	public LNElement getXMLElement(String elementName) {
		LNElement element = new LNElement(elementName);
		element.setAttribute("automaticRecalculation", XMLUtil.toString(isAutomaticRecalculation()));
		element.setAttribute("numberOfIterations", XMLUtil.toString(getNumberOfIterations()));
		return element;
	}

	/**
	 * Gives the persistence layer the raw field by index; any index other than the two fields
	 * throws.
	 */
	@Override
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case AUTOMATIC_FIELD:
				return automaticRecalculation;
			case ITERATIONS_FIELD:
				return numberOfIterations;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case AUTOMATIC_FIELD:
				automaticRecalculation = (Boolean) value;
				return;
			case ITERATIONS_FIELD:
				numberOfIterations = (Integer) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 2;
	}

	@Override
	public String _ln_getFieldName(int index) {
		switch (index) {
			case AUTOMATIC_FIELD:
				return "automaticRecalculation";
			case ITERATIONS_FIELD:
				return "numberOfIterations";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Neither field is swapped; any other index throws.
	 */
	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index == AUTOMATIC_FIELD || index == ITERATIONS_FIELD) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	/**
	 * Reads and writes go through the transaction's change manager rather than the raw fields, so
	 * each value is tied to the current transaction.
	 */
	private Object readField(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
	}

	private void writeField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
	}
}
