package com.calnolio.summa.client.widgets.accounteditor;

/**
 * When set on an entry, overrides that row's base account type.
 */
public interface RowAccountTypeController {
  /**
   * Gets the account type for a specific row.
   *
   * @return the account type
   */
  AccountEditorModel.AccountType getAccountType();
}
