package com.calnolio.summa.client.widgets.accounteditor;

import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * The model of an account editor.<br>
 * {@link AbstractDefaultAccountEditorModel} provides a default implementation.
 * 
 */
public interface AccountEditorModel extends PropertyChangeListener {

  /**
   * Account type of a row of the account editor model, together with its title.
   * 
   */
  static enum AccountType {
    /**
     * Titles are not unique. This constant and GENERAL_OR_SUB_LEDGER_ACCOUNT are both titled
     * "Bilanzkonto", so compare constants and never titles. Each doc comment below stands before
     * the comma of the constant it describes.
     */
    GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BALANCE(UIText.DE("Bilanzkonto"))
    /** applicable to and only to general and sub ledger accounts */
    , GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BALANCE_DEBIT(UIText.DE("Bilanz-Konto (Buchung im Soll)"))
    /** applicable to and only to general and sub ledger accounts */
    , GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BALANCE_CREDIT(UIText.DE("Bilanz-Konto (Buchung im Haben)"))
    /** applicable to and only to general and sub ledger accounts */
    , GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BANK(UIText.DE("Bankkonto"))
    /** applicable to and only to general and sub ledger accounts */
    , GENERAL_OR_SUB_LEDGER_ACCOUNT(UIText.DE("Bilanzkonto"))
    /** applicable to and only to general and sub ledger accounts */
    , GENERAL_OR_SUB_LEDGER_ACCOUNT_DEBIT(UIText.DE("Differenzkonto (Buchung im Soll)"))
    /** applicable to and only to general and sub ledger accounts */
    , GENERAL_OR_SUB_LEDGER_ACCOUNT_CREDIT(UIText.DE("Differenzkonto (Buchung im Haben)"))
    /** applicable to and only to a sub ledger type VZ account */
    , SUB_LEDGER_VZ_ACCOUNT(UIText.DE("GuV-Konto"))
    /** counter booking rule: balance with periodic update */
    , COUNTER_BOOKING_RULES_FOR_SALDO_PERIODIC_UPDATE(UIText.DE("Saldo mit Periodenübertrag"))
    /** counter booking rule: delta */
    , COUNTER_BOOKING_RULES_FOR_DELTA(UIText.DE("Verkehrszahl"))
    /** counter booking rule: balance with periodic update or delta */
    , COUNTER_BOOKING_RULES_FOR_SALDO_PERIODIC_UPDATE_OR_DELTA(UIText.DE("Saldo mit Periodenübertrag oder Verkehrszahl"))
    ;

    /**
     * Assigned only in the constructor and never changed afterwards.
     */
    private UIText title;

    /**
     * Every constant must pass a non-null title, because getTitle promises never to return null.
     */
    private AccountType(@NotNull UIText title) {
      this.title = title;
    }

    /**
     * Returns the title of the item.<br>
     *
     * @return the title of the item, never <code>null</code>
     */
    @NotNull
    public UIText getTitle() {
      // Returns the stored instance as passed to the constructor.
      return this.title;
    }
  }

  /**
   * Returns whether the given row in the model is visible within the account editor.
   *
   * @param row the row to be queried for its visibility
   * @return <code>true</code> iff the row with given index is visible in the account editor
   */
  boolean isRowVisible(int row);

  /**
   * Adds the given account editor model listener to the model.<br>
   * A registered listener will be informed on contained changes via the {@link AccountEditorModelListener#valueChanged()} method, on adding or
   * removing rows via the {@link AccountEditorModelListener#reset()} method.
   *
   * @param l the account editor model listener to be added
   */
  void addEditorModelListener(AccountEditorModelListener l);

  /**
   * Removes the given account editor model listener from the model.<br>
   *
   * @param l the account editor model listener to be removed
   * @see #addEditorModelListener(AccountEditorModelListener)
   */
  void removeEditorModelListener(AccountEditorModelListener l);

  /**
   * Returns the row count of the model, which is used for the whole display of rows (not only visible).<br>
   *
   * @return the number of complete rows in the model
   */
  int getRowCount();

