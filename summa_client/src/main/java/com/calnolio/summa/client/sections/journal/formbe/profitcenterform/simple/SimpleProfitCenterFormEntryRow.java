/*
 * Adapts one DefaultLongRowData of a simple profit center block to the form's row interface. It
 * offers three parameter columns chosen by key (label, account and legal entity partner), one
 * numeric value per profit center and a tooltip per profit center. Every getter and setter reads
 * or writes the wrapped row data directly, and each setter returns whether the data reported a
 * change. Label and account are coupled: setting an account clears the label and setting a label
 * clears the account, so a row is described either by free text or by an account.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.simple;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.gui.ProfitCenterFormTooltipContext;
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

import ln.base_util.Util;

/**
 * Model class for a row of a <code>SimpleProfitCenterFormBlock</code>. Contains an account or booking position
 * reference and the parameter values for all the columns in the row.
 */
public class SimpleProfitCenterFormEntryRow implements ProfitCenterFormBlockRow {
	
	private final AbstractProfitCenterFormBlockData.DefaultLongRowData rowData;
	/**
	 * Statistic book OIDs are fetched once per row object and used to configure the account
	 * selection editor.
	 */
	private final long[] statisticBookOIDs;
	
	SimpleProfitCenterFormEntryRow(AbstractProfitCenterFormBlockData.DefaultLongRowData rowData) {
		this.rowData = rowData;
		statisticBookOIDs = StatisticsUtil.getAllStatisticBooksOIDs();
	}
	
	public String getTooltip(TooltipContext tooltipContext) {
		if (rowData == null) {
			return null;
		} else {
			// Tooltips are stored per profit center object ID; a context of any other type fails
			// the assert or the cast.
			assert(tooltipContext instanceof ProfitCenterFormTooltipContext);
			return rowData.getTooltip(((ProfitCenterFormTooltipContext) tooltipContext).getProfitCenter().getObjectID());
		}
	}

