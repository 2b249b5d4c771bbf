/*
 * Fetches a table report of the model files on the server and shows it in a non-modal report
 * dialog whose OID hyperlinks navigate within the application. The server call runs inside a
 * please-wait dialog. On failure the wait action shows the server error message and records the
 * exception. The exception is then rethrown after the wait, and doExecute displays it again in an
 * exception dialog.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.ModelFileAnalyzerServlet;

import java.awt.event.ActionEvent;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_util.ObjectHolder;

/**
 * User action to open the model file analyzer report dialog.
 */
public class AnalyzeModelFilesUserAction extends ClientUserAction {
  
  AnalyzeModelFilesUserAction(UIContext uiContext) {
    super(uiContext, UIText.DE("Model-File-Analyser öffnen"));
  }
  
  @Override
  protected void doExecute(ActionEvent actionEvent) {
    // Only ServerAccessException is caught here, so any other exception from reading or showing
    // the report propagates to the caller.
    try {
      SimpleTableReport report = readModelFileReport();
      SimpleTableReportDialogCreator
        .create(getUIContext().getXWindow(), getUIContext(), getName(), UIText.DE("Folgende Model-Files sind auf dem Server vorhanden"), report)
        .notModal()
        .withHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(getUIContext()))
        .withHiddenCancelButton()
        .show();
    } catch (ServerAccessException e) {
      LNExceptionDialogCreator.newDialog(getUIContext())
        .withTitle(getName())
        .withMessage(LNException.getMessageDataFrom(e))
        .withThrowable(e)
        .show();
    }
  }

  /**
   * The lambda cannot throw the checked exception, so the report and any failure travel out
   * through two ObjectHolders. Both are read as soon as PleaseWaitFactory.showDialog returns.
   */
  private SimpleTableReport readModelFileReport() throws ServerAccessException {
    ObjectHolder reportObject = new ObjectHolder();
    ObjectHolder exception = new ObjectHolder();
    Runnable action = () -> {
      try {
        reportObject.setObject(ServletAccess.get(ModelFileAnalyzerServlet.class).executeReadingAnalyzeModelFiles());
      } catch (ServerAccessException e) {
        ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
        exception.setObject(e);
      }
    };
    PleaseWaitFactory.showDialog(getUIContext(), getName(), action, null);
    // A recorded exception wins over any report. Without one, the report holder's content is
    // returned, which is null if the action never set it.
    if (exception.getObject() != null) {
      throw (ServerAccessException) exception.getObject();
    }
    return (SimpleTableReport) reportObject.getObject();
  }
}
