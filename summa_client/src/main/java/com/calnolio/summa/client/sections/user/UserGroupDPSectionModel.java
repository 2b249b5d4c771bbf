/*
 * Loads and saves the detail panel data of a user group, locking the group's object ID while it is
 * edited. loadData reads the current explorer node, fetches its panel data through the server
 * bridge, stores the login name, permission store and child and parent permission holder lists in
 * the model, and then clears the changed flag. doCommitChanges merges overlapping intervals in
 * both holder lists, groups them by object and sends them with the name and permission store to
 * the user servlet under the current lock.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

public class UserGroupDPSectionModel extends AbstractLockDPSectionModel {

	private IdentifiableView userGroup;

    protected Set<Long> getOIDsToLock() {
        return Collections.singleton(userGroup.getObjectID());
    }

    protected boolean doCommitChanges() {
		Name loginName = (Name) get("login_name");

		Map parentIntervalsByObject = PermissionHolderWrapper.groupIntervalsByObject(
				PermissionHolderWrapper.mergeOverlapping((List) get(
						"parentPermissionHolders")));
		List childList = PermissionHolderWrapper.mergeOverlapping((List) get(
						"childPermissionHolders"));

		try {
			((UserServlet) ServletAccess.get(UserServlet.class, getLock(), true))
					.updateUserGroup(userGroup.getObjectID(), parentIntervalsByObject,
					PermissionHolderWrapper.groupIntervalsByObject(childList), (NameData) loginName,
					(PermissionStore) get("permissionStore"));

		} catch ( ServerAccessException e ) {
			// On a server failure the error is shown in this panel context and false is returned,
			// so the commit counts as failed.
			ServerAccessUIUtil.showErrorMessage(context, e);
			return false;
		}
        return true;
    }

	public void loadData() throws LoadDataException {
		try {
            userGroup = (IdentifiableView) context.getCurrentExplorerNode();
            if ( userGroup == null ) {
                // With no current node, this returns early and the model keys are left unset.
                return;
            }
        } catch ( LoadDataException e ) {
            throw toLoadDataException(e);
        }
		Map data = getSarahAccessBridge().getPanelData(context, userGroup);

        set("login_name", data.get("login_name"));
        set("childPermissionHolders", PermissionHolderWrapper.fromObjectIntervals
				((Map) data.get("childPermissionHolders")));
		set("parentPermissionHolders", PermissionHolderWrapper.fromObjectIntervals
				((Map) data.get("parentPermissionHolders")));
        set("permissionStore", data.get("permissionStore"));
		// Clearing the flag after the sets keeps the freshly loaded values from counting as
		// unsaved edits.
		propHasChanged().set(false);
    }

	private static SarahAccessBridge getSarahAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    private static LoadDataException toLoadDataException(LoadDataException e) {
        return e;
    }
}
