/*
 * Development action that runs a five second sleep under the please wait dialog and shows any
 * server access error as a message. The abortable variant also uses its wait length and its sleep
 * helper.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions.teamvisuals;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;

/**
 * UI sandbox (development only): shows the please wait dialog for a few seconds of waiting.
 */
public class DebugShowSimplePleaseWaitDialogUserAction extends ClientUserAction {

	/** How long the shown work lasts. */
	static final long WAIT_MILLIS = 5000L;

	public DebugShowSimplePleaseWaitDialogUserAction(UIContext uiContext) {
		super(uiContext, UIText.DE("Bitte-warten-Dialog anzeigen"));
	}

	@Override
	protected void doExecute(ActionEvent e) {
		try {
			ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(),
					UIText.DE("Es wird gewartet..."), () -> sleep(WAIT_MILLIS));
		} catch (ServerAccessException ex) {
			ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			// Restores the interrupt flag that Thread.sleep cleared, so the caller can still see
			// the interruption after the early return.
			Thread.currentThread().interrupt();
		}
	}
}
