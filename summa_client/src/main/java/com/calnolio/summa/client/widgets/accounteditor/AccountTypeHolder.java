/*
 * Mutable holder for one ledger account type, which is null until it is set. The setter returns
 * the holder for chaining. Each row added in AbstractDefaultAccountEditorModel reads the type
 * once.
 */
package com.calnolio.summa.client.widgets.accounteditor;

public final class AccountTypeHolder {

  private AccountEditorModel.AccountType ledgerAccountType;

  public AccountEditorModel.AccountType getLedgerAccountType() {
    return this.ledgerAccountType;
  }

  public AccountTypeHolder setLedgerAccountType(AccountEditorModel.AccountType ledgerAccountType) {
    this.ledgerAccountType = ledgerAccountType;
    return this;
  }

}
