/*
 * Serves category-dimension requests from a UI host by opening Swing dialogs and user actions and
 * reporting back through promises. Property requests first resolve the node: accounts come from
 * AccountManager, other refs from a PositionServlet read. They then compute write permission from
 * the node's position model, open the dialog later on the Swing event thread, and complete a
 * pending promise after it. New-element actions depend on the same modify permission and on which
 * workspace element kinds the position model allows. Deletion runs a delete-all user action
 * directly and returns an already completed promise.
 */
package com.calnolio.summa.client.program.dimensionsupport;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.document.element.window.Surface;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.category.CalculatedCategoryRef;
import com.calnolio.fi_api.category.CategoryApi;
import com.calnolio.fi_api.category.ItemRef;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_app_ui.dimensionsupport.CategorySupportFacade;
import com.calnolio.fi_app_ui.dimensionsupport.CreateElementAction;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.position.PositionMenuController;
import com.calnolio.summa.client.sections.position.PositionUserActions;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.NewAccountInfo;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.List;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements {@link CategorySupportFacade} by interacting with the GUI.
 *
 */
@EnhancedBySuperJava
public class AssistantCategorySupport implements CategorySupportFacade {

	/**
	 * Shared by every method for dialogs, the app frame view config and server error display.
	 */
	private final UIContext uiContext;
	
	/**
	 * Creates a new {@link AssistantCategorySupport}.
	 * 
	 * @param uiContext The {@link UIContext} for UI access.
	 */
	public AssistantCategorySupport(@NotNull UIContext uiContext) {
		this.uiContext = uiContext;
	}
	
	@Override
	public Promise<Void> showAccountProperties(@NotNull Surface currentSurface, @NotNull CategoryContext categoryContext, @NotNull AccountRef accountRef) {
		// The account is looked up on the client, not through the servlet; a missing account fails
		// the promise with a bad-request failure rather than throwing.
		final AccountTreeDataNode account = AccountManager.getInstance().getAccount(accountRef.oid);
		if (account == null) {
			return Promise.<Void>failed(Failure.badRequest("No account with object ID " + accountRef.oid + " found"))
					.comment(AssistantCategorySupport.class, "showAccountProperties", "AssistantCategorySupport.java", 74);
		}
		
		final AppFrameViewConfig config = uiContext.getAppFrameViewConfig();
		// Write permission is computed on the calling thread before switching to the event thread.
		// It is true only when the user holds the section modify permission for the account's
		// position model, and it is passed to the dialog as allowsWrite.
		final boolean allowsWrite = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionModifyPermission(account.getPositionModelOID()));
		
