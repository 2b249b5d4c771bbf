/*
 * Provides a read-only result row for price period forms whose monthly value is the product of a
 * price row and an amount row, scaled to the value holder's decimals. Its parameters, such as
 * account, profit center and label, live in parameterData and are read and written through the
 * base class helpers. The aggregator is also derived from that value holder. For the percentage
 * view the row does not multiply; it reads the stored values of the chosen account from the client
 * value context instead.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.price;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.ConsolidationEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodFormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.DefaultValueArrayElement;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import ln.base_util.Util;

public class PricePeriodFormResultRow extends AbstractPeriodFormBlockRow {
	/**
	 * Holds the account (value holder), profit center and legal entity partner of this row.
	 * Parameter access and value lookup both read it, so a parameter edit changes what doGetValue
	 * returns afterwards.
	 */
	private final FormBlockData.ParameterData parameterData;
	/**
	 * The two source rows; doGetValue multiplies their values for the same month and percentage
	 * flag.
	 */
	private final PeriodFormBlockRow amountRow;
	private final PeriodFormBlockRow priceRow;
	private final FormViewContext viewContext;

	public PricePeriodFormResultRow(FormBlockData.ParameterData parameterData, PeriodFormBlockRow amountRow, PeriodFormBlockRow priceRow, FormViewContext viewContext) {
		super(null);
		this.amountRow = amountRow;
		this.priceRow = priceRow;
		this.parameterData = parameterData;
		this.viewContext = viewContext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowFormat getRowFormat() {
		return new RowFormat(RowFormat.FORMAT_TYPE_SUM);
	}

	@Override
	public Editor getParameterEditor(String parameterName) {
		// "label" returns null so the label column gets no editor here; names not matched below
		// fall through to the base class.
		if (Util.equals(parameterName, "label")) {
			return null;
		} else if (Util.equals(parameterName, "account")) {
			// Offers only the position models of the current financial area's general ledger, and
			// the editor's validator accepts only bookable accounts and positions.
			long[] accountModelOIDs = StatisticsUtil.getAllPositionModelOIDsFor(viewContext.getFinancialArea().getGeneralLedgerOID(), true, true, false, false,
																				viewContext.getDetailPanelContext());
			return new AccountPositionEditor(AccountSelectionFieldConfig.create(accountModelOIDs, true, true),
				AccountSelectionFieldValidatorFactory.createBookableAccountsAndPositionsValidator());
		} else if (Util.equals(parameterName, "profitCenter")) {
			return ConsolidationEditor.UNIT_EDITOR;
		} else {
			return super.getParameterEditor(parameterName);
		}
	}

	@Override
	public PeriodAggregator getAggregator() {
		return helperGetAggregator(parameterData.getValueHolder());
	}

	@Override
	public boolean setValue(FormValueContext context, Month month, boolean percentage, double value) {
		return false;
	}

	@Override
	public Object getParameter(String parameterName, FormValueContext context) {
		return helperGetParameter(parameterName, parameterData, context);
	}

	@Override
	public boolean setParameter(String parameterName, Object value, FormValueContext context) {
		// The raw value is wrapped in a permission-aware function before the shared helper stores
		// it in parameterData.
		FormBEPermissionUtil.PermittedValueFunction valueFun = new FormBEPermissionUtil.PermittedValueFunction(value);
		return helperSetParameter(parameterName, parameterData, valueFun, context);
	}

	/**
	 * Returns null; the period columns of this row are not editable.
	 */
	@Override
	public Editor getPeriodColumnEditor(boolean yearSum) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected FormValue doGetValue(FormValueContext context, Month month, boolean percentage) {
		if (percentage) {
			// Percentage values come from the account rather than the product; the flag passed
			// down is false. The latest value is used only when the value holder is not a periodic
			// update.
			return getAccountFormValue(context, month, false, !PeriodFormCalculator.isPeriodicUpdate(parameterData.getValueHolder()));
		} else {
			// value = price * amount
			FormValue price = priceRow.getValue(context, month, percentage);
			FormValue amount = amountRow.getValue(context, month, percentage);
			// If either source row has no value for this month the result is null, so a missing
			// price or amount leaves the cell empty rather than showing zero.
			if (price != null && amount != null) {
				FormValue ppperValue = price.mul(amount);
				// Decimals are set only when a value holder exists, and the cast requires it to be
				// a TypeOwnerTreeDataNode. For example, price 2.5 times amount 4 gives 10, which
				// is then rescaled to the decimals StatisticsUtil derives from the node and the
				// context's currency digits.
				if (ppperValue != null && parameterData.getValueHolder() != null) {
					ppperValue = ppperValue.setDecimals(StatisticsUtil.getDecimals((TypeOwnerTreeDataNode) parameterData.getValueHolder(),
																					context.getCurrencyDecimalDigits()));
				}
				return ppperValue;
			}
			return null;
		}
	}


	/**
	 * Retrieves the value from the account specified in the data node.
	 *
	 * @param context    Is used to retrieve the account values in the client.
	 * @param month      Is used to obtain the value for a specific month
	 * @param percentage Passed on to the created form value.
	 * @param getLatest  If true, the latest value is used. If false, the initial value is used.
	 * @return null if the data node holds no account.
	 */
	private FormValue getAccountFormValue(FormValueContext context, Month month, boolean percentage, boolean getLatest) {
		IdentifiableView account = parameterData.getValueHolder();
		if (account == null) {
			return null;
		}

		// The context must be a FormClientValueContext, otherwise this cast throws.
		ValueArray valueArray =
			((FormClientValueContext) context).getAccountValue(account, parameterData.getProfitCenter(), parameterData.getLegalEntityPartner(), true);

		// account is available, but the value should be set to receiving value
		if (valueArray == null) {
			// An existing account without a value array yields a receiving marker, not null, so
			// callers can tell it apart from the no-account case above.
			return new FormValue(ValueElement.RECEIVING, percentage);
		}

		// use the latest if getLatest is true, otherwise the initial is returned
		if (getLatest) {
			// The two branches differ only in the byte selector passed to DefaultValueArrayElement
			// along with the array and month.
			return new FormValue(new DefaultValueArrayElement((byte) 25, valueArray, month, true), percentage);
		} else {
			return new FormValue(new DefaultValueArrayElement((byte) 23, valueArray, month, true), percentage);
		}
	}

}
