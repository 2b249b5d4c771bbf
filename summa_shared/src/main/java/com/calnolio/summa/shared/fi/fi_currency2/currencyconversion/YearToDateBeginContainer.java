/*
 * Tracks the months a year-to-date period may begin in, and separately the months marked invalid
 * along with whether they were ADDED or REMOVED. Both getters return the live sets, so changes
 * callers make to them change this container.
 */
package com.calnolio.summa.shared.fi.fi_currency2.currencyconversion;

import com.calnolio.lisa.time.Month;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class YearToDateBeginContainer implements Serializable {
	public enum INVALID_STATE { ADDED, REMOVED }

	private final Set<Month> validBeginMonths = new HashSet<>();
	private final Set<InvalidBeginMonthContainer> invalidBeginMonths = new HashSet<>();

	public void addValidBeginMonth(Month month) {
		validBeginMonths.add(month);
	}
	public void removeValidBeginMonth(Month month) {
		validBeginMonths.remove(month);
	}
	public void addInvalidBeginMonth(InvalidBeginMonthContainer container) {
		this.invalidBeginMonths.add(container);
	}
	/**
	 * Drops every invalid entry for the month whatever its state; removing through the iterator
	 * keeps the loop from failing mid-iteration.
	 */
	public void removeInvalidConfiguredMonth(Month month) {
		Iterator<InvalidBeginMonthContainer> iter = invalidBeginMonths.iterator();
		while(iter.hasNext()) {
			if(iter.next().getMonth().equals(month)) {
				iter.remove();
			}
		}
	}
	public Set<Month> getValidYTDBeginMonths() {
		return validBeginMonths;
	}
	public Set<InvalidBeginMonthContainer> getInvalidBeginMonths() {
		return invalidBeginMonths;
	}

	public static class InvalidBeginMonthContainer implements Serializable, Comparable<InvalidBeginMonthContainer> {
		private final Month month;
		private final INVALID_STATE state;

		public InvalidBeginMonthContainer(Month m, INVALID_STATE state) {
			this.state = state;
			this.month = m;
		}

		/**
		 * Month and state both count, so one month can sit in the set twice, once ADDED and once
		 * REMOVED.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			InvalidBeginMonthContainer that = (InvalidBeginMonthContainer) o;

			if (month != null ? !month.equals(that.month) : that.month != null) return false;
			if (state != that.state) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = month != null ? month.hashCode() : 0;
			result = 31 * result + (state != null ? state.hashCode() : 0);
			return result;
		}

		public Month getMonth() {
			return month;
		}

		public INVALID_STATE getState() {
			return state;
		}

		/**
		 * Orders by month alone, so entries for one month with different states compare as 0
		 * though not equal; a null month throws here.
		 */
		@Override
		public int compareTo(InvalidBeginMonthContainer other) {
			return month.compareTo(other.month);
		}
	}
}
