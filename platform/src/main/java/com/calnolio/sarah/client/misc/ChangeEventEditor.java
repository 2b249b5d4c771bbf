package com.calnolio.sarah.client.misc;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.report.AbstractSimpleTableReportCellHandler;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.ChangeEventServlet;


import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the recorded changes of an object as a table, read from the server when the editor is
 * given its context.
 */
public class ChangeEventEditor extends LNPanel {

	@NotNull
	private final TreeDataNode changeEventTreeDataNode;
	private final boolean showContextColumn;
	private final SimpleTableReportViewer tableReportViewer = new SimpleTableReportViewer();
	private final VerticalFormFlowLayout verticalPanelLayout;
	private boolean contentInitialized;
	@Nullable
	private UIContext context;

	public ChangeEventEditor(@NotNull TreeDataNode changeEventTreeDataNode, boolean showContextColumn) {
		this.changeEventTreeDataNode = changeEventTreeDataNode;
		this.showContextColumn = showContextColumn;
		this.verticalPanelLayout = VerticalFormFlowLayout.createEmbeddedDefault(this);
	}

	/** The rows of the editor; subclasses add theirs in {@link #initContent()}. */
	@NotNull
	protected VerticalFormFlowLayout getVerticalPanelLayout() {
		return verticalPanelLayout;
	}

	/**
	 * Adds the rows of the editor: the table of changes, filling the space. Runs once, when the
	 * editor is first shown, so subclasses are fully built by then.
	 */
	protected void initContent() {
		verticalPanelLayout.addFillableRow(tableReportViewer, 1.0, VerticalFormFlowLayout.BOTH_FILL);
	}

	@Override
	public void addNotify() {
		if (!contentInitialized) {
			contentInitialized = true;
			initContent();
		}
		super.addNotify();
	}

	@NotNull
	public TreeDataNode getChangeEventTreeDataNode() {
		return changeEventTreeDataNode;
	}

	public boolean isShowContextColumn() {
		return showContextColumn;
	}

	@NotNull
	public SimpleTableReportViewer getTableReportViewer() {
		return tableReportViewer;
	}

	public void setSimpleTableReportCellHandler(@Nullable AbstractSimpleTableReportCellHandler cellHandler) {
		tableReportViewer.setCellEditorHandler(cellHandler);
	}

	@Nullable
	public UIContext getContext() {
		return context;
	}

	/** Takes the context and reads the changes from the server. */
	public void setContext(@Nullable UIContext context) {
		this.context = context;
		try {
			SimpleTableReport report = ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(context,
					UIText.DE("Die Änderungen werden gelesen..."), createServerCall());
			tableReportViewer.setSimpleTable(report);
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
		}
	}

	/** The server access that reads the table of changes. */
	@NotNull
	protected ServerAccessCall<SimpleTableReport> createServerCall() {
		return () -> ServletAccess.get(ChangeEventServlet.class).readChangeEventReport(changeEventTreeDataNode.getObjectID(), showContextColumn);
	}

	public void setUsable(boolean usable) {
		tableReportViewer.setEnabled(usable);
	}

	public void activate() {
	}

	public void deactivate() {
	}
}
