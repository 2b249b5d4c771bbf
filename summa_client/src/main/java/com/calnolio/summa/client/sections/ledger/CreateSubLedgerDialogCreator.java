/*
 * Builds the dialog for creating a sub ledger tied to a general ledger, on top of the shared
 * ledger dialog base. The debit-equals-credit flag selects the name data and the default symbol,
 * and it is passed unchanged into the creation info. initComponents adds the mnemonic and symbol
 * rows. It adds a general-ledger selector row, fed by GeneralLedgerModel, only when more than one
 * general ledger exists. On commit, validateInput requires a name, a mnemonic and a selected
 * general ledger before buildCreationInfo assembles the request.
 */
package com.calnolio.summa.client.sections.ledger;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.fi.fi_conso2.base.GeneralLedgerModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;
import com.calnolio.summa.shared.ledger.LedgerType;

import java.util.List;

import ln.base_data.other.Symbol;
import ln.ui_x.dialog.result.ResultMap;

import static com.calnolio.lisa.widgets.layout.FormAlignment.HORIZONTAL_FILL;
import static com.calnolio.lisa.widgets.layout.FormAlignment.NORTHWEST;
import static ln.base_data.i18n.UIText.DE;

/**
 * Dialog to create sub ledgers
 */
public class CreateSubLedgerDialogCreator extends CreateLedgerDialogCreator {

  private final StringField                        mnemonicField            = new StringField();
  private final SymbolChooser                      symbolChooser            = new SymbolChooser((byte) 3);
  /**
   * Its selected item is the general ledger that validateInput checks and buildCreationInfo
   * attaches the sub ledger to.
   */
  private final ListSelectionField<WorkspaceElementTreeDataNode> generalLedgerSelector = new ListSelectionField<>();
  /**
   * Supplies the selector's items; it is installed as the selector's model in initComponents.
   */
  private final GeneralLedgerModel                 generalLedgerModel       = new GeneralLedgerModel();

  /**
   * Fixed for the dialog's lifetime; it is sent to the server as is and also picks the name data
   * and default symbol.
   */
  private final boolean                            debitEqualsCredit;

  private CreateSubLedgerDialogCreator(UIContext context, TreeDataNode parent, boolean debitEqualsCredit) {
    super(context, LedgerType.getName(LedgerType.SUB_LEDGER, debitEqualsCredit), parent, Symbol.NIL,
        () -> HelpID.create("SubLedgerDPSection"));
    this.debitEqualsCredit = debitEqualsCredit;
    initComponents();
  }

  public static ResultMap<String> showDialog(UIContext context, TreeDataNode parent, boolean debitEqualsCredit) {
    return AbstractNewElementOKCancelDialogCreator.showDialog(context, new CreateSubLedgerDialogCreator(context, parent, debitEqualsCredit));
  }

  @Override
  boolean validateInput() {
    if (getNewElementName().isNIL()) {
      LNOptionPane.showErrorMessage(getMainPanel().getXWindow(), DE("Nebenbuch anlegen"), DE("Bitte geben Sie einen Namen an!"));

      return false;
    }

    if (mnemonicField.getText().isEmpty()) {
      LNOptionPane.showErrorMessage(getMainPanel().getXWindow(), DE("Nebenbuch anlegen"), DE("Bitte geben Sie ein Kürzel an!"));

      return false;
    }

    // Checked after name and mnemonic, so only the first missing input is reported.
    if (getSelectedGeneralLedger() == null) {
      LNOptionPane.showErrorMessage(getMainPanel().getXWindow(), DE("Nebenbuch anlegen"), DE("Bitte geben Sie ein Hauptbuch an!"));

      return false;
    }

    return true;
  }

  @Override
  LedgerCreationInfo buildCreationInfo() {
    return new LedgerCreationInfo.Builder()
        .newSubLedger(getSelectedGeneralLedger())
        .setName(getNewElementName().stringValue())
        .setMnemonic(mnemonicField.getText())
        .setDebitEqualsCredit(debitEqualsCredit)
        .setSymbol(symbolChooser.getSelectedSymbol())
        .build();
  }


  /**
   * The cast assumes the model holds WorkspaceElementTreeDataNode items; a null selection passes
   * through as null.
   */
  private WorkspaceElementTreeDataNode getSelectedGeneralLedger() {
    return (WorkspaceElementTreeDataNode) generalLedgerSelector.getSelectedItem();
  }

  private void initComponents() {
    symbolChooser.setSelectedSymbol(LedgerType.getSymbol(LedgerType.SUB_LEDGER, debitEqualsCredit));
    generalLedgerSelector.setModel(generalLedgerModel);

    addLabelWithComponentRow(DE("Kürzel:"), mnemonicField, HORIZONTAL_FILL, true);
    addLabelWithComponentRow(DE("Symbol:"), symbolChooser, NORTHWEST, true);

    // The selector is placed, spanning three columns, in its own embedded form panel, and only
    // that panel is added as a row.
    final InnerFormPanel panel = new InnerFormPanel();
    final FormLayout formLayout = FormLayout.createEmbeddedDefault(panel);

    // This list is used only to count the general ledgers; the selector's items come from
    // generalLedgerModel.
    final List<WorkspaceElementTreeDataNode> choices =
        StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER);
    final int numberOfGeneralLedgers = choices.size();
    // With zero or one general ledger no selector row is shown, yet validation still requires a
    // selection. With two or more, the Hauptbuch row appears.
    if (numberOfGeneralLedgers > 1) {
      formLayout.add(0, 0, 3, 1, generalLedgerSelector);
      addLabelWithComponentRow(DE("Hauptbuch:"), panel, NORTHWEST, true);
    }
    // Runs whether or not the selector row was added.
    generalLedgerSelector.activate();
  }
}
