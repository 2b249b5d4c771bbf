/*
 * Backs a three-row account editor with values kept in a shared panel model. Row 0 reads and
 * writes "cashAccount", row 1 "salesTaxAccount" and row 2 "expenseAccount". The rows are added in
 * initAccountEditorModel, and getAccount, setAccount and isRowVisible rely on that same index
 * order, so reordering the addRow calls means changing all three. No legal entity partner data is
 * kept, and both optional columns are reported disabled.
 */
package com.calnolio.summa.client.sections.salestax;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.summa.client.widgets.accounteditor.AbstractPanelModelDefaultAccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.AccountTypeHolder;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import ln.base_data.i18n.UIName;

final class SalesTaxAccountEditorModel extends AbstractPanelModelDefaultAccountEditorModel {

  protected SalesTaxAccountEditorModel(PanelModel panelModel) {
    // Runs initAccountEditorModel right after the superclass is set up in LISTEN_TO_SPECIFIC_KEYS
    // mode, so the rows and keys exist before the model is given to an editor.
    super(panelModel, PanelModelMode.LISTEN_TO_SPECIFIC_KEYS);
    initAccountEditorModel();
  }

  @Override
  protected void initAccountEditorModel() {
    // The first two rows share this one holder with the saldo periodic update type; only the third
    // row uses the delta type.
    AccountTypeHolder ath = new AccountTypeHolder()
        .setLedgerAccountType(AccountEditorModel.AccountType.COUNTER_BOOKING_RULES_FOR_SALDO_PERIODIC_UPDATE);
    addRow(UIName.DE("Bankkonto"), ath, false);

    addRow(UIName.DE("Umsatz-/Vorsteuerkonto"), ath, false);

    AccountTypeHolder deltaHolder = new AccountTypeHolder()
        .setLedgerAccountType(AccountEditorModel.AccountType.COUNTER_BOOKING_RULES_FOR_DELTA);
    addRow(UIName.DE("Konto für nichtabzugsfähige Vorsteuer"), deltaHolder, false);

    // Registers the three keys that back the rows. The tab adds "expenseActivated" separately, and
    // isRowVisible reads that key.
    addAdditionalPanelModelKeys("cashAccount", "salesTaxAccount", "expenseAccount");
  }

  @Override
  public AccountTreeDataNode getAccount(int i) {
    switch (i) {
      case 0:
        return (AccountTreeDataNode) getPanelModel().get("cashAccount");
      case 1:
        return (AccountTreeDataNode) getPanelModel().get("salesTaxAccount");
      case 2:
        return (AccountTreeDataNode) getPanelModel().get("expenseAccount");
      default:
        // Any index outside 0..2 is rejected, matching the three rows added in
        // initAccountEditorModel.
        throw new IllegalArgumentException("snh: unsupported rowindex: " + i);
    }
  }

  @Override
  public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem(int i) {
    throw new UnsupportedOperationException("snh");
  }

  @Override
  public void setAccount(int i, AccountTreeDataNode accountTreeDataNode) {
    switch (i) {
      case 0:
        getPanelModel().set("cashAccount", accountTreeDataNode);
        break;
      case 1:
        getPanelModel().set("salesTaxAccount", accountTreeDataNode);
        break;
      case 2:
        getPanelModel().set("expenseAccount", accountTreeDataNode);
        break;
      default:
        // Uses the same index-to-key mapping as getAccount; the two switches must stay in step.
        throw new IllegalArgumentException("snh: unsupported rowindex: " + i);
    }
  }

  @Override
  public void setLegalEntityPartner(int i, LegalEntityPartnerItemTreeDataNode partnerItem0) {
    throw new UnsupportedOperationException("snh");
  }

  @Override
  public boolean isTransactionTypeColumnEnabled(boolean considerTotalRow) {
    return false;
  }

  @Override
  public boolean isRowVisible(int rowIndex) {
    // Row 2, the non-deductible input tax account, is shown only while "expenseActivated" is true.
    // The value is cast and unboxed, so it has to hold a Boolean before rows are queried.
    if (rowIndex == 2) {
      return (boolean) getPanelModel().get("expenseActivated");
    } else {
      return true;
    }
  }

  @Override
  public boolean isLegalEntityPartnerColumnEnabled(boolean considerTotalRow) {
    return false;
  }

}
