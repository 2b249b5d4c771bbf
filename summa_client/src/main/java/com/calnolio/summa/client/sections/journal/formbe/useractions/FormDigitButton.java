/*
 * Toolbar button that opens a popup for choosing how form numbers are scaled and how many decimal
 * digits are shown, both stored in the form view context. The popup's first group holds radio
 * items for the three digit types, each wired to one of the shared action fields. The second group
 * depends on the current digit type and is rebuilt with fresh DecimalDigitsAction instances each
 * time the popup opens. Choosing an item writes straight into the context, and the popup is
 * anchored under the button.
 */
package com.calnolio.summa.client.sections.journal.formbe.useractions;

import com.calnolio.lisa.widgets.LNAction;
import com.calnolio.lisa.widgets.layout.PopupVerticalFlowLayout;
import com.calnolio.lisa.widgets.menu.LNRadioButtonMenuItem;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.AbstractFormButton;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

public class FormDigitButton extends AbstractFormButton {

  public FormDigitButton(FormViewContext context) {
    super(Name.NIL, Symbol.CURRENCY_16, context);
    setToolTipText(UIText.DE("Zahlenformat ändern"));
  }

  /**
   * {@inheritDoc}
   */
  protected boolean isUsable(LNTableSelection selection, boolean financialAreaEditable, boolean userStateEditable) {
    // Always usable, regardless of the selection and both editability flags.
    return true;
  }

  // Digit types: 1 = standard, 3 = in thousands, 4 = in millions
  private LNAction standardAction = new LNAction(UIName.DE("Standard")) {
    public void actionPerformed(ActionEvent e) {
      // Returning to standard always resets the decimal digits to 1.
      getContext().setDigitType((byte) 1);
      getContext().setDecimalDigits(1);
    }
  };

  private LNAction thousandsAction = new LNAction(UIName.DE("in Tausend")) {
    public void actionPerformed(ActionEvent e) {
      // Decimals are reset to 0 only when coming from standard. Switching between thousands and
      // millions keeps the digits chosen before, so 2 digits in thousands stay 2 in millions.
      boolean fromDigitType = getContext().getDigitType() == 1;
      getContext().setDigitType((byte) 3);
      if (fromDigitType) {
        getContext().setDecimalDigits(0);
      }
    }
  };

  private LNAction millionsAction = new LNAction(UIName.DE("in Millionen")) {
    public void actionPerformed(ActionEvent e) {
      boolean fromDigitType = getContext().getDigitType() == 1;
      getContext().setDigitType((byte) 4);
      if (fromDigitType) {
        getContext().setDecimalDigits(0);
      }
    }
  };

  /**
   * {@inheritDoc}
   */
  protected void actionPerformed(LNTableSelection selection) {
    showDigitMenu();
  }

  private void showDigitMenu() {
    JPopupMenu popup = new JPopupMenu();
    popup.setLayout(new PopupVerticalFlowLayout(this));
    LNRadioButtonMenuItem standardItem = new LNRadioButtonMenuItem(getUIScaleContext());
    LNRadioButtonMenuItem thousandsItem = new LNRadioButtonMenuItem(getUIScaleContext());
    LNRadioButtonMenuItem millionsItem = new LNRadioButtonMenuItem(getUIScaleContext());
    standardItem.setAction(standardAction);
    thousandsItem.setAction(thousandsAction);
    millionsItem.setAction(millionsAction);
    // Only the item matching the current digit type is marked; a type other than 1, 3 or 4 marks
    // none.
    standardItem.setSelected(getContext().getDigitType() == 1);
    thousandsItem.setSelected(getContext().getDigitType() == 3);
    millionsItem.setSelected(getContext().getDigitType() == 4);
    popup.add(standardItem);
    popup.add(thousandsItem);
    popup.add(millionsItem);

    popup.addSeparator();

    // In standard mode the second group offers just two items, with values 0 and -1. They appear
    // only if a transaction currency exists and its decimal digit count is nonzero.
    if (getContext().getDigitType() == 1) {
      TransactionCurrencyTreeDataNode currencyNode = getContext().getTransactionCurrency();
      if (currencyNode != null && currencyNode.getDecimalDigits() != 0) {
        LNRadioButtonMenuItem floatingComaDigitsDisabledItem = new LNRadioButtonMenuItem(getUIScaleContext());
        LNRadioButtonMenuItem floatingComaDigitsEnabledItem = new LNRadioButtonMenuItem(getUIScaleContext());
        floatingComaDigitsDisabledItem.setAction(new DecimalDigitsAction(0));
        floatingComaDigitsEnabledItem.setAction(new DecimalDigitsAction(-1));
        floatingComaDigitsDisabledItem.setSelected(getContext().getDecimalDigits() == 0);
        // Any nonzero decimal digit count marks the second item, including -1 and the 1 set by the
        // standard action.
        floatingComaDigitsEnabledItem.setSelected(getContext().getDecimalDigits() != 0);
        popup.add(floatingComaDigitsDisabledItem);
        popup.add(floatingComaDigitsEnabledItem);
        popup.setEnabled(true);
      } else { // No currency or a currency without decimal digits: nothing to choose.
        // The popup is still shown, but disabled.
        popup.setEnabled(false);
      }
    } else {
      // In thousands or millions mode the user picks 0, 1 or 2 decimal digits, whatever the
      // currency.
      LNRadioButtonMenuItem floatingComaDigits0Item = new LNRadioButtonMenuItem(getUIScaleContext());
      LNRadioButtonMenuItem floatingComaDigits1Item = new LNRadioButtonMenuItem(getUIScaleContext());
      LNRadioButtonMenuItem floatingComaDigits2Item = new LNRadioButtonMenuItem(getUIScaleContext());
      floatingComaDigits0Item.setAction(new DecimalDigitsAction(0));
      floatingComaDigits1Item.setAction(new DecimalDigitsAction(1));
      floatingComaDigits2Item.setAction(new DecimalDigitsAction(2));
      floatingComaDigits0Item.setSelected(getContext().getDecimalDigits() == 0);
      floatingComaDigits1Item.setSelected(getContext().getDecimalDigits() == 1);
      floatingComaDigits2Item.setSelected(getContext().getDecimalDigits() == 2);
      popup.add(floatingComaDigits0Item);
      popup.add(floatingComaDigits1Item);
      popup.add(floatingComaDigits2Item);
      popup.setEnabled(true);
    }

    // Placed at x 0 and y equal to the button's height, directly below the button.
    PopupManager.showPopup(popup, this, 0, getHeight());
  }

  /**
   * Menu action that writes one fixed decimal digit count into the context.
   */
  private class DecimalDigitsAction extends LNAction {

    int decimalDigits;

    public DecimalDigitsAction(int decimalDigits) {
      // The label is chosen from the count. 0 and -1 have their own texts, 1 gets the singular
      // text, and any other count gets the plural text with the count for %1.
      super(decimalDigits == 0 ? UIText.DE("Ohne Nachkommastellen") :
              decimalDigits == -1 ? UIText.DE("Mit Nachkommastellen") :
              UIText.iif(decimalDigits == 1).thenDE("1 Nachkommastelle").otherwise("%1 Nachkommastellen").param("%1",decimalDigits).build());
      this.decimalDigits = decimalDigits;
    }

    public void actionPerformed(ActionEvent e) {
      getContext().setDecimalDigits(decimalDigits);
    }
  }
}
