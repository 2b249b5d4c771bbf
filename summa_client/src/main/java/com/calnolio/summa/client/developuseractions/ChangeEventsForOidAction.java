/*
 * Shows the change log of one object id (OID). doExecute prefills a number dialog with an id read
 * from the clipboard. It then asks the server for a table of change events and a display name for
 * that id, and shows both in a table dialog whose hyperlinks navigate by OID. readOidFromClipboard
 * supplies only the prefill and falls back to 1 when the clipboard holds no parseable number. A
 * server error from either call ends in one error message and no table dialog.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.clipboard.ClipboardContent;
import com.calnolio.lisa.widgets.dialogs.LNNumberInputDialogCreator;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

class ChangeEventsForOidAction extends ClientUserAction {

    ChangeEventsForOidAction(UIContext uiContext) {
        super(uiContext, Text.valueOf("Änderungsprotokoll für OID anzeigen"));
    }

    @Override
    protected void doExecute(ActionEvent ae) {

        // The prefill comes from the clipboard: copying "4711" prefills 4711, while an empty
        // clipboard or text such as "abc" prefills 1.
        long oidToQuery = readOidFromClipboard();

        LNNumberInputDialogCreator.FormattedNumberResult result = LNNumberInputDialogCreator.showDialog(getUIContext().getXWindow(), getUIContext(),
            getName(), Text.safeValueOf("OID:"), new FormattedNumber(oidToQuery, 0, true), 1, Integer.MAX_VALUE,
            FormattedNumberField.WIDTH_LARGE_NUMBER_FIELD);
        // A canceled dialog leaves submittedOid null, so no server call is made and nothing else
        // is shown.
        FormattedNumber submittedOid = !result.wasDialogCanceled() ? result.getNumber() : null;

        if (submittedOid != null) {
            long oid = submittedOid.longValue();
            try {
                // The lambda delays the servlet call so the please-wait helper can run it while
                // its dialog is up; it captures oid, which stays effectively final for that
                // reason.
                ServerAccessCall<SimpleTableReport> call = () -> ((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class))
                    .readChangeEventsForOID(oid);

                SimpleTableReport report =
                    ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(),
                        Text.valueOf("Please wait..."), call);

                // Substituting EMPTY lets the report dialog open even when the server returns no
                // report, so the user sees an empty table rather than nothing.
                if(report == null) {
                    report = SimpleTableReport.EMPTY;
                }

                // This second server call runs outside the please-wait dialog, and its
                // ServerAccessException lands in the same catch as the first call's.
                String name =
                    ((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class)).readNameForOID(oid);

                // The name goes into the title, so a name Foo gives "change events for 'Foo'"; a
                // null name becomes the text null by string concatenation.
                SimpleTableReportDialogCreator
                    .create(getUIContext().getXWindow(), getUIContext(), getName(),
                        UIText.GLOBAL("change events for '" + name + "'"), report,
                        SimpleTableReportDialogCreator.SelectionConfig.MULTI_SELECTION_WITH_NO_SELECTION_REQUIRED)
                    .withHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(getUIContext()))
                    .show();
            }
            catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }

    private long readOidFromClipboard() {
        try {
            Object clipboardData = ClipboardContent.objectFromClipboard(DataFlavor.stringFlavor);

            // Long.parseLong accepts no surrounding whitespace or separators, so a copied " 42"
            // also falls back to 1 through the catch below.
            return (clipboardData != null ? Long.parseLong(clipboardData.toString()) : 1);
        }
        catch (Exception e) {
            return 1;
        }
    }

}
