/*
 * Computes a read-only balance row for a balance-sheet account in a period form. Committed values
 * are read from the account's stored values in the client value context. A planned value is the
 * sum of the contra account rows' planned values for the month plus the balance carried over from
 * the month before. The owning block hands in the contra rows through setContraAccountRowList, and
 * this must happen before any planned value is requested. Period aggregation uses an end-of-period
 * aggregator, and neither the period cells nor setValue accept edits.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.balance;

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
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.EndPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.DefaultValueArrayElement;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;

import java.util.List;

import ln.base_util.Util;

public class BalancePeriodFormBalanceAccountRow extends AbstractPeriodFormBlockRow {
	/** The block row data. */
	private final AbstractPeriodFormBlockData.DefaultLongRowData rowData;
	/** The contra account rows. */
	private List<BalancePeriodFormContraAccountRow> contraAccountRows;
	/** The form view context */
	private FormViewContext viewContext;

	public BalancePeriodFormBalanceAccountRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData,
			FormViewContext viewContext) {
		super(rowData);
		this.rowData = rowData;
		this.viewContext = viewContext;
	}

	@Override
	public Editor getParameterEditor(String parameterID) {
		if (Util.equals(parameterID, "label")) {
			return null;
		} else if (Util.equals(parameterID, "account")) {
			// Only the financial area's general ledger is offered, and a validator for accounts
			// and calculated positions checks the choice.
			long[] ledgerOIDs = new long[] { viewContext.getFinancialArea()
					.getGeneralLedgerOID() };
			return new AccountPositionEditor(AccountSelectionFieldConfig
					.create(ledgerOIDs, true, false),
					AccountSelectionFieldValidatorFactory
							.createAccountsAndCalculatedPositionsValidator());
		} else if (Util.equals(parameterID, "profitCenter")) {
			return ConsolidationEditor.UNIT_EDITOR;
		} else {
			return super.getParameterEditor(parameterID);
		}
	}

	@Override
	public Object getParameter(String parameterID, FormValueContext context) {
		return helperGetParameter(parameterID, rowData.getParameterData(),
				context);
	}

	@Override
	public boolean setParameter(String parameterID, Object value,
			FormValueContext context) {
		return helperSetParameter(parameterID, rowData.getParameterData(),
				new FormBEPermissionUtil.PermittedValueFunction(value), context);
	}

	@Override
	public RowFormat getRowFormat() {
		return RowFormat.DEFAULT;
	}

	@Override
	public PeriodAggregator getAggregator() {
		// Passes the row's assigned account, where contra rows pass null.
		return helperGetAggregator(rowData.getValueHolder());
	}

	@Override
	public boolean setValue(FormValueContext context, Month month,
			boolean isCommittedValue, double newValue) {
		// Note: value is calculated automatically ==> not settable
		return false;
	}

	public AbstractPeriodFormBlockData.DefaultLongRowData getRowData() {
		return rowData;
	}

	public void setContraAccountRowList(List<BalancePeriodFormContraAccountRow> contraAccountRows) {
		this.contraAccountRows = contraAccountRows;
	}

	@Override
	public Editor getPeriodColumnEditor(boolean isTotal) {
		// No period-cell editor, which matches setValue refusing every value.
		return null;
	}

	@Override
	protected PeriodAggregator doGetPeriodAggregator(IdentifiableView view) {
		return new EndPeriodAggregator(this);
	}

	@Override
	protected FormValue doGetValue(FormValueContext context, Month month,
			boolean isCommittedValue) {
		FormValue value = null;
		// Committed values are read straight from the account's stored values for this month, with
		// inclusive set to true.
		if (isCommittedValue) {
			return getBalanceValue(context, month, false, true);
		} else {
			// The month's movement is the FormValue sum of the planned values of all contra rows.
			for (BalancePeriodFormContraAccountRow contraAccountRow : contraAccountRows) {
				FormValue contraValue = contraAccountRow.getValue(context,
						month, false);
				if (value == null) {
					value = contraValue;
				} else {
					value = value.sum(contraValue);
				}
			}
			// Inside the time-level range, this same row's planned value for the previous month is
			// added, so the balance rolls forward. Example: the range starts in January and the
			// contra movements are 100, 50 and -30. Then March = -30 + February, February = 50 +
			// January, and January = 100 + the account balance read for December.
			if (month.after(context.getTimeLevelMonthRange().getFirstMonth())) {
				return value.sum(getValue(context, month.createMonth(-1), false));
			} else {
				// At or before the first month of the range, the carried-over amount is the
				// account's stored balance for the month before, read with inclusive false.
				// Without an assigned account this is null, and only the movements are returned.
				FormValue previousValue = getBalanceValue(context, month.createMonth(-1), false, false);
				if (previousValue == null) {
					return value;
				} else {
					return value.sum(previousValue);
				}				
			}
		}
	}

	/**
	 * Returns null when the row has no account. Returns a receiving value when the context finds
	 * no values for the account with this row's profit center and legal entity partner. Otherwise
	 * it wraps the found value array at the given month. The context must be a
	 * FormClientValueContext, or the cast fails.
	 */
	private FormValue getBalanceValue(FormValueContext context, Month month, boolean committedValue, boolean inclusive) {
		IdentifiableView account = rowData.getValueHolder();
		if (account == null) {
			return null;
		}
		ValueArray values = ((FormClientValueContext) context)
				.getAccountValue(account, rowData.getProfitCenter(),
						rowData.getLegalEntityPartner(), inclusive);
		if (values == null) {
			// account cannot be found, return receiving value
			return new FormValue(ValueElement.RECEIVING, committedValue);
		} else {
			return new FormValue(new DefaultValueArrayElement(
					(byte) 25, values, month, inclusive),
					committedValue);
		}
	}
}
