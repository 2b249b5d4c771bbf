/*
 * Lists the transaction types under the current transaction group column and names each one. It
 * depends on TransactionGroupColumnRowHandler having stored a holder in the ColumnContext
 * beforehand. Both the list of types and the start column names come from that holder.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionTypeValueType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;
import com.calnolio.summa.servlet.rest.webclient.container.ColumnHeader;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransactionTypeColumnRowHandler implements ColumnRowHandler<TransactionType> {

	@Override
	@NotNull
	public Iterator<@Nullable TransactionType> getElements(@NotNull ColumnContext columnContext) {
		return getTransactionGroupHolder(columnContext).getTransactionTypes();
	}

	@Override
	public void updateContext(@NotNull ColumnContext columnContext, @Nullable TransactionType transactionType) {
		columnContext.setTransactionType(transactionType);
	}

	@Override
	@NotNull
	public String getColumnName(@NotNull ColumnContext columnContext, @Nullable TransactionType transactionType) {
		if (transactionType == null) {
			return "";
		}

		// Query types are named after dates in the column's period: a Start type gets the holder's
		// start period name, and any other query type gets the period's last day.
		if (transactionType.isQueryTransactionType()) {
			final ValueFinancialViewColumnConfig columnConfig = ColumnRowHandler.getRelevantValueColumnConfig(
					columnContext.getViewConfig(),
					ValueFinancialViewColumnConfig::getPeriodDimensionConfig);
			final Period period = columnContext.getDimensionConfiguration().getPeriod(columnConfig);

			// The cast relies on every query transaction type being a QueryTransactionType.
			final QueryTransactionType queryTransactionType = (QueryTransactionType) transactionType;
			if (queryTransactionType.getValueType() == QueryTransactionTypeValueType.Start) {
				return getTransactionGroupHolder(columnContext).getStartPeriodName(period);
			}

			return period.getLastDay().getShortName();
		}

		return WebReportUtil.getName(transactionType);
	}

	@Override
	public void mergeColumnHeaders(@NotNull ColumnContext columnContext, @NotNull ColumnHeader columnHeader, @Nullable TransactionType transactionType) {
		// The merged header takes the freshly computed name and replaces whatever name it held
		// before.
		columnHeader.name = getColumnName(columnContext, transactionType);
	}

	@NotNull
	private TransactionGroupColumnRowHandler.TransactionGroupHolder getTransactionGroupHolder(@NotNull ColumnContext columnContext) {
		final TransactionGroupColumnRowHandler.TransactionGroupHolder holder = columnContext.getTransactionGroupHolder();
		// When assertions are disabled, a missing holder is returned as null, and callers fail
		// when they use it.
		assert holder != null: "TransactionTypeColumnHandler must be used in combination with TransactionGroupColumnHandler";
		return holder;
	}
}