	public boolean setTooltip(TooltipContext tooltipContext, String toolTip) {
		assert(tooltipContext instanceof ProfitCenterFormTooltipContext);
		if (rowData == null || !rowData.setTooltip(((ProfitCenterFormTooltipContext) tooltipContext).getProfitCenter()
				.getObjectID(), toolTip)) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean isTooltipEnabled() {
		return (rowData != null);
	}

	/**
	 * Any key other than the three known ones throws IllegalArgumentException, and this also holds
	 * for getCellType(String), getParameter and setParameter. A new account editor is built on
	 * each call, limited to accounts and bookable positions.
	 */
	public Editor getParameterEditor(String parameterKey) {
		if (Util.equals(parameterKey, "KEY_label")) {
			return Editor.STRING_EDITOR;
		} else if (Util.equals(parameterKey, "KEY_account")) {
			return new AccountPositionEditor(AccountSelectionFieldConfig.create(statisticBookOIDs, true, true),
					AccountSelectionFieldValidatorFactory.<TypeOwnerTreeDataNode>createAccountsAndBookablePositionsValidatorNotNull(),
					true);
		} else if (Util.equals(parameterKey, "KEY_legalEntityPartner")) {
			return Editor.LEGALENTITYPARTNER_ONLY_EDITOR;
		} else {
			throw new IllegalArgumentException("unknown ParameterType: " + parameterKey);
		}
	}

	public Object getParameter(String parameterKey, FormValueContext context) {
		if (Util.equals(parameterKey, "KEY_label")) {
			return getLabelText(rowData.getParameterData());
		} else if (Util.equals(parameterKey, "KEY_account")) {
			return rowData.getValueHolder();
		} else if (Util.equals(parameterKey, "KEY_legalEntityPartner")) {
			return getDefaultLegalEntityPartner(rowData.getParameterData());
		} else {
			throw new IllegalArgumentException("unknown ParameterType: " + parameterKey);
		}
	}

	public boolean setParameter(String parameterKey, Object value, FormValueContext context) {
		if (Util.equals(parameterKey, "KEY_label")) {
			// The comparison is made against the displayed text, not the stored label, so
			// re-entering the text generated from an account counts as no change.
			if (Util.equals((String) value, getLabelText(rowData.getParameterData()))) {
				return false;
			} else {
				// clear the account; this counts as a change even if the stored label stays the same
				boolean forceTrue = setAccountValue(rowData.getParameterData(), null);
				return rowData.setLabel((String) value) || forceTrue;
			}
		} else if (Util.equals(parameterKey, "KEY_account")) {
			return setAccountValue(rowData.getParameterData(), (IdentifiableView)value);
		} else if (Util.equals(parameterKey, "KEY_legalEntityPartner")) {
			return setLegalEntityPartnerValue(rowData.getParameterData(), value);
		} else {
			throw new IllegalArgumentException("unknown ParameterType: " + parameterKey);
		}
	}

	public RowFormat getRowFormat() {
		return RowFormat.DEFAULT;
	}

	public Editor getProfitCenterColumnEditor(boolean editState) {
		return new ValueEditor(false);
	}

	public LNTableCellType getCellType() {
		return LNTableCellType.DOUBLE_CELL_TYPE;
	}
	
	public LNTableCellType getCellType(String columnKey) {
		return getParameterEditor(columnKey).getCellType();
	}

	public FormValue getValue(FormValueContext context, ConsolidatableElementTreeDataNode profitCenter, boolean actual) {
		FormValue v;
		int decimalDigits = context.getCurrencyDecimalDigits();
		// Decimal digits default to the currency's. When an account or position is set,
		// StatisticsUtil works them out from it with the currency digits passed in, and the holder
		// must then be a TypeOwnerTreeDataNode or the cast fails.
		if (rowData.getValueHolder() != null) {
			// we have some kind of account so use the precision of that
			decimalDigits = StatisticsUtil.getDecimals((TypeOwnerTreeDataNode) rowData.getValueHolder(),
					context.getCurrencyDecimalDigits());
		}
		v = new FormValue(rowData.getValue(profitCenter.getObjectID()), decimalDigits, false, false);
		return v;
	}

	public boolean setValue(FormValueContext context, ConsolidatableElementTreeDataNode profitCenter, boolean actual, double value) {
		int decimalDigits = context.getCurrencyDecimalDigits();
		if (rowData.getValueHolder() != null) {
			// we have some kind of account so use the precision of that
			decimalDigits = StatisticsUtil.getDecimals((TypeOwnerTreeDataNode) rowData.getValueHolder(),
					context.getCurrencyDecimalDigits());
		}
		// The value is stored under the profit center's object ID with the same precision rule
		// that getValue uses, so reads and writes of a row work with the same number of decimal
		// digits.
		return rowData.setDoubleValue(profitCenter.getObjectID(), value, decimalDigits);
	}
	
	public AbstractProfitCenterFormBlockData.DefaultLongRowData getRowData() {
		return rowData;
	}
	
	public boolean isChartRow() {
		return true;
	}
	
	/** 
	 * Sets the value holder of the given data object and,
	 * if that changed it, sets label to null.
	 */
	private boolean setAccountValue(FormBlockData.ParameterData data, IdentifiableView accountIdentifiableView) {
		boolean result = data.setValueHolder(accountIdentifiableView);
		if (result == true) {
			data.setLabel(null);
		}
		return result;
	}

	/**
	 * With no account the stored label is shown. Otherwise the account's text is shown, followed
	 * by " - " and the partner's text when a partner is set: an account shown as A with partner P
	 * gives "A - P".
	 */
	private String getLabelText(FormBlockData.ParameterData data) {
		IdentifiableView legalEntityPartner = data.getLegalEntityPartner();
		if (data.getValueHolder() == null) {
			return data.getLabel();
		} else if (legalEntityPartner == null) {
			return data.getValueHolder().toString();
		} else {
			return data.getValueHolder().toString() + " - " + legalEntityPartner.toString();
		}
	}

	/**
	 * Null and query-type partner items both clear the partner. Any other value must be a
	 * LegalEntityPartnerValueProviderTreeDataNode, or the cast throws ClassCastException.
	 */
	private boolean setLegalEntityPartnerValue(FormBlockData.ParameterData data, Object value) {
		if (value == null) {
			return data.setLegalEntityPartner(null);
		}
		LegalEntityPartnerValueProviderTreeDataNode ltvpVO = (LegalEntityPartnerValueProviderTreeDataNode) value;
		if (ltvpVO instanceof LegalEntityPartnerItemTreeDataNode && ((LegalEntityPartnerItemTreeDataNode)ltvpVO).isQuery()) {
			return data.setLegalEntityPartner(null);
		}
		return data.setLegalEntityPartner(ltvpVO);
	}

	/**
	 * When no partner is stored, a fixed partner looked up by ID through DimensionAccess is shown
	 * instead; it is only returned, never written into the row data.
	 */
	private IdentifiableView getDefaultLegalEntityPartner(FormBlockData.ParameterData data) {
		if (data.getLegalEntityPartner() == null) {
			return DimensionAccess.getInstance().findLegalEntityPartner(4203L);
		}
		return data.getLegalEntityPartner();
	}
}
