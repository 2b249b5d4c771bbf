/*
 * Wraps any server call as a named user action: executing runs the given ServerAccessRunnable once
 * and turns a ServerAccessException into an error message. Other exceptions are not caught here.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionEvent;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

class ServerRunAction extends ClientUserAction {
	/**
	 * Supplied by the caller and run on every execution; the action keeps no state between runs.
	 */
	private final ServerAccessRunnable runnable;

	ServerRunAction(UIContext uiContext, @NotNull Data name, ServerAccessRunnable runnable) {
		super(uiContext, name);
		this.runnable = runnable;
	}

	@Override
	protected void doExecute(ActionEvent ae) {
		try {
			runnable.run();
			
		}
		catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
		}
	}
}
