/*
 * Builds the context actions for a single selected help tree node: reports, link tools and a paste
 * action, with no PDF actions. A link node is replaced by its owner before any action is created,
 * so every action works on the owner. Both variants of the illegal link report are offered.
 */
package com.calnolio.adam.client.tree;

import com.calnolio.adam.client.sections.help.HelpTopicNodeObserveContentChangesReportAction;
import com.calnolio.adam.client.sections.help.HelpTopicNodeShowMissingTranslationsAction;
import com.calnolio.adam.client.sections.help.HelpTopicNodeToDosReportAction;
import com.calnolio.adam.client.sections.help.HelpTopicNodesInProgressReportAction;
import com.calnolio.adam.client.sections.help.HelpTopicShowAllLinksUserAction;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.sarah.client.tree.AdditionalUserActionListController;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.shared.misc.LinkTreeDataNode;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;

public class HelpAdditionalUserActionListController implements AdditionalUserActionListController
{

	@Override
	public UserActionList createUserActionList(TreeDataNodeSelection selection, NodeInfoContainer nodeInfo, UIContext ctx)
	{
		TreeDataNode[] selectedNodes = selection.getSelectedNodes();
		// A multi-selection returns the shared empty list. An empty selection is not checked, so
		// selectedNodes[0] needs at least one selected node.
		if (selectedNodes.length > 1)
		{
			return UserActionList.EMPTY_USER_ACTION_LIST;
		}

		// A new list is started here, so none of the entries of the chapter controller's PDF list
		// appear.
		UserActionList userActionList = new UserActionList();

		TreeDataNode selectedNode = selectedNodes[0];
		if (selectedNode instanceof LinkTreeDataNode)
		{
			selectedNode = ((LinkTreeDataNode) selectedNode).getOwner();
		}

		userActionList.add(new HelpTopicNodeToDosReportAction(ctx, selectedNode));

		userActionList.add(new HelpTopicNodesInProgressReportAction(ctx, selectedNode));

		userActionList.add(new HelpTopicNodeObserveContentChangesReportAction(ctx, selectedNode));
		userActionList.add(new HelpTopicNodeShowMissingTranslationsAction(ctx, selectedNode));

		userActionList.addSeparator();

		userActionList.add(new HelpTopicShowAllLinksUserAction(ctx, selectedNode));

		userActionList.add(new IllegalLinkReportAction(ctx, selectedNode, false));
		// This adds a second entry with the true flag, next to the false-flag entry above.
		userActionList.add(new IllegalLinkReportAction(ctx, selectedNode, true));
		// Whether paste is enabled comes from the selection, not from the node.
		userActionList.add(new PasteWithLinkCorrectionAction(ctx, selectedNode, selection.isPasteActionEnabled()));

		return userActionList;
	}

}
