/*
 * Wraps one user as a REST resource addressed by its encoded domain ID below the user folder
 * manager. read fills the message with name, parent folder, level, icon, contact details, the
 * user's groups and seven permission tables and ends with fillRowData; its workspace table reads
 * through the store cast to ParentUserGroupsPermissionStoresOwner and adds detailed permission
 * types. update moves the user, renames it on a real change, writes contact details when the
 * message has them and hands the groups list to UserRQLUtil.grantParentHolders; delete kills the
 * user. Wrappers of equal users are equal and share a hash code.
 */
package com.calnolio.summa.database.model.user;

import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevelElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelNode;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.RQLAccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationElement;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.user._message._UserRQLWrapper;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserContactDetails;
import com.calnolio.user.database.model.UserElement;
import com.calnolio.user.shared.misc.UserKeys;
import com.calnolio.user.shared.permission.ParentUserGroupsPermissionStoresOwner;

import ln.base_data.i18n.AnyName;
import ln.base_data.text.EMailAddress;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

import org.jetbrains.annotations.NotNull;

/**
 * REST view of a user: its name, place in the user folders, contact details, groups and its permission
 * rows of accounting areas, organisation elements, consolidation areas, account hierarchies, data levels, valuation
 * levels and workspaces.
 */
public class UserRQLWrapper implements RQLUserElement<User>, Castable<User> {

	private final User user;

	public UserRQLWrapper(@NotNull User user) {
		this.user = user;
	}

	@Override
	public User getIdentifiable() {
		return user;
	}

	@NotNull
	@Override
	public User getCastedInstance() {
		return user;
	}

	@Override
	public URIPathSegment getPathSegment() {
		// The user's domain ID, encoded by the resource manager, is this resource's URI segment.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(user.getDomainID()));
	}

	@Override
	public Resource getParentResource() {
		// Users have the same resource parent as groups, the user folder manager; the folder the
		// user sits in is reported by read as its parent.
		return SummaRoot.current().getUserFolderRQLManager();
	}

