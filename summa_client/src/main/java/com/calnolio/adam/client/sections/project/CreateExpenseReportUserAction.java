/*
 * Creates an expense report under the current parent node for a month the user picks. A month
 * dialog limited to 12 months before through 36 months after the current month opens with the
 * current month marked. A cancelled dialog or an empty selection ends the action without
 * contacting the server. Otherwise the parent's object ID and the month go to
 * AdamMiscServlet.createExpenseReport, and a ServerAccessException is displayed instead of
 * propagated.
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

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;

public class CreateExpenseReportUserAction extends AbstractCreateNodeUserAction {
	// --- Constructors -------------------------------------------------------------------------------------

	public CreateExpenseReportUserAction(final UIContext context, final NodeCreationConfig config) {
		super(context, config);
	}

	// --- Public -------------------------------------------------------------------------------------------

	protected void doExecute(ActionEvent e) {
		try {
			// Select a month:
			final Month minimum, maximum, marked;

			{
				// The enclosing block keeps today and now local; only the three final months are
				// used afterwards.
				final Date today = Date.today();
				final Month now = Month.create(today.getYear(), today.getMonth());

				// lower limit is 1 Year before today, upper limit is 3 years after today
				minimum = now.createMonth(-12);
				// Example: if the current month is month M of year Y, maximum is month M of Y+3
				// and minimum month M of Y-1.
				maximum = now.createMonth(36);

				marked = now;
			}

			final MonthRange dateRange = minimum.join(maximum);

			// The dialog title and prompt are the only differences from the calendar action's
			// dialog.
			final MonthInputDialogCreator.Result selectedMonthResult =
					MonthInputDialogCreator.showDialog(getUIContext().getUiContainer(), getUIContext(),
							UIText.DE("Neue Spesenabrechnung"), UIText.DE("Bitte wählen Sie einen Monat:"), dateRange, marked);

			// Null both when cancelled and when nothing is selected, so the single null check
			// covers both.
			final Month selectedMonth =
					(selectedMonthResult.wasDialogCanceled()) ? null : (Month) selectedMonthResult.getSelectedItem();

			if (selectedMonth == null)
				return;

			final AdamMiscServlet servlet = ServletAccess.get(AdamMiscServlet.class);

			// Argument order is parent ID first, then month, the reverse of createCalendar.
			servlet.createExpenseReport(getParentNode().getObjectID(), selectedMonth);
		} catch (ServerAccessException ex) {
			// Errors are displayed in the UI and swallowed, so doExecute never throws them.
			ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
		}
	}
}
