/*
 * Adapts the generic script general panel to dashboards by supplying the dashboard parser,
 * resource creator, section configs and import dialog title. It also adds a link that fetches an
 * application project file for the current node from the script node servlet and hands it to the
 * file download service. The optional preview handler is passed on to the designer action so that
 * the designer can query preview databases; null is accepted, as the scene library section passes.
 */
package com.calnolio.summa.client.sections.dashboard;

import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.common.dom.dashboard.elements.Dashboard;
import com.calnolio.common.dom.dashboard.widgets.LNDashSectionConfig;
import com.calnolio.common.dom.script.ScriptDesignerSectionConfig;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.script.ScriptExecutionUtil;
import com.calnolio.summa.client.sections.script.etlprocesses.ScriptETLProcessParser;
import com.calnolio.summa.client.sections.script.panels.ScriptGeneralPanel;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;

import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DashboardScriptGeneralPanel extends ScriptGeneralPanel {
	
	/** handler for preview databases (may be null) */
	private DashboardPreviewDatabaseHandler previewHandler;

    public DashboardScriptGeneralPanel(@Nullable DashboardPreviewDatabaseHandler previewHandler) {
    	super();
        
        this.previewHandler = previewHandler;
     
    	// The link is appended as an extra row after whatever rows super() has added.
    	LNHyperlink projectDownloadLink = new LNHyperlink((Data) UIText.DE("Anwendungsprojektdatei erzeugen"));
    	projectDownloadLink.addActionListener(e -> downloadAppProjectFile());
 		addRow(null, projectDownloadLink, FormAlignment.WEST);
    }
    
    @Override
	protected DashboardNodeUserActions.ShowDashboardNode createShowScriptDesignerUserAction() {
    	// The explorer's current node is resolved through getOriginalNode, the same way the
    	// project file download resolves its node.
    	IdentifiableView currentNode = getOriginalNode((IdentifiableView) getDetailPanelContext().getCurrentExplorerNode());
		SimpleTableReport usage = (SimpleTableReport) getDPSectionModel().get("usage");
		// The node counts as in use when the "usage" report in the section model has at least one
		// row; a missing report counts as unused.
		boolean isUsed = usage != null && usage.getRowCount() > 0;
		
		return new DashboardNodeUserActions.ShowDashboardNode(getDetailPanelContext(),
				currentNode, isUsed, previewHandler);
	}
	
	@Override
	protected ScriptETLProcessParser createProcessParser() {
		return new DashboardParser();
	}
	
	@Override
	protected @NotNull UIText getImportDialogTitle() {
		return UIText.DE("Dashboard importieren");
	}
	
	@Override
	protected ResourceManager.ResourceCreator<Dashboard, String> getResourceCreator() {
		return ResourceManager.DASHBOARD_RESOURCE_CREATOR;
	}
	
	@Override
	protected DOMSectionConfig getSectionConfig() {
		// Built without execution properties, unlike createScriptDesignerSectionConfig, which
		// passes the current execution properties map.
		return new LNDashSectionConfig();
	}
	
	@Override
	protected ScriptDesignerSectionConfig createScriptDesignerSectionConfig() {
		return new LNDashSectionConfig(ScriptExecutionUtil.getExecutionPropertiesMap());
	}
	
	/**
	 * Downloads a generated application project file containing the dashboard.
	 */
	private void downloadAppProjectFile() {
		DetailPanelContext context = getDetailPanelContext();

		try {
			IdentifiableView view = getOriginalNode((IdentifiableView) context.getCurrentExplorerNode());
			
			ScriptNodeServlet servlet = ServletAccess.get(ScriptNodeServlet.class);
			// The project file comes back as a string for the node's object ID and is handed to
			// the download service together with the "lnapp" argument.
			String projectFile = servlet.readAppProjectFile(view.getObjectID());
			
			lookupSarahAccessBridge().getFileDownloadService().downloadAndSaveFile(context, projectFile, "lnapp");
		}
		catch (ServerAccessException e) {
			// A failure in either the servlet lookup or the read is shown in the detail panel
			// context instead of propagating to the link's listener.
			ServerAccessUIUtil.showErrorMessage(context, e);
		}
	}

	/**
	 * Obtains the access bridge instance in a privileged block.
	 */
	private static SarahAccessBridge lookupSarahAccessBridge() {
		// doPrivileged runs getInstance with this class's own permissions, so callers with fewer
		// permissions on the stack do not make a security check fail.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}
}
