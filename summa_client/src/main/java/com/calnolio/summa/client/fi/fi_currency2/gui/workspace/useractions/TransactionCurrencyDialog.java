/*
 * Lets the user enter names and a decimal-digit count for a new transaction currency, then returns
 * both in a result map keyed by an enum. The static showDialog creates the dialog, shows it and
 * reads the values back after show returns. The base class does the name list and digit handling.
 * This subclass adds only its type label, closing note and help key.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.workspace.useractions;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TransactionCurrencyDialog extends AbstractNameListDialog {

  /**
   * Both values are stored even when the dialog was canceled, so callers must consult the map's
   * cancel state first.
   */
  public static ResultMap<TransactionCurrencyResultKey> showDialog(UIContext context, String[] names, int decimalDigits) {
    TransactionCurrencyDialog dialog = new TransactionCurrencyDialog(context, names, decimalDigits);
    XOKCancelDialog xDialog = dialog.getBuilder(context).create();
    xDialog.show();

    ResultMap<TransactionCurrencyResultKey> resultMap = new ResultMap<>(xDialog.isCanceled());
    resultMap.set(TransactionCurrencyResultKey.NAMES_ARRAY, dialog.getNames());
    resultMap.set(TransactionCurrencyResultKey.DECIMAL_DIGITS, dialog.getDecimalDigits());
    return resultMap;
  }

  /**
   * Keys used by showDialog for the entered names and decimal digits.
   */
  enum TransactionCurrencyResultKey {NAMES_ARRAY, DECIMAL_DIGITS}

  private TransactionCurrencyDialog(UIContext context, String[] names, int decimalDigits) {
    super(context, names, decimalDigits);
  }

  @Override
  @NotNull
  protected UIName getTypeString() {
    return UIName.DE("Transaktionswährung");
  }

  @Override
  @NotNull
  protected UIText getLastComment() {
    // Note passed to the base dialog. It says the digit count is fixed after creation and that
    // matching display currencies are created alongside.
    return UIText.DE("Die Anzahl der Nachkommastellen kann nachträglich nicht mehr geändert werden. Für Transaktionswährungen werden gleichzeitig entsprechende Anzeigewährungen angelegt.");
  }

  @Override
  @Nullable
  public HelpID getHelpID() {
    // Help key separate from the display currency dialog's key.
    return HelpID.create("NewTransactionCurrencyDialog");
  }
}
