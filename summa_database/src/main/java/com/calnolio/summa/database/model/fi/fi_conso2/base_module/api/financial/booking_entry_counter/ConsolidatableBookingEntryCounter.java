/*
 * Counts booking entries per consolidatable element and time level in a persistent nested map,
 * answering whether any booking exists and which elements and time levels are booked. Booking
 * creation and deletion events, including those propagated from children, arrive through
 * doHandleRequired and move a count by one. A whole element's counters can also be detached with
 * removeCounterFor and attached with addCounterFor. The _ln_ methods expose the single map field
 * to the persistence layer at index 0.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter;

import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.BookingEntryOptimizationDetailHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ParentUpdateOptimizationDetailHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

public final class ConsolidatableBookingEntryCounter extends DefaultPersistentObject
	implements BookingEntryOptimizationDetailHandler, ParentUpdateOptimizationDetailHandler, DefaultObjectGraphMember {

	/**
	 * The outer key is the element and the inner map counts booking entries per time level;
	 * decrementing removes an element once its inner map becomes empty.
	 */
	private PersistentMap<AbstractConsolidatableElement, PersistentMap<TimeLevel, Integer>> consolidatableToBookedTimeLevelMap;

	private static int zero = 0;
	private static int one = 1;

	public ConsolidatableBookingEntryCounter() {
		this.consolidatableToBookedTimeLevelMap = new PersistentHashMap<>();
	}

	/**
	 * Detaches and returns the element's whole counter map, in a form that addCounterFor accepts
	 * again.
	 */
	@Override public PersistentMap<TimeLevel, Integer> removeCounterFor(final ConsolidatableElement consolidatableElement) {
		checkElementType(consolidatableElement);

		return this.consolidatableToBookedTimeLevelMap.remove((AbstractConsolidatableElement) consolidatableElement);
	}

	@Override public void addCounterFor(final ConsolidatableElement consolidatableElement, final PersistentMap<TimeLevel, Integer> counter) {
		// Null or empty counters return before the type check, so nothing is attached and nothing
		// is thrown, even for an unsupported element type.
		if (counter == null || counter.isEmpty()) {
			return;
		}

		checkElementType(consolidatableElement);

		// Only negative values are rejected; a zero count passes and is stored as is.
		final boolean notOnlyIncreasingTimeLevelCounter = counter.values()
			.stream()
			.filter(integer -> integer.compareTo(0) < 0)
			.findFirst()
			.isPresent();

		if (notOnlyIncreasingTimeLevelCounter) {
			throw new IllegalArgumentException("snh: The consolidatableToBookedTimeLevelMap must not contain negative counter!");
		}

		final AbstractConsolidatableElement abstractConsolidatableElement = (AbstractConsolidatableElement) consolidatableElement;

		// Attaching never merges: an element that already has counters must be removed first,
		// otherwise this throws.
		if (this.consolidatableToBookedTimeLevelMap.containsKey(abstractConsolidatableElement)) {
			throw new IllegalStateException("snh: ConsolidatableElement '" + abstractConsolidatableElement.getNameAsString() + "' is already containted!");
		}

		// Stores a new map built from counter rather than the caller's map instance.
		this.consolidatableToBookedTimeLevelMap.put(abstractConsolidatableElement, new PersistentHashMap<>(counter));
	}

	@Override public void doHandleRequired(
		final OptimizationReason bookingEntryChangeType, final BookingEntry bookingEntry, final AbstractConsolidatableElement consolidatableElement
	) {

		// Creation events, on this element or propagated from a child, add one; deletion events
		// subtract one; any other OptimizationReason is rejected.
		switch (bookingEntryChangeType) {
			case BOOKING_ENTRY_CREATED:
			case CHILD_UPDATED_BY_BOOKING_CREATION:
				incrementBookingCounter(bookingEntry, consolidatableElement);
				break;

			case BOOKING_ENTRY_DELETED:
			case CHILD_UPDATED_BY_BOOKING_DELETION:
				decrementBookingCounter(bookingEntry, consolidatableElement);
				break;

			default:
				throw new IllegalArgumentException("snh: Unexpected OptimizationDetail '" + bookingEntryChangeType + "'!");
		}
	}

	public boolean isBookingPresent() {
		return this.consolidatableToBookedTimeLevelMap.size() > 0;
	}

	/**
	 * Collects a new set holding the union of time levels over all elements, so a level booked for
	 * several elements appears once.
	 */
	public Set<TimeLevel> getBookedTimeLevels() {
		return Collections.unmodifiableSet(this.consolidatableToBookedTimeLevelMap.values()
			.stream()
			.flatMap(map -> map.keySet().stream())
			.collect(Collectors.toSet()));
	}

	/**
	 * Wraps the live key set, so the returned view follows later additions and removals but cannot
	 * be modified by the caller.
	 */
	public Set<AbstractConsolidatableElement> getAllBookedConsolidatables() {
		return Collections.unmodifiableSet(this.consolidatableToBookedTimeLevelMap.keySet());
	}

	/**
	 * A null element fails the instanceof test and then throws NullPointerException while the
	 * message is built.
	 */
	private void checkElementType(final ConsolidatableElement consolidatableElement) {
		if (!(consolidatableElement instanceof AbstractConsolidatableElement)) {
			throw new IllegalArgumentException(
				"snh: Unexpected ConsolidatableElement type '" + consolidatableElement.getClass().getName() +
					"'. Expected type is '" + AbstractConsolidatableElement.class.getName() + "'!"
			);
		}
	}

	/**
	 * Creates the element's inner map on its first booking; a second entry in the same time level
	 * then turns that count from 1 to 2.
	 */
	private void incrementBookingCounter(final BookingEntry bookingEntry, final AbstractConsolidatableElement consolidatableElement) {
		final TimeLevel timeLevel = bookingEntry.getTimeLevel();
		final PersistentMap<TimeLevel, Integer> counterMap = this.consolidatableToBookedTimeLevelMap.get(consolidatableElement);

		if (counterMap == null) {
			final PersistentMap<TimeLevel, Integer> counterMapNew = new PersistentHashMap<>();
			counterMapNew.put(timeLevel, 1);

			this.consolidatableToBookedTimeLevelMap.put(consolidatableElement, counterMapNew);

		} else {
			final Integer counter = counterMap.get(timeLevel);

			if (counter == null) {
				counterMap.put(timeLevel, 1);
			} else {
				counterMap.put(timeLevel, counter + 1);

			}
		}
	}

	/**
	 * Mirrors incrementBookingCounter: a count of 3 becomes 2, a count of 1 removes the time
	 * level, and removing the last level removes the element, which can turn isBookingPresent
	 * false.
	 */
	private void decrementBookingCounter(final BookingEntry bookingEntry, final AbstractConsolidatableElement consolidatableElement) {
		final TimeLevel timeLevel = bookingEntry.getTimeLevel();
		final PersistentMap<TimeLevel, Integer> counterMap = this.consolidatableToBookedTimeLevelMap.get(consolidatableElement);

		if (counterMap == null) {
			throw new IllegalStateException("snh: There must be a counter for TimeLevel '" + timeLevel.getNameAsString() + "'!");
		}

		final Integer counter = counterMap.get(timeLevel);

		if (counter.compareTo(1) == 0) {
			counterMap.remove(timeLevel);

			if (counterMap.isEmpty()) {
				this.consolidatableToBookedTimeLevelMap.remove(consolidatableElement);
			}
		} else {
			counterMap.put(timeLevel, counter - 1);
		}
	}

	// Persistence accessors addressing the fields of this class by index.
	public Object _ln_getFieldValue(final int index) {
		// Index 0 is the only valid index, matching _ln_getFieldCount; any other index throws
		// IllegalStateException.
		switch (index) {
			case 0:
				return this.consolidatableToBookedTimeLevelMap;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(final int index, final Object value) {
		switch (index) {
			case 0:
				// Only the raw PersistentMap type is checked by this cast; wrong key or value
				// types surface later when entries are read.
				this.consolidatableToBookedTimeLevelMap = (PersistentMap<AbstractConsolidatableElement, PersistentMap<TimeLevel, Integer>>) value;
				return;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override public int _ln_getFieldCount() {
		return 1;
	}

	public String _ln_getFieldName(final int index) {
		switch (index) {
			case 0:
				return "consolidatableToBookedTimeLevelMap";
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	public boolean _ln_isSwappedField(final int index) {
		switch (index) {
			case 0:
				return false;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readFieldValue(final int index, final Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
	}

	private void writeFieldValue(final Object value, final int index, final Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
	}

	private Object readSwapFieldValue(final int index, final Transaction transaction) {
		// Swap-data indices start after the superclass's field count, so index 0 here maps to 3
		// when the superclass reports 3 fields.
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapFieldValue(final Object value, final int index, final Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Unlike the no-argument constructor, these do not create the map; the field gets a value here
	 * only if _ln_setFieldValue is called with index 0.
	 */
	public ConsolidatableBookingEntryCounter(final LogConstructorElement element) {
		super(element);
	}

	public ConsolidatableBookingEntryCounter(final InstanceConstructorElement element) {
		super(element);
	}

}
