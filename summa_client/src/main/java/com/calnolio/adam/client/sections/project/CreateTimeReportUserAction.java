/*
 * Lets the user pick a month in a month dialog and asks the server, through the servlet access
 * layer, to create a time report for that month under the parent node of this action. The dialog
 * offers a window of months around the current month, with the current month preselected.
 * Cancelling ends the action without any server call. Server failures are shown to the user
 * instead of being thrown.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.MonthInputDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;

public class CreateTimeReportUserAction extends AbstractCreateNodeUserAction {

    /**
     * Creates a new instance.
     * 
     * @param uiContext the ui context
     * @param config the node creation config
     */
    public CreateTimeReportUserAction(UIContext uiContext, NodeCreationConfig config) {
        super(uiContext, config);
    }

    /**
     * Asks the user for a month and, unless canceled, creates a time report for it on the server.
     */
    @Override
    protected void doExecute(ActionEvent e) {
        Date today = Date.today();
        Month currentMonth = Month.create(today.getYear(), today.getMonth());
        // The selectable range joins the month at offset -12 with the month at offset 36 from the
        // current month, and the dialog offers only months inside it.
        MonthRange range = currentMonth.createMonth(-12).join(currentMonth.createMonth(36));
        MonthInputDialogCreator.Result result = MonthInputDialogCreator.showDialog(
        		this.getUIContext().getUiContainer(),
                this.getUIContext(),
                UIText.DE("Neue Zeiterfassung"),
                UIText.DE("Bitte wählen Sie einen Monat:"),
                range,
                currentMonth);
        
        Month newReportMonth;
        // A cancelled dialog maps to null, and the check inside the try block turns null into an
        // early return.
        if (!result.wasDialogCanceled())
        	newReportMonth = (Month) result.getSelectedItem();
        else
        	newReportMonth = null;
        	
        try {
            if (newReportMonth == null) {
                // Returning inside the try block skips the servlet lookup, so a cancel never
                // reaches the server.
                return;
            }

            ((AdamMiscServlet) ServletAccess.get(AdamMiscServlet.class))
                    .createTimeReport(getParentNode().getObjectID(), newReportMonth);
        } catch (ServerAccessException e1) {
        	// A failed server access is reported in the UI context and the action ends; nothing is
        	// rethrown to the caller.
        	ServerAccessUIUtil.showErrorMessage(getUIContext(), e1);
        }
    }

    private static ServerAccessException passThroughException(ServerAccessException e) {
        return e;
    }
}