  /**
   * Specifies whether a delimiter line should be painted after the row with given index.<br>
   *
   * @param row the row to be queried for its delimiter line
   * @return <code>true</code> iff a delimiter should be painted after the row with given index
   */
  boolean shouldPaintDelimiterAfterRow(int row);

  /**
   * Specifies whether the category column should be displayed.<br>
   *
   * @return <code>true</code> iff category column should be displayed
   */
  boolean isCategoryColumnEnabled();

  /**
   * Specifies whether the account type column should be displayed.<br>
   *
   * @return <code>true</code> iff account type column should be displayed
   */
  boolean isAccountTypeColumnEnabled();

  /**
   * Specifies whether a given account is editable or not.
   *
   * @param row the row to be queried for its editable status
   * @return <code>true</code> iff account is editable
   */
  boolean isAccountEditable(int row);

  /**
   * @param enabled the current state of the legal entity partner column if applied
   * @return <code>true</code> iff legal entity partner column should be displayed
   */
  boolean isLegalEntityPartnerColumnEnabled(boolean enabled);

  /**
   * Specifies whether a given legal entity partner object is editable or not.
   *
   * @param row the row to be queried for its editable status
   * @return <code>true</code> iff legal entity partner object is editable
   */
  boolean isLegalEntityPartnerEditable(int row);

  /**
   * Specifies whether the transaction type column should be displayed.
   *
   * @param enabled the current state of the transaction type column
   * @return <code>true</code> iff transaction type column should be displayed
   */
  boolean isTransactionTypeColumnEnabled(boolean enabled);

  /**
   * Returns the entry in the category column of the given row.
   *
   * @param row the row to be queried for its category
   * @return the category at the given row, never <code>null</code>
   *         <br><i>If there is no category to be shown, this method returns {@link Name#NIL} rather than <i>null</i>.</i>
   */
  @NotNull
  NameData getCategoryForRow(int row);

  /**
   * Returns the account type of the given row.
   *
   * @param row the row to be queried
   * @return the account type of the model value displayed by this account editor row
   */
  AccountType getAccountTypeForRow(int row);

  /**
   * Returns the optional appendix title of the given row.
   *
   * @param row the row to be queried
   * @return the optional appendix title at the given row, never <code>null</code>
   *         <br><i>If there is no appendix title to be shown, this method returns {@link Name#NIL} rather than <i>null</i>.</i>
   */
  @NotNull
  NameData getOptAppendixTitleForRow(int row);

  /**
   * Return the account corresponding to the given row.
   *
   * @param row the row to be queried for its account
   * @return the account corresponding with the given row
   */
  AccountTreeDataNode getAccount(int row);

  /**
   * Returns transaction type of the given row.
   *
   * @param row the row to be queried for its transaction type
   * @return the transaction type with given index
   */
  TransactionTypeTreeDataNode getTransactionType(int row);

  /**
   * Returns the legal entity partner object of the given row.
   *
   * @param row the row to be queried for its legal entity partner item
   * @return the legal entity partner with given index
   */
  LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem(int row);

  /**
   * Returns the oid of financial position
   *
   * @return the actual financial position of the panel.
   */
  long getFinancialPositionOID();

  /**
   * Sets the account for a given row.
   *
   * @param row the row to set the account for
   * @param account the account to be set
   * @see #getAccount(int)
   */
  void setAccount(int row, AccountTreeDataNode account);

  /**
   * Sets the transaction type for a given row.
   *
   * @param row the row to set the transaction type for
   * @param transactionType the transaction type to be set
   * @see #getTransactionType(int)
   */
  void setTransactionType(int row, TransactionTypeTreeDataNode transactionType);

  /**
   * Sets the legal entity partner for a given row.
   *
   * @param row the row to set the legal entity partner for
   * @param legalEntityPartnerItem the legal entity partner to be set
   * @see #getLegalEntityPartnerItem(int)
   */
  void setLegalEntityPartner(int row, LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem);

}
