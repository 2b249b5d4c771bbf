/*
 * Asks the server for a report of illegal links under a tree node and shows it as a table. The
 * fullCheck flag picks either a check of all links or a search only for links without a target.
 * doExecute fetches the report behind a please-wait dialog and, if it has rows, opens the nested
 * dialog; otherwise it shows a message that nothing was found. The dialog's OK button re-runs the
 * same fetch through the owning action. Links in the table navigate to the target that the access
 * bridge resolves.
 */
package com.calnolio.adam.client.tree;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

class IllegalLinkReportAction extends ClientUserAction {

  private final TreeDataNode node;
  /**
   * Set at construction, this flag chooses both the action's title and the mode sent to the
   * server; true means a full check of all links.
   */
  private final boolean fullCheck;

  IllegalLinkReportAction(@NotNull UIContext uiContext, TreeDataNode node, boolean fullCheck) {
    super(uiContext, fullCheck ? UIText.DE("vollständige Überprüfung aller Links") : UIText.DE("Links ohne Ziel suchen"));
    this.node = node;
    this.fullCheck = fullCheck;
  }

  @Override
  protected void doExecute(ActionEvent e) {
    SimpleTableReport report = fetchIllegalLinksReport();
    // The dialog opens only for a non-empty report. A failed fetch returns null and ends here,
    // after its error message.
    if (report == null) return;
    if (report.getRowCount() > 0) IllegalLinkReportDialog.show(this, getUIContext(), report);
    else showNoIllegalLinksMessage(getUIContext().getUiContainer());
  }

  private SimpleTableReport fetchIllegalLinksReport() {
    try {
      // The server call sits in a lambda so the utility can run it while showing the wait dialog;
      // the node's object ID and fullCheck are its only inputs.
      return ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
          getUIContext(), UIText.DE("Bitte warten"),
          () -> ServletAccess.get(AdamHelpServlet.class).readIllegalLinksReport(this.node.getObjectID(), fullCheck)
      );
    } catch (ServerAccessException exception) {
      ServerAccessUIUtil.showErrorMessage(getUIContext(), exception);
      // On failure the error is shown and null is returned in place of throwing.
      return null;
    }
  }

  private void showNoIllegalLinksMessage(UIContainer uiContainer) {
    LNOptionPane.showInformationMessage(uiContainer, UIText.DE("Keine ungültigen Links"), UIText.DE("Es wurden keine ungültigen Links gefunden!"));
  }

  private static SarahAccessBridge getSarahAccessBridge() {
    // Gets the bridge instance inside a privileged action, so the lookup runs with this code's own
    // permissions rather than those of its callers.
    return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
  }

  private static final class IllegalLinkReportDialog {
    private final IllegalLinkReportAction owner;
    private final UIContext context;
    private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();
    private final FormPanel form = new FormPanel();

    static void show(IllegalLinkReportAction owner, UIContext context, SimpleTableReport initialReport) {
      IllegalLinkReportDialog dialog = new IllegalLinkReportDialog(owner, context, initialReport);
      // The OK button is relabelled to refresh; on commit, refresh gets the close callback as
      // closeDialog and itself decides whether to run it.
      DialogBuilder
          .forOKCancel(context)
          .owner(context)
          .content(dialog.form)
          .okayButtonText(UIText.DE("Aktualisieren"))
      	  .cancelButtonText(UIText.DE("Schließen"))
          .onCommit(dialog::refresh)
          .create()
          .show();
    }

    private IllegalLinkReportDialog(IllegalLinkReportAction owner, UIContext context, SimpleTableReport initialReport) {
      this.owner = owner;
      this.context = context;
      this.reportViewer.setSimpleTable(initialReport);
      // A clicked hyperlink is turned into a navigation point by the bridge for this context, and
      // the context then navigates there.
      this.reportViewer.setHyperlinkHandler(hyperlink -> context.navigateTo(getSarahAccessBridge().loadNavigationPoint(context, hyperlink)));
      // The viewer is the only content, placed at cell 0,0 and filling in both directions.
      this.form.add(0, 0, reportViewer, FormPanel.BOTH_FILL);
    }

    // Reloads the report; closes the dialog once no illegal links remain
    private void refresh(Runnable closeDialog) {
      SimpleTableReport report = owner.fetchIllegalLinksReport();
      // After a failed reload the current table stays shown, and its error has already been
      // displayed.
      if (report == null) return;
      if (report.getRowCount() == 0) {
        // The dialog is closed first, and then the message is shown in the action's UI container.
        closeDialog.run();
        owner.showNoIllegalLinksMessage(this.context.getUiContainer());
      }
      else reportViewer.setSimpleTable(report);
    }
  }
}
