/*
 * Supplies the PDF actions for a publishing node. The selected node is resolved, following a link
 * to its owner, and the server is asked whether image captions are shown for it. A PDF action list
 * is then built from a German-locale publishing document source. A selection of more than one node
 * yields the shared empty list.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.pdf.action.PDFUserActionList;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.tree.AdditionalUserActionListController;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.LinkTreeDataNode;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;
import com.calnolio.summa.shared.communication.servlet.imdb.PublishingServlet;

public class PublishingAdditionalUserActionListController implements AdditionalUserActionListController
{
	@Override
	public UserActionList createUserActionList(TreeDataNodeSelection treeDataNodeSelection,
			NodeInfoContainer interactedCellInfo, UIContext cxt)
	{
		
		TreeDataNode[] selectedNodes = treeDataNodeSelection.getSelectedNodes();
		
		// Publishing works on one node only, so a multiple selection offers no PDF actions.
		if (selectedNodes.length > 1)
		{
			return UserActionList.EMPTY_USER_ACTION_LIST;
		}
		
		TreeDataNode selectedNode = selectedNodes[0];
		
		TreeDataNode publishingNode;
		
		// A link node is replaced by its owner, so the document is built from the linked node's
		// own object ID.
		if (selectedNode instanceof LinkTreeDataNode)
		{
			publishingNode = ((LinkTreeDataNode)selectedNode).getOwner();
		}
		else
		{
			publishingNode = selectedNodes[0];
		}
		
		// The caption setting is read from the server each time the list is created.
		boolean showImageCaption = isShowImageCaption(cxt, publishingNode);
		
		CreatePublishingDocumentSource source = new CreatePublishingDocumentSource(cxt, publishingNode, UILocale.German, showImageCaption);
		return new PDFUserActionList.PDFUserActionListBuilder(cxt)
				.setMediaDocumentSources(source)
				.build();
	}
	
	/**
	 * On a server failure the error is shown and captions default to false, so the menu is still
	 * built.
	 */
	private boolean isShowImageCaption(UIContext cxt, TreeDataNode publishingNode)
	{
		try
		{
			PublishingServlet servlet = ServletAccess.get(PublishingServlet.class);
			return servlet.readIsShowImageCaption(publishingNode.getObjectID());
		}
		catch (ServerAccessException e)
		{
			ServerAccessUIUtil.showErrorMessage(cxt, e);
			return false;
		}
		
	}
}
