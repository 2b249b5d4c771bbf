/*
 * Drives the quantity row of a price block; the price row and the result row both read from it.
 * Plan values are stored in its own row data, and account values come from the value holder's
 * ledger array. Decimals come from the value holder when one is set, otherwise from the context
 * currency. Unlike the price row, it keeps the base aggregator in every case and shows its own
 * default label.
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
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.DefaultValueArrayElement;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

/**
 * Quantity row of a price period form block.
 */
public class PricePeriodFormQuantityRow extends AbstractPeriodFormBlockRow {

	private final AbstractPeriodFormBlockData.DefaultLongRowData rowData;
	private final FormViewContext viewContext;

	public PricePeriodFormQuantityRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData, FormViewContext viewContext) {
		super(rowData);
		this.rowData = rowData;
		this.viewContext = viewContext;
	}

	@Override
	public RowFormat getRowFormat() {
		return RowFormat.DEFAULT;
	}

	@Override
	public Editor getParameterEditor(String name) {
		// The label gets a null editor; unrecognised names fall through to the base class.
		if (Util.equals(name, "label")) {
			return null;
		}
		else if (Util.equals(name, "account")) {
			// The account editor offers only the position models of the general ledger's financial
			// area and validates for bookable accounts and positions.
			long[] positionModels = StatisticsUtil.getAllPositionModelOIDsFor(viewContext.getFinancialArea().getGeneralLedgerOID(), true, true, false, false, viewContext.getDetailPanelContext());
			return new AccountPositionEditor(AccountSelectionFieldConfig.create(positionModels, true, true),
					AccountSelectionFieldValidatorFactory.createBookableAccountsAndPositionsValidator());
		}
		else if (Util.equals(name, "profitCenter")) {
			return ConsolidationEditor.UNIT_EDITOR;
		}
		return super.getParameterEditor(name);
	}

	@Override
	public PeriodAggregator getAggregator() {
		// Passes the value holder, possibly null, to the base aggregator lookup; this class does
		// not override doGetPeriodAggregator.
		return helperGetAggregator(rowData.getValueHolder());
	}

	@Override
	public boolean setValue(FormValueContext context, Month month, boolean fromAccount, double decimalValue) {
		// Values taken from the account are read-only, so the call reports false and stores
		// nothing.
		if (fromAccount) {
			return false;
		}
		int decimals = context.getCurrencyDecimalDigits();
		if (rowData.getValueHolder() != null) {
			// The value holder must be a TypeOwnerTreeDataNode or this cast throws; the currency
			// digits are passed as the fallback argument.
			decimals = StatisticsUtil.getDecimals((TypeOwnerTreeDataNode)rowData.getValueHolder(), context.getCurrencyDecimalDigits());
		}
		return rowData.setDoubleValue(month, decimalValue, decimals);
	}

	@Override
	public Object getParameter(String name, FormValueContext context) {
		// The default label is used only while no value holder is set; otherwise the base helper
		// reads it from the parameter data.
		if (Util.equals(name, "label") && rowData.getValueHolder() == null) {
			return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Menge"));
		}
		return helperGetParameter(name, rowData.getParameterData(), context);
	}

	@Override
	public boolean setParameter(String name, Object value, FormValueContext context) {
		// The value is wrapped in a PermittedValueFunction before the base helper applies it to
		// the parameter data.
		return helperSetParameter(name, rowData.getParameterData(), new FormBEPermissionUtil.PermittedValueFunction(value), context);
	}

	@Override
	protected FormValue doGetValue(FormValueContext context, Month month, boolean fromAccount) {
		if (fromAccount) {
			// Account cells are built as not overridable, and they read the balance element unless
			// the value holder is set to periodic update.
			return createAccountFormValue(context, month, false, !PeriodFormCalculator.isPeriodicUpdate(rowData.getValueHolder()));
		}
		else {
			int decimals = context.getCurrencyDecimalDigits();
			if (rowData.getValueHolder() != null) {
				decimals = StatisticsUtil.getDecimals((TypeOwnerTreeDataNode)rowData.getValueHolder(), context.getCurrencyDecimalDigits());
			}
			// The plan cell shows the stored month value with the decimals chosen above, as in
			// setValue.
			return new FormValue(rowData.getValue(month), decimals, false, false);
		}
	}

	private FormValue createAccountFormValue(FormValueContext context, Month month, boolean overridable, boolean balanceType) {
		IdentifiableView valueHolder = rowData.getValueHolder();
		if (valueHolder == null) {
			return null;
		}
		ValueArray valueArray = ((FormClientValueContext)context).getAccountValue(
				valueHolder, rowData.getProfitCenter(), rowData.getLegalEntityPartner(), true);
		// When the context has no array for the value holder yet, the cell gets the RECEIVING
		// element.
		if (valueArray == null) {
			return new FormValue(ValueElement.RECEIVING, overridable);
		}
		if (balanceType) {
			return new FormValue(new DefaultValueArrayElement((byte) 25, valueArray, month, true), overridable);
		}
		else {
			return new FormValue(new DefaultValueArrayElement((byte) 23, valueArray, month, true), overridable);
		}
	}

}
