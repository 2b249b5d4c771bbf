/*
 * Backs an account editor whose rows read and write their accounts directly in a shared panel
 * model, one model key per row. initEditor must run first, because it creates the row model that
 * addRow2 fills and wires it up with the view config and a bookable-accounts validator. Rows are
 * then added in display order. The row model keeps its own list of keys and visibility controllers
 * in step with the rows registered in the superclass, so a row index means the same row in both.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.accounteditor.AbstractPanelModelDefaultAccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditor;
import com.calnolio.summa.client.widgets.accounteditor.AccountTypeHolder;
import com.calnolio.summa.client.widgets.accounteditor.RowVisibilityController;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

final class AccountEditorSection {

	private final AccountEditor accountEditor = new AccountEditor();
	private PanelAccountEditorModel editorModel;

	void updateConsolidatable(FinancialAreaTreeDataNode financialArea) {
		ConsolidatableElementTreeDataNode consolidatable;
		// An area with profit centers is represented by the element of its default profit center;
		// an area without them is used as the consolidatable itself.
		consolidatable = financialArea.hasProfitCenters() ? ConsolidatableElementClientUtil.getConsolidatableElement(financialArea.getDefaultProfitCenterOID()) : financialArea;
		accountEditor.setConsolidatable(consolidatable);
	}

	void initEditor(PanelModel panelModel, DetailPanelContext detailPanelContext) {
		editorModel = new PanelAccountEditorModel(panelModel);
		// The cast requires the context's view config to be a ClarkAppFrameViewConfig; any other
		// type throws ClassCastException.
		accountEditor.setAccountEditorModelAndViewConfig(editorModel, (ClarkAppFrameViewConfig) detailPanelContext.getAppFrameViewConfig());
		accountEditor.setAccountValidator(AccountSelectionFieldValidatorFactory.createBookableAccountsValidator());
	}

	void addRow2(@NotNull NameData label, AccountTypeHolder accountTypeHolder, String accountKey, RowVisibilityController visibilityController, String... additionalKeys) {
		editorModel.addRow(label, accountTypeHolder, accountKey, visibilityController);
		// Besides adding the row, the account key and any extra keys are passed to the model,
		// which was built in the listen-to-specific-keys mode; an empty varargs array skips the
		// second call.
		editorModel.addAdditionalPanelModelKeys(accountKey);
		if (additionalKeys.length > 0) 
			editorModel.addAdditionalPanelModelKeys(additionalKeys);
	}

	InnerFormPanel getInnerFormPanel() {
		return accountEditor;
	}

	private static class PanelAccountEditorModel extends AbstractPanelModelDefaultAccountEditorModel {

		public PanelAccountEditorModel(PanelModel panelModel) {
			super(panelModel, PanelModelMode.LISTEN_TO_SPECIFIC_KEYS);
		}

		/**
		 * Parallel to the superclass rows: entry i holds the panel-model key and visibility
		 * controller of row i, because addRow appends to both together.
		 */
		private final List<RowEntry> rows2 = new ArrayList<RowEntry>();

		public AccountTreeDataNode getAccount(int rowIndex) {
			RowEntry rowEntry = rows2.get(rowIndex);
			AccountTreeDataNode node = (AccountTreeDataNode) getPanelModel().get(rowEntry.key);
			// The stored node is used only for its object ID; the account returned is looked up
			// again through AccountManager, and an unset key yields null.
			return node != null ? AccountManager.getInstance().getAccount(node.getObjectID()) : null;
		}

		public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem(int rowIndex) {
			throw new UnsupportedOperationException("snh");
		}

		public void setAccount(int rowIndex, AccountTreeDataNode account) {
			RowEntry rowEntry = rows2.get(rowIndex);
			// Writes the given node itself under the row's key, without a lookup through
			// AccountManager.
			getPanelModel().set(rowEntry.key, account);
		}

		public void setLegalEntityPartner(int rowIndex, LegalEntityPartnerItemTreeDataNode partnerItem) {
			throw new UnsupportedOperationException("snh");
		}

		/**
		 * Both optional columns report disabled whatever the flag, matching the partner accessors
		 * above that throw instead of reading or storing anything.
		 */
		public boolean isLegalEntityPartnerColumnEnabled(boolean withExchRateDelta) {
			return false;
		}

		public boolean isTransactionTypeColumnEnabled(boolean withExchRateDelta) {
			return false;
		}

		public void addRow(@NotNull NameData label, AccountTypeHolder accountTypeHolder, String accountKey, RowVisibilityController visibilityController) {
			rows2.add(new RowEntry(accountKey, visibilityController));
			super.addRow(label, accountTypeHolder, true);
		}

		/**
		 * Nothing is set up here; every row of this model arrives through addRow.
		 */
		protected void initAccountEditorModel() {
		}

		@Override
		public boolean isRowVisible(int rowIdx) {
			RowEntry rowEntry = rows2.get(rowIdx);
			// A row without a controller is always visible; otherwise its controller decides.
			if (rowEntry.visibility != null && !rowEntry.visibility.isRowVisible()) {
				return false;
			}
			return true;
		}

		private static class RowEntry {
			private final String key;
			private final RowVisibilityController visibility;

			public RowEntry(String key, RowVisibilityController visibility) {
				this.key = key;
				this.visibility = visibility;
			}
		}
	}

}
