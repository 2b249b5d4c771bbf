/*
 * Common base for the report panels. A subclass supplies a server call that returns named table
 * reports and builds its own layout, and fetchReports runs that call behind a please-wait dialog.
 * The UI context given at construction is kept for error messages and for use by subclasses.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions.businesseventdiffview;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public abstract class DiffViewReportFormPanel extends FormPanel {

    private final UIContext uiContext;

    DiffViewReportFormPanel(@NotNull Data title, boolean scrollable, UIContext uiContext) {
        super(title, scrollable);
        this.uiContext = uiContext;
    }

    /**
     * Called by DiffViewDialogCreator.layoutDialog after the panel has been added as a tab.
     */
    abstract void buildLayout();

    protected abstract ServerAccessCall<Map<String, SimpleTableReport>> getServletCall() throws ServerAccessException;

    protected UIContext getUiContext() {
        return uiContext;
    }

    /**
     * The call runs in the context of the current UI container. On a ServerAccessException the
     * error is shown in this panel's window and rethrown as a RuntimeException, so callers stop
     * before using any result.
     */
    Map<String, SimpleTableReport> fetchReports() {
        Map<String, SimpleTableReport> dumpReports;
        try {
            ServerAccessCall<Map<String, SimpleTableReport>> call = getServletCall();
            dumpReports = ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
                    UIController.getInstance().getCurrentUIContainer().getUIContext(),
                    Text.valueOf("Bitte warten..."),
                    call);

        } catch (ServerAccessException e) {
            LNOptionPane.showErrorMessage(uiContext.getXWindow(),UIText.DE("Fehler"),LNException.getMessageDataFrom(e));
            throw new RuntimeException(e);
        }
        return dumpReports;
    }
}
