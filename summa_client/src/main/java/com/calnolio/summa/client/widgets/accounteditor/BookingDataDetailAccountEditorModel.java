/*
 * Turns a list of AccountEditorEntry objects into the account editor's rows, with each row backed
 * by a BookingDataDetailContainer. Each addEntry call appends an entry, adds its model key to the
 * panel model keys and adds one row, so row n reads the nth added entry. Getters and setters find
 * a row's container through the entry's ContainerDelegate, or else by the entry's key in the panel
 * model. Setters then fire a property change on that key. Visibility, category, account type and
 * partner editability come from optional per-row controllers on the entry, and fall back to the
 * base class when a controller is null.
 */
package com.calnolio.summa.client.widgets.accounteditor;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class BookingDataDetailAccountEditorModel
    extends AbstractPanelModelDefaultAccountEditorModel {

  /**
   * HIDE always turns the transaction type column off; SHOW_IF_NECESSARY leaves the decision to
   * the caller's necessary flag.
   */
  public enum TransactionTypeColumnMode {
    SHOW_IF_NECESSARY, HIDE
  }

  private final List<AccountEditorEntry> entries = new ArrayList<AccountEditorEntry>();
  private final TransactionTypeColumnMode columnMode;

  public BookingDataDetailAccountEditorModel(
      PanelModel panelModel, TransactionTypeColumnMode columnMode) {
    super(panelModel, PanelModelMode.LISTEN_TO_SPECIFIC_KEYS);
    this.columnMode = columnMode;
  }

  public void addEntry(AccountEditorEntry entry) {
    entries.add(entry);
    // The base model is built in LISTEN_TO_SPECIFIC_KEYS mode, so each entry's key is added here
    // alongside its row.
    addAdditionalPanelModelKeys(entry.getModelKey());

    AccountTypeHolder accountTypeHolder =
        new AccountTypeHolder().setLedgerAccountType(entry.getLedgerAccountType());
    addRow(entry.getCategory(), entry.getOptAppendixTitle(), accountTypeHolder,
        entry.isPaintDelimiter());
  }

  /**
   * Rows come only from addEntry, so there is nothing to set up here.
   */
  @Override
  protected void initAccountEditorModel() {
    // do nothing
  }

  protected List<AccountEditorEntry> getAccountEditorEntryList() {
    return CollectionUtil.unmodifiableList(entries);
  }

  @Override
  public AccountTreeDataNode getAccount(int row) {
    BookingDataDetailContainer container = containerForRow(row);
    return container == null ? null : container.getAccount();
  }

  @Override
  public void setAccount(int row, AccountTreeDataNode account) {
    // This assumes the row has a container, unlike getAccount, which returns null when the
    // container is missing.
    containerForRow(row).setAccount(account);
    // The change is fired on the row's own model key, which is the key that addEntry added for
    // this row.
    getPanelModel().firePropertyChange(modelKeyForRow(row));
  }

  @Override
  public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem(int row) {
    BookingDataDetailContainer container = containerForRow(row);
    if (container == null) {
      return null;
    }
    AccountTreeDataNode account = container.getAccount();
    LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem = container.getLegalEntityPartnerItem();
    // An account with no partner reports the DimensionAccess default. The default is only returned
    // and is not written into the container.
    if (account != null && legalEntityPartnerItem == null) {
      return DimensionAccess.getInstance().findDefaultLegalEntityPartner();
    }
    return legalEntityPartnerItem;
  }

  @Override
  public void setLegalEntityPartner(int row, LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem) {
    containerForRow(row).setLegalEntityPartnerItem(legalEntityPartnerItem);
    getPanelModel().firePropertyChange(modelKeyForRow(row));
  }

  @Override
  public TransactionTypeTreeDataNode getTransactionType(int row) {
    BookingDataDetailContainer container = containerForRow(row);
    // Only the extended container carries a transaction type, so a plain container or a null one
    // yields null.
    if (container instanceof ExtendedBookingDataDetailContainer) {
      return ((ExtendedBookingDataDetailContainer) container).getTransactionType();
    }
    return null;
  }

  @Override
  public void setTransactionType(int row, TransactionTypeTreeDataNode transactionType) {
    BookingDataDetailContainer container = containerForRow(row);
    // Other container types are left unchanged and fire no property change.
    if (container instanceof ExtendedBookingDataDetailContainer) {
      ((ExtendedBookingDataDetailContainer) container).setTransactionType(transactionType);
      getPanelModel().firePropertyChange(modelKeyForRow(row));
    }
  }

  @Override
  public boolean isTransactionTypeColumnEnabled(boolean necessary) {
    // For example, SHOW_IF_NECESSARY with necessary true gives true, while HIDE gives false
    // whatever the flag.
    return columnMode != TransactionTypeColumnMode.HIDE && necessary;
  }

  @Override
  public boolean isAccountTypeColumnEnabled() {
    return true;
  }

  @Override
  public boolean isRowVisible(int row) {
    // The row index is used directly as an index into entries, in addEntry order. A missing
    // controller means the row is visible.
    RowVisibilityController rowVisibilityController = entries.get(row).getRowVisibilityController();
    return rowVisibilityController == null || rowVisibilityController.isRowVisible();
  }

  @Override
  @NotNull
  public NameData getCategoryForRow(int row) {
    RowCategoryController rowCategoryController = entries.get(row).getRowCategoryController();
    return rowCategoryController != null ? rowCategoryController.getCategory() : super.getCategoryForRow(row);
  }

  @Override
  public AccountType getAccountTypeForRow(int row) {
    RowAccountTypeController rowAccountTypeController = entries.get(row).getRowAccountTypeController();
    return rowAccountTypeController != null ? rowAccountTypeController.getAccountType() : super.getAccountTypeForRow(row);
  }

  @Override
  public boolean isAccountEditable(int row) {
    // Account editability always comes from the entry's default flag; no controller is consulted
    // for it.
    return entries.get(row).isDefaultEnabled();
  }

  @Override
  public boolean isLegalEntityPartnerEditable(int row) {
    AccountEditorEntry entry = entries.get(row);
    // A controller set on the entry takes precedence over the base class rule.
    if (entry.getRowLegalEntityPartnerEditableController() != null) {
      return entry.getRowLegalEntityPartnerEditableController().isLegalEntityPartnerIsEditable();
    }
    return super.isLegalEntityPartnerEditable(row);
  }

  private String modelKeyForRow(int row) {
    return entries.get(row).getModelKey();
  }

  private BookingDataDetailContainer containerForRow(final int row) {
    // The delegate wins even when the panel model also holds a value under the entry's key; only
    // without a delegate is the panel value cast and used.
    if (entries.get(row).getContainerDelegate() != null) {
      return entries.get(row).getContainerDelegate().getBookingDataDetailContainer();
    }
    return (BookingDataDetailContainer) getPanelModel().get(modelKeyForRow(row));
  }
}
