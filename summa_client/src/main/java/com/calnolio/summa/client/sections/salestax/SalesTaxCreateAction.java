/*
 * User action that asks for a name and creates a sales tax configuration on the server, in the
 * journal given by the parent folder's financial area and time level. A NIL name from the dialog
 * ends the action without a server call. If the server reports the name as taken, the user can
 * confirm, which repeats the call with force set. Otherwise the user is asked for another name.
 */
package com.calnolio.summa.client.sections.salestax;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.SalesTaxServlet;
import com.calnolio.summa.shared.treedatanodes.JournalFolderRootTreeDataNode;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

class SalesTaxCreateAction extends ClientUserAction {

  /**
   * Supplies the financial area and time level IDs. setParent replaces it so one action can serve
   * another folder.
   */
  private JournalFolderRootTreeDataNode folderNode;

  public static SalesTaxCreateAction createForPopup(UIContext caller, JournalFolderRootTreeDataNode parent) {
    return new SalesTaxCreateAction(caller, parent, UIText.DE("Umsatz-/Vorsteuerkonfiguration"), Symbol.COUNTERBOOKINGRULES_16);
  }

  private SalesTaxCreateAction(UIContext caller, JournalFolderRootTreeDataNode parent, @NotNull Data name, @NotNull Symbol symbol) {
    super(caller, name, symbol);
    this.folderNode = parent;
  }

  public void setParent(JournalFolderRootTreeDataNode parent) {
    this.folderNode = parent;
  }

  @Override
  protected void doExecute(ActionEvent e) {
    promptAndCreate();
  }

  private void promptAndCreate() {
    Name name = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(getUIContext(), UIText.DE("Umsatz-/Vorsteuerkonfiguration"));
    if (!name.isNIL()) {
      createSalesTax2(name, false);
    }
  }

  private void createSalesTax2(Name name, boolean force) {
    try {
      SalesTaxServlet service = ServletAccess.get(SalesTaxServlet.class);
      // Both IDs are read from folderNode at call time, so it has to be set before the action
      // runs.
      service.createSalesTax(name, force,
          folderNode.getFinancialArea().getObjectID(),
          folderNode.getTimeLevel().getObjectID());

    } catch (ServerAccessException e1) {
      // Example: if "X" already exists, answering yes calls createSalesTax2("X", true), and
      // answering no reopens the name dialog. Each round can lead to another one.
      if (Util.equals(e1.getErrorCode(), "NameAlreadyInUse")) {
        if (LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), getName(), LNException.getMessageDataFrom(e1))) {
          createSalesTax2(name, true);
        } else {
          promptAndCreate();
        }
      } else if (e1.getErrorCode() != null) {
        LNExceptionDialogCreator.newDialog(getUIContext()).withTitle(getName())
            .withMessage(LNException.getMessageDataFrom(e1)).withThrowable(e1).show();
      }
    }
  }

}
