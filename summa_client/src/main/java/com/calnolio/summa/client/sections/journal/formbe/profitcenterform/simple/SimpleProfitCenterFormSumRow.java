/*
 * Provides the sum row of a profit center form block: for each profit center it adds up the values
 * of the rows it is given and shows a label, an account and a legal entity partner as parameters.
 * getValue walks the rows iterator and combines every non-null row value with FormValue.sum. When
 * an account (value holder) is set, it rounds the total to that account's decimals. All parameter
 * reads and writes go through the shared rowData's parameter data, and choosing an account clears
 * the label. Tooltips and direct value entry are disabled, so the row can only be read.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.simple;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.gui.TooltipContext;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows.ProfitCenterFormBlockRow;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.AbstractProfitCenterFormBlockData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import java.util.Arrays;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

public class SimpleProfitCenterFormSumRow implements ProfitCenterFormBlockRow {

	// Block row parameter type keys
	private static final String PARAMETER_TYPE_LABEL = "KEY_label";
	private static final String PARAMETER_TYPE_ACCOUNT = "KEY_account";
	private static final String PARAMETER_TYPE_LEGALENTITYPARTNER = "KEY_legalEntityPartner";
	
	/**
	 * Source of the rows that getValue adds up; each row is cast to ProfitCenterFormBlockRow, so
	 * every row it yields must implement that interface or a ClassCastException follows.
	 */
	private final FormBlockRow.FormBlockRowsIterator rows;
	private final AbstractProfitCenterFormBlockData.DefaultLongRowData rowData;
	/**
	 * Accounts offered by the account editor; the constructor copies the array, so later changes
	 * to the caller's array do not change the choices, and a null array fails with
	 * NullPointerException.
	 */
	private final long[] accountIds;

	public SimpleProfitCenterFormSumRow(FormBlockRow.FormBlockRowsIterator rows,
			AbstractProfitCenterFormBlockData.DefaultLongRowData rowData, long[] accountIds) {
		this.rows = rows;
		this.rowData = rowData;
		this.accountIds = Arrays.copyOf(accountIds, accountIds.length);
	}

	@Override
	public String getTooltip(TooltipContext context) {
		return null;
	}
	
	@Override
	public boolean setTooltip(TooltipContext context, String text) {
		return false;
	}

	@Override
	public boolean isTooltipEnabled() {
		return false;
	}

	@Override
	public Editor getParameterEditor(String parameterKey) {
		// The label has no editor, so null is returned and getCellType(String) shows the label as
		// a plain string cell.
		if (Util.equals(parameterKey, PARAMETER_TYPE_LABEL)) {
			return null;
		} else if (Util.equals(parameterKey, PARAMETER_TYPE_ACCOUNT)) {
			return new AccountPositionEditor(
					AccountSelectionFieldConfig.create(accountIds, true, true), 
					AccountSelectionFieldValidatorFactory.createBookableAccountsAndPositionsValidator());
		} else if (Util.equals(parameterKey, PARAMETER_TYPE_LEGALENTITYPARTNER)) {
			return Editor.LEGALENTITYPARTNER_ONLY_EDITOR;
		}
		// Keys other than the three constants are rejected here, and also in getParameter,
		// setParameter and getCellType(String), which calls this method.
		throw new IllegalArgumentException("unknown ParameterType: " + parameterKey);
	}

	@Override
	public Object getParameter(String parameterKey, FormValueContext valueContext) {
		if (Util.equals(parameterKey, PARAMETER_TYPE_LABEL)) {
			// Without an account the label is the localized "Summe" text; with one, describeValue
			// builds it from the parameter data.
			return rowData.getValueHolder() == null ? 
					DisplayDataFormatContextManager.toDisplayString(UIName.DE("Summe")) : 
					describeValue(rowData.getParameterData());
		} else if (Util.equals(parameterKey, PARAMETER_TYPE_ACCOUNT)) {
			return rowData.getValueHolder();
		} else if (Util.equals(parameterKey, PARAMETER_TYPE_LEGALENTITYPARTNER)) {
			// Never returns null for the partner itself, because a missing partner is replaced by
			// the default lookup.
			return getLegalEntityPartnerOrDefault(rowData.getParameterData());
		}
		throw new IllegalArgumentException("unknown ParameterType: " + parameterKey);
	}

	@Override
	public boolean setParameter(String parameterKey, Object value, FormValueContext valueContext) {
		// Only the account and the partner are writable; passing the label key falls through to
		// the IllegalArgumentException.
		if (Util.equals(parameterKey, PARAMETER_TYPE_ACCOUNT)) {
			// The value must be an IdentifiableView (or null), otherwise the cast throws
			// ClassCastException.
			return setValueHolder(rowData.getParameterData(), (IdentifiableView) value);
		} else if (Util.equals(parameterKey, PARAMETER_TYPE_LEGALENTITYPARTNER)) {
			return setLegalEntityPartner(rowData.getParameterData(), value);
		}
		throw new IllegalArgumentException("unknown ParameterType: " + parameterKey);
	}

	@Override
	public boolean isChartRow() {
		return true;
	}

	@Override
	public RowFormat getRowFormat() {
		return new RowFormat(RowFormat.FORMAT_TYPE_SUM);
	}

	@Override
	public Editor getProfitCenterColumnEditor(boolean firstLevel) {
		return null;
	}
	
	@Override
	public LNTableCellType getCellType() {
		return LNTableCellType.DOUBLE_CELL_TYPE;
	}
	
	@Override
	public LNTableCellType getCellType(String parameterKey) {
		Editor editor = getParameterEditor(parameterKey);
		// For example, the account key yields the AccountPositionEditor's cell type, while the
		// label key, which has no editor, yields STRING_CELL_TYPE.
		return editor == null ? LNTableCellType.STRING_CELL_TYPE : editor.getCellType();
	}
	
	@Override
	public FormValue getValue(FormValueContext valueContext, ConsolidatableElementTreeDataNode profitCenter,
			boolean actuallyPrintSum) {
		// Stays null until the first non-null row value, so rows without a value are skipped, and
		// if every row returns null the sum row returns null as well. Example: row values 10, null
		// and 5 give 10, then 10.sum(5) = 15.
		FormValue value = null;
		// sum up the values
		for (int rowIndex=0; rowIndex<rows.getRowCount(); rowIndex++) {
			ProfitCenterFormBlockRow row = (ProfitCenterFormBlockRow) rows.getRow(rowIndex);
			FormValue rowValue = row.getValue(valueContext, profitCenter, actuallyPrintSum);
			if (rowValue != null) {					
				if (value == null) {
					value = rowValue;
				} else {
					value = value.sum(rowValue);
				}
			}				
		}	
		
		// Rounding only happens when an account is set; the value holder must then be a
		// TypeOwnerTreeDataNode, because the cast would otherwise throw.
		if (value != null && rowData.getValueHolder() != null) {
			int decimals = StatisticsUtil.getDecimals((TypeOwnerTreeDataNode)rowData.getValueHolder(), valueContext.getCurrencyDecimalDigits());
			value = value.setDecimals(decimals);
		}
		
		return value;
	}

	@Override
	public boolean setValue(FormValueContext valueContext, ConsolidatableElementTreeDataNode profitCenter,
			boolean stockValue, double value) {
		// Always returns false, so the total cannot be typed in and only changes when the summed
		// rows change.
		return false;
	}
	
	// *************************************************************************
	// 
	// Internal methods
	// 
	// *************************************************************************

	private boolean setValueHolder(FormBlockData.ParameterData data, IdentifiableView valueHolder) {
		// The label is cleared only if the value holder was actually accepted, so a rejected
		// account keeps the old label.
		boolean success = data.setValueHolder(valueHolder);
		if (success) {
			// delete label
			data.setLabel(null);
		}
		return success;
	}
	
	private String describeValue(FormBlockData.ParameterData data) {
		IdentifiableView legalEntityPartner = data.getLegalEntityPartner();
		
		// Without a value holder the stored label is shown; otherwise the holder's text, plus " -
		// " and the partner when one is set, for example "Account - Partner".
		if (data.getValueHolder() == null) {
			return data.getLabel();
		} else {
			if (legalEntityPartner == null) {
				return data.getValueHolder().toString();
			} else {
				return data.getValueHolder().toString() + " - " + legalEntityPartner.toString();
			}
		}
	}
	
	/**
	 * Sets the row to the given partner. If no partner is given, or the
	 * given partner is a query item, a null partner will be set.
	 */
	private boolean setLegalEntityPartner(FormBlockData.ParameterData data, Object partner) {
		if (partner == null) {
			return data.setLegalEntityPartner(null);
		} else {
			// Any non-null value that is not a LegalEntityPartnerValueProviderTreeDataNode makes
			// this cast throw ClassCastException.
			LegalEntityPartnerValueProviderTreeDataNode node = (LegalEntityPartnerValueProviderTreeDataNode)partner;
			if (node instanceof LegalEntityPartnerItemTreeDataNode
					&& ((LegalEntityPartnerItemTreeDataNode)node).isQuery()) {
				return data.setLegalEntityPartner(null);
			} else {
				return data.setLegalEntityPartner(node);
			}
		}
	}
	
	/**
	 * @return the legal entity partner that is set for the given data.
	 * In case none is set, the default partner with a fixed id is looked up.
	 */
	private IdentifiableView getLegalEntityPartnerOrDefault(FormBlockData.ParameterData data) {
		// Looked up again on every call whenever the data holds no partner; the result is not
		// stored back into the data.
		return data.getLegalEntityPartner() == null ? 
				DimensionAccess.getInstance().findLegalEntityPartner(4203L) :
					data.getLegalEntityPartner();
	}
	
}
