/*
 * Models one editable contra account row of the balance block. Its per-month planned values are
 * read from and written to its DefaultLongRowData, and it has no committed values. The balance row
 * of the same block adds these planned values into its running balance, and the block's sum row
 * totals them. The account editor offers the ledgers surrounding the form's general ledger and
 * accepts bookable accounts and positions.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.balance;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.SumPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;

import ln.base_util.Util;

public class BalancePeriodFormContraAccountRow extends AbstractPeriodFormBlockRow {
	/** The ledger OIDs surrounding the general ledger of the form. */
	private final long[] surroundingLedgerOIDs;
	/** The block row data. */
	private final AbstractPeriodFormBlockData.DefaultLongRowData rowData;

	public BalancePeriodFormContraAccountRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData,
			FormViewContext viewContext) {
		super(rowData);
		this.rowData = rowData;
		// The surrounding ledgers are read on every construction, and the block recreates every
		// contra row on each rebuild, so this lookup repeats after every add or remove.
		this.surroundingLedgerOIDs = StatisticsUtil
		.readSurroundingLedgerOIDs(viewContext
				.getFinancialArea().getGeneralLedgerOID(),
				viewContext.getDetailPanelContext());
	}

	@Override
	public Editor getParameterEditor(String parameterID) {
		if (Util.equals(parameterID, "label")) {
			return null;
		} else if (Util.equals(parameterID, "account")) {
			// Unlike the balance row, this editor gets the surrounding ledgers, a validator for
			// bookable accounts and positions, and an extra true flag. Profit center and the other
			// parameters fall through to the superclass.
			return new AccountPositionEditor(AccountSelectionFieldConfig
					.create(surroundingLedgerOIDs, true, true),
					AccountSelectionFieldValidatorFactory
							.createBookableAccountsAndPositionsValidator(), true);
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
		// Passes null where the balance row passes its assigned account.
		return helperGetAggregator(null);
	}

	@Override
	public boolean setValue(FormValueContext context, Month month,
			boolean isCommittedValue, double newValue) {
		// The context's currency decimal digits are passed along with the value, and the data
		// object's boolean result reports whether the edit was accepted.
		return rowData.setDoubleValue(month, newValue, context
				.getCurrencyDecimalDigits());
	}

	public AbstractPeriodFormBlockData.DefaultLongRowData getRowData() {
		return rowData;
	}

	@Override
	protected PeriodAggregator doGetPeriodAggregator(IdentifiableView view) {
		return new SumPeriodAggregator(this);
	}

	@Override
	protected FormValue doGetValue(FormValueContext context, Month month,
			boolean isCommittedValue) {
		if (isCommittedValue) {
			// Contra rows hold no committed values; the balance row takes its committed figures
			// from the account itself.
			return null;
		} else {
			return new FormValue(rowData.getValue(month), context
					.getCurrencyDecimalDigits(), false, false);
		}
	}
}
