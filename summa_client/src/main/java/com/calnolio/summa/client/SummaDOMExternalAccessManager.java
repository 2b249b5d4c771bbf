/*
 * Provides the DOM layer with client-side services. It reads an identifiable view for an object ID
 * from the server through the misc servlet, and it exposes the dashboard navigation and stylesheet
 * resource managers. Each manager is created once per instance with a reference back to this
 * object, and the getters always return that same manager.
 */
package com.calnolio.summa.client;

import com.calnolio.common.dom.base.DOMExternalAccessManager;
import com.calnolio.common.dom.dashboard.widgets.DashboardNavigationManager;
import com.calnolio.common.dom.stylesheet.StyleSheetResourceManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;
import com.calnolio.summa.client.sections.dashboard.SummaDashboardNavigationManager;
import com.calnolio.summa.client.sections.stylesheet.SummaStyleSheetResourceManager;

import org.jetbrains.annotations.Nullable;

public class SummaDOMExternalAccessManager extends DOMExternalAccessManager {
    private final SummaDashboardNavigationManager dashboardNavigationManager = new SummaDashboardNavigationManager(this);
    private final SummaStyleSheetResourceManager styleSheetResourceManager = new SummaStyleSheetResourceManager(this);

    @Nullable
    public IdentifiableView readIdentifiableView(long oid) {
        try {
            return ((MiscServlet)ServletAccess.get(MiscServlet.class)).readIdentifiableView(oid);
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(null, e);
            return null;
        }
    }

    public DashboardNavigationManager getDashboardNavigationManager() {
        return this.dashboardNavigationManager;
    }

    public StyleSheetResourceManager getStyleSheetResourceManager() {
        return this.styleSheetResourceManager;
    }
}
