/*
 * Yields the transaction group columns of one transaction category, each followed by the
 * transaction types that TransactionTypeColumnRowHandler lays out under it. getElements wraps
 * every group of the category in a ConfiguredTransactionGroupHolder and appends one book value
 * holder at the end. updateContext puts the current holder into the ColumnContext. The type
 * handler reads it from there to list the types and to name the start columns.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionTypeValueType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransactionGroupColumnRowHandler implements ColumnRowHandler<TransactionGroupColumnRowHandler.TransactionGroupHolder> {

	/**
	 * German text, turned into the display string used as the book value column's name.
	 */
	private static final UIText bookValueText = UIText.DE("Buchwert");

	/**
	 * ID of the category, which getElements looks up again on every call.
	 */
	private final long categoryId;

	public TransactionGroupColumnRowHandler(long categoryId) {
		this.categoryId = categoryId;
	}

	@Override
	@NotNull
	public Iterator<TransactionGroupHolder> getElements(@NotNull ColumnContext columnContext) {
		final TransactionCategory category = (TransactionCategory) IdentifiableManager.current()
				.getIdentifiableThrowRuntimeException(categoryId);

		// Groups come in the category's order, followed by the single book value holder, so a
		// category with two groups yields three columns.
		return new IteratorUtil.MultipleIterator<>(category.getTransactionGroups().stream()
				.map(ConfiguredTransactionGroupHolder::new)
				.iterator(),
				IteratorUtil.getSingleIterator(new BookValueTransactionGroupHolder()));
	}

	@Override
	public void updateContext(@NotNull ColumnContext columnContext, @Nullable TransactionGroupHolder transactionGroupHolder) {
		columnContext.setTransactionGroupHolder(transactionGroupHolder);
	}

	@Override
	@NotNull
	public String getColumnName(@NotNull ColumnContext columnContext, @Nullable TransactionGroupHolder transactionGroupHolder) {
		return transactionGroupHolder == null ? "" : transactionGroupHolder.getColumnName();
	}


	/**
	 * Gives a group column its name, the transaction types shown under it, and the label of its
	 * start column for a given period.
	 */
	interface TransactionGroupHolder {
		@NotNull
		String getColumnName();

		@NotNull
		Iterator<@NotNull TransactionType> getTransactionTypes();

		@NotNull
		String getStartPeriodName(@NotNull Period period);
	}

	static class ConfiguredTransactionGroupHolder implements TransactionGroupHolder {

		private final TransactionGroup transactionGroup;

		public ConfiguredTransactionGroupHolder(TransactionGroup transactionGroup) {
			this.transactionGroup = transactionGroup;
		}

		@Override
		@NotNull
		public String getColumnName() {
			return WebReportUtil.getName(transactionGroup);
		}

		@Override
		@NotNull
		public String getStartPeriodName(@NotNull Period period) {
			// Configured groups label their start column with the period's first day.
			return period.getFirstDay().getShortName();
		}

		@Override
		@NotNull
		public Iterator<@NotNull TransactionType> getTransactionTypes() {
			// Find start and end query transaction type, and put them first and last
			TransactionType start = null;
			TransactionType end = null;
			final Deque<TransactionType> list = new ArrayDeque<>();
			// Non-query types keep their order. A QueryTransactionType whose value type is Start
			// or End is set aside, and a later one replaces an earlier one. Any other query type
			// is dropped.
			for (TransactionType t : transactionGroup.getTransactionTypes()) {
				if (!t.isQueryTransactionType()) {
					list.add(t);
					continue;
				}

				if (t instanceof QueryTransactionType) {
					final QueryTransactionTypeValueType valueType = ((QueryTransactionType) t).getValueType();
					if (valueType == QueryTransactionTypeValueType.Start) {
						start = t;
					} else if (valueType == QueryTransactionTypeValueType.End) {
						end = t;
					}
				}
			}

			// Bookvalue is always put first / last
			if (start == null) {
				// Without a start type, the fixed type 1512 goes first; without an end type, the
				// fixed type 1514 goes last. For example, [A, Start S, B] becomes [S, A, B, 1514].
				list.addFirst((TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1512L
				));
			} else {
				list.addFirst(start);
			}

			if (end == null) {
				list.add((TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1514L));
			} else {
				list.addLast(end);
			}

			return list.iterator();
		}
	}

	static class BookValueTransactionGroupHolder implements TransactionGroupHolder {

		@Override
		@NotNull
		public String getColumnName() {
			return DisplayDataFormatContextManager.toDisplayString((Data) bookValueText);
		}

		@Override
		@NotNull
		public String getStartPeriodName(@NotNull Period period) {
			// The book value column labels its start with the last day of the month that
			// createMonth(-1) derives from the period's first month.
			return period.getFirstMonth().createMonth(-1).getLastDay().getShortName();
		}

		@Override
		@NotNull
		public Iterator<@NotNull TransactionType> getTransactionTypes() {
			final IdentifiableManager manager = IdentifiableManager.current();

			// Lists the two fixed types in the reverse order of the configured groups: 1514 first,
			// then 1512.
			return List.of((TransactionType) manager.getIdentifiableThrowRuntimeException(1514L),
					(TransactionType) manager.getIdentifiableThrowRuntimeException(1512L)).iterator();
		}
	}

}
