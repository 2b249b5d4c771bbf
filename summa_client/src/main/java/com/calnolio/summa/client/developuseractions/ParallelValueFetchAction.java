/*
 * Checkbox mirroring the server's parallel value fetching setting. The constructor reads the
 * setting once to set the initial check state, and each execution sends the opposite of
 * isSelected() to the server. A failed read shows an error and leaves the box unchecked.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;

import ln.base_data.text.Text;

class ParallelValueFetchAction extends ClientUserAction {
   ParallelValueFetchAction(UIContext uiContext) {
      super(uiContext, Text.valueOf("Parallel Value Fetch"));
      setCheckBox(true);
      setSelected(readParallelFetchEnabled());
   }

	@Override
	protected void doExecute(ActionEvent ae) {
		try {
			((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class))
				.updateParallelValuesFetchingEnabledSetting(!isSelected());
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
		}
	}

	private boolean readParallelFetchEnabled() {
		try {
			return ((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class))
				.readIsParallelValuesFetchingEnabled();
		}
		catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
			// False is the fallback when the read fails, so the box starts unchecked and the error
			// appears while the action is being built.
			return false;
		}
	}
	
}
