/*
 * Development action that shows the abortable please wait dialog while a task waits up to the
 * shared five seconds in 100 ms steps. The wait stops at the first step after the user aborts, and
 * server access errors are shown as a message.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions.teamvisuals;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;

/**
 * UI sandbox (development only): shows the abortable please wait dialog; the waiting stops early
 * when the user aborts.
 */
public class DebugShowAbortablePleaseWaitUserAction extends ClientUserAction {

	private static final long STEP_MILLIS = 100L;

	public DebugShowAbortablePleaseWaitUserAction(UIContext uiContext) {
		super(uiContext, UIText.DE("Abbrechbaren Bitte-warten-Dialog anzeigen"));
	}

	@Override
	protected void doExecute(ActionEvent e) {
		ServletRequestAbortController abortController = new ServletRequestAbortController(getUIContext());
		try {
			ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(getUIContext(),
					UIText.DE("Es wird gewartet (abbrechbar)..."), () -> {
						// The abort flag is checked before every step, so the wait ends at most
						// one step after aborting; at most 50 steps of 100 ms run.
						for (long waited = 0; waited < DebugShowSimplePleaseWaitDialogUserAction.WAIT_MILLIS
								&& !abortController.isAborted(); waited += STEP_MILLIS) {
							DebugShowSimplePleaseWaitDialogUserAction.sleep(STEP_MILLIS);
						}
					}, abortController);
		} catch (ServerAccessException ex) {
			ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
		}
	}
}
