/*
 * Builds the booking tab of the credit line interest section: an explanation label above an
 * account editor whose rows are tied to keys of the shared section model. initDPSection creates
 * the editor model from the section's DPSectionModel, adds five account rows and hands the model
 * and the section's view config to the editor. initUI only places the two widgets in the tab's
 * form layout. The accrual row is shown or hidden from the two booking periodicities that
 * MasterDataTab's radio buttons write into the same section model.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditor;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorEntry;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.BookingDataDetailAccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.RowVisibilityController;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestOptions;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

final class BookingDataTab extends DPSectionTab {

	private final MultiLineLabel explanationLabel = new MultiLineLabel((Data)
			UIText.DE("Bitte geben Sie hier alle Konten an, damit die Kontokorrentverzinsung korrekt gebucht werden kann."));
	private final AccountEditor accountEditor = new AccountEditor();

	/**
	 * Reads both periodicities from the section model on every call and caches nothing, so a
	 * change made on the master data tab applies the next time the editor asks.
	 */
	private static class AccrualRowVisibilityController implements RowVisibilityController {

		private DPSectionModel sectionModel;

		private AccrualRowVisibilityController(DPSectionModel model) {
			sectionModel = model;
		}

		@Override
		public boolean isRowVisible() {
			CreditLineInterestOptions.BankBookingPeriodicity bankPeriod = (CreditLineInterestOptions.BankBookingPeriodicity) sectionModel
					.get("bankInterestBookingPeriod");
			CreditLineInterestOptions.DeltaBookingPeriodicity deltaPeriod = (CreditLineInterestOptions.DeltaBookingPeriodicity) sectionModel
					.get("deltaInterestBookingPeriod");
			// Example: bank QUARTERLY with delta MONTHLY gives true, while bank MONTHLY gives
			// false whatever the delta value. A null bank value counts as not monthly, and a null
			// delta value hides the row.
			return bankPeriod != CreditLineInterestOptions.BankBookingPeriodicity.MONTHLY
					&& deltaPeriod == CreditLineInterestOptions.DeltaBookingPeriodicity.MONTHLY;
		}
	}

	BookingDataTab() {
		super((Data) UIName.DE("Buchen"));
	}

	public void initDPSection(DPSection dpSection) {
		// Each entry added below is tied to the section model through its model key.
		BookingDataDetailAccountEditorModel accountEditorModel = new BookingDataDetailAccountEditorModel(
				dpSection.getDPSectionModel(),
				BookingDataDetailAccountEditorModel.TransactionTypeColumnMode.HIDE);
		accountEditorModel.addEntry((new AccountEditorEntry.Builder()).setCategory((NameData) UIName.DE("Zinsertrag"))
				.setModelKey("interestRatePositiveBank")
				.setLedgerAccountType(
						AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BALANCE)
				.getAccountEditorEntry());
		// Income and expense each pair a categorised bank-side row with a SUB_LEDGER_VZ_ACCOUNT
		// row that has no category of its own and enables a delimiter.
		accountEditorModel.addEntry((new AccountEditorEntry.Builder())
				.setModelKey("interestRatePositiveGuV")
				.setLedgerAccountType(AccountEditorModel.AccountType.SUB_LEDGER_VZ_ACCOUNT).enablePaintDelimiter()
				.getAccountEditorEntry());
		accountEditorModel.addEntry((new AccountEditorEntry.Builder()).setCategory((NameData) UIName.DE("Zinsaufwand"))
				.setModelKey("interestRateNegativeBank")
				.setLedgerAccountType(
						AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BALANCE)
				.getAccountEditorEntry());
		accountEditorModel.addEntry((new AccountEditorEntry.Builder())
				.setModelKey("interestRateNegativeGuV")
				.setLedgerAccountType(AccountEditorModel.AccountType.SUB_LEDGER_VZ_ACCOUNT).enablePaintDelimiter()
				.getAccountEditorEntry());
		// Only this row gets a visibility controller, and it reads the same section model as the
		// editor.
		accountEditorModel.addEntry((new AccountEditorEntry.Builder())
				.setCategory((NameData) UIName.DE("Abgrenzungskonto für Zinsen"))
				.setModelKey("accrualBank")
				.setLedgerAccountType(
						AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BALANCE)
				.setRowVisibilityController(new AccrualRowVisibilityController(dpSection.getDPSectionModel()))
				.getAccountEditorEntry());

		// MasterDataTab fires this key whenever a booking periodicity changes, so the editor can
		// respond to those changes.
		accountEditorModel.addAdditionalPanelModelKeys(MasterDataTab.ACCRUAL_ACCOUNT);
		// The cast requires the section to be an AbstractBEDPSection; any other DPSection type
		// throws ClassCastException here.
		accountEditor.setAccountEditorModelAndViewConfig(accountEditorModel, ((AbstractBEDPSection) dpSection)
				.getViewConfig());
	}

	/**
	 * Nothing is attached on activation, because the visibility controller reads the model on
	 * demand.
	 */
	public void activate() {
	}

	public void deactivate() {
	}

	public void initUI() {
		explanationLabel.setFakePreferredSize(true, false);
		FormLayout contentPanelLayout = getContentPanelLayout();
		contentPanelLayout.add(0, 0, explanationLabel, FormLayout.HORIZONTAL_FILL);
		// The editor takes the remaining space in both directions, and column 0 takes spare width,
		// so the label can span the whole tab.
		contentPanelLayout.add(0, 1, accountEditor, FormLayout.BOTH_FILL);
		contentPanelLayout.addColumnToFillIfSpaceAvailable(0);
	}
}
