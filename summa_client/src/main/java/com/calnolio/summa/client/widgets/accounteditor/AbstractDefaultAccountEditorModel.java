package com.calnolio.summa.client.widgets.accounteditor;

import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Base implementation of {@link AccountEditorModel} holding an ordered list of rows.
 * 
 */
public abstract class AbstractDefaultAccountEditorModel implements AccountEditorModel {

  /**
   * Insertion order is the row order, so list index equals row index.
   */
  private final List<RowData> rows = new ArrayList<RowData>();
  /**
   * Listeners are notified in registration order. A listener added twice is notified twice.
   */
  private final List<AccountEditorModelListener> listeners = new ArrayList<AccountEditorModelListener>();

  /**
   * Constructor, must be called from subclasses.
   */
  protected AbstractDefaultAccountEditorModel() {
  }

  /**
   * Add a new row to the model data without an optional appendix title.
   * 
   * @param category the category to be displayed in the categories column, never <code>null</code>
   * @param accountType the account type and its symbol, an {@link AccountTypeHolder} object
   * @param paintDelimiter if true, a delimiter line will be painted after this row in the model
   * @see #addRow(NameData, NameData, AccountTypeHolder, boolean)
   */
  protected final void addRow(@NotNull NameData category, AccountTypeHolder accountType, boolean paintDelimiter) {
    // Name.NIL marks the absent appendix title.
    addRow(category, (NameData) Name.NIL, accountType, paintDelimiter);
  }

  /**
   * Add row without category.
   * 
   * @see #addRow(NameData, NameData, AccountTypeHolder, boolean)
   */
  protected final void addRow(AccountTypeHolder accountType, boolean paintDelimiter) {
    // Name.NIL stands in for the missing category.
    addRow((NameData) Name.NIL, accountType, paintDelimiter);
  }

  /**
   * Add a new row to the model data with an optional appendix title.
   * 
   * @param category the category to be displayed in the categories column, never <code>null</code>
   * @param optAppendixTitle an optional title for this row's item to be displayed directly after the item, never <code>null</code>;
   *          for absent data pass {@link Name#NIL}
   * @param accountType the account type and its symbol, an {@link AccountTypeHolder} object
   * @param paintDelimiter if <code>true</code>, a delimiter line will be painted after this row in the model
   */
  protected final void addRow(@NotNull NameData category, @NotNull NameData optAppendixTitle, AccountTypeHolder accountType, boolean paintDelimiter) {
    // Every added row fires a reset, so building n rows notifies each listener n times.
    this.rows.add(new RowData(category, optAppendixTitle, accountType, paintDelimiter));
    fireEditorReset();
  }

  protected abstract void initAccountEditorModel();

  // @see AccountEditorModel
  public void setTransactionType(int row, TransactionTypeTreeDataNode transactionType) {
    // nothing to do
  }

  // @see AccountEditorModel
  public TransactionTypeTreeDataNode getTransactionType(int row) {
    // By default no row has a transaction type, and setTransactionType ignores its input.
    return null;
  }

  // @see AccountEditorModel
  public void addEditorModelListener(AccountEditorModelListener l) {
    listeners.add(l);
  }

  // @see AccountEditorModel
  public void removeEditorModelListener(AccountEditorModelListener l) {
    listeners.remove(l);
  }

  // @see AccountEditorModel
  public final int getRowCount() {
    return rows.size();
  }

  // @see AccountEditorModel
  public boolean isRowVisible(int row) {
    return true;
  }

  // @see AccountEditorModel
  public final boolean shouldPaintDelimiterAfterRow(int row) {
    // No delimiter is painted after the last visible row, even if one was requested. With rows 0
    // to 3 all visible, a delimiter flag on row 3 is ignored.
    return !isLastVisibleRow(row) && rows.get(row).paintDelimiter;
  }

  // @see AccountEditorModel
  @NotNull
  public NameData getOptAppendixTitleForRow(int row) {
    return this.rows.get(row).optAppendixTitle;
  }

  // @see AccountEditorModel
  @NotNull
  public NameData getCategoryForRow(int row) {
    return this.rows.get(row).category;
  }

  // @see AccountEditorModel
  public AccountType getAccountTypeForRow(int row) {
    return this.rows.get(row).accountType;
  }

  // @see AccountEditorModel
  public boolean isTransactionTypeColumnEnabled(boolean enabled) {
    return true;
  }

  // @see AccountEditorModel
  public boolean isAccountEditable(int row) {
    return true;
  }

  // @see AccountEditorModel
  public boolean isLegalEntityPartnerEditable(int row) {
    return true;
  }

  protected void fireEditorReset() {
    // Iterates the live list, so a listener that adds or removes listeners during the callback
    // causes a ConcurrentModificationException.
    for (AccountEditorModelListener l : this.listeners) {
      l.reset();
    }
  }

  protected void fireEditorValueChanged() {
    for (AccountEditorModelListener l : this.listeners) {
      l.valueChanged();
    }
  }

  private boolean isLastVisibleRow(int row) {
    // Scans all rows on each call. If no row is visible, or there are no rows, row 0 counts as the
    // last visible row.
    int maxVisibleRow = 0;
    for (int i = 0; i < rows.size(); i++) {
      if (isRowVisible(i)) {
        maxVisibleRow = i;
      }
    }
    return row == maxVisibleRow;
  }

  private static final class RowData {

    final NameData category;
    final NameData optAppendixTitle;
    final AccountType accountType;
    final boolean paintDelimiter;

    /**
     * @param category  see {@link #category}, never <code>null</code>
     * @param optAppendixTitle  see {@link #optAppendixTitle}, never <code>null</code>
     * @param accountType  see {@link #accountType}, an {@link AccountTypeHolder} object
     * @param paintDelimiter  see {@link #paintDelimiter}
     */
    RowData(@NotNull NameData category, @NotNull NameData optAppendixTitle, AccountTypeHolder accountType, boolean paintDelimiter) {
      this.category = category;
      this.optAppendixTitle = optAppendixTitle;
      // Only the account type is copied out of the holder. Later changes to the holder do not
      // reach the row, and a null holder throws here.
      this.accountType = accountType.getLedgerAccountType();
      this.paintDelimiter = paintDelimiter;
    }
  }

}
