/*
 * Applies up to five optional account attribute columns from an import row to a financial position
 * model element. Rows are skipped when their handler has no element or is not a
 * FinancialPositionModelElementHandler. Otherwise the data-type, digits, period and balance values
 * are applied together when at least one of them is non-blank. The transaction type category is
 * set on every row that is not skipped.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.List;

import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class FinancialStatisticPositionColumnHandler extends AbstractColumnHandler<ElementHandler<?>> {
	static final String DATA_TYPE_COLUMN = "DataType";
	static final String FRACTIONAL_DIGITS_COLUMN = "FractionalDigits";
	static final String PERIOD_TYPE_COLUMN = "PeriodType";
	static final String BALANCE_COLUMN = "Balance";
	static final String TRANSACTION_TYPE_CATEGORY_COLUMN = "TransactionTypeCategory";

	/**
	 * All five columns are created with false as the Column flag.
	 */
	public FinancialStatisticPositionColumnHandler(List<String> allElementIds) throws LNActionException {
		super(allElementIds, new ArrayList<Column>() {
			{
				add(new Column(DATA_TYPE_COLUMN, false));
				add(new Column(FRACTIONAL_DIGITS_COLUMN, false));
				add(new Column(PERIOD_TYPE_COLUMN, false));
				add(new Column(BALANCE_COLUMN, false));
				add(new Column(TRANSACTION_TYPE_CATEGORY_COLUMN, false));
			}
		});
	}

	@Override
	protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> diffCreationData) throws LNActionException {
		ElementHandler<?> accountHandler = diffCreationData.getHandler();
		// Checking hasElement first means a handler that matched but resolved nothing leaves the
		// row untouched.
		if (!accountHandler.hasElement() || !(accountHandler instanceof FinancialPositionModelElementHandler))
			return;

		String dataTypeColumn = getStringValueFor(DATA_TYPE_COLUMN, diffCreationData);
		String fractionalDigitsColumn = getStringValueFor(FRACTIONAL_DIGITS_COLUMN, diffCreationData);
		String periodTypeColumn = getStringValueFor(PERIOD_TYPE_COLUMN, diffCreationData);
		String balanceColumn = getStringValueFor(BALANCE_COLUMN, diffCreationData);
		String tranTypeCat = getStringValueFor(TRANSACTION_TYPE_CATEGORY_COLUMN, diffCreationData);

		// trimToNull counts whitespace-only text as empty. For example, DataType "  " with the
		// other three blank skips applyAccountAttributes, while FractionalDigits "2" alone passes
		// all four raw values, blanks included.
		if (StringUtil.trimToNull(dataTypeColumn) != null || StringUtil.trimToNull(fractionalDigitsColumn) != null
				|| StringUtil.trimToNull(periodTypeColumn) != null || StringUtil.trimToNull(balanceColumn) != null) {
			((FinancialPositionModelElementHandler) accountHandler).applyAccountAttributes(dataTypeColumn,
					fractionalDigitsColumn, periodTypeColumn, balanceColumn);
		}
		((FinancialPositionModelElementHandler) accountHandler).setTransactionTypeCategory(tranTypeCat);

	}

	@Override
	protected boolean isCorrectHandler(ObjectHandler<?> handler) {
		return handler instanceof FinancialPositionModelElementHandler;
	}

}
