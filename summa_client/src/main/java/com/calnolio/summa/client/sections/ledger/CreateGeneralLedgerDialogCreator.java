/*
 * Builds the dialog for creating a general ledger or, when the flag is false, a statistical
 * ledger, on top of the shared ledger dialog base. The constructor picks the name data, help page
 * and default symbol from the flag. It then lays out the mnemonic field, the extra
 * including-sub-ledgers mnemonic field (general ledgers only), the symbol chooser and a
 * descriptive note. When the base class commits, validateInput rejects missing input and
 * buildCreationInfo turns the fields into a LedgerCreationInfo.
 */
package com.calnolio.summa.client.sections.ledger;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;
import com.calnolio.summa.shared.ledger.LedgerType;

import ln.base_data.other.Symbol;
import ln.ui_x.dialog.result.ResultMap;

import static com.calnolio.lisa.widgets.layout.FormAlignment.HORIZONTAL_FILL;
import static com.calnolio.lisa.widgets.layout.FormAlignment.NORTHWEST;
import static ln.base_data.i18n.UIText.DE;

/**
 * Dialog to create general/statistical ledgers
 */
public class CreateGeneralLedgerDialogCreator extends CreateLedgerDialogCreator {

  private final SymbolChooser symbolChooser      = new SymbolChooser((byte) 3);
  private final StringField   mnemonicField      = new StringField();
  private final StringField   gsMnemonicField    = new StringField();
  private final MultiLineLabel descriptionLabel  = new MultiLineLabel();
  /**
   * True for a general ledger and false for a statistical one; it drives the help page, the texts,
   * the extra mnemonic row and the debit-equals-credit setting.
   */
  private final boolean generalLedger;

  private CreateGeneralLedgerDialogCreator(UIContext context, TreeDataNode parent, boolean generalLedger) {
    // The help ID lambda captures the constructor parameter rather than the field, because the
    // field is not yet assigned while super runs.
    super(context, LedgerType.getName(LedgerType.GENERAL_LEDGER, generalLedger), parent, Symbol.NIL,
        () -> generalLedger ? HelpID.create("CreateGeneralLedgerDialog") : HelpID.create("CreateStatisticalLedgerDialog"));
    this.generalLedger = generalLedger;
    // Components are added only after generalLedger is set, since the layout depends on it.
    initComponents();
  }

  /**
   * Creates a fresh dialog instance on every call and lets the base class's static helper show it
   * and return its result map.
   */
  public static ResultMap<String> showDialog(UIContext context, TreeDataNode parent, boolean generalLedger) {
    return AbstractNewElementOKCancelDialogCreator.showDialog(context, new CreateGeneralLedgerDialogCreator(context, parent, generalLedger));
  }

  @Override
  LedgerCreationInfo buildCreationInfo() {
    // Both ledger kinds go through newGeneralLedger. The flag only decides whether the second
    // mnemonic is sent (null for statistical ledgers) and sets debit-equals-credit.
    return new LedgerCreationInfo.Builder()
        .newGeneralLedger()
        .setName(getNewElementName().stringValue())
        .setMnemonic(mnemonicField.getText())
        .setGsMnemonic(generalLedger ? gsMnemonicField.getText() : null)
        .setDebitEqualsCredit(generalLedger)
        .setSymbol(symbolChooser.getSelectedSymbol())
        .build();
  }

  @Override
  boolean validateInput() {
    // The checks run in order and stop at the first failure, so the user sees one error at a time:
    // name, then mnemonic, then, for general ledgers only, the including-sub-ledgers mnemonic.
    if (getNewElementName().isNIL()) {
      LNOptionPane.showErrorMessage(getMainPanel().getXWindow(), generalLedger ? DE("Hauptbuch anlegen")
          : DE("Statistikbuch anlegen"), DE("Bitte geben Sie einen Namen an!"));

      return false;
    }

    if (mnemonicField.getText().isEmpty()) {
      LNOptionPane.showErrorMessage(getMainPanel().getXWindow(), generalLedger ? DE("Hauptbuch anlegen")
          : DE("Statistikbuch anlegen"), DE("Bitte geben Sie ein Kürzel an!"));

      return false;
    }

    if (generalLedger && gsMnemonicField.getText().isEmpty()) {
      LNOptionPane.showErrorMessage(getMainPanel().getXWindow(), DE("Hauptbuch anlegen"), DE("Bitte geben Sie ein Kürzel für 'Inkl. Nebenbücher' an!"));
      return false;
    }

    return true;
  }

  private void initComponents() {
    // Preselects the default symbol for this ledger kind; the user can still pick another.
    symbolChooser.setSelectedSymbol(LedgerType.getSymbol(LedgerType.GENERAL_LEDGER, generalLedger));

    descriptionLabel.setText(generalLedger ?
        DE("Beim Buchen in Haupt- und Nebenbüchern auf Konten mit dem Datentyp 'Währungskonto' sind " +
            "nur vollständige Buchungssätze zulässig.") :
        DE("Beim Buchen in Statistikbüchern auf Konten mit dem Datentyp 'Währungskonto' sind " +
            "unvollständige Buchungssätze zulässig."));

    addLabelWithComponentRow(DE("Kürzel:"), mnemonicField, HORIZONTAL_FILL, true);
    // For statistical ledgers this row is never added, and the field is neither validated nor
    // sent.
    if (generalLedger) {
      addLabelWithComponentRow(DE("Kürzel inkl. Nebenbücher:"), gsMnemonicField, HORIZONTAL_FILL, true);
    }
    addLabelWithComponentRow(DE("Symbol:"), symbolChooser, NORTHWEST, true);
    addComponentRow(2, 1, descriptionLabel, HORIZONTAL_FILL, true);
  }
}
