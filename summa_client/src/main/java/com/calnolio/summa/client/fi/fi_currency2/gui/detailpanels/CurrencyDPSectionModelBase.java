/*
 * Supplies the shared currency section model. WRITE_ACCESS or READ_ACCESS depends on the
 * currency-configuration permission, and a commit sends a copy of the panel map to the panel data
 * servlet. If the server answers "NameAlreadyInUse", the user is asked whether to save anyway, and
 * on yes the save is repeated with the replace flag set.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashMap;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import static ln.base_data.i18n.UIText.DE;
import ln.base_util.Util;

abstract class CurrencyDPSectionModelBase extends DefaultDPSectionModel {


	@Override
	public final DPSectionModel.DPSectionMode getDPSectionMode() {
		final com.calnolio.permission.SecurityManager sm = com.calnolio.permission.SecurityManager.current();
		// Without CONFIGURE_CURRENCIES the section is read-only.
		if (sm.hasPermission(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES)) {
			return DPSectionModel.DPSectionMode.WRITE_ACCESS;
		} else {
			return DPSectionModel.DPSectionMode.READ_ACCESS;
		}
	}

	@Override
	protected final boolean doCommitChanges() {
		// The first attempt never replaces; replacing happens only after the user confirms.
		return saveWithRetry(false);
	}

	private boolean saveWithRetry(final boolean shouldReplace) {
		// Sends a copy of the map, so the request is built from a snapshot of the values at commit
		// time.
		final HashMap clientMap = new HashMap<>(getMap());
		try {
			((PanelDataServlet)ServletAccess.get(PanelDataServlet.class, getLock(), true)).updateByPanelDataIncludingIdentifiableName(node.getObjectID(), clientMap, shouldReplace);
			return true;
		} catch (ServerAccessException e) {
			if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
				final Data message = LNException.getMessageDataFrom(e);
				// On yes, the save is retried once through saveWithRetry(true). On no, the
				// short-circuit && skips the retry and the commit returns false.
				final boolean shouldReplace1 = LNOptionPane.showYesNoDialog(context.getUiContainer(), DE("Änderungen speichern"), message);
				try {
					return shouldReplace1 && saveWithRetry(true);
				} catch (ServerAccessException e1) {
					throw wrapServerException(e1);
				}
			} else {
				// Any other server error is shown to the user and reported as a failed commit, not
				// rethrown.
				ServerAccessUIUtil.showErrorMessage(context, e);
				return false;
			}
		}
	}

	private static ServerAccessException wrapServerException(ServerAccessException e) {
		return e;
	}
}

// vim: set ts=4 sw=4:
