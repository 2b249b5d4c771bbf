/*
 * Resolves object IDs to dashboards or scripts for dashboard navigation. Each lookup reads the
 * node's identifiable view through the external access manager, checks its delegate class name,
 * and loads the resource with the matching resource creator. Null is returned for a null ID, a
 * missing view, a non-matching class or a failed load, and an IOException is also shown in an
 * exception dialog on the current UI container. A ServerAccessException escaping the view read in
 * getDashboardForOID is rethrown, while one raised by resource loading is swallowed.
 */
package com.calnolio.summa.client.sections.dashboard;

import com.calnolio.common.dom.dashboard.elements.Dashboard;
import com.calnolio.common.dom.dashboard.widgets.DashboardNavigationManager;
import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.SummaDOMExternalAccessManager;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;

import java.io.IOException;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public class SummaDashboardNavigationManager implements DashboardNavigationManager {

	private final SummaDOMExternalAccessManager accessManager;

	public SummaDashboardNavigationManager(SummaDOMExternalAccessManager accessManager) {
		this.accessManager = accessManager;
	}
	

	@Override
	public Dashboard getDashboardForOID(@Nullable Long oid) {
		try {
			if(oid == null) {
				return null;
			}
			
			IdentifiableView iv = accessManager.readIdentifiableView(oid);
			// Only views whose delegate class is the dashboard node model class qualify; a script
			// node's view, for example, yields null here.
			if(iv == null || !iv.getDelegateClass().equals("com.calnolio.summa.database.model.dashboard.DashboardNode")) {
				return null;
			}

			Dashboard dashboard = null;
			try {
				dashboard = ResourceManager.getInstance().readResource(null, iv, ResourceManager.DASHBOARD_RESOURCE_CREATOR);
			} catch (ServerAccessException e) {
				dashboard = null;
			} catch (IOException e) {
				LNExceptionDialogCreator.newDialog(UIController.getInstance().getCurrentUIContainer().getUIContext())
					.withTitle((Data) UIText.DE("Dashboard"))
					.withMessage(LNException.getMessageDataFrom(e))
					.withThrowable(e)
					.show();
				dashboard = null;
			} catch (LicenseException e) {
				dashboard = null;
			}
			
			return dashboard;
		}
		catch(ServerAccessException e) {
			throw wrapAccessException(e);
		}
	}



	@Override
	public Script getScriptOrDashboardForOID(@Nullable Long oid) {		
		if(oid == null) {
			return null;
		}
		
		IdentifiableView iv = accessManager.readIdentifiableView(oid);
		Script script = null;
		
		try {
			if(iv != null && (iv.getDelegateClass().equals("com.calnolio.summa.database.model.script.ScriptNode")
				|| iv.getDelegateClass().equals("com.calnolio.summa.database.model.script.ScriptHierarchyElement"))) {
				// Script node and script hierarchy element views load with the script resource
				// creator. Any other view, including a missing one, falls through to
				// getDashboardForOID, which reads the view again and returns a Dashboard as a
				// Script or null.
				script = ResourceManager.getInstance().readResource(null, iv, AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
			} else {
				// A ServerAccessException rethrown by getDashboardForOID is caught below and
				// becomes null.
				script = getDashboardForOID(oid);
			}
		} catch (ServerAccessException e) {
			script = null;
		} catch (IOException e) {
			LNExceptionDialogCreator.newDialog(UIController.getInstance().getCurrentUIContainer().getUIContext())
				.withTitle((Data) UIText.DE("Dashboard"))
				.withMessage(LNException.getMessageDataFrom(e))
				.withThrowable(e)
				.show();
			script = null;
		} catch (LicenseException e) {
			script = null;
		}
		
		return script;
	}


	private static ServerAccessException wrapAccessException(ServerAccessException e) {
		// Returns the given exception unchanged, so getDashboardForOID rethrows the original
		// exception.
		return e;
	}
}
