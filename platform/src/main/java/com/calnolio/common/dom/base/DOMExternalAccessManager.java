package com.calnolio.common.dom.base;

import com.calnolio.common.dom.dashboard.widgets.DashboardNavigationManager;
import com.calnolio.common.dom.stylesheet.StyleSheetResourceManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import ln.application.Application;
import ln.application.ApplicationComponent;
import ln.application.ApplicationComponentID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What DOM documents (dashboards, scripts, style sheets) need from the program they run in: the
 * objects of the model, navigation and style sheets. The program registers its implementation
 * as application component.
 */
public abstract class DOMExternalAccessManager extends ApplicationComponent {

	public static final ApplicationComponentID APPLICATION_COMPONENT_ID =
			ApplicationComponentID.createWithApplicationComponentClass(DOMExternalAccessManager.class);

	/** The registered manager. */
	@NotNull
	public static DOMExternalAccessManager getInstance() {
		return (DOMExternalAccessManager) Application.getApplicationComponent(APPLICATION_COMPONENT_ID);
	}

	/** The view of the object with the ID; null if it cannot be read. */
	@Nullable
	public abstract IdentifiableView readIdentifiableView(long oid);

	public abstract DashboardNavigationManager getDashboardNavigationManager();

	public abstract StyleSheetResourceManager getStyleSheetResourceManager();
}
