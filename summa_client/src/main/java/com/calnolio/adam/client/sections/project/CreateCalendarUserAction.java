/*
 * Creates a calendar under the current parent node for a month the user picks. The month dialog
 * offers months from 12 before to 36 after the current month and preselects the current one.
 * Cancelling, or confirming with no month, stops without a server call. The chosen month and the
 * parent's object ID go to AdamMiscServlet.createCalendar, and a ServerAccessException is shown as
 * an error message.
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

public class CreateCalendarUserAction extends AbstractCreateNodeUserAction
{
   public CreateCalendarUserAction(UIContext context, NodeCreationConfig config)
   {
      super(context, config);
   }

   protected void doExecute(ActionEvent e)
   {
      try
      {
         Month minimum , maximum , marked;

         Date today = Date.today();
         // Only year and month of today are kept; the day is dropped.
         Month now = Month.create(today.getYear() , today.getMonth());
         minimum = now.createMonth(-12); // lower limit is 1 Year before today, upper limit
         // is 3 years after today
         maximum = now.createMonth(36);

         marked = now;

         // The range limits what the dialog lets the user pick; marked is the month highlighted
         // initially.
         MonthRange dateRange = minimum.join(maximum);
         MonthInputDialogCreator.Result selectedMonthResult = MonthInputDialogCreator.showDialog(
            getUIContext().getUiContainer() , getUIContext() , UIText.DE(
            "Neuer Kalender") , UIText.DE(
            "Bitte wählen Sie einen Monat:") , dateRange , marked);
         // Null both when the dialog is cancelled and when no item is selected; either way the
         // action ends below.
         Month selectedMonth = !selectedMonthResult.wasDialogCanceled() ?
            (Month) selectedMonthResult.getSelectedItem() : null;

         if(selectedMonth == null)
            return;
         AdamMiscServlet servlet = ServletAccess.get(AdamMiscServlet.class);
         // Argument order is month first, then parent ID, which is the reverse of
         // createExpenseReport.
         servlet.createCalendar(selectedMonth, getParentNode().getObjectID());
      }
      catch(ServerAccessException ex)
      {
         // Failures are shown to the user and not rethrown.
         ServerAccessUIUtil.showErrorMessage(getUIContext() , ex);
      }

   }
}
