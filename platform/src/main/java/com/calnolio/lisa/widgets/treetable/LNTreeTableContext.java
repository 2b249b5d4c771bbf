package com.calnolio.lisa.widgets.treetable;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;

/**
 * What a tree table's control model gets to decide on an interaction: the table, its selection,
 * the cell interacted with and the UI context.
 */
public class LNTreeTableContext {

	private final LNTreeTable treeTable;
	private final LNTreeTableSelection selection;
	private final LNTreeTableCell interactedCell;
	private final UIContext uiContext;

	public LNTreeTableContext(LNTreeTable treeTable, LNTreeTableSelection selection, LNTreeTableCell interactedCell, UIContext uiContext) {
		this.treeTable = treeTable;
		this.selection = selection;
		this.interactedCell = interactedCell;
		this.uiContext = uiContext;
	}

	public LNTreeTable getTreeTable() {
		return treeTable;
	}

	public LNTreeTableSelection getSelection() {
		return selection;
	}

	/** The cell clicked or under the mouse; null for keyboard interactions. */
	public LNTreeTableCell getInteractedCell() {
		return interactedCell;
	}

	public UIContext getUIContext() {
		return uiContext;
	}

	public AppFrameViewConfig getAppFrameViewConfig() {
		return uiContext == null ? null : uiContext.getAppFrameViewConfig();
	}

	/** Whether the table may be edited. */
	public boolean isUsable() {
		return treeTable == null || treeTable.isUsable();
	}
}
