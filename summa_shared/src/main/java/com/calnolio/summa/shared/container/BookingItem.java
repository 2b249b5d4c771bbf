package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bookings of one item: rows of an account (with profit center, transaction type, partner and
 * text) holding an amount per day, over the days the item knows.
 */
public final class BookingItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Date> days = new ArrayList<>();
	private final List<Row> rows = new ArrayList<>();

	/** The key of the items booked on accounts of the position model. */
	@NotNull
	public static String getKey(long positionModelObjectID) {
		return "positionModel_" + positionModelObjectID;
	}

	public boolean containsDay(@NotNull Date day) {
		return days.contains(day);
	}

	public void addDay(@NotNull Date day) {
		if (!days.contains(day)) {
			days.add(day);
		}
	}

	public int getDayCount() {
		return days.size();
	}

	/** Whether the item holds no rows. */
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@NotNull
	public Row addRow(@Nullable String itemKey) {
		Row row = new Row(itemKey);
		rows.add(row);
		return row;
	}

	@NotNull
	public RowIterator getRowIterator() {
		return new RowIterator(rows.iterator());
	}

	/** Goes over the rows in the order they were added; remove drops a row from the item. */
	public static final class RowIterator implements Iterator<Row> {

		private final Iterator<Row> delegate;

		private RowIterator(Iterator<Row> delegate) {
			this.delegate = delegate;
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public Row next() {
			return delegate.next();
		}

		@Override
		public void remove() {
			delegate.remove();
		}
	}

	public static final class Row implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String itemKey;
		private IdentifiableView account;
		private IdentifiableView profitCenter;
		private IdentifiableView transactionType;
		private IdentifiableView legalEntityPartner;
		private String bookingText;
		private Date stornoDay;
		private final Map<Date, Long> values = new LinkedHashMap<>();

		private Row(@Nullable String itemKey) {
			this.itemKey = itemKey;
		}

		/** The key the row was added under. */
		@Nullable
		public String getPartKey() {
			return itemKey;
		}

		public IdentifiableView getAccount() {
			return account;
		}

		public void setAccount(IdentifiableView account) {
			this.account = account;
		}

		public IdentifiableView getProfitCenter() {
			return profitCenter;
		}

		public void setProfitCenter(IdentifiableView profitCenter) {
			this.profitCenter = profitCenter;
		}

		public IdentifiableView getTransactionType() {
			return transactionType;
		}

		public void setTransactionType(IdentifiableView transactionType) {
			this.transactionType = transactionType;
		}

		public IdentifiableView getLegalEntityPartner() {
			return legalEntityPartner;
		}

		public void setLegalEntityPartner(IdentifiableView legalEntityPartner) {
			this.legalEntityPartner = legalEntityPartner;
		}

		public String getBookingText() {
			return bookingText;
		}

		public void setBookingText(String bookingText) {
			this.bookingText = bookingText;
		}

		/** The day the row is reversed on; null if it is not. */
		public Date getStornoDay() {
			return stornoDay;
		}

		public void setStornoDay(Date stornoDay) {
			this.stornoDay = stornoDay;
		}

		/** The days the row holds an amount for. */
		@NotNull
		public Set<Date> getDays() {
			return values.keySet();
		}

		/** The amount on the day; 0 if there is none. */
		public long getValue(@NotNull Date day) {
			Long value = values.get(day);
			return value == null ? 0L : value;
		}

		public void setValue(@NotNull Date day, long value) {
			values.put(day, value);
		}

		/**
		 * Rescales every amount from the old to the new number of decimal digits (amounts are
		 * stored as whole numbers of the smallest unit); dropped digits are rounded half up.
		 */
		public void decimalDigitsChanged(int fromDigits, int toDigits) {
			for (Map.Entry<Date, Long> entry : values.entrySet()) {
				java.math.BigDecimal scaled = java.math.BigDecimal.valueOf(entry.getValue())
						.movePointRight(toDigits - fromDigits)
						.setScale(0, java.math.RoundingMode.HALF_UP);
				entry.setValue(scaled.longValueExact());
			}
		}

		/** Whether any day holds an amount other than 0. */
		public boolean containsValues() {
			for (Long value : values.values()) {
				if (value != 0L) {
					return true;
				}
			}
			return false;
		}
	}
}
