/*
 * A detail panel tab that lists what an assistant node created. Each activate call fetches the
 * report again from ScriptProgramNodeServlet for the current explorer node's OID. If the node is
 * not an IdentifiableView, the report is empty, or the call fails, a caption appears in place of
 * the table. Because initDPSection stores the context that activate reads, it must run first.
 * Table links navigate through that same context.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptProgramNodeServlet;

import ln.base_data.i18n.UIText;

/**
 * A tab which shows the elements an assistant node has created, read from the server each time the tab is shown.
 */
public final class AssistantNodeCreatedElementsDPSectionTab extends DPSectionTab {

	private final SimpleTableReportViewer elementTableViewer = new SimpleTableReportViewer();
	private final LNLabel emptyLabel = LNLabel.createCaption(UIText.DE("Der Assistent hat keine Elemente erzeugt."));
	private final LNLabel headlineLabel = LNLabel.createOuterHeadline(UIText.DE("Der Assistent hat folgende Elemente erzeugt:"));

	private DetailPanelContext<?> context;

	public AssistantNodeCreatedElementsDPSectionTab() {
		super(UIText.DE("Erzeugte Elemente"));
	}

	@Override
	protected void initUI() {
		FormLayout layout = getContentPanelLayout();
		// Only one of the two labels is visible at a time (see showReport).
		layout.add(0, 0, emptyLabel);
		layout.add(0, 0, headlineLabel);
		layout.add(0, 1, elementTableViewer, FormPanel.BOTH_FILL);
		layout.addColumnToFillIfSpaceAvailable(0);
		layout.setRowToCrunchIfNecessary(0, 30);
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		this.context = dpSection.getDetailPanelContext();
		// The link handler sends clicks in the table to the detail panel context, so a listed
		// element can be opened.
		elementTableViewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(dpSection.getDetailPanelContext()));
	}

	@Override
	protected void activate() {
		Object explorerNode = context.getCurrentExplorerNode();
		// A node without an OID cannot be looked up, so the empty state is shown.
		if (!(explorerNode instanceof IdentifiableView)) {
			showReport(null);
			return;
		}
		try {
			showReport(ServletAccess.get(ScriptProgramNodeServlet.class).readCreatedElementsReport(((IdentifiableView) explorerNode).getObjectID()));
		} catch (ServerAccessException e) {
			// After the error message, the empty state replaces whatever report was shown for the
			// previous node.
			ServerAccessUIUtil.showErrorMessage(context, e);
			showReport(null);
		}
	}

	private void showReport(SimpleTableReport report) {
		// A missing report and one with zero rows are both treated as empty. The viewer still
		// receives the report, so a null clears its table.
		boolean empty = report == null || report.getRowCount() == 0;
		elementTableViewer.setSimpleTable(report);
		elementTableViewer.setVisible(!empty);
		emptyLabel.setVisible(empty);
		headlineLabel.setVisible(!empty);
	}
}
