/*
 * Customizes the tree popup menu of the multidimensional explorer. Create and paste actions aimed
 * at the multidimensional node first ask the server to build the multidimensional tree, then run
 * the ordinary create or paste logic against the returned node. Each target node's object ID is
 * compared with multidimensionalNodeID to choose between these fetching wrappers and the inherited
 * actions. fetchMultidimensionalTree shows any server error itself and rethrows it, so its callers
 * only swallow the exception and stop. The selection class narrows pasting inside consolidated
 * financial statement trees, and PasteClipboardItemsUserAction sends copied apps or clipboard
 * nodes to the server behind a please-wait dialog.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.actor.ActorAddress;
import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.common.ide.nodes.mainclasses.ProgramType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.development.DevelopmentServiceUtil;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.apps.action.ShowAppDetailsUserAction;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.sections.project.IDEProgramTaskGroup;
import com.calnolio.sarah.client.tree.IdentifiableViewArrayClipboardContent;
import com.calnolio.sarah.client.tree.TreeSectionPopupController;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.actor.DependencyManagementActorAddressCreator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.FolderServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.MultidimensionalTreeServlet;
import com.calnolio.sarah.shared.container.AppCopyContainer;
import com.calnolio.sarah.shared.datamodel.task.TaskableFolderTreeDataNode;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.sarah.shared.workspace.NodeIDs;
import com.calnolio.summa.client.developuseractions.fico3.MasterDataActorTestUserAction;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.consolidatedstatement.ConsolidatedStatementUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends the TreeSectionPopupController in order to add handling of multidimensional trees.
 */
public class MultidimensionalTreeSectionPopupController extends TreeSectionPopupController
{
	/**
	 * Kept besides passing it to the superclass, because fetchMultidimensionalTree sends it to the
	 * servlet as the tree to build.
	 */
	private final long treeID;
	
	/**
	 * Read at fetch time, so a fetch uses the dimension views current when the action runs, not
	 * when the menu was built.
	 */
	private final MultiDimensionalExplorerDetailSection detailSection;
	
	/**
	 * Object ID of the node that stands for the whole multidimensional tree; a target whose object
	 * ID equals it gets a fetching action instead of the inherited one.
	 */
	private final long multidimensionalNodeID;
	
	
	/**
	 * @param model the view model
	 * @param context the current context
	 * @param treeID the id of the tree managed by this controller
	 * @param detailSection the detail section of the multidimensional explorer
	 * @param multidimensionalNodeID the object ID of the multidimensional node
	 */
	MultidimensionalTreeSectionPopupController(ExplorerTreeViewModel model, ExplorerContext context, long treeID,
			MultiDimensionalExplorerDetailSection detailSection, long multidimensionalNodeID)
	{
		super(model, context, treeID);
		this.treeID = treeID;
		this.detailSection = detailSection;
		this.multidimensionalNodeID = multidimensionalNodeID;
	}
	
	
	@Override
	protected AbstractUserAction createUserAction(NodeCreationConfig config)
	{
		long currentNodeID = config.getParentNode().getObjectID();
		// Only creation directly under the multidimensional node needs the fetched tree; any other
		// parent keeps the inherited behaviour.
		if (multidimensionalNodeID == currentNodeID)
		{
			// create a user action that ensures that the multidimensional tree is present prior to creating the node
			return new CreateNodeAfterFetchUserAction(this, getUIContext(), config);
		}
		
		return super.createUserAction(config);
	}
	
	@Override
	protected TreeSectionSelection createUserActionSelection(LNTreeTableContext c)
	{
		// Returning null here yields no selection; fillUserActionList accepts a null selection and
		// then skips the single-node additions.
		Map<IdentifiableView, NodeInfoContainer> nodeInfoContainerMap = this.getIdentifiableViewNodeInfoContainerMap(c);
		
		if (nodeInfoContainerMap == null)
		{
			return null;
		}
		
		// The clicked cell's info supplies the tree info that the selection's paste checks read,
		// so without it no selection is built.
		NodeInfoContainer interactedCellInfo = nodeInfoContainerMap.get(c.getInteractedCell().getNode());
		
		if (interactedCellInfo == null)
		{
			return null;
		}
		
		return new MultidimensionalTreeSectionSelection(c.getSelection(), interactedCellInfo, nodeInfoContainerMap);
	}
	
