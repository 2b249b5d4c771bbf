/*
 * User action labelled "Neustart" that restarts the client. For a certified professional user it
 * first asks whether to lock that account through the user servlet. A server error there is shown
 * in a dialog and does not stop the restart. Restart then happens only if editing can be stopped.
 * In that case the config is saved, the token removed, the restarting state added, and the
 * application restarted.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.lisa.application.ApplicationConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.SarahClientExtendedState;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.config.SarahModelClientConfig;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.user.shared.datamodel.UserType;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.application.Application;
import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

class RestartAction extends ClientUserAction {

    RestartAction(final UIContext uiContext) {
        super(uiContext, UIText.DE("Neustart"));
    }

    @Override
    protected void doExecute(final ActionEvent e) throws ServerAccessException {
    	// The lock question is asked only for this user type, and answering no skips the lock but
    	// still continues to the restart.
    	if (getAccessBridge().getUser().getUserType() == UserType.CALNOLIO_CERTIFIED_PROFESSIONAL) {
    		if (LNOptionPane.showYesNoDialog(getUIContext().getXWindow(), UIText.DE("Beenden (DE:Schließen)"), UIText.DE("Soll das CalnoLio.Certified Professional-Benutzerkonto gesperrt werden?"))) {
    			try {
    				((UserServlet) ServletAccess.get(UserServlet.class)).updateLockCalnoLioCertifiedProfessional();
    			} catch (ServerAccessException ex) {
    				ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
    			}
    		}
    	}
        // If editing cannot be stopped, nothing further happens, though a lock requested above has
        // already been sent.
        if (UIController.getInstance().stopEditing()) {
            ApplicationConfig.get().save();
            SarahModelClientConfig.getInstance().tokenProvider().removeToken();
            Application.extendApplicationStateWith(SarahClientExtendedState.RESTARTING);
            Application.restart();
        }
    }

    @Override
    public void setName(@NotNull final Data name) {
        super.setName(name);
    }

	/**
	 * Fetches the bridge inside doPrivileged, so getInstance runs with this code's own permissions
	 * rather than those of its callers.
	 */
	private static SarahAccessBridge getAccessBridge() {
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}
}
