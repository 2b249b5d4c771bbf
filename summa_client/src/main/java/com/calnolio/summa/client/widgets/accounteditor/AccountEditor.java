/*
 * Lays out one form line per visible row of an AccountEditorModel: an optional category label, an
 * optional account-type label and an AccountSelectionField bound through a RowModel to that row's
 * account. The editor registers as the model's listener. valueChanged makes every field re-read
 * its account, and it rebuilds the form when the set of visible rows has changed. fields and
 * rowModels hold only the visible rows, at matching indexes. Fields are active only while the
 * editor is showing, which addNotify, removeNotify and reset keep in step.
 */
package com.calnolio.summa.client.widgets.accounteditor;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.AccountValidator;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Edits the accounts of the rows of an {@link AccountEditorModel}: per visible row its category,
 * optionally its account type, and a field choosing the account of the model's ledger.
 */
public class AccountEditor extends InnerFormPanel implements Usable, AccountEditorModelListener {

	private static final String ACCOUNT_KEY = "account";

	/**
	 * Null until setAccountEditorModelAndViewConfig is called; until then reset builds nothing and
	 * hasVisibleContent returns false.
	 */
	private AccountEditorModel model;
	private ClarkAppFrameViewConfig viewConfig;
	/** Bookable accounts, unless a caller sets another validator. */
	private AccountValidator validator = AccountSelectionFieldValidatorFactory.createBookableAccountsValidator();
	/**
	 * Kept so that fields built by a later reset get it too; while it is null, reset leaves the
	 * new fields' own setting.
	 */
	private IdentifiableView consolidatable;
	/**
	 * Each field takes this together with the model's isAccountEditable for its row, so a field is
	 * usable only when both hold.
	 */
	private boolean usable;
	private final List<AccountSelectionField> fields = new ArrayList<>();
	private final List<RowModel> rowModels = new ArrayList<>();

	public AccountEditor() {
		setOpaque(false);
	}

	public void setAccountEditorModelAndViewConfig(@NotNull AccountEditorModel model, ClarkAppFrameViewConfig viewConfig) {
		// Detaching from the previous model stops its changes from rebuilding this editor.
		if (this.model != null) {
			this.model.removeEditorModelListener(this);
		}
		this.model = model;
		this.viewConfig = viewConfig;
		model.addEditorModelListener(this);
		reset();
	}

	public void setAccountValidator(AccountValidator validator) {
		this.validator = validator;
		for (AccountSelectionField field : fields) {
			field.setValidator(validator);
		}
	}

	/** The consolidatable whose accounts are offered. */
	public void setConsolidatable(IdentifiableView consolidatable) {
		this.consolidatable = consolidatable;
		for (AccountSelectionField field : fields) {
			field.setConsolidatable(consolidatable);
		}
	}

