/*
 * Prompts for a help project name and, unless the result is NIL, asks the help servlet to create a
 * help project node under the current parent node; a server error is shown to the user instead of
 * being thrown.
 */
package com.calnolio.adam.client.tree;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

/**
 * User action for creating a help project node.
 */
public final class CreateHelpProjectNodeUserAction extends AbstractCreateNodeUserAction
{

	public CreateHelpProjectNodeUserAction(UIContext ctx, NodeCreationConfig nodeCreationConfig)
	{
		super(ctx, nodeCreationConfig);
	}

	@Override
	protected void doExecute(ActionEvent e)
	{
		UIContext ctx = getUIContext();

		Name newNodeName = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(ctx, UIText.DE("Hilfeprojekt"));

		// A NIL name ends the action without any server call.
		if (newNodeName.isNIL())
		{
			return;
		}

		try
		{
			// The request carries only the parent's object ID and the chosen name.
			ServletAccess.get(AdamHelpServlet.class).createHelpProjectNode(getParentNode().getObjectID(), newNodeName);
		}
		catch (ServerAccessException ae)
		{
			ServerAccessUIUtil.showErrorMessage(ctx, ae);
		}
	}

}
