/*
 * Adds a "Flags..." submenu to the context menu of selected tree nodes, with one action to add
 * flags and one to remove them. Only nodes whose delegate class is the sales Person or Company
 * model are kept, and both actions share that filtered list. Each action opens the flag selection
 * dialog. Unless it was cancelled, the action maps the chosen flags to object IDs and sends them,
 * with the contacts, to the flag servlet's update or delete call. Server errors are shown to the
 * user and not rethrown.
 */
package com.calnolio.adam.client.sections.sales;

import com.calnolio.adam.shared.communication.servlet.imdb.FlagServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.tree.AdditionalUserActionListController;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Util;

/**
 * Extends the context menu of contacts (persons and companies) with an option to add/remove flags to/from all selected contacts.
 */
public class ContactAdditionalUserActionListController implements AdditionalUserActionListController {
	
	@Override
	public UserActionList createUserActionList(TreeDataNode[] selectedNodes, UIContext context) {
		// The menu is built even when no contact is selected; the actions then get an empty list.
		final List<IdentifiableView> contactNodes = filterContactNodes(selectedNodes);
		
		UserActionList flagsMenu = new UserActionList((Data) UIText.DE("Flags..."));
		flagsMenu.add(new AddFlagAction(context, contactNodes));
		flagsMenu.add(new RemoveFlagAction(context, contactNodes));
		
		// The flag actions are put into a separate sub-menu
		UserActionList actionList = new UserActionList();
		// Added as a child so both flag actions appear in a nested submenu inside the returned
		// list.
		actionList.addChildren(flagsMenu);
		return actionList;
	}
	
	@Override
	public UserActionList createUserActionList(TreeDataNodeSelection filteredNodeSelection, NodeInfoContainer infoContainer, UIContext context) {
		// Uses only the selected nodes; the info container is not consulted.
		return createUserActionList(filteredNodeSelection.getSelectedNodes(), context);
	}
	
	private List<IdentifiableView> filterContactNodes(TreeDataNode[] selectedNodes) {
		List<IdentifiableView> filteredNodes = new ArrayList<>();
		for (TreeDataNode childNode : selectedNodes) {
			// Matches on fully qualified class name strings; other nodes are dropped and selection
			// order is kept.
			if (Util.equals(childNode.getDelegateClass(), "com.calnolio.adam.database.model.sales.Person")) {
				filteredNodes.add(childNode);
			} else if (Util.equals(childNode.getDelegateClass(), "com.calnolio.adam.database.model.sales.Company")) {
				filteredNodes.add(childNode);
			}
		}
		return filteredNodes;
	}
	
	/**
	 * Adds flags to all selected contacts.
	 */
	private static class AddFlagAction extends ClientUserAction {
		
		/**
		 * The same list instance is held by both the add and the remove action.
		 */
		private List<IdentifiableView> contacts;
		
		private AddFlagAction(UIContext context, List<IdentifiableView> contacts) {
			super(context, (Data) Text.NIL, Symbol.ADD_16);
			this.contacts = contacts;
			// A single contact gets the singular label; any other count, such as 3 or even 0, uses
			// the numbered label "Bei 3 Kontakten setzen".
			if (contacts.size() == 1) {
				setName((Data) UIText.DE("Bei einem Kontakt setzen"));
			} else {				
				setName((Data) UIText.textDE("Bei %1 Kontakten setzen").param("%1", contacts.size()).build());
			}
		}
		
		@Override
		protected void doExecute(ActionEvent event) {
			// The dialog result is read in full before the cancel check, so getFlags is called
			// even when the dialog was cancelled.
			FlagSheetDialogCreator.Result dialogResult = FlagSheetDialogCreator.show(getUIContext().getUiContainer(), getUIContext(), false, (Data) UIText.DE("Flags auswählen"));
			List<? extends IdentifiableView> flagSheets = dialogResult.getFlags();
			
			try {
				if (!dialogResult.wasDialogCanceled()) {
					try {
						// Each chosen flag is reduced to its object ID, and all IDs are sent
						// together with every contact in one updateFlags call.
						List<Long> flagIdList = flagSheets.stream().map(IdentifiableView::getObjectID).collect(Collectors.toList());
						FlagServlet service = ServletAccess.get(FlagServlet.class);
						service.updateFlags(contacts, flagIdList);
					} catch (ServerAccessException e) {
						ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
					}
				}
			} catch (ServerAccessException e) {
				throw passThrough(e);
			}
		}
		
		private static ServerAccessException passThrough(ServerAccessException e) {
			return e;
		}
	}
	
	/**
	 * Removes flags from all selected contacts.
	 */
	private static class RemoveFlagAction extends ClientUserAction {
		
		private List<IdentifiableView> contacts;
		
		private RemoveFlagAction(UIContext context, List<IdentifiableView> contacts) {
			super(context, (Data) Text.NIL, Symbol.DELETE_16);
			this.contacts = contacts;
			if (contacts.size() == 1) {
				setName((Data) UIText.DE("Bei einem Kontakt entfernen"));
			} else {				
				setName((Data) UIText.textDE("Bei %1 Kontakten entfernen").param("%1", contacts.size()).build());
			}
		}
		
		@Override
		protected void doExecute(ActionEvent event) {
			// Uses the same dialog and flow as AddFlagAction.
			FlagSheetDialogCreator.Result dialogResult = FlagSheetDialogCreator.show(getUIContext().getUiContainer(), getUIContext(), false, (Data) UIText.DE("Flags auswählen"));
			List<? extends IdentifiableView> flagSheets = dialogResult.getFlags();
			
			try {
				if (!dialogResult.wasDialogCanceled()) {
					try {
						List<Long> flagIdList = flagSheets.stream().map(IdentifiableView::getObjectID).collect(Collectors.toList());
						FlagServlet service = ServletAccess.get(FlagServlet.class);
						// Removal mirrors addition: one deleteFlags call with all contacts and the
						// selected flag IDs.
						service.deleteFlags(contacts, flagIdList);
					} catch (ServerAccessException e) {
						ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
					}
				}
			} catch (ServerAccessException e) {
				throw passThrough(e);
			}
		}
		
		private static ServerAccessException passThrough(ServerAccessException e) {
			return e;
		}
	}

}
