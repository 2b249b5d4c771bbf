/*
 * Answers the client's user-administration calls on the current UserModel: reading and changing
 * the password policy, changing passwords, reporting failed and blocked logins, creating users and
 * groups, rewriting a group's memberships and permissions, and previewing a user's permissions.
 * Rights are checked per method, mostly through checkObserve or checkEdit on the current
 * SecurityManager, while the policy and self-service methods test their own conditions. Encoded
 * passwords pass through decode, to check a current password, or credential, to store a new one;
 * both map a rejected encoding to the same message. Objects named by ID are resolved with
 * ServletObjects.find, and each refused feature throws ServerAccessException at once.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.security.PasswordCoder;
import com.calnolio.lisa.security.PasswordCredential;
import com.calnolio.lisa.security.PasswordHash;
import com.calnolio.permission.PermissionStore;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.changeevent.util.converter.SarahActionIDConverter;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.user.database.model.AbstractUserFolder;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserAuthenticationDelegate;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

/**
 * Users and user groups of the model's user model. Passwords reach this servlet as
 * {@link PasswordCoder} encodings ("salt$hash"), which are kept as the user's credential (login
 * hashes the typed password with the same salt). The password policy is kept in the user model;
 * password mails and second factors are not handled by this server (it has no mail or sign-in
 * service) and are refused.
 */
public class UserServletImpl extends AbstractIMDBServlet implements UserServlet {

	/**
	 * Shared refusal message, thrown by updatePasswordSecurityConfiguration for a mail policy and
	 * by the new-password-mail and second-factor methods.
	 */
	private static final Data NO_PASSWORD_HANDLING = UIText.DE(
			"Kennwort-E-Mails und zweite Faktoren werden von diesem Server nicht verwaltet.");

	/**
	 * Thrown by decode and credential when the coder rejects the text with
	 * IllegalArgumentException, so a malformed password reaches the client as a
	 * ServerAccessException rather than an unchecked error.
	 */
	private static final Data NOT_ENCODED = UIText.DE("Das Kennwort ist nicht verschlüsselt übertragen worden.");

	/** The policy every user's password changes follow; this server sends no mail. */
	@Override
	public PasswordSecurityConfiguration readPasswordSecurityConfiguration() throws ServerAccessException {
		PasswordSecurityConfiguration configuration = UserModel.current().getPasswordSecurityConfiguration();
		// The SMTP flag is always reported as false, which matches the refusal of login-data mails
		// in updatePasswordSecurityConfiguration.
		configuration.setSmtpServerConfigurated(false);
		return configuration;
	}

