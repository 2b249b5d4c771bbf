package com.calnolio.lisa.applicationframe.context;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.ui.AbstractUIContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;

import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The explorer context of a tree table shown outside an explorer section: the window and frame of the surrounding
 * context, the given view settings, and the node focused in the tree table.
 */
public class DefaultExplorerContextImpl extends AbstractUIContext implements ExplorerContext {

	private final UIContext parent;
	private LNTreeTable treeTable;
	private final AppFrameViewConfig appFrameViewConfig;

	/**
	 * @param treeTable the tree table whose focused node is the current one; may be given later
	 */
	public DefaultExplorerContextImpl(@NotNull UIContext parent, @Nullable LNTreeTable treeTable, @Nullable AppFrameViewConfig appFrameViewConfig) {
		this.parent = parent;
		this.treeTable = treeTable;
		this.appFrameViewConfig = appFrameViewConfig;
	}

	public void setTreeTable(@Nullable LNTreeTable treeTable) {
		this.treeTable = treeTable;
	}

	@Nullable
	public LNTreeTable getTreeTable() {
		return treeTable;
	}

	@Override
	public UIContainer getUiContainer() {
		return parent.getUiContainer();
	}

	@Override
	public XWindow getXWindow() {
		return parent.getXWindow();
	}

	@Override
	public AppFrameViewConfig getAppFrameViewConfig() {
		return appFrameViewConfig != null ? appFrameViewConfig : parent.getAppFrameViewConfig();
	}

	/** The cell focused in the tree table; null without tree table or selection. */
	@Nullable
	public LNTreeTableCell getInteractedCell() {
		return treeTable == null ? null : treeTable.getSelectionModel().getSelection().getFocusedCell();
	}

	@Override
	public Object getCurrentExplorerNode() {
		LNTreeTableCell cell = getInteractedCell();
		return cell == null ? null : cell.getNode();
	}
}
