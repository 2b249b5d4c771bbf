/*
 * Creates either a help topic or a help topic root node under the current parent, chosen by
 * comparing the node ID to create against the two help node IDs. The user is first prompted for a
 * name, with the action's own name passed to the dialog. A NIL name stops the action. A server
 * error is shown to the user, and any other node ID throws an unchecked exception.
 */
package com.calnolio.adam.client.tree;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;

import java.awt.event.ActionEvent;

import ln.base_data.text.Name;
import ln.modeling.node.NodeID;

/**
 * User action for creating an help topic node.
 */
public class CreateHelpTopicNodeUserAction extends AbstractCreateNodeUserAction
{

	public CreateHelpTopicNodeUserAction(UIContext ctx, NodeCreationConfig nodeCreationConfig)
	{
		super(ctx, nodeCreationConfig);
	}

	@Override
	protected void doExecute(ActionEvent e)
	{
		UIContext ctx = getUIContext();

		// The dialog receives getName(), so the same dialog code serves both node kinds.
		Name newNodeName = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(ctx, getName());

		if (newNodeName.isNIL())
		{
			return;
		}

		try
		{
			final long relatedNodeID = getParentNode().getObjectID();
			final NodeID nodeIDToCreate = getNodeIDToCreate();
			
			// Each branch returns straight after its server call, so the throw below is reached
			// only when neither help node ID matches.
			if (nodeIDToCreate.equals(NodeIDs.HELP_TOPIC))
			{
				ServletAccess.get(AdamHelpServlet.class).createHelpTopicNode(relatedNodeID, newNodeName);
				return;
			}
			else if (nodeIDToCreate.equals(NodeIDs.HELP_TOPIC_ROOT))
			{
				ServletAccess.get(AdamHelpServlet.class).createHelpTopicRootNode(relatedNodeID, newNodeName);
				return;
			}
			// UnsupportedOperationException is not a ServerAccessException, so the catch below
			// does not handle it and it reaches the caller.
			throw new UnsupportedOperationException("snh");
		}
		catch (ServerAccessException ae)
		{
			ServerAccessUIUtil.showErrorMessage(ctx, ae);
		}
	}

}