	/** Whether at least one row is shown. */
	public boolean hasVisibleContent() {
		if (model == null) {
			return false;
		}
		for (int row = 0; row < model.getRowCount(); row++) {
			if (model.isRowVisible(row)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void valueChanged() {
		// Every field reads its account through its row model, so firing ACCOUNT_KEY on each one
		// makes it show the model's current value.
		for (RowModel rowModel : rowModels) {
			rowModel.firePropertyChange(ACCOUNT_KEY);
		}
		if (rowsVisibilityChanged()) {
			reset();
		}
	}

	/** Rebuilds the rows from the model. */
	@Override
	public void reset() {
		// Old fields are deactivated before they are dropped, so none stays active after
		// removeAll.
		for (AccountSelectionField field : fields) {
			field.deactivate();
		}
		fields.clear();
		rowModels.clear();
		removeAll();
		if (model == null) {
			return;
		}
		FormLayout layout = FormLayout.createEmbeddedDefault(this);
		int line = 0;
		for (int row = 0; row < model.getRowCount(); row++) {
			if (!model.isRowVisible(row)) {
				// Hidden rows add null placeholders, which are removed after the loop, so both
				// lists end up holding visible rows only, in the same order.
				rowModels.add(null);
				fields.add(null);
				continue;
			}
			int column = 0;
			// column counts only the label columns present, so the field always lands after the
			// labels, while line advances only for visible rows.
			if (model.isCategoryColumnEnabled()) {
				layout.add(column++, line, new LNLabel(rowTitle(row)), FormAlignment.LABEL_WEST);
			}
			if (model.isAccountTypeColumnEnabled() && model.getAccountTypeForRow(row) != null) {
				layout.add(column++, line, new LNLabel(model.getAccountTypeForRow(row).getTitle()), FormAlignment.LABEL_WEST);
			}
			RowModel rowModel = new RowModel(row);
			AccountSelectionField field = new AccountSelectionField();
			field.initSelectionField(viewConfig, AccountSelectionFieldConfig.createLedger(model.getFinancialPositionOID()), validator);
			if (consolidatable != null) {
				field.setConsolidatable(consolidatable);
			}
			field.setModelAndKey(rowModel, ACCOUNT_KEY);
			field.setUsable(usable && model.isAccountEditable(row));
			// A field built while the editor isn't showing is activated later, by addNotify.
			if (isShowing()) {
				field.activate();
			}
			layout.add(column, line, field, FormAlignment.HORIZONTAL_FILL);
			layout.addColumnToFillIfSpaceAvailable(column);
			rowModels.add(rowModel);
			fields.add(field);
			line++;
		}
		fields.removeIf(field -> field == null);
		rowModels.removeIf(rowModel -> rowModel == null);
		revalidate();
		repaint();
	}

	/**
	 * Compares the visible rows, in order, with the rows of rowModels. With rows 0 and 2 shown,
	 * making row 1 visible finds rowModels.get(1).row == 2 at row 1 and returns true. Hiding row 2
	 * instead ends with visible at 1 against a size of 2.
	 */
	private boolean rowsVisibilityChanged() {
		int visible = 0;
		for (int row = 0; row < model.getRowCount(); row++) {
			if (model.isRowVisible(row)) {
				if (visible >= rowModels.size() || rowModels.get(visible).row != row) {
					return true;
				}
				visible++;
			}
		}
		return visible != rowModels.size();
	}

	/**
	 * Joins the category and the appendix with a space when the appendix text isn't empty; a null
	 * or empty appendix returns the category unchanged.
	 */
	private NameData rowTitle(int row) {
		NameData category = model.getCategoryForRow(row);
		NameData appendix = model.getOptAppendixTitleForRow(row);
		String text = String.valueOf(category);
		String appendixText = appendix == null ? "" : String.valueOf(appendix);
		return appendixText.isEmpty() ? category : Name.safeValueOf(text + " " + appendixText);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		for (AccountSelectionField field : fields) {
			field.activate();
		}
	}

	@Override
	public void removeNotify() {
		// Fields are deactivated before the superclass call, just as addNotify activates them only
		// after its superclass call.
		for (AccountSelectionField field : fields) {
			field.deactivate();
		}
		super.removeNotify();
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		for (RowModel rowModel : rowModels) {
			// indexOf gives the field at the same index as its row model, because reset fills both
			// lists in step.
			fields.get(rowModels.indexOf(rowModel)).setUsable(usable && model.isAccountEditable(rowModel.row));
		}
	}

	@Override
	public boolean isUsable() {
		return usable;
	}

	/** The account of one row as a panel model value. */
	private final class RowModel extends AbstractPanelModel {

		/**
		 * The model's row index, not the form line; hidden rows make the two differ.
		 */
		private final int row;

		private RowModel(int row) {
			this.row = row;
		}

		@Override
		@SuppressWarnings("unchecked")
		public AccountTreeDataNode get(@NotNull String key) {
			// The key is ignored, since each row model carries a single value: its row's account.
			return model.getAccount(row);
		}

		@Override
		public void set(@NotNull String key, Object value) {
			model.setAccount(row, (AccountTreeDataNode) value);
		}
	}
}
