/*
 * Fills the server with random change events in batches of 10000 until the user aborts, then
 * reports how many were created. Nothing happens unless a DevelopmentService is present. The batch
 * loop runs as the task of a please-wait dialog that shares a UserAbortController with it. Each
 * batch adds to an AtomicInteger and pushes a progress line through the status forwarder. The
 * summary dialog reads that same counter after buildAndShow returns.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.development.DevelopmentService;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.LNMessageWithDetailDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitBuilder;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitStatusForwarder;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicInteger;

import ln.base_data.text.Text;

final class CreateRandomChangeEventsAction extends AbstractUserAction {

	CreateRandomChangeEventsAction(UIContext uiContext) {
		super(uiContext, Text.valueOf("Create random change events"));
	}

	@Override
	protected void execute(ActionEvent actionEvent) {
		DevelopmentService.get().ifPresent(dev -> {
			UserAbortController userAbortController = new UserAbortController(true);
			
			final PleaseWaitStatusForwarder statusForwarder = new PleaseWaitStatusForwarder();
			
			// A lambda cannot assign a captured local variable, so the running total lives in this
			// holder, which both the task and the summary read.
			final AtomicInteger createdEvents = new AtomicInteger();
	
			new PleaseWaitBuilder()
			   .setUiContext(getUIContext())
			   .setMessage(Text.valueOf("Creating change events..."))
			   .setStatusForwarder(statusForwarder)
			   .setTask(() -> {
				   try {
					   // An abort requested between batches ends the loop, either through this
					   // condition or through the UserAbortedException caught below; the batch in
					   // flight is not interrupted.
					   while (!userAbortController.isPleaseAbort()) {
						   userAbortController.checkUserAborted();
						   
						   // Each round asks the server for a fixed batch, so the total always
						   // grows in steps of 10000.
						   int count = 10000;
						   
						   ((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class)).executeWritingCreateRandomChangeEvents(count);
						   
						   // The count grows only after the server call returns, so a failed batch
						   // is not counted; after three batches the total is 30000.
						   createdEvents.addAndGet(count);
						   
						   statusForwarder.statusChanged(new Status(Text.valueOf("Creating change events... (" + new FormattedNumber(createdEvents.get(), 0, true) + ")"), null));
					   }
				   }
				   catch (ServerAccessException e) {
					   // A server error shows the exception and leaves the loop, but the summary
					   // below still appears, counting only the batches that completed.
					   LNExceptionDialogCreator.newDialog(getUIContext()).withThrowable(e).show();
				   }
				   catch (UserAbortedException e) {
					   // aborted by the user; the summary below is shown anyway
				   }
			   })
			   .setUserAbortController(userAbortController)
			   .buildAndShow();
			
			// The summary runs after the please-wait dialog in every case: normal end, abort or
			// server error.
			LNMessageWithDetailDialogCreator.showDialog(getUIContext().getUiContainer().getXWindow(), getUIContext(), getName(),
				Text.valueOf("Successfully created " + new FormattedNumber(createdEvents.get(), 0, true) + " change events"), Text.NIL);
		});

	}
}