	@Override
	protected void fillUserActionList(UserActionList userActionList, LNTreeTableContext cxt, @Nullable TreeSectionSelection selection)
	{
		super.fillUserActionList(userActionList, cxt, selection);
		
		// The extra actions are appended after the inherited ones and only for a selection of
		// exactly one node.
		if ((selection != null) && !selection.isMultiNodeSelection())
		{
			// App details are offered only for a YOUNIVERSAL_APP_ASSISTANT_NODE and only to users
			// holding VIEW_APP_DETAILS.
			if (NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE.equals(selection.getCurrentNode().getNodeID())
					&& com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.VIEW_APP_DETAILS))
			{
				userActionList.add(new ShowAppDetailsUserAction(getUIContext(), selection.getCurrentNode().getObjectID()));
			}
			// The master data test action appears only in a development environment, set apart by
			// a separator.
			if (DevelopmentServiceUtil.isDevelopmentEnvironment())
			{
				userActionList.addSeparator();
				userActionList.add(new MasterDataActorTestUserAction(getUIContext()));
			}
		}
	}
	
	@Override
	protected UserAction createPasteAsHyperlinkAction(TreeDataNode currentNode, boolean clipboardContentAllowed)
	{
		// Both branches apply the same consolidated-statement permission rule; they differ only in
		// whether the tree is fetched before pasting.
		if (multidimensionalNodeID == currentNode.getObjectID())
		{
			// create a custom paste action that will fetch the multidimensional tree before pasting
			FetchingPasteAsLinkUserAction pasteUA = new FetchingPasteAsLinkUserAction(getUIContext(), currentNode);
			pasteUA.setEnabled(clipboardContentAllowed);
			// pasting as link is not permitted within a consolidated financial statement context
			pasteUA.setAccessPermitted(!isInConsolidatedStatementContext(currentNode));
			return pasteUA;
		}
		
		UserAction pasteUA = super.createPasteAsHyperlinkAction(currentNode, clipboardContentAllowed);
		// pasting as link is not permitted within a consolidated financial statement context
		pasteUA.setAccessPermitted(!isInConsolidatedStatementContext(currentNode));
		return pasteUA;
	}
	
	@Override
	protected UserAction createPasteUserAction(TreeDataNode currentNode, boolean clipboardContentAllowed)
	{
		// On the multidimensional node the paste goes through PasteNodesUserAction, which fetches
		// the tree first; its enabled state is not taken from clipboardContentAllowed here.
		if (multidimensionalNodeID == currentNode.getObjectID())
		{
			return new PasteNodesUserAction(getUIContext());
		}
		
		// For any other node the paste is bound to that node and enabled only when the caller
		// allows the clipboard content.
		PasteClipboardItemsUserAction pasteUA = new PasteClipboardItemsUserAction(getUIContext(), currentNode);
		pasteUA.setEnabled(clipboardContentAllowed);
		return pasteUA;
	}
	
	/**
	 * Determines whether the given <code>node</code>
	 * or one of its ancestors is a consolidated financial statement
	 */
	private boolean isInConsolidatedStatementContext(TreeDataNode node)
	{
		TreeDataNode currenNode = node;
		// Walks from the node up through getParent until null; the first
		// TaskableFolderTreeDataNode on the way that is flagged as a consolidated financial
		// statement context gives true. For example, an app whose grandparent is such a flagged
		// folder yields true on the third step.
		while (currenNode != null)
		{
			if (currenNode instanceof TaskableFolderTreeDataNode)
			{
				if (((TaskableFolderTreeDataNode)currenNode).isConsolidatedFinancialStatementContext())
				{
					return true;
				}
			}
			currenNode = currenNode.getParent();
		}
		return false;
	}
	
	/**
	 * Fetches the multidimensional tree
	 */
	private TreeDataNode fetchMultidimensionalTree() throws ServerAccessException
	{
		// The servlet takes IDs, so each dimension's view is reduced to its object ID; two
		// dimensions give a map of two dimension-to-ID entries.
		Map<TreeDimension, IdentifiableView> dimensionViewsMap = detailSection.getDimensionViews();
		Map<TreeDimension, Long> dimensionViewIDsMap = new HashMap<TreeDimension, Long>();
		dimensionViewsMap.forEach((dim, view) -> dimensionViewIDsMap.put(dim, view.getObjectID()));
		try
		{
			MultidimensionalTreeServlet servlet = ServletAccess.get(MultidimensionalTreeServlet.class);
			return (TreeDataNode)servlet.createMultidimensionalTree(treeID, dimensionViewIDsMap);
		}
		catch (ServerAccessException e)
		{
			// The error dialog is shown here, once, so every caller can swallow the rethrown
			// exception and simply skip the action.
			ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
			throw e;
		}
	}
	
	
	/**
	 * Selection that adds consolidated financial statement rules on top of the inherited paste
	 * checks, judged by the tree info of the cell the user clicked.
	 */
	public static class MultidimensionalTreeSectionSelection extends TreeSectionPopupController.TreeSectionSelection
	{
		private MultidimensionalTreeSectionSelection(LNTreeTableSelection selection,
				@NotNull NodeInfoContainer interactedCellInfo,
				@NotNull Map<IdentifiableView, NodeInfoContainer> nodeInfoContainerMap)
		{
			super(selection, interactedCellInfo, nodeInfoContainerMap);
		}
		
		@Override
		protected boolean isPastable(TreeDataNode node, TreeDataNode currentNode, byte operation)
		{
			// The inherited rules run first; the checks below can only narrow the result, never
			// widen it.
			if (!super.isPastable(node, currentNode, operation))
			{
				return false;
			}
			
			NodeInfoContainer.TreeInfo treeInfo = this.interactedCellInfo.getTreeInfo();
			// The extra rules apply only when the clicked cell belongs to a consolidated financial
			// statement tree; otherwise the inherited result stands.
			if (ConsolidatedFinancialStatementTreeUtils.isConsolidatedFinancialStatementTree(treeInfo))
			{
				// pasting an app or assistant node in a financial statement tree is only allowed for
				// the consolidation wizard or the GroupStatementApplication respectively,
				// as indicated by the deploymentClass
				if (NodeIDs.APP_NODE.equals(currentNode.getNodeID()) || NodeIDs.ASSISTANT.equals(currentNode.getNodeID()))
				{
					@SuppressWarnings("unchecked")
					List<AppDeploymentClass> treeNodeDeploymentClasses =
							(List<AppDeploymentClass>)currentNode.getUserObject(AppDeploymentClass.class.getName());
					// With no deployment class list stored on currentNode, under the
					// AppDeploymentClass class name, the paste is refused.
					if (treeNodeDeploymentClasses == null)
					{
						return false;
					}
					// The required class depends on node's ancestry: with a consolidated statement
					// above node, currentNode must list CONSOLIDATION_WIZARD, otherwise
					// GROUP_STATEMENT_APPLICATION.
					if (ConsolidatedFinancialStatementTreeUtils.hasConsolidatedFinancialStatementInAncestry(node))
					{
						return treeNodeDeploymentClasses.contains(AppDeploymentClass.CONSOLIDATION_WIZARD);
					}
					else
					{
						return treeNodeDeploymentClasses.contains(AppDeploymentClass.GROUP_STATEMENT_APPLICATION);
					}
				}
				else if (NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE.equals(currentNode.getNodeID()))
				{
					// as long as there is a consolidated financial statement in ancestry, permit pasting
					return ConsolidatedFinancialStatementTreeUtils.hasConsolidatedFinancialStatementInAncestry(node);
				}
			}
			
			// Other node types in such a tree, and all nodes in other trees, pass once the
			// inherited checks have passed.
			return true;
		}
		
		@Override
		protected boolean isPasteOfHyperlinksAllowed()
		{
			// Decided by the clicked cell's tree alone, independent of the selected nodes.
			NodeInfoContainer.TreeInfo treeInfo = this.interactedCellInfo.getTreeInfo();
			
			// paste as link is not possible in a consolidated financial statement
			return !ConsolidatedFinancialStatementTreeUtils.isConsolidatedFinancialStatementTree(treeInfo);
		}
	}
	
	
	/**
	 * Extension of the PasteAsLinkAllUserAction which prior to the execution
	 * fetches the multidimensional tree, in order to allow pasting of nodes
	 */
	private class FetchingPasteAsLinkUserAction extends SarahUserActions.PasteAsLinkAllUserAction
	{
		/**
		 * Null until doExecute has run; it is set before delegating, so getNode points the
		 * inherited paste at the fetched tree.
		 */
		private TreeDataNode fetchedNode;
		
		
		FetchingPasteAsLinkUserAction(UIContext context, TreeDataNode target)
		{
			super(context, target);
		}
		
		@Override
		protected void doExecute(java.awt.event.ActionEvent e)
		{
			try
			{
				// The fetch must finish before super.execute, so that getNode already returns the
				// fetched tree; on a failed fetch nothing is pasted.
				fetchedNode = fetchMultidimensionalTree();
				super.execute(e);
			}
			catch (ServerAccessException ex) {} // dialog already shown
		}
		
		@Override
		public TreeDataNode getNode()
		{
			return fetchedNode;
		}
	}
	
	
	/**
	 * Util UserAction that creates the multidimensional tree by fetching it from the Server and executes
	 * the inner UserAction created by the passed {@link NodeCreationConfig} on the fetched multidimensional tree
	 */
	private static class CreateNodeAfterFetchUserAction extends AbstractCreateNodeUserAction
	{
		/**
		 * The class is static, so the controller is held explicitly; it is used to fetch the tree
		 * and to build the inner create action.
		 */
		private final MultidimensionalTreeSectionPopupController owner;
		private final NodeCreationConfig sourceConfig;
		
		
		private CreateNodeAfterFetchUserAction(MultidimensionalTreeSectionPopupController owner,
				UIContext context, NodeCreationConfig sourceConfig)
		{
			// Names new nodes through computeNodeName instead of only the default naming function.
			super(context, sourceConfig, CreateNodeAfterFetchUserAction::computeNodeName);
			this.owner = owner;
			this.sourceConfig = sourceConfig;
			
			// the creation of a YOUNIVERSAL_APP_ASSISTANT_NODE is not offered
			setVisible(!sourceConfig.getNodeID().equals(NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE));
		}
		
		@Override
		protected void doExecute(java.awt.event.ActionEvent e)
		{
			try
			{
				TreeDataNode node = owner.fetchMultidimensionalTree();
				NodeCreationConfig creationConfig = createConfigForNode(node);
				// The rebuilt config has the fetched node as parent; owner.createUserAction wraps
				// it in another fetching action only if that parent's object ID equals
				// multidimensionalNodeID.
				AbstractUserAction createNodeUA = owner.createUserAction(creationConfig);
				// The inner action runs immediately within this action's execution, with the same
				// event.
				createNodeUA.executeNow(e);
			}
			catch (ServerAccessException ex) {} // dialog already shown
		}
		
		/**
		 * create a new creation config with the given node which should be the fetched node as parent
		 */
		private NodeCreationConfig createConfigForNode(TreeDataNode node)
		{
			// Node ID and blueprint configuration are copied and only the parent is replaced; the
			// tree info is set separately because the constructor does not take it.
			NodeCreationConfig creationConfig =
					new NodeCreationConfig(sourceConfig.getNodeID(), node, sourceConfig.getBlueprintConfiguration());
			creationConfig.setTreeInfo(sourceConfig.getTreeInfo());
			
			return creationConfig;
		}
		
		@NotNull
		private static NameData computeNodeName(NodeCreationConfig creationConfig)
		{
			// computeNodeName dereferences the tree info, so a config without it is not supported.
			assert (creationConfig.getTreeInfo() != null);
			
			// In a consolidated financial statement tree a new app node is given the ASSISTANT
			// program type's name; every other case uses the default naming function.
			if (creationConfig.getTreeInfo().getTreeType()
					== NodeInfoContainer.TreeInfo.TreeType.CONSOLIDATED_FINANCIAL_STATEMENT
					&& NodeIDs.APP_NODE.equals(creationConfig.getNodeID()))
			{
				return (NameData)ProgramType.ASSISTANT.getName();
			}
			else
			{
				return DEFAULT_NAMING_FUNCTION.apply(creationConfig);
			}
		}
	}
	
	
	/**
	 * UserAction that fetches the multidimensional tree and pastes the contents of the
	 * IdentifiableView Clipboard into it
	 */
	private class PasteNodesUserAction extends ClientUserAction
	{
		private PasteNodesUserAction(UIContext context)
		{
			// Default label, replaced below when the clipboard holds an array.
			super(context, UIText.DE("Einfügen (DE:Kopieren)"), Symbol.PASTE_16);
			setAccelerator(LNKeyStroke.PASTE);
			
			IdentifiableViewArrayClipboardContent content = IdentifiableViewArrayClipboardContent.fromClipboard();
			if ((content != null) && (content.getArray() != null))
			{
				int size = content.getArray().length;
				// The label depends on the item count: one item keeps the single label, otherwise
				// %1 is replaced by the count, so 3 items give "3 Elemente einfügen". The label is
				// computed once at construction, from the clipboard as it was when the menu was
				// built.
				setName(UIText.iif(size == 1).thenDE("Einfügen (DE:Kopieren)").otherwise("%1 Elemente einfügen").param("%1", size).build());
			}
		}
		
		@Override
		protected void doExecute(java.awt.event.ActionEvent e)
		{
			try
			{
				TreeDataNode multidimensionalTreeNode = fetchMultidimensionalTree();
				// The fetched node is handed to createPasteUserAction with the clipboard allowed,
				// and the resulting action is run directly.
				createPasteUserAction(multidimensionalTreeNode, true).actionPerformed(e);
			}
			catch (ServerAccessException ex)
			{} // dialog already shown
		}
	}
	
	
	/**
	 * Paste action for targets other than the multidimensional node; it reads the clipboard only
	 * when executed.
	 */
	private static class PasteClipboardItemsUserAction extends ClientUserAction
	{
		private final TreeDataNode targetNode;
		
		
		PasteClipboardItemsUserAction(UIContext context, TreeDataNode targetNode)
		{
			super(context, UIText.DE("Einfügen (DE:Kopieren)"));
			setAccelerator(LNKeyStroke.PASTE);
			this.targetNode = targetNode;
		}
		
		@Override
		protected void doExecute(java.awt.event.ActionEvent e)
		{
			// The clipboard is read inside the runnable, so the whole paste, including the server
			// calls, runs while the please-wait dialog is shown; empty clipboard content does
			// nothing.
			Runnable runnable = () ->
			{
				IdentifiableViewArrayClipboardContent content = IdentifiableViewArrayClipboardContent.fromClipboard();
				if (content == null)
				{
					return;
				}
				
				// Copied content is pasted as an app copy made on the server; otherwise pasteNodes
				// passes the clipboard's cut flag to the server.
				if (content.isCopy())
				{
					copyAppsIntoTarget(content.getArray());
				}
				else
				{
					pasteNodes(content.getArray(), content);
				}
			};
			PleaseWaitFactory.showDialog(getUIContext(), UIText.DE("Elemente einfügen"), runnable, null);
		}
		
		private TreeDataNode getTargetNode()
		{
			return targetNode;
		}
		
		/**
		 * paste of tree data nodes (arbitrary folders or nodes in a top-down hierarchy) can be handled
		 * "as a whole"
		 */
		private void pasteNodes(IdentifiableView[] content, IdentifiableViewArrayClipboardContent clipboardContent)
		{
			try
			{
				// If any clipboard entry is not a TreeDataNode, the whole paste is abandoned
				// without a message and nothing is sent.
				for (IdentifiableView eachNode : content)
				{
					if (!(eachNode instanceof TreeDataNode))
					{
						return;
					}
				}
				FolderServlet servlet = ServletAccess.get(FolderServlet.class);
				// All nodes go to the server in one call, so the hierarchy is pasted as a whole
				// rather than node by node.
				servlet.executeWritingPasteNode(getTargetNode(), Arrays.stream(content)
						.map(node -> (TreeDataNode)node).collect(Collectors.toList()), clipboardContent.isCut());
			}
			catch (ServerAccessException ex)
			{
				ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
			}
		}
		
		private void copyAppsIntoTarget(IdentifiableView[] apps)
		{
			try
			{
				AppsServlet servlet = ServletAccess.get(AppsServlet.class);
				// The server creates the copy; the returned container carries the execution
				// containers for the initial task and the copy result.
				AppCopyContainer appCopyContainer = servlet.createCopyOfAppContainingNodes(getTargetNode(), apps);
				
				// The initial task runs with a callback that does nothing.
				IDEProgramTaskGroup.executeInitialTask(getUIContext(), appCopyContainer.getExecutionContainers(), (taskContext) ->
				{
				});
				
				// ConsolidatedStatementUtil decides whether the copy result is displayed, under
				// the same title as the please-wait dialog.
				ConsolidatedStatementUtil.displayAppCopyResultIfNecessary(getUIContext(), appCopyContainer,
						/* title= */ UIText.DE("Elemente einfügen"));
			}
			catch (ServerAccessException ex)
			{
				ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
			}
		}
		
		@SuppressWarnings("unused")
		private ActorAddress createActorAddress()
		{
			return DependencyManagementActorAddressCreator.create(
					Objects.requireNonNull(SarahAccessBridge.getInstance().getModelKey()).toString(), "LNFOS");
		}
	}
}