	@Read
	public void read(_UserRQLWrapper.Read read) throws ResourceException {
		read.setName(Name.valueOf(user.getNameAsString()));
		read.setAnyName(AnyName.valueOf((NameData) RQLUtil.getName(user)));
		read.setParent(UserRQLUtil.wrapUserElement((UserElement) user.getParent()));
		read.setLevel(RQLUtil.calculateLevel(user, false));
		read.setIcon(RQLUtil.getSymbol(user));

		// Contact fields are copied one by one: plain strings through UserRQLUtil.stringToText,
		// the address through TextBlock.safeValueOf and the e-mail through EMailAddress.valueOf.
		UserContactDetails contact = user.getContactDetailsDelegate();
		_UserRQLWrapper.Read.ContactDetails details = read.getContactDetails();
		details.setTitle(UserRQLUtil.stringToText(contact.getTitle()));
		// Without a salutation the key stays unset; FEMALE maps to SalutationKey.FEMALE and any
		// other salutation to SalutationKey.MALE.
		if (contact.getSalutation() != null) {
			details.setSalutationKey(contact.getSalutation() == UserKeys.DPSectionParams.Salutation.FEMALE ? SalutationKey.FEMALE : SalutationKey.MALE);
		}
		details.setFirstName(UserRQLUtil.stringToText(contact.getFirstName()));
		details.setLastName(UserRQLUtil.stringToText(contact.getLastName()));
		details.setCompany(UserRQLUtil.stringToText(contact.getCompany()));
		details.setAddress(TextBlock.safeValueOf(contact.getAddress()));
		details.setPosition(UserRQLUtil.stringToText(contact.getPosition()));
		details.setDepartment(UserRQLUtil.stringToText(contact.getDepartment()));
		details.setPhone(UserRQLUtil.stringToText(contact.getPhone()));
		details.setEMail(EMailAddress.valueOf(contact.getEMail()));

		// The parent permission holders' keys are the user's groups. Unlike the group wrapper's
		// users list, which is collected up front, this stream wraps each key only as the iterator
		// is consumed.
		read.setUserGroupsIterator(user.getParentPermissionHolders().keySet().stream().map(UserGroupRQLWrapper::new).iterator());

		// Typed as the general PermissionStore; the six AllConsolidatablesPermissionsHelper tables
		// below take it as is.
		PermissionStore store = user.getPermissionStore();
		// Each helper supplies an element, its permission and an iterator of groups; the lambda
		// fills the read's row object for that table and returns it.
		read.setAccountingAreaPermissionsIterator(AllConsolidatablesPermissionsHelper.accountingAreas((area, permission, groups) -> {
			_UserRQLWrapper.Read.AccountingAreaPermissions row = read.getAccountingAreaPermissions();
			row.setAccountingAreaWorkspaceElement((RQLAccountingAreaElement) area);
			row.setPermission(permission);
			row.setUserGroupIterator(groups);
			return row;
		}, store));
		read.setOrganisationElementPermissionsIterator(AllConsolidatablesPermissionsHelper.consolidatableHierarchy((element, permission, groups) -> {
			_UserRQLWrapper.Read.OrganisationElementPermissions row = read.getOrganisationElementPermissions();
			row.setOrganisationWorkspaceElement((RQLOrganisationElement) element);
			row.setPermission(permission);
			row.setUserGroupIterator(groups);
			return row;
		}, store));
		read.setConsolidationAreaPermissionsIterator(AllConsolidatablesPermissionsHelper.consolidationAreas((area, permission, groups) -> {
			_UserRQLWrapper.Read.ConsolidationAreaPermissions row = read.getConsolidationAreaPermissions();
			row.setConsolidationAreaWorkspaceElement((RQLConsolidationAreaElement) area);
			row.setPermission(permission);
			row.setUserGroupIterator(groups);
			return row;
		}, store));
		read.setAccountHierarchyPermissionsIterator(AllConsolidatablesPermissionsHelper.accountHierarchies((model, permission, groups) -> {
			_UserRQLWrapper.Read.AccountHierarchyPermissions row = read.getAccountHierarchyPermissions();
			row.setAccountHierarchy((FinancialPositionModelRQLCapable) model);
			row.setPermission(permission);
			row.setUserGroupIterator(groups);
			return row;
		}, store));
		read.setDataLevelPermissionsIterator(AllConsolidatablesPermissionsHelper.dataLevels((level, permission, groups) -> {
			_UserRQLWrapper.Read.DataLevelPermissions row = read.getDataLevelPermissions();
			row.setDataLevelElement((RQLTimeLevelElement) level);
			row.setPermission(permission);
			row.setUserGroupIterator(groups);
			return row;
		}, store));
		read.setValuationLevelPermissionsIterator(AllConsolidatablesPermissionsHelper.valuationLevels((level, permission, groups) -> {
			_UserRQLWrapper.Read.ValuationLevelPermissions row = read.getValuationLevelPermissions();
			row.setValuationLevelWorkspaceElement((RQLValuationLevelNode) level);
			row.setPermission(permission);
			row.setUserGroupIterator(groups);
			return row;
		}, store));
		// The workspace table needs the owner view of the store; if the user's store does not
		// implement ParentUserGroupsPermissionStoresOwner, read fails here with ClassCastException
		// after the other six tables were set.
		ParentUserGroupsPermissionStoresOwner owner = (ParentUserGroupsPermissionStoresOwner) store;
		read.setWorkspacePermissionsIterator(UserRQLUtil.getWorkspacePermissions(workspace -> {
			_UserRQLWrapper.Read.WorkspacePermissions row = read.getWorkspacePermissions();
			row.setWorkspace((RQLWorkspaceElement) workspace);
			row.setPermission(UserRQLUtil.getWorkspacePermission(workspace, owner));
			// Only the user's workspace rows carry detailed permission types; the group wrapper
			// fills no such column.
			row.setDetailedPermissionsIterator(UserRQLUtil.getDetailedPermissionTypes(workspace, owner));
			row.setUserGroupIterator(UserRQLUtil.getGroupNamesForWorkspace(workspace, owner));
			return row;
		}, owner));
		// Called last, once every iterator is set, so all tables are written to the response.
		read.fillRowData();
	}

	@Update
	public void update(_UserRQLWrapper.Update update) throws ResourceException {
		// UserRQLUtil.setParentFolder decides which parent it accepts; the current folder is the
		// fallback when the message names none.
		UserRQLUtil.setParentFolder(update.getParent(UserRQLUtil.wrapUserElement((UserElement) user.getParent())), user);

		Name name = update.getName((Name) user.getNameData());
		// Same rule as for groups: a NIL or unchanged name is skipped, and a real change goes
		// through UserRQLUtil.setUserName rather than forceName.
		if (!name.isNIL() && !name.equals(user.getNameData())) {
			UserRQLUtil.setUserName(name, user);
		}

		// Contact details are optional as a whole; when present, each of the ten fields is read
		// with null as fallback and all go to setContactDetails in one call.
		_UserRQLWrapper.Update.ContactDetails details = update.getContactDetailsOrNull();
		if (details != null) {
			UserRQLUtil.setContactDetails(details.getTitle(null), details.getSalutationKey(null), details.getFirstName(null),
					details.getLastName(null), details.getCompany(null), details.getAddress(null), details.getPosition(null),
					details.getDepartment(null), details.getPhone(null), details.getEMail(null), user);
		}

		// The groups iterator is null when the message has no groups list; it goes to
		// grantParentHolders as is.
		UserRQLUtil.grantParentHolders(update.getUserGroupsIteratorOrNull(), user);
	}

	@Delete
	public void delete() {
		user.kill();
	}

	@Override
	public boolean equals(Object other) {
		// Equal exactly when the wrapped users are equal, matching hashCode below.
		return other instanceof UserRQLWrapper && ((UserRQLWrapper) other).user.equals(user);
	}

	@Override
	public int hashCode() {
		return user.hashCode();
	}
}