		final PendingPromise<Void> result = Promise.<Void>pending()
				.comment(AssistantCategorySupport.class, "showAccountProperties", "AssistantCategorySupport.java", 80);
		// The dialog is opened on the Swing event dispatch thread. The promise completes only once
		// showAccountPropertiesDialog has returned there, not when this method returns.
		SwingUtilities.invokeLater(() -> {
			PositionUserActions.AccountPropertiesUserAction.showAccountPropertiesDialog(uiContext, account, config, allowsWrite);
			result.ok(null);
		});
		return result;
	}
	
	@Override
	public Promise<Void> showItemProperties(@NotNull Surface currentSurface, @NotNull CategoryContext categoryContext, @NotNull ItemRef itemRef) {
		// Items, calculated categories and folders all share showRefProperties; the ref type only
		// changes the failure message.
		return showRefProperties(itemRef);
	}
	
	@Override
	public Promise<Void> showCalculatedCategoryProperties(@NotNull Surface currentSurface, @NotNull CategoryContext categoryContext, @NotNull CalculatedCategoryRef calculatedCategoryRef) {
		return showRefProperties(calculatedCategoryRef);
	}
	
	@Override
	public Promise<Void> showFolderProperties(@NotNull Surface currentSurface, @NotNull CategoryContext categoryContext, @NotNull FolderRef folderRef) {
		return showRefProperties(folderRef);
	}
	
	@Override
	public Promise<Void> showSortDialog(@NotNull Surface surface, @NotNull NamedRef elementRef, CategoryApi api) {
		// Nodes for sorting come from readPositionNode, which may hand null to the sort helper
		// after a server error has been shown.
		return AssistantDimensionSupport.showCategorySortDialog(api, uiContext, elementRef, ref -> readPositionNode(ref.oid()));
	}
	
	@Override
	public IList<CreateElementAction> getNewActions(@NotNull NamedRef folderRef, CategoryApi api) {
		// The && short-circuits, so the permission check runs only for a node that was found; a
		// missing node or missing permission gives an empty list.
		final PositionTreeDataNode node = readPositionNode(folderRef.oid());
		if (node != null && com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionModifyPermission(node.getPositionModelOID()))) {
			final ClarkAppFrameViewConfig config = (ClarkAppFrameViewConfig) uiContext.getAppFrameViewConfig();
			final IListBuilder<CreateElementAction> builder = IListBuilder.of();
			// The allowed element kinds are read per position model. POSITION adds a new-position
			// action and ACCOUNT adds a new-account action. For example, a list holding only
			// ACCOUNT yields at most one action, NEW_ACCOUNT.
			final List<CreatableWorkspaceElement> creatableElements = StatisticsUtil.readCreatableWorkspaceElements(node.getPositionModelOID(), uiContext);
			if (creatableElements.contains(CreatableWorkspaceElement.POSITION)) {
				builder.inject(new CreateElementActionAdapter(CategorySupportFacade.NEW_POSITION, new PositionUserActions.NewPositionUserAction(uiContext, config, (Data) CreatableWorkspaceElement.POSITION.getNameData(), node)));
			}
			if (creatableElements.contains(CreatableWorkspaceElement.ACCOUNT)) {
				// A new-account action needs NewAccountInfo from the server; when that is null,
				// only the account action is skipped and any position action is still returned.
				final NewAccountInfo newAccountInfo = PositionMenuController.getNewAccountInfoFromServer(node);
				if (newAccountInfo != null) {
					builder.inject(new CreateElementActionAdapter(CategorySupportFacade.NEW_ACCOUNT, new PositionUserActions.NewAccountUserAction(uiContext, node, newAccountInfo, config)));
				}
			}
			return builder.build();
		} else {
			return IList.of();
		}
	}
	
	/**
	 * Reads a position node from the server. On a ServerAccessException it shows the error through
	 * uiContext and returns null, which callers treat the same as "not found".
	 */
	private @Nullable PositionTreeDataNode readPositionNode(@NotNull long oid) {
		try {
			final PositionServlet positionServlet = ServletAccess.get(PositionServlet.class);
			return positionServlet.readPositionTreeDataNode(oid);
		} catch (final ServerAccessException exc) {
			ServerAccessUIUtil.showErrorMessage(uiContext, exc);
			return null;
		}
	}
	
	@Override
	public Promise<Void> deleteElement(@NotNull Surface surface, @NotNull NamedRef elementRef, CategoryApi api) {
		// Builds an identifiable from just the object ID, and adds a name only when the ref
		// carries one, as input for the delete action.
		final IdentifiableView identifiable = new IdentifiableView(elementRef.oid());
		if (elementRef.hasName()) {
			identifiable.setNameData((NameData) Name.safeValueOf(elementRef.name()));
		}
		final SarahUserActions.DeleteAllUserAction userAction = new SarahUserActions.DeleteAllUserAction(uiContext, identifiable);
		// The action runs directly on the current thread with a null argument instead of through
		// invokeLater, and the promise returned below is already completed.
		userAction.executeNow(null);
		return Promise.okVoid();
	}

	private Promise<Void> showRefProperties(Ref position) {
		final PositionTreeDataNode node = readPositionNode(position.oid);
		// When the node is not found, the message names the kind of ref. For example, a FolderRef
		// with oid 42 gives "No folder with object ID 42 found.", and any other Ref subclass gets
		// the generic message. A server failure has already been shown to the user by
		// readPositionNode.
		if (node == null) {
			if (position instanceof ItemRef) {
				return Promise.<Void>failed(Failure.badRequest("No item with object ID " + position.oid + " found."))
						.comment(AssistantCategorySupport.class, "showPositionProperties", "AssistantCategorySupport.java", 172);
			} else if (position instanceof CalculatedCategoryRef) {
				return Promise.<Void>failed(Failure.badRequest("No calculated element with object ID " + position.oid + " found."))
						.comment(AssistantCategorySupport.class, "showPositionProperties", "AssistantCategorySupport.java", 175);
			} else if (position instanceof FolderRef) {
				return Promise.<Void>failed(Failure.badRequest("No folder with object ID " + position.oid + " found."))
						.comment(AssistantCategorySupport.class, "showPositionProperties", "AssistantCategorySupport.java", 178);
			} else {
				return Promise.<Void>failed(Failure.badRequest("No position for unknown type with object ID " + position.oid + " found."))
						.comment(AssistantCategorySupport.class, "showPositionProperties", "AssistantCategorySupport.java", 181);
			}
		}
		return openPositionProperties(node);
	}
	
	private Promise<Void> openPositionProperties(PositionTreeDataNode item) {
		final AppFrameViewConfig config = uiContext.getAppFrameViewConfig();
		// Same permission rule as for accounts: write access requires the section modify
		// permission on the node's position model.
		final boolean allowsWrite = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionModifyPermission(item.getPositionModelOID()));
		
		final PendingPromise<Void> result = Promise.<Void>pending()
				.comment(AssistantCategorySupport.class, "showPositionProperties", "AssistantCategorySupport.java", 193);
		// As in showAccountProperties, the dialog opens on the event dispatch thread, and the
		// promise completes after the dialog call returns.
		SwingUtilities.invokeLater(() -> {
			PositionUserActions.PositionPropertiesUserAction.showPositionPropertiesDialog(uiContext, item, config, allowsWrite);
			result.ok(null);
		});
		return result;
	}
}
