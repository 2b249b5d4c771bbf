package com.calnolio.summa.client.widgets.accounteditor;

/**
 * A listener which will be notified on changes by an {@link AccountEditorModel}.<br>
 * The listener can be registered in an {@link AccountEditorModel} by calling
 * {@link AccountEditorModel#addEditorModelListener(AccountEditorModelListener)}.
 * 
 */
public interface AccountEditorModelListener {

  /**
   * Called on values in an account editor model rows had been changed.
   */
  void valueChanged();

  /**
   * Called on changes in the rows of the account editor model, for example if rows get added or removed.
   */
  void reset();

}