	/**
	 * Stores a new policy, but only with the canEditPasswordSecurity right, and refuses a policy
	 * that would send login data by mail before anything is stored.
	 */
	@Override
	public void updatePasswordSecurityConfiguration(PasswordSecurityConfiguration configuration) throws ServerAccessException {
		if (!SecurityManager.current().canEditPasswordSecurity()) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, die Kennwortrichtlinie zu ändern."));
		}
		if (configuration.isSendLoginDataAsEMail()) {
			throw new ServerAccessException(NO_PASSWORD_HANDLING);
		}
		// The previous policy must be read before the set below replaces it, otherwise the
		// comparison would have nothing old to compare with.
		PasswordSecurityConfiguration before = UserModel.current().getPasswordSecurityConfiguration();
		// Only minimum size, character categories, number of categories to use and the name-parts
		// rule count; for example raising the minimum size from 8 to 10 makes this true, while
		// changing only the reuse rule or the number of old passwords kept leaves it false.
		boolean passwordTypeChanged = before.getMinimumSize() != configuration.getMinimumSize()
				|| !before.getCharacterCategories().equals(configuration.getCharacterCategories())
				|| before.getNumberOfCharacterCategoriesToUse() != configuration.getNumberOfCharacterCategoriesToUse()
				|| before.isNamePartsNotAllowed() != configuration.isNamePartsNotAllowed();
		UserModel.current().setPasswordSecurityConfiguration(configuration);
		// as the policy dialog asks before: the passwords of all users expire with a change of what a password must be
		for (Iterator<User> users = UserModel.current().getUserIterator(); passwordTypeChanged && users.hasNext();) {
			// The flag is tested in the loop condition, so with no change no user is touched; when
			// it is true every user is marked, since nothing here skips external-authentication
			// users.
			users.next().getAuthenticationDelegate().setPasswordExpired(true);
		}
	}

	/**
	 * Always refused; both parameters are ignored.
	 */
	@Override
	public void updateGenerateNewPasswordAndSendActivationMail(long userObjectID, int validDurationHours) throws ServerAccessException {
		throw new ServerAccessException(NO_PASSWORD_HANDLING);
	}

	/**
	 * Always refused; the login name is ignored.
	 */
	@Override
	public void updateTwoFactorAuthenticationSecret(String loginName) throws ServerAccessException {
		throw new ServerAccessException(NO_PASSWORD_HANDLING);
	}

	/**
	 * One's own password needs the current one, encoded with the stored salt (SessionServlet.readSalt);
	 * another user's password needs the right to edit the user administration. Where the policy allows no reuse, the
	 * new password (encoded with the user's stored salt to be compared) must be none of the last ones the policy keeps.
	 */
	@Override
	public void updatePassword(long userObjectID, String encodedCurrentPassword, String encodedNewPassword) throws ServerAccessException {
		User user = ServletObjects.find(userObjectID, User.class);
		// External-authentication users are refused before any check of rights or passwords, so
		// neither they nor an administrator can set a database password for them here.
		if (user.getAuthenticationDelegate().isExternalAuthenticationUser()) {
			throw new ServerAccessException(UIText.DE("Der Benutzer meldet sich nicht mit einem Kennwort der Datenbank an."));
		}
		// Only a change of one's own password needs the current password, and in that case it
		// takes the place of the edit right.
		if (userObjectID == getSession().getSessionUser().getObjectID()) {
			PasswordCredential stored = user.getAuthenticationDelegate().getPasswordCredential();
			// The null test comes first so decode never receives null; a missing current password
			// or a user without a stored credential fails like a wrong one, while a malformed
			// encoding fails earlier with NOT_ENCODED.
			if (encodedCurrentPassword == null || stored == null || !stored.matches(decode(encodedCurrentPassword))) {
				throw new ServerAccessException(UIText.DE("Das bisherige Kennwort ist falsch."));
			}
		} else {
			checkEdit();
		}
		// The new password is parsed only after the authorization steps, so an unauthorized caller
		// gets the authorization error even with a malformed password.
		PasswordCredential credential = credential(encodedNewPassword);
		UserAuthenticationDelegate authentication = user.getAuthenticationDelegate();
		PasswordSecurityConfiguration policy = UserModel.current().getPasswordSecurityConfiguration();
		// The copy lets the list be extended and cut without touching the delegate's own list; the
		// current credential goes in front, so the list runs newest first.
		List<PasswordCredential> used = new ArrayList<>(authentication.getPreviousCredentials());
		used.add(0, authentication.getPasswordCredential());
		// Cut to the number of old passwords the policy keeps; for example with 3 kept, current C
		// and previous [P1, P2, P3], used becomes [C, P1, P2], and with 0 kept it is empty, so no
		// reuse can match.
		used = used.subList(0, Math.min(used.size(), policy.getNumberOfOldPasswordsToSave()));
		// Reuse is found by PasswordCredential equality; the history below is trimmed and stored
		// whether or not reuse is forbidden.
		if (policy.isPasswordReuseNotAllowed() && used.contains(credential)) {
			throw new ServerAccessException(UIText.textDE("Das Kennwort ist eines der letzten %1 verwendeten und darf nicht wiederverwendet werden.")
				.param("%1", policy.getNumberOfOldPasswordsToSave()).build());
		}
		// Switches the user to database-password login with the new credential, after the reuse
		// check so that a refused password leaves the stored credential untouched.
		authentication.setUseExternalAuthentication(false, credential);
		// One fewer than the policy's count is kept, because the new credential becomes the front
		// entry at the next change; with 3 kept, used [C, P1, P2] is stored as [C, P1], and the
		// next change builds [N, C, P1]. Math.max keeps the end index at 0 when the policy keeps
		// no old passwords.
		authentication.setPreviousCredentials(used.subList(0, Math.max(0, Math.min(used.size(), policy.getNumberOfOldPasswordsToSave() - 1))));
	}

	/**
	 * Parses an encoded current password into a PasswordHash that the stored credential can match.
	 */
	@NotNull
	private static PasswordHash decode(String encodedPassword) throws ServerAccessException {
		try {
			return PasswordCoder.decode(encodedPassword);
		} catch (IllegalArgumentException e) {
			throw new ServerAccessException(NOT_ENCODED);
		}
	}

	/**
	 * Parses an encoded new password into the credential that is stored and compared with the
	 * history.
	 */
	@NotNull
	private static PasswordCredential credential(String encodedPassword) throws ServerAccessException {
		try {
			return PasswordCredential.fromEncoded(encodedPassword);
		} catch (IllegalArgumentException e) {
			throw new ServerAccessException(NOT_ENCODED);
		}
	}

	/** The users whose logins failed since their last login, and the users blocked (not activated). */
	@Override
	public SimpleTableReport readPermanentLockReport() throws ServerAccessException {
		checkObserve();
		// The failures are read once as a map keyed by user object ID and looked up per user
		// below.
		Map<Long, UserModel.LoginFailures> failures = UserModel.current().getLoginFailures();
		SimpleTableReport report = new SimpleTableReport();
		report.addLeftColumn(UIText.DE("Benutzer"));
		report.addLeftColumn(UIText.DE("Gesperrt"));
		report.addRightColumn(UIText.DE("Fehlgeschlagene Anmeldungen"));
		report.addLeftColumn(UIText.DE("Letzte fehlgeschlagene Anmeldung"));
		for (Iterator<User> users = UserModel.current().getUserIterator(); users.hasNext();) {
			User user = users.next();
			UserModel.LoginFailures userFailures = failures.get(user.getObjectID());
			// Only users that are activated and have no failures are skipped; a deactivated user
			// without failures still gets a row, with count 0 and DateTime.NIL as its last
			// failure.
			if (userFailures == null && user.isActivated()) {
				continue;
			}
			// Values are added in the order of the four columns declared above; changing one order
			// without the other misaligns the report.
			SimpleTableReport.Row row = report.addRow();
			row.addValue(user.getNameData());
			row.addValue(user.isActivated() ? UIText.DE("nein") : UIText.DE("ja"));
			row.addValue(userFailures == null ? 0 : userFailures.getCount());
			row.addValue(userFailures == null ? DateTime.NIL : userFailures.getLast().toLocalDateTime());
		}
		return report;
	}

	/** Whether every activated user has an e-mail address. */
	@Override
	public boolean readAllUserHaveEMailAddresses() throws ServerAccessException {
		checkObserve();
		for (Iterator<User> users = UserModel.current().getUserIterator(); users.hasNext();) {
			User user = users.next();
			String eMail = user.getContactDetailsDelegate().getEMail();
			// Deactivated users never make the result false; a blank address counts as missing
			// like null, and with no users at all the result is true.
			if (user.isActivated() && (eMail == null || eMail.isBlank())) {
				return false;
			}
		}
		return true;
	}

	/** A licence function: this server grants no certified professional status. */
	@Override
	public void updateLockCalnoLioCertifiedProfessional() throws ServerAccessException {
		// Always refused, whatever the caller's rights.
		throw new ServerAccessException(UIText.DE("Diese Funktion ist nicht lizenziert."));
	}

	/** Whether the user logs in by external authentication; a user may ask this of himself. */
	@Override
	public boolean readIsExternalAuthenticationUser(long userObjectID) throws ServerAccessException {
		// Asking about oneself needs no right; asking about any other user needs checkObserve.
		if (userObjectID != getSession().getSessionUser().getObjectID()) {
			checkObserve();
		}
		return ServletObjects.find(userObjectID, User.class).getAuthenticationDelegate().isExternalAuthenticationUser();
	}

	/** A new group (it enters the user model itself), below the user folder if the parent is one. */
	@Override
	public long createNewUserGroup(NameData name, long parentObjectID) throws ServerAccessException {
		checkEdit();
		UserGroup group = new UserGroup(name);
		// An unknown ID gives null through orElse, and null or any non-Folder parent leaves the
		// group without a parent and raises no error; any Folder is accepted here, whereas
		// createUser demands an AbstractUserFolder.
		Identifiable parent = IdentifiableManager.current().getIdentifiableOptional(parentObjectID).orElse(null);
		if (parent instanceof Folder) {
			group.setParent((Folder) parent);
		}
		return group.getObjectID();
	}

	/** A new user with the encoded password, roles and language, below the user folder if the parent is one. */
	@Override
	public long createUser(UserCreationInfo info, long parentObjectID) throws ServerAccessException {
		checkEdit();
		// The password is parsed before the name check and before the User is built, so a
		// malformed password creates nothing.
		PasswordCredential credential = credential(info.getEncodedPassword());
		// The name check scans every user and ignores case, so "Admin" clashes with an existing
		// "admin".
		for (Iterator<User> users = UserModel.current().getUserIterator(); users.hasNext(); ) {
			if (users.next().getNameAsString().equalsIgnoreCase(info.getUserName().stringValue())) {
				throw new ServerAccessException(UIText.DE("Es gibt bereits einen Benutzer mit diesem Anmeldenamen."));
			}
		}
		User user = new User(info.getUserName());
		user.getAuthenticationDelegate().setUseExternalAuthentication(false, credential);
		if (info.getUserRoleStore() != null) {
			// The own store is taken before the roles change so that recordPermissionChange
			// receives the state before them.
			UserPermissionStore before = user.getOwnPermissionStore();
			user.setUserAdministrationRole(info.getUserRoleStore().getUserAdministrationRole());
			user.setDatabaseAccessRole(info.getUserRoleStore().getDatabaseAccessRole());
			UserModel.current().recordPermissionChange(user, before);
		}
		if (info.getUiLanguageAndFormatting() != null) {
			// Of the submitted language and formatting, only the UI language tag is stored, under
			// User.UI_LANGUAGE_KEY.
			user.updateUILanguageAndFormatting(Map.of(User.UI_LANGUAGE_KEY, info.getUiLanguageAndFormatting().getUILocale().getUILanguageTag()));
		}
		Identifiable parent = IdentifiableManager.current().getIdentifiableOptional(parentObjectID).orElse(null);
		// Only an AbstractUserFolder is used as parent; any other object or an unknown ID leaves
		// the user without one.
		if (parent instanceof AbstractUserFolder) {
			user.setParent((Folder) parent);
		}
		return user.getObjectID();
	}

	/** Any user may set his own language and formats; his session takes them over too. */
	@Override
	public void updateUILanguageAndFormatting(Map<String, Object> languageAndFormatting) throws ServerAccessException {
		// No right is checked because the target is always the session's own user; the stored user
		// is updated first, then the session's locale.
		ServletObjects.find(getSession().getSessionUser().getObjectID(), User.class).updateUILanguageAndFormatting(languageAndFormatting);
		getSession().getSessionUser().updateLocaleBy(languageAndFormatting);
	}

	/**
	 * Rewrites a group with the edit right: its membership in every parent group, its children,
	 * its name and its own permissions, then records the permission change and a change event.
	 */
	@Override
	public void updateUserGroup(long userGroupObjectID, Map<Long, List<UTC_Interval>> parentIntervalsByObject,
			Map<Long, List<UTC_Interval>> childIntervalsByObject, NameData name, PermissionStore permissionStore)
			throws ServerAccessException {
		checkEdit();
		UserGroup group = ServletObjects.find(userGroupObjectID, UserGroup.class);
		// Taken before any edit so recordPermissionChange can receive the state before this
		// update.
		UserPermissionStore before = group.getOwnPermissionStore();
		Map<PermissionHolder, List<UTC_Interval>> children = new HashMap<>();
		for (Map.Entry<Long, List<UTC_Interval>> entry : childIntervalsByObject.entrySet()) {
			children.put(ServletObjects.find(entry.getKey(), PermissionHolder.class), entry.getValue());
		}
		Map<UserGroup, List<UTC_Interval>> parents = new HashMap<>();
		for (Map.Entry<Long, List<UTC_Interval>> entry : parentIntervalsByObject.entrySet()) {
			parents.put(ServletObjects.find(entry.getKey(), UserGroup.class), entry.getValue());
		}
		// Every group in the model is visited, not only the listed parents, so the group is
		// removed from any parent missing from parentIntervalsByObject or listed with an empty
		// interval list.
		for (UserGroup parent : UserModel.current().getUserGroups()) {
			Map<PermissionHolder, List<UTC_Interval>> members = parent.getChildPermissionHolders();
			List<UTC_Interval> intervals = parents.get(parent);
			// Example: if parent P holds the group with [I1] and the request gives [I1], put
			// returns [I1], which is equal, so nothing is written; [I2] or a removal of an
			// existing member counts as changed, and removing a non-member does not.
			boolean changed = intervals == null || intervals.isEmpty() ? members.remove(group) != null
					: !intervals.equals(members.put(group, intervals));
			if (changed) {
				parent.setChildPermissionHolders(members);
			}
		}
		// Children are replaced wholesale, so any former child missing from childIntervalsByObject
		// is dropped.
		group.setChildPermissionHolders(children);
		// Computed before forceName, since afterwards the names would always be equal; null means
		// the change event carries no rename.
		NameParameter renamed = name.equals(group.getNameData()) ? null : new NameParameter(name);
		group.forceName(name);
		// Own permissions are cleared and rebuilt from the store's local permissions, so the
		// result equals the submitted set instead of merging with it.
		for (Permission permission : group.getOwnPermissions()) {
			group.removePermission(permission);
		}
		for (Iterator<Permission> permissions = permissionStore.getLocalPermissionsIterator(); permissions.hasNext();) {
			group.addPermission(permissions.next());
		}
		group.setHasAllPermissions(permissionStore.hasAllPermissions());
		UserModel.current().recordPermissionChange(group, before);
		ChangeEventService.get().create(group, SarahActionIDConverter.CHANGED, renamed);
	}

	/**
	 * The user's permissions as they would be with the given own permissions and the groups it would belong to now, as
	 * the user's panel goes on editing them (its roles stay those of the user).
	 */
	@Override
	public PermissionStore readTemporaryUpdatedPermissionStore(long userObjectID, Map<String, Set<Permission>> categoryToPermissions,
			Map<Long, List<UTC_Interval>> parentIntervalsByObject, boolean hasAllPermissions) throws ServerAccessException {
		checkObserve();
		User user = ServletObjects.find(userObjectID, User.class);
		List<UserGroupPermissionStore> groupStores = new ArrayList<>();
		UTC now = UTC.now();
		for (Map.Entry<Long, List<UTC_Interval>> entry : parentIntervalsByObject.entrySet()) {
			// Only groups with an interval containing the current instant contribute; for example
			// a group whose only interval begins tomorrow, or one with an empty list, is left out.
			if (entry.getValue().stream().anyMatch(interval -> interval.contains(now))) {
				groupStores.add(ServletObjects.find(entry.getKey(), UserGroup.class).getPermissionStore());
			}
		}
		// All category sets are flattened into one list, while both roles are taken from the
		// stored user rather than from the request.
		return new UserPermissionStore(categoryToPermissions.values().stream().flatMap(Collection::stream).toList(), hasAllPermissions,
			user.getDatabaseAccessRole(), user.getUserAdministrationRole(), groupStores);
	}

	/**
	 * Reading right, needed by the lock report, the e-mail check, the permission preview and the
	 * external-authentication query about other users.
	 */
	private static void checkObserve() throws ServerAccessException {
		if (!SecurityManager.current().canObserveUserAndUserGroupsWorkspace()) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, die Benutzerverwaltung zu sehen."));
		}
	}

	/**
	 * Editing right, needed to create users and groups, to update a group and to change another
	 * user's password.
	 */
	private static void checkEdit() throws ServerAccessException {
		if (!SecurityManager.current().canEditUserAndUserGroupsWorkspace()) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, die Benutzerverwaltung zu ändern."));
		}
	}
}
