/*
 * Shared base for the ledger creation dialogs. On commit it asks the subclass to validate the
 * input and build a LedgerCreationInfo, then sends it with the parent node's object ID to the
 * ledger servlet behind a please-wait dialog. Server errors are handled by error code: a duplicate
 * mnemonic shows an error, and anything else opens an exception dialog. A duplicate name asks the
 * user and, on yes, retries with the name forced. The success runnable runs only after the server
 * call returns without an exception.
 */
package com.calnolio.summa.client.sections.ledger;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * This class displays a dialog to create a ledger. Subclasses must implement validation and construction of the
 * {@link LedgerCreationInfo}.
 */
public abstract class CreateLedgerDialogCreator extends AbstractNewElementOKCancelDialogCreator {
  /**
   * Node under which the new ledger is created; only its object ID is sent to the server.
   */
  private final TreeDataNode parentNode;

  CreateLedgerDialogCreator(UIContext context, @NotNull Data nameData, TreeDataNode parentNode,
      @NotNull Symbol symbol, HelpIDHolder helpIDHolder) {
    super(context, nameData, symbol, helpIDHolder);
    // The same name data also serves as the dialog title.
    setTitleData(nameData);
    this.parentNode = parentNode;
  }

  @Override
  public void onCommit(Runnable successRunnable) {
    // The first attempt never forces the name, so a duplicate name is reported to the user before
    // anything is overwritten.
    createLedger(successRunnable, false);
  }

  /**
   * On a confirmed name conflict this calls itself again with forceName true, which re-validates
   * and rebuilds the info from the current fields. If validation fails, nothing is sent and the
   * success runnable does not run.
   */
  private void createLedger(Runnable successRunnable, boolean forceName) {
    if (validateInput()) {
      final LedgerCreationInfo ledgerCreationInfo = buildCreationInfo();
      // Set here rather than by the subclasses, so every ledger dialog shares the same retry
      // behaviour.
      ledgerCreationInfo.setForceName(forceName);
      try {
        ServerAccessRunnable action = () -> {
          LedgerPanelServlet ledgerPanelServlet = ServletAccess.get(LedgerPanelServlet.class);
          ledgerPanelServlet.createNewLedger(ledgerCreationInfo, parentNode.getObjectID());
        };

        ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(),
            UIText.textDE("Erzeuge '%1'...").param("%1", Name.valueOf(ledgerCreationInfo.getName())).build(), action);

        // Runs only when the server call threw no ServerAccessException.
        successRunnable.run();
      } catch (ServerAccessException e) {
        // Only ServerAccessException is caught; any other exception from the server call passes on
        // to the caller.
        if (Util.equals("MnemonicAlreadyInUse", e.getErrorCode())) {
          LNOptionPane.showErrorMessage(getMainPanel().getXWindow(), (Data)Text.safeValueOf(getName()),
              LNException.getMessageDataFrom(e));
        } else if (Util.equals("NameAlreadyInUse", e.getErrorCode())) {
          final boolean override = LNOptionPane.showYesNoDialog(
              getMainPanel().getXWindow(),
              UIText.DE("Änderungen speichern"),
              LNException.getMessageDataFrom(e)
          );
          // Answering no creates nothing and skips the success runnable.
          if (override) {
            createLedger(successRunnable, true);
          }
        } else {
          LNExceptionDialogCreator.newDialog(getUIContext())
                                  .withTitle(UIText.DE("Fehler bei Aktion-Ausführung"))
                                  .withMessage(LNException.getMessageDataFrom(e))
                                  .withThrowable(e)
                                  .show();
        }
      }
    }
  }

  /**
   * Checks that all input data are valid before that a new ledger is created.
   * @return true if all data are valid, false otherwise.
   */
  abstract boolean validateInput();

  /**
   * Builds the request from the current dialog fields; it is called only after validateInput
   * returned true.
   */
  abstract LedgerCreationInfo buildCreationInfo();
}
