/*
 * Lets the user enter names and a decimal-digit count for a new display currency, then returns
 * both in a result map keyed by an enum. The static showDialog builds the dialog, shows it and
 * reads the values back once show returns. The base class handles the name list and digit entry.
 * This subclass supplies only the type label, the closing note and the help key.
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

final class DisplayCurrencyDialog extends AbstractNameListDialog {

  /**
   * The map is built with the dialog's cancel state, but both values are set whatever that state
   * is, so callers should check it before using them.
   */
  public static ResultMap<DisplayCurrencyResultKey> showDialog(UIContext context, String[] names, int decimalDigits) {
    DisplayCurrencyDialog dialog = new DisplayCurrencyDialog(context, names, decimalDigits);
    XOKCancelDialog xDialog = dialog.getBuilder(context).create();
    xDialog.show();

    ResultMap<DisplayCurrencyResultKey> resultMap = new ResultMap<>(xDialog.isCanceled());
    resultMap.set(DisplayCurrencyResultKey.NAMES_ARRAY, dialog.getNames());
    resultMap.set(DisplayCurrencyResultKey.DECIMAL_DIGITS, dialog.getDecimalDigits());
    return resultMap;
  }

  /**
   * Keys under which showDialog stores the entered names array and digit count.
   */
  enum DisplayCurrencyResultKey {NAMES_ARRAY, DECIMAL_DIGITS}

  private DisplayCurrencyDialog(UIContext context, String[] names, int decimalDigits) {
    super(context, names, decimalDigits);
  }

  @Override
  @NotNull
  protected UIName getTypeString() {
    return UIName.DE("Anzeigewährung");
  }

  @Override
  @NotNull
  protected UIText getLastComment() {
    // Note handed to the base dialog. It says the digit count cannot be changed afterwards and
    // that matching transaction currencies are created at the same time.
    return UIText.DE("Die Anzahl der Nachkommastellen kann nachträglich nicht mehr geändert werden. Für Anzeigewährungen werden gleichzeitig entsprechende Transaktionswährungen angelegt.");
  }

  @Override
  @Nullable
  public HelpID getHelpID() {
    // Help key distinct from the transaction currency dialog's key.
    return HelpID.create("NewDisplayCurrencyDialog");
  }
}
