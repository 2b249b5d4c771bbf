package com.calnolio.lisa.widgets.treetable;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;

import ln.base_data.i18n.UIText;

/**
 * Decides, node by node from the root, how a tree table is expanded (LNTreeTable.expandPathes).
 */
public interface LNTreeTableExpansionController {

	/** Collapse the node; its children are not visited. */
	byte COLLAPSE = 1;
	/** Expand the node and decide for each child. */
	byte EXPAND = 2;
	/** Leave the node as it is and decide for each child. */
	byte KEEP = 3;
	/** Collapse the node and everything below it. */
	byte COLLAPSE_ALL = 4;

	/** One of the constants above. */
	byte getExpansionMode(LNTreeTableModel model, LNTreeTableSelection selection, TreePath path);

	/**
	 * Shows the given number of levels below the root.
	 */
	class ShowLevels implements LNTreeTableExpansionController {

		private final int levels;

		public ShowLevels(int levels) {
			this.levels = levels;
		}

		@Override
		public byte getExpansionMode(LNTreeTableModel model, LNTreeTableSelection selection, TreePath path) {
			return path.getPathCount() < levels ? EXPAND : COLLAPSE_ALL;
		}
	}

	/** Expands every node. */
	class ExpandAllUserAction extends AbstractUserAction {

		private final Expandable treeTable;

		public ExpandAllUserAction(UIContext context, Expandable treeTable) {
			super(context, UIText.DE("Alle Ebenen aufklappen"));
			this.treeTable = treeTable;
		}

		@Override
		protected void execute(ActionEvent e) {
			treeTable.expandAll();
		}
	}

	/** Collapses every node below the root. */
	class CollapseAllUserAction extends AbstractUserAction {

		private final Expandable treeTable;

		public CollapseAllUserAction(UIContext context, Expandable treeTable) {
			super(context, UIText.DE("Alle Ebenen zuklappen"));
			this.treeTable = treeTable;
		}

		@Override
		protected void execute(ActionEvent e) {
			treeTable.collapseAll();
		}
	}

	/** Shows one more level than the deepest level shown now. */
	class ExpandNextLevelUserAction extends AbstractUserAction {

		private final Expandable treeTable;

		public ExpandNextLevelUserAction(UIContext context, Expandable treeTable) {
			super(context, UIText.DE("Nächste Ebene aufklappen"));
			this.treeTable = treeTable;
		}

		@Override
		protected void execute(ActionEvent e) {
			treeTable.expandPathes(new ShowLevels(treeTable.getDeepestShownLevel() + 1));
		}
	}

	/** Collapses all nodes at and below the level of the focused node. */
	class CollapseToCurrentLevelUserAction extends AbstractUserAction {

		private final Expandable treeTable;

		public CollapseToCurrentLevelUserAction(UIContext context, Expandable treeTable) {
			super(context, UIText.DE("Bis zur aktuellen Ebene zuklappen"));
			this.treeTable = treeTable;
		}

		@Override
		protected void execute(ActionEvent e) {
			int level = treeTable.getFocusedLevel();
			treeTable.expandPathes((model, selection, path) -> path.getPathCount() < level ? KEEP : COLLAPSE_ALL);
		}
	}
}
