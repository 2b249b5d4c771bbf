package com.calnolio.user.shared.misc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.calnolio.permission.GrantablePermissionStore;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserPermissionStore;

import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The user of a session as the session keeps it: identity, names, permissions and the user's
 * language and formatting settings. The anonymous user id names the user in logs and accesses
 * without telling who it is.
 */
public class SessionUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long objectID;
	private final String loginName;
	private final String firstName;
	private final String lastName;
	private final String anonymousUser;
	private final UserPermissionStore permissionStore;
	private final Map<String, Object> uiLanguageAndFormatting = new HashMap<>();
	private final GrantablePermissionStore grantablePermissionStore;

	public SessionUser(long objectID, @NotNull String loginName, @NotNull String firstName, @NotNull String lastName,
			@NotNull String anonymousUser, @NotNull UserPermissionStore permissionStore,
			@NotNull Map<String, Object> uiLanguageAndFormatting, @Nullable GrantablePermissionStore grantablePermissionStore) {
		this.objectID = objectID;
		this.loginName = loginName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.anonymousUser = anonymousUser;
		this.permissionStore = permissionStore;
		this.uiLanguageAndFormatting.putAll(uiLanguageAndFormatting);
		this.grantablePermissionStore = grantablePermissionStore;
	}

	public long getObjectID() {
		return objectID;
	}

	/** The login name. */
	public String getName() {
		return loginName;
	}

	public String getLoginName() {
		return loginName;
	}

	/** First and last name; the login name where both are empty. */
	public Name getUserName() {
		String fullName = (firstName + " " + lastName).trim();
		return Name.safeValueOf(fullName.isEmpty() ? loginName : fullName);
	}

	public String getAnonymousUser() {
		return anonymousUser;
	}

	public UserPermissionStore getPermissionStore() {
		return permissionStore;
	}

	/** The permissions the user, as an administrator, may grant to others; null for none. */
	@Nullable
	public GrantablePermissionStore getGrantablePermissionStore() {
		return grantablePermissionStore;
	}

	public DatabaseAccessRole getDatabaseAccessRole() {
		return permissionStore.getDatabaseAccessRole();
	}

	public UserAdministrationRole getUserAdministrationRole() {
		return permissionStore.getUserAdministrationRole();
	}

	public Map<String, Object> getUILanguageAndFormatting() {
		return new HashMap<>(uiLanguageAndFormatting);
	}

	/** Takes over the given language and formatting settings. */
	public void updateLocaleBy(Map<String, Object> languageAndFormatting) {
		uiLanguageAndFormatting.putAll(languageAndFormatting);
	}

	public UserTreeDataNode createTreeDataNode() {
		return new UserTreeDataNode(objectID, Name.safeValueOf(loginName), "com.calnolio.user.database.model.User",
			URIPath.NIL, loginName, firstName, lastName);
	}

	@Override
	public String toString() {
		return loginName;
	}
}
