package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;

import com.calnolio.lisa.locale.uilangueandformatting.ApplicationConfigUILanguageAndFormattingHolder;
import com.calnolio.user.shared.datamodel.role.RoleStore;

import java.io.Serializable;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.string.WrongCharacterException;

/**
 * Users, their passwords and login settings.
 */
@Servlet(4005)
public interface UserServlet extends PackagedResponseServlet {

	@Read @MethodKey(40104)
	PasswordSecurityConfiguration readPasswordSecurityConfiguration() throws ServerAccessException;

	@Update @MethodKey(40105)
	void updatePasswordSecurityConfiguration(PasswordSecurityConfiguration configuration) throws ServerAccessException;

	@Update @MethodKey(40106)
	void updateGenerateNewPasswordAndSendActivationMail(long userObjectID, int validDurationHours) throws ServerAccessException;

	@Update @MethodKey(40107)
	void updateTwoFactorAuthenticationSecret(String loginName) throws ServerAccessException;

	@Read @MethodKey(40108)
	SimpleTableReport readPermanentLockReport() throws ServerAccessException;

	@Read @MethodKey(40109)
	boolean readAllUserHaveEMailAddresses() throws ServerAccessException;

	@Update @MethodKey(40110)
	void updateLockCalnoLioCertifiedProfessional() throws ServerAccessException;

	@Read @MethodKey(40111)
	boolean readIsExternalAuthenticationUser(long userObjectID) throws ServerAccessException;

	@Create @MethodKey(40112)
	long createNewUserGroup(NameData name, long parentObjectID) throws ServerAccessException;

	/** Creates a user below the user folder with the given object id; returns the new user's id. */
	@Create @MethodKey(40113)
	long createUser(UserCreationInfo info, long parentObjectID) throws ServerAccessException;

	/**
	 * Writes a user group: its name, the groups it belongs to and the members it has (each with the intervals of the
	 * membership) and its permissions.
	 */
	/**
	 * Sets a new password of the user. Changing one's own password needs the current one; an
	 * administrator setting another user's password passes null. Both passwords as
	 * {@link com.calnolio.lisa.security.PasswordCoder} encodes them, the current one with the stored
	 * salt ({@link SessionServlet#readSalt}).
	 */
	@Update @MethodKey(40172)
	void updatePassword(long userObjectID, @org.jetbrains.annotations.Nullable String encodedCurrentPassword, String encodedNewPassword)
			throws ServerAccessException;

	@Update @MethodKey(40114)
	void updateUserGroup(long userGroupObjectID, java.util.Map<Long, java.util.List<ln.base_data.time.interval.UTC_Interval>> parentIntervalsByObject,
			java.util.Map<Long, java.util.List<ln.base_data.time.interval.UTC_Interval>> childIntervalsByObject, NameData name,
			com.calnolio.permission.PermissionStore permissionStore) throws ServerAccessException;

	/**
	 * The permission store the user would have with the given own permissions and group memberships (nothing is
	 * written).
	 */
	@Read @MethodKey(40115)
	com.calnolio.permission.PermissionStore readTemporaryUpdatedPermissionStore(long userObjectID,
			java.util.Map<String, java.util.Set<ln.base_data.permission.Permission>> categoryToPermissions,
			java.util.Map<Long, java.util.List<ln.base_data.time.interval.UTC_Interval>> parentIntervalsByObject, boolean hasAllPermissions)
			throws ServerAccessException;

	/**
	 * Stores the session's own user's interface language and formats, under the keys the user keeps them by
	 * (e.g. "UINegativeNumberFormatChooserKey"); keys not given keep their values.
	 */
	@Update @MethodKey(40179)
	void updateUILanguageAndFormatting(java.util.Map<String, Object> languageAndFormatting) throws ServerAccessException;

	/** What a new user is created with. */
	final class UserCreationInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Name userName;
		private final String encodedPassword;
		private final ApplicationConfigUILanguageAndFormattingHolder uiLanguageAndFormatting;
		private final RoleStore userRoleStore;

		private UserCreationInfo(Builder builder) {
			this.userName = builder.userName;
			this.encodedPassword = builder.encodedPassword;
			this.uiLanguageAndFormatting = builder.uiLanguageAndFormatting;
			this.userRoleStore = builder.userRoleStore;
		}

		public Name getUserName() {
			return userName;
		}

		/** The password as {@link com.calnolio.lisa.security.PasswordCoder} encodes it. */
		public String getEncodedPassword() {
			return encodedPassword;
		}

		public ApplicationConfigUILanguageAndFormattingHolder getUiLanguageAndFormatting() {
			return uiLanguageAndFormatting;
		}

		public RoleStore getUserRoleStore() {
			return userRoleStore;
		}

		public static final class Builder {

			private Name userName;
			private String encodedPassword;
			private ApplicationConfigUILanguageAndFormattingHolder uiLanguageAndFormatting;
			private RoleStore userRoleStore;

			/**
			 * @throws WrongCharacterException when the name is empty or holds a control character
			 */
			public Builder setUserName(Name userName) throws WrongCharacterException {
				String text = userName == null ? "" : userName.stringValue();
				if (text.isBlank()) {
					throw new WrongCharacterException(UIText.DE("Der Benutzername darf nicht leer sein."));
				}
				if (text.chars().anyMatch(Character::isISOControl)) {
					throw new WrongCharacterException(UIText.DE("Der Benutzername enthält ein Steuerzeichen."));
				}
				this.userName = userName;
				return this;
			}

			public Builder setPassword(String encodedPassword) {
				this.encodedPassword = encodedPassword;
				return this;
			}

			public Builder setUiLanguageAndFormattingContainer(ApplicationConfigUILanguageAndFormattingHolder holder) {
				this.uiLanguageAndFormatting = holder;
				return this;
			}

			public Builder setUserRoleStore(RoleStore userRoleStore) {
				this.userRoleStore = userRoleStore;
				return this;
			}

			/**
			 * @throws IllegalStateException without a user name
			 */
			public UserCreationInfo build() {
				if (userName == null) {
					throw new IllegalStateException("no user name set");
				}
				return new UserCreationInfo(this);
			}
		}
	}
}
