/*
 * Produces the final tax row of the tax block, formatted as a sum row. Its monthly values are the
 * total of the controlled rows, and its year-column value is read from the account held in the row
 * data. The account, profit center and other parameters live in the row data's parameter map and
 * are edited through the editors chosen in getParameterEditor. Period values cannot be typed in:
 * setValue refuses every change and no period editor is provided.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.taxnew;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.ConsolidationEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.OneMonthPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodFormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.DefaultValueArrayElement;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_util.Util;

public class TaxNewPeriodFormFinalTaxRow extends AbstractPeriodFormBlockRow {

	/**
	 * Rows whose monthly values are added up; the given list is kept by reference, not copied.
	 */
	private final List<? extends PeriodFormBlockRow> rows;
	/**
	 * Holds the parameter data, plus the value holder, profit center and legal entity partner used
	 * to read the account value.
	 */
	private final AbstractPeriodFormBlockData.DefaultDoubleRowData rowData;

	private final PeriodFormViewContext viewContext;
	
	public TaxNewPeriodFormFinalTaxRow(List<? extends PeriodFormBlockRow> controlledRows, AbstractPeriodFormBlockData.DefaultDoubleRowData rowData, PeriodFormViewContext viewContext) {
		super();
		this.rows = controlledRows;
		this.rowData = rowData;
		this.viewContext = viewContext;
	}

	@Override
	public Editor getParameterEditor(String paramKey) {
		// The label has no editor, so it cannot be changed through this row.
		if (Util.equals(paramKey, "label"))
			return null;
		if (Util.equals(paramKey, "account")) {
			// The offered accounts come only from the ledgers surrounding the financial area's
			// general ledger. That ledger itself is removed from the set before the set is turned
			// into an array.
			long obligorLedgerOID = this.viewContext.getFinancialArea().getGeneralLedgerOID();
			Set<Long> ledgersAroundFA = Collections.emptySet();
			ledgersAroundFA = CollectionUtil.buildLinkHashSet(StatisticsUtil.readSurroundingLedgerOIDs(obligorLedgerOID, this.viewContext.getDetailPanelContext()));
			ledgersAroundFA.remove(obligorLedgerOID);
			long[] ledgerOIDsAroundFA = CollectionUtil.tolongArrayBySet(ledgersAroundFA);

			// The validator limits the choice to bookable accounts and positions.
			return new AccountPositionEditor(AccountSelectionFieldConfig.create(ledgerOIDsAroundFA, true, false),
					AccountSelectionFieldValidatorFactory.createBookableAccountsAndPositionsValidator());
		}
		// The profit center is chosen with the shared unit editor; keys not handled here fall
		// through to the base class.
		if (Util.equals(paramKey, "profitCenter")) {
			return ConsolidationEditor.UNIT_EDITOR;
		}
		return super.getParameterEditor(paramKey);
	}

	@Override
	public Object getParameter(String name, FormValueContext blockContext) {
		return helperGetParameter(name, this.rowData.getParameterData(), blockContext);
	}

	@Override
	public boolean setParameter(String name, Object value, FormValueContext blockContext) {
		// The new value is wrapped in FormBEPermissionUtil.PermittedValueFunction before the
		// shared helper stores it in the parameter data.
		return helperSetParameter(name, this.rowData.getParameterData(), new FormBEPermissionUtil.PermittedValueFunction(value), blockContext);
	}

	@Override
	public RowFormat getRowFormat() {
		return new RowFormat(RowFormat.FORMAT_TYPE_SUM);
	}

	@Override
	public PeriodAggregator getAggregator() {
		return helperGetAggregator(null);
	}

	@Override
	public boolean setValue(FormValueContext value, Month month, boolean isCompleteYear, double formattedValue) {
		return false;
	}

	@Override
	public Editor getPeriodColumnEditor(boolean isYearColumn) {
		return null;
	}

	@Override
	protected PeriodAggregator doGetPeriodAggregator(IdentifiableView valueHolder) {
		return new OneMonthPeriodAggregator(this, this.viewContext);
	}

	@Override
	protected FormValue doGetValue(FormValueContext blockContext, Month month, boolean isCompleteYearColumn) {
		// For the year column the month is converted to a period in the periodicity of the
		// financial year, derived from its first month. The value is then read from the account
		// instead of summing the rows.
		if (isCompleteYearColumn) // it is only possible to receive the current value
			return this.buildAccountValue(blockContext, DeviantYear.getDeviantYear(blockContext.getFinancialAreaTreeDataNode().getFirstMonthOfFinancialYear()).getYearPeriodicity().convertPeriod(month), false);

		// Each row value is reduced to a long by PeriodFormCalculator.getLongValue and added, so
		// an empty row list gives a sum of 0.
		long sum = 0; // calculate sum of all rows
		for (PeriodFormBlockRow row : this.rows)
			sum += PeriodFormCalculator.getLongValue(row.getValue(blockContext, month, isCompleteYearColumn));

		return new FormValue(sum, blockContext.getCurrencyDecimalDigits(), false, false);
	}

	/**
	 * Returns the account value for the given period.
	 * 
	 * @param blockContext context of the form value
	 * @param period request period
	 * @param isCompleteYearColumn flag of the operation column
	 * @return account value
	 */
	private FormValue buildAccountValue(FormValueContext blockContext, Period period, boolean isCompleteYearColumn) {
		// Without a value holder there is nothing to read, so null is returned.
		IdentifiableView valueHolder = this.rowData.getValueHolder();
		if (null == valueHolder)
			return null;

		// The context is cast to FormClientValueContext, so this path requires that
		// implementation. The lookup is narrowed by the profit center and legal entity partner
		// from the row data.
		ValueArray valueArray = ((FormClientValueContext) blockContext).getAccountValue(valueHolder, this.rowData.getProfitCenter(), this.rowData.getLegalEntityPartner(), true);

		// When no values are available, the row shows the RECEIVING state instead of a number.
		if (null == valueArray) // no account value available
			return new FormValue(ValueElement.RECEIVING, isCompleteYearColumn);

		// The value array and the requested period are wrapped in a DefaultValueArrayElement for
		// display.
		return new FormValue(new DefaultValueArrayElement((byte) 23, valueArray, period, true), isCompleteYearColumn);
	}
}
