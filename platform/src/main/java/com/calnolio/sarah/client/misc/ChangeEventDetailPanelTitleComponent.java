package com.calnolio.sarah.client.misc;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.widgets.LNHyperlink;

import javax.swing.JComponent;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A link in the title of a detail panel that shows the recorded changes of the panel's object.
 */
public class ChangeEventDetailPanelTitleComponent implements DetailPanelTitleComponent {

	@NotNull
	private final DetailPanelContext context;
	private final LNHyperlink link = new LNHyperlink(UIText.DE("Änderungshistorie"), UIText.DE("Änderungshistorie"));

	public ChangeEventDetailPanelTitleComponent(@NotNull DetailPanelContext context) {
		this.context = context;
		link.addActionListener(e -> {
			if (getTreeDataNode() != null) {
				showDialog();
			}
		});
	}

	@NotNull
	public DetailPanelContext getContext() {
		return context;
	}

	/** The object whose changes are shown; null while the panel shows none. */
	@Nullable
	protected TreeDataNode getTreeDataNode() {
		Object node = context.getCurrentExplorerNode();
		return node instanceof TreeDataNode ? (TreeDataNode) node : null;
	}

	/** Whether the table shows the column with the context of each change. */
	protected boolean isContextColumnVisible() {
		return false;
	}

	protected AppFrameViewConfig getClarkAppFrameViewConfig() {
		return context.getAppFrameViewConfig();
	}

	protected void showDialog() {
		TreeDataNode node = getTreeDataNode();
		ChangeEventDialogCreator.showDialog(new ChangeEventEditor(node, isContextColumnVisible()), node, context);
	}

	@Override
	public String getSortKey() {
		return "changeEvent";
	}

	@Override
	public JComponent getJComponent() {
		return link;
	}

	@Override
	public void activate() {
		link.setEnabled(getTreeDataNode() != null);
	}

	@Override
	public void deactivate() {
	}

	@Override
	public void usabilityChanged(boolean usable) {
		// reading the history is allowed whether or not the panel can be edited
	}
}
