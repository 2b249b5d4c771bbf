package com.calnolio.lisa.applicationframe.section.explorer;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * The expansion menu of a tree table: expand or collapse all, expand the next level, collapse to the current one, and
 * show a given number of levels.
 */
public class DefaultExplorerExpansionMenuController implements Explorer.ExpansionMenuController {

	/** The deepest level offered by "show levels". */
	private static final int MAX_LEVELS = 9;

	@NotNull
	@Override
	public UserActionList getUserActionList(UIContext context, @NotNull LNTreeTable treeTable) {
		UserActionList actions = new UserActionList();
		actions.add(new LNTreeTableExpansionController.ExpandAllUserAction(context, treeTable));
		actions.add(new LNTreeTableExpansionController.CollapseAllUserAction(context, treeTable));
		actions.addSeparator();
		actions.add(new LNTreeTableExpansionController.ExpandNextLevelUserAction(context, treeTable));
		actions.add(new LNTreeTableExpansionController.CollapseToCurrentLevelUserAction(context, treeTable));
		actions.addSeparator();
		UserActionList levels = new UserActionList(UIText.DE("Ebenen anzeigen"));
		for (int level = 1; level <= MAX_LEVELS; level++) {
			int shown = level;
			levels.add(new AbstractUserAction(context, UIText.DE(String.valueOf(level))) {
				@Override
				protected void execute(ActionEvent e) {
					treeTable.collapseAll();
					treeTable.expandPathes(new LNTreeTableExpansionController.ShowLevels(shown));
				}
			});
		}
		actions.addChildren(levels);
		return actions;
	}
}
