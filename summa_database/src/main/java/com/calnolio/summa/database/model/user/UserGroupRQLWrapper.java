/*
 * Wraps one user group as a REST resource addressed by its encoded domain ID below the user folder
 * manager. read fills the generated message with name, parent folder, level, icon, member users
 * and seven permission tables, each built from the group's own permission store, and ends with
 * fillRowData. update moves the group to another folder, renames it on a real change and hands the
 * users list to UserRQLUtil.grantChildHolders; delete kills the group. Equality and hash code
 * delegate to the wrapped group, so two wrappers of one group are interchangeable.
 */
package com.calnolio.summa.database.model.user;

import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevelElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelNode;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.RQLAccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationElement;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.user._message._UserGroupRQLWrapper;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserElement;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

import org.jetbrains.annotations.NotNull;

/**
 * REST view of a user group: its name, place in the group folders, its member users and its permission rows of
 * accounting areas, organisation elements, consolidation areas, account hierarchies, data levels, valuation levels and
 * workspaces.
 */
public class UserGroupRQLWrapper implements RQLUserElement<UserGroup>, Castable<UserGroup> {

	private final UserGroup userGroup;

	public UserGroupRQLWrapper(@NotNull UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	@Override
	public UserGroup getIdentifiable() {
		return userGroup;
	}

	@NotNull
	@Override
	public UserGroup getCastedInstance() {
		return userGroup;
	}

	@Override
	public URIPathSegment getPathSegment() {
		// The group's domain ID, encoded by the resource manager, is this resource's URI segment.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(userGroup.getDomainID()));
	}

	@Override
	public Resource getParentResource() {
		// The resource parent is the user folder manager for every group, while the hierarchy
		// parent reported by read is the folder the group sits in.
		return SummaRoot.current().getUserFolderRQLManager();
	}

	@Read
	public void read(_UserGroupRQLWrapper.Read read) throws ResourceException {
		read.setName(Name.valueOf(userGroup.getNameAsString()));
		read.setAnyName(AnyName.valueOf((NameData) RQLUtil.getName(userGroup)));
		// The group's parent is cast to UserElement and wrapped by UserRQLUtil; update reuses the
		// same wrapped value as its fallback.
		read.setParent(UserRQLUtil.wrapUserElement((UserElement) userGroup.getParent()));
		read.setLevel(RQLUtil.calculateLevel(userGroup, false));
		read.setIcon(RQLUtil.getSymbol(userGroup));
		List<UserRQLWrapper> users = new ArrayList<>();
		// Only User keys among the child permission holders become rows; holders of any other type
		// are skipped. The list is filled in full before its iterator is handed on.
		userGroup.getChildPermissionHolders().keySet().forEach(holder -> {
			if (holder instanceof User) {
				users.add(new UserRQLWrapper((User) holder));
			}
		});
		read.setUsersIterator(users.iterator());

		// Every table below is built from this one store.
		UserGroupPermissionStore store = userGroup.getPermissionStore();
		// The helper supplies an element, its permission and an iterator of groups; the lambda
		// fills a row object taken from the read for that table and returns it. The other five
		// helper calls below follow the same pattern with their own row type and element cast.
		read.setAccountingAreaPermissionsIterator(AllConsolidatablesPermissionsHelper.accountingAreas((area, permission, groups) -> {
			_UserGroupRQLWrapper.Read.AccountingAreaPermissions row = read.getAccountingAreaPermissions();
			row.setAccountingAreaWorkspaceElement((RQLAccountingAreaElement) area);
			row.setPermission(permission);
			row.setUserGroupIterator(groups);
			return row;
		}, store));
		read.setOrganisationElementPermissionsIterator(AllConsolidatablesPermissionsHelper.consolidatableHierarchy((element, permission, groups) -> {
			_UserGroupRQLWrapper.Read.OrganisationElementPermissions row = read.getOrganisationElementPermissions();
			row.setOrganisationWorkspaceElement((RQLOrganisationElement) element);
			row.setPermission(permission);
			row.setUserGroupIterator(groups);
			return row;
		}, store));
		read.setConsolidationAreaPermissionsIterator(AllConsolidatablesPermissionsHelper.consolidationAreas((area, permission, groups) -> {
			_UserGroupRQLWrapper.Read.ConsolidationAreaPermissions row = read.getConsolidationAreaPermissions();
			row.setConsolidationAreaWorkspaceElement((RQLConsolidationAreaElement) area);
			row.setPermission(permission);
			row.setUserGroupIterator(groups);
			return row;
		}, store));
		read.setAccountHierarchyPermissionsIterator(AllConsolidatablesPermissionsHelper.accountHierarchies((model, permission, groups) -> {
			_UserGroupRQLWrapper.Read.AccountHierarchyPermissions row = read.getAccountHierarchyPermissions();
			row.setAccountHierarchy((FinancialPositionModelRQLCapable) model);
			row.setPermission(permission);
			row.setUserGroupIterator(groups);
			return row;
		}, store));
		read.setDataLevelPermissionsIterator(AllConsolidatablesPermissionsHelper.dataLevels((level, permission, groups) -> {
			_UserGroupRQLWrapper.Read.DataLevelPermissions row = read.getDataLevelPermissions();
			row.setDataLevelElement((RQLTimeLevelElement) level);
			row.setPermission(permission);
			row.setUserGroupIterator(groups);
			return row;
		}, store));
		read.setValuationLevelPermissionsIterator(AllConsolidatablesPermissionsHelper.valuationLevels((level, permission, groups) -> {
			_UserGroupRQLWrapper.Read.ValuationLevelPermissions row = read.getValuationLevelPermissions();
			row.setValuationLevelWorkspaceElement((RQLValuationLevelNode) level);
			row.setPermission(permission);
			row.setUserGroupIterator(groups);
			return row;
		}, store));
		// Workspaces use a different helper: the lambda gets only the workspace and looks up its
		// permission and group names from the store itself.
		read.setWorkspacePermissionsIterator(UserRQLUtil.getWorkspacePermissions(workspace -> {
			_UserGroupRQLWrapper.Read.WorkspacePermissions row = read.getWorkspacePermissions();
			row.setWorkspace((RQLWorkspaceElement) workspace);
			row.setPermission(UserRQLUtil.getWorkspacePermission(workspace, store));
			row.setUserGroupIterator(UserRQLUtil.getGroupNamesForWorkspace(workspace, store));
			return row;
		}, store));
		// Runs after every iterator is set; it writes the set iterators into the response's table
		// rows.
		read.fillRowData();
	}

	@Update
	public void update(_UserGroupRQLWrapper.Update update) throws ResourceException {
		// The current folder wrapper is passed as fallback for a message that names no parent.
		RQLHierarchyElement parent = update.getParent(UserRQLUtil.wrapUserElement((UserElement) userGroup.getParent()));
		// Anything other than a user folder rejects the update with IllegalArgumentException
		// before the group is changed.
		if (!(parent instanceof UserFolderRQLWrapper)) {
			throw new IllegalArgumentException("snh: a user group needs a user group folder as parent");
		}
		userGroup.setParent(((UserFolderRQLWrapper) parent).getIdentifiable());
		// The current name is the fallback; a NIL name or the unchanged name skips forceName, so
		// only a real change renames the group.
		Name name = update.getName((Name) userGroup.getNameData());
		if (!name.isNIL() && !name.equals(userGroup.getNameData())) {
			userGroup.forceName((NameData) name);
		}
		// The users iterator is null when the message has no users list; it goes to
		// grantChildHolders as is.
		UserRQLUtil.grantChildHolders(update.getUsersIteratorOrNull(), userGroup);
	}

	@Delete
	public void delete() {
		userGroup.kill();
	}

	@Override
	public boolean equals(Object other) {
		// Equal exactly when the wrapped groups are equal, matching hashCode below.
		return other instanceof UserGroupRQLWrapper && ((UserGroupRQLWrapper) other).userGroup.equals(userGroup);
	}

	@Override
	public int hashCode() {
		return userGroup.hashCode();
	}
}
