/*
 * Builds the platform's backup and restore sequences and keeps them in a map by name, which is
 * also the XML file name of each part in the backup. Most parts extend PartXMLSequence, which
 * stamps the file with VERSION_ID and refuses any other version on restore; the workspace part
 * writes the workspace manager's own format instead. Parts can depend on one another during a
 * restore: UserMetaData puts the restored groups into the restore context under GROUPS_BY_OID, and
 * UserModel reads them from there to resolve group members. The trees part fills content into
 * trees that the workspace part has already brought back. writeHolder, writeStore, readHolder and
 * readStore give users, groups, grantable stores and recorded permission changes one shared layout
 * for roles and permissions.
 */
package com.calnolio.sarah.database.model.xml;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.locale.FontSize;
import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILanguageTag;
import com.calnolio.lisa.locale.UINegativeNumberFormatWrapper;
import com.calnolio.lisa.security.PasswordCredential;
import com.calnolio.permission.GrantablePermissionStore;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.OperationProtocol;
import com.calnolio.sarah.database.model.delayedexecution.DefaultParameterConfiguration;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionConfiguration;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionConfigurationService;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionManager;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionTask;
import com.calnolio.sarah.database.model.delayedexecution.ParameterConfiguration;
import com.calnolio.sarah.shared.SarahKeys.Constants.ScheduledTaskState;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.database.model.time.PersistentDeviantYearConfig;
import com.calnolio.sarah.database.model.time.PersistentPeriodModel;
import com.calnolio.sarah.database.model.tree.DefaultTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.model.workspace.WorkspaceFolderRoot;
import com.calnolio.sarah.database.model.workspace.WorkspaceManager;
import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.user.database.model.AbstractPermissionHolder;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserContactDetails;
import com.calnolio.user.database.model.UserElement;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;
import com.calnolio.user.shared.datamodel.PeriodicityType;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.UserKeys;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.UTC;
import ln.base_encode.DecodingException;
import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The sequences of the parts of the model the platform provides; each writes its part as one XML
 * file of the backup and reads it back on restore (the key is also the file name).
 */
public final class SarahXMLSequences {

	/**
	 * This is the only version written and the only one accepted on restore. Any other value in a
	 * part file, for example "1.1", makes that part fail with an IOException, so changing this
	 * constant makes existing backups unreadable.
	 */
	static final String VERSION_ID = "1.0";

	/** The user groups by their object ID in the backup, for the user model read after them. */
	private static final Object GROUPS_BY_OID = new Object();

	/**
	 * The class holds only static members and nested sequences, so it is never instantiated.
	 */
	private SarahXMLSequences() {
	}

	/** The platform's sequences by their keys. */
	@NotNull
	static Map<String, DefaultXMLSequence> create() {
		// The LinkedHashMap keeps the order of the list below. A put with a name already present
		// would replace that sequence but keep its first position.
		Map<String, DefaultXMLSequence> sequences = new LinkedHashMap<>();
		// Callers look the map up by key, as getXMLSequence does, so the order in which parts are
		// restored comes from the caller's key list, not from this list.
		for (DefaultXMLSequence sequence : List.of(new ObjectBaseManagerXMLSequence(), new PeriodModelXMLSequence(),
				new UserMetaDataXMLSequence(), new UserModelXMLSequence(), new WorkspaceManagerXMLSequence(),
				new TreesXMLSequence<>("Trees", DefaultTree.class, "Tree", DefaultTree::getLNXMLElement, DefaultTree::new, null),
				new TreesXMLSequence<>("MultiDimensionalTrees", MultidimensionalTree.class, "MultidimensionalTree", (tree, tagName) -> {
					// Builds the tree's own element and then appends the inner trees to it, so a
					// single element carries both. MultidimensionalTree::readInnerTrees is the
					// matching reader for trees that already exist.
					LNElement element = tree.getLNXMLElement(tagName);
					tree.writeInnerTrees(element);
					return element;
				}, MultidimensionalTree::new, MultidimensionalTree::readInnerTrees),
				new OperationProtocolXMLSequence(), new EmptyPartXMLSequence("TextTemplateManager"),
				new EmptyPartXMLSequence("TaskProjectModel"), new EmptyPartXMLSequence("LicensableNodeManager"),
				new EmptyPartXMLSequence("ChangeHistoryManager"), new DelayedTransactionXMLSequence())) {
			// The key is getName(), the same string each sequence uses as its file name in the
			// backup.
			sequences.put(sequence.getName(), sequence);
		}
		// The map is returned mutable. AbstractDatabaseManagementService keeps it as
		// platformSequences and reads it only with get.
		return sequences;
	}

	/** A sequence that writes its part with a version and checks the version on restore. */
	private abstract static class PartXMLSequence extends DefaultXMLSequence {

		/**
		 * The name serves as both the map key and the XML file name read and written below.
		 */
		PartXMLSequence(@NotNull String name) {
			super(name);
		}

		/**
		 * This method is final, so every subclass gets the same version check; subclasses supply
		 * only read and write.
		 */
		@Override
		protected final boolean doExecuteRestore(RestoreContext context, RestoreFile file) throws IOException {
			// try-with-resources closes the reader even when the version check or read throws.
			try (XMLFileReader reader = file.getXMLFileReader(getName())) {
				reader.load();
				// VERSION_ID.equals(null) is false, so a file that has no version at all is
				// refused as well.
				if (!VERSION_ID.equals(reader.getVersionID())) {
					throw new IOException("unsupported version " + reader.getVersionID() + " of " + getName());
				}
				// The content is read only after the version has been accepted.
				read(context, reader.getRootElement());
			}
			// Reports the part as done after one pass, so a caller that repeats a step until it is
			// done runs it only once.
			return true;
		}

		@Override
		protected final boolean doExecuteBackup(BackupContext context, BackupFile file) throws IOException {
			// The writer is closed in the finally block, so a write that throws still releases it.
			XMLFileWriter writer = file.getXMLFileWriter(getName());
			try {
				// The version is set before any content is added to the root element.
				writer.setVersionID(VERSION_ID);
				write(writer.getRootElement());
			} finally {
				writer.close();
			}
			// One pass writes the whole part.
			return true;
		}

		/**
		 * The subclass adds its content as children and attributes of the root element the writer
		 * provides.
		 */
		protected abstract void write(@NotNull LNElement root) throws IOException;

		/**
		 * The root element passed here has already passed the version check. The context lets
		 * parts hand objects to parts that are restored later.
		 */
		protected abstract void read(@NotNull RestoreContext context, @NotNull LNElement root) throws IOException;
	}

	/** The object IDs: new objects of the restored model get IDs above those of the backup. */
	static final class ObjectBaseManagerXMLSequence extends PartXMLSequence {

		ObjectBaseManagerXMLSequence() {
			// The object ID counter is held as a single attribute on the root element.
			super("ObjectBaseManager");
		}

		@Override
		protected void write(@NotNull LNElement root) {
			// Writes the identifiable manager's last handed-out object ID.
			root.setAttribute("lastObjectID", XMLUtil.toString(IdentifiableManager.current().getLastObjectID()));
		}

		@Override
		protected void read(@NotNull RestoreContext context, @NotNull LNElement root) {
			// Passes the backup's last object ID to the current IdentifiableManager. It is the
			// counterpart of the attribute written above.
			IdentifiableManager.current().raiseLastObjectID(XMLUtil.getLong(root, "lastObjectID"));
		}
	}

	/** The deviant fiscal years. */
	static final class PeriodModelXMLSequence extends PartXMLSequence {

		PeriodModelXMLSequence() {
			// Each deviant fiscal year is written as a DeviantYear element with a name and the
			// first month of its calendar year.
			super("PeriodModel");
		}

		@Override
		protected void write(@NotNull LNElement root) {
			// The config's name and first month are the only two values kept.
			for (PersistentDeviantYearConfig config : ModelRoot.current().getPeriodModel().getDeviantYearConfigs()) {
				root.addChild(new LNElement("DeviantYear").setAttribute("name", config.getNameAsString())
					.setAttribute("firstMonth", XMLUtil.toString(config.getFirstMonthOfCalendarYear())));
			}
		}

		@Override
		protected void read(@NotNull RestoreContext context, @NotNull LNElement root) {
			PersistentPeriodModel model = ModelRoot.current().getPeriodModel();
			// Entries are matched by first month, not by name.
			for (LNElement element : root.getChildren("DeviantYear")) {
				int firstMonth = XMLUtil.getInteger(element, "firstMonth");
				// The check runs against the configs present at that moment. If the model already
				// has a year starting in month 4, a backup entry for month 4 is skipped, whatever
				// its name.
				boolean present = model.getDeviantYearConfigs().stream()
					.anyMatch(config -> config.getFirstMonthOfCalendarYear() == firstMonth);
				if (!present) {
					// The year is added only when no config with the same first month exists.
					model.addDeviantYear(Name.valueOf(XMLUtil.getString(element, "name")), firstMonth);
				}
			}
		}
	}

	/** The user groups with their roles and permissions; their members follow with the users. */
	static final class UserMetaDataXMLSequence extends PartXMLSequence {

		UserMetaDataXMLSequence() {
			// Holds the groups with their own roles and permissions. Membership is written later,
			// in UserModel.
			super("UserMetaData");
		}

		@Override
		protected void write(@NotNull LNElement root) {
			// Each group gets a UserGroup element whose object ID, name, roles and permissions
			// come from writeHolder.
			for (UserGroup group : UserModel.current().getUserGroups()) {
				root.addChild(writeHolder(new LNElement("UserGroup"), group));
			}
		}

		@Override
		protected void read(@NotNull RestoreContext context, @NotNull LNElement root) throws IOException {
			// Maps the backup's object IDs to the newly built groups. If two elements share an ID,
			// the later group replaces the earlier one in the map.
			Map<Long, UserGroup> groups = new HashMap<>();
			for (LNElement element : root.getChildren("UserGroup")) {
				// The group keeps the object ID it had in the backup, so Members elements in
				// UserModel can refer to it.
				UserGroup group = new UserGroup(XMLUtil.getLong(element, "objectID"), Name.valueOf(XMLUtil.getString(element, "name")));
				readHolder(element, group);
				groups.put(XMLUtil.getLong(element, "objectID"), group);
			}
			// This context property is the only link to UserModel's read. If this part has not run
			// first, UserModel finds no groups, and every Members element fails as an unknown user
			// group.
			context.setProperty(GROUPS_BY_OID, groups);
		}
	}

	/**
	 * The users with their credentials, contact details and roles, the members of the groups and the
	 * recorded changes of the permissions of users and groups.
	 */
	static final class UserModelXMLSequence extends PartXMLSequence {

		/**
		 * Attribute names that pair by index with contactGetters and contactSetters. For example,
		 * index 2 "lastName" goes with getLastName and setLastName, so all three lists must keep
		 * the same length and order.
		 */
		private static final String[] CONTACT = { "title", "firstName", "lastName", "company", "address", "position",
			"department", "phone", "eMail" };

		/** The kinds of the user's language and formats by their keys; a negative number format is kept without its number format. */
		@SuppressWarnings("rawtypes")
		private static final Map<String, Class<? extends Enum>> UI_SETTINGS = Map.of(User.UI_LANGUAGE_KEY, UILanguageTag.class,
			User.UI_DATE_FORMAT_KEY, UIDateFormat.class, User.UI_NUMBER_FORMAT_KEY, UINumberFormat.class,
			User.UI_NEGATIVE_NUMBER_FORMAT_KEY, UINegativeNumberFormat.class, "UIZoomChooserKey", FontSize.class);

		UserModelXMLSequence() {
			// Holds users, group memberships, the password policy, recorded permission changes and
			// login failures, all in one file.
			super("UserModel");
		}

		@Override
		protected void write(@NotNull LNElement root) {
			// Each user starts from writeHolder, which supplies the object ID, name, roles and
			// permissions; the attributes below follow on the same element.
			for (Iterator<User> users = UserModel.current().getUserIterator(); users.hasNext();) {
				User user = users.next();
				LNElement element = writeHolder(new LNElement("User"), user);
				element.setAttribute("anonymousUser", user.getAnonymousUser());
				element.setAttribute("activated", XMLUtil.toString(user.isActivated()));
				// blockEnd is written only when set, as an ISO local date-time from toString. The
				// read side parses it with LocalDateTime.parse and leaves it unset when the
				// attribute is absent.
				if (!user.getBlockEnd().isNIL()) {
					element.setAttribute("blockEnd", user.getBlockEnd().toJavaLocalDateTime().toString());
				}
				element.setAttribute("eMailNotification", XMLUtil.toString(user.isEMailNotification()));
				// The grantable store is copied into a UserPermissionStore with null roles.
				// writeStore then writes only hasAllPermissions and the permissions, because it
				// skips null roles.
				GrantablePermissionStore grantable = user.getGrantablePermissionStore();
				if (grantable != null) {
					element.addChild(writeStore(new LNElement("GrantablePermissions"), new UserPermissionStore(
						grantable::getLocalPermissionsIterator, grantable.hasAllPermissions(), null, null, List.of())));
				}
				// The external flag is written for every user and the credential only when
				// present. On restore, a user who is not external and has no credential is
				// refused.
				boolean external = user.getAuthenticationDelegate().isExternalAuthenticationUser();
				element.setAttribute("externalAuthentication", XMLUtil.toString(external));
				PasswordCredential credential = user.getAuthenticationDelegate().getPasswordCredential();
				if (credential != null) {
					element.setAttribute("credential", credential.toPersistent());
				}
				// passwordChanged is stored as epoch milliseconds and only when known.
				UTC passwordChanged = user.getAuthenticationDelegate().getPasswordChanged();
				if (passwordChanged != null) {
					element.setAttribute("passwordChanged", XMLUtil.toString(passwordChanged.getEpochMillis()));
				}
				// Previous credentials are joined with single spaces; the read side splits them on
				// " ". An empty list is written as an empty string, which the read treats as no
				// credentials.
				element.setAttribute("previousCredentials", user.getAuthenticationDelegate().getPreviousCredentials().stream()
					.map(PasswordCredential::toPersistent).collect(java.util.stream.Collectors.joining(" ")));
				element.setAttribute("passwordExpired", XMLUtil.toString(user.getAuthenticationDelegate().isPasswordExpired()));
				UserContactDetails contact = user.getContactDetailsDelegate();
				LNElement contactElement = new LNElement("Contact");
				// Walks CONTACT by index, so attribute i is filled from getter i.
				List<Function<UserContactDetails, String>> getters = contactGetters();
				for (int i = 0; i < CONTACT.length; i++) {
					contactElement.setAttribute(CONTACT[i], getters.get(i).apply(contact));
				}
				// The salutation is stored by its enum name and only when set.
				if (contact.getSalutation() != null) {
					contactElement.setAttribute("salutation", contact.getSalutation().name());
				}
				element.addChild(contactElement);
				Map<String, Object> settings = user.getUILanguageAndFormatting();
				LNElement settingsElement = new LNElement("UILanguageAndFormatting");
				UI_SETTINGS.forEach((key, type) -> {
					// A wrapper is unwrapped to its UINegativeNumberFormat, so the isInstance
					// check against UINegativeNumberFormat.class passes and the plain enum name is
					// stored.
					Object value = settings.get(key) instanceof UINegativeNumberFormatWrapper
						? ((UINegativeNumberFormatWrapper) settings.get(key)).getUINegativeNumberFormat() : settings.get(key);
					// A missing value (null) or a value of another type fails isInstance and is
					// simply not written.
					if (type.isInstance(value)) {
						settingsElement.setAttribute(key, ((Enum<?>) value).name());
					}
				});
				element.addChild(settingsElement);
				root.addChild(element);
			}
			// Membership is written per group. A holder that is in a group over two intervals
			// gives two Member elements with the same objectID, which the read groups back into
			// one list.
			for (UserGroup group : UserModel.current().getUserGroups()) {
				LNElement groupElement = new LNElement("Members").setAttribute("groupOID", XMLUtil.toString(group.getObjectID()));
				group.getChildPermissionHolders().forEach((holder, intervals) -> {
					for (UTC_Interval interval : intervals) {
						// Each member is cast to Identifiable for its object ID. Its start and end
						// are written as epoch milliseconds.
						groupElement.addChild(new LNElement("Member")
							.setAttribute("objectID", XMLUtil.toString(((Identifiable) holder).getObjectID()))
							.setAttribute("start", XMLUtil.toString(interval.getStart().getEpochMillis()))
							.setAttribute("end", XMLUtil.toString(interval.getEnd().getEpochMillis())));
					}
				});
				root.addChild(groupElement);
			}
			// Every policy setting is written as an attribute of one PasswordSecurity element. The
			// character categories are joined with commas.
			PasswordSecurityConfiguration policy = UserModel.current().getPasswordSecurityConfiguration();
			root.addChild(new LNElement("PasswordSecurity")
				.setAttribute("minimumSize", XMLUtil.toString(policy.getMinimumSize()))
				.setAttribute("useAllCharacterCategories", XMLUtil.toString(policy.isUseAllCharacterCategories()))
				.setAttribute("numberOfCharacterCategories", XMLUtil.toString(policy.getNumberOfCharacterCategoriesToUse()))
				.setAttribute("namePartsNotAllowed", XMLUtil.toString(policy.isNamePartsNotAllowed()))
				.setAttribute("characterCategories", String.join(",", policy.getCharacterCategories()))
				.setAttribute("changePeriodically", XMLUtil.toString(policy.isChangePasswordPeriodically()))
				.setAttribute("periodicityBase", policy.getPeriodicityBase().name())
				.setAttribute("interval", XMLUtil.toString(policy.getInterval()))
				.setAttribute("reuseNotAllowed", XMLUtil.toString(policy.isPasswordReuseNotAllowed()))
				.setAttribute("oldPasswordsToSave", XMLUtil.toString(policy.getNumberOfOldPasswordsToSave()))
				.setAttribute("sendLoginDataAsEMail", XMLUtil.toString(policy.isSendLoginDataAsEMail()))
				.setAttribute("confirmationCodeMinutes", XMLUtil.toString(policy.getForgotLoginDataConfirmationCodeValidDuration()))
				.setAttribute("newUserLoginDataHours", XMLUtil.toString(policy.getCreateNewUserLoginDataValidDuration())));
			// Each recorded change keeps the holder's ID, the time and who made it, plus the
			// stores before and after, written in writeStore's layout.
			for (UserModel.PermissionChange change : UserModel.current().getPermissionChanges()) {
				LNElement changeElement = new LNElement("PermissionChange")
					.setAttribute("objectID", XMLUtil.toString(change.getHolderObjectID()))
					.setAttribute("time", XMLUtil.toString(change.getTime().getEpochMillis())).setAttribute("changedBy", change.getChangedBy());
				changeElement.addChild(writeStore(new LNElement("Before"), change.getBefore()));
				root.addChild(changeElement.addChild(writeStore(new LNElement("After"), change.getAfter())));
			}
			// One LoginFailures element is written per user ID, with the count and the time of the
			// last failure.
			UserModel.current().getLoginFailures().forEach((userOID, failures) -> root.addChild(new LNElement("LoginFailures")
				.setAttribute("objectID", XMLUtil.toString(userOID)).setAttribute("count", XMLUtil.toString(failures.getCount()))
				.setAttribute("last", XMLUtil.toString(failures.getLast().getEpochMillis()))));
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void read(@NotNull RestoreContext context, @NotNull LNElement root) throws IOException {
			// A single map from backup object ID to holder is shared by groups and users, so
			// Members and LoginFailures can resolve either kind.
			Map<Long, UserElement> holders = new HashMap<>();
			Object groups = context.getProperty(GROUPS_BY_OID);
			if (groups != null) {
				// This is an unchecked cast of the map UserMetaData stored under GROUPS_BY_OID.
				// When the property is absent, only users become known.
				holders.putAll((Map<Long, UserGroup>) groups);
			}
			for (LNElement element : root.getChildren("User")) {
				// The user keeps its object ID from the backup, which is what Members and
				// LoginFailures refer to.
				User user = new User(XMLUtil.getLong(element, "objectID"), Name.valueOf(XMLUtil.getString(element, "name")));
				readHolder(element, user);
				// A missing activated attribute counts as activated; a missing eMailNotification
				// counts as off.
				user.setActivated(XMLUtil.getBoolean(element, "activated", true));
				if (element.getAttribute("blockEnd") != null) {
					user.setBlockEnd(DateTime.valueOf(java.time.LocalDateTime.parse(element.getAttribute("blockEnd"))));
				}
				user.setEMailNotification(XMLUtil.getBoolean(element, "eMailNotification", false));
				if (element.getChild("GrantablePermissions") != null) {
					// The holder name passed to readStore only serves the error message for an
					// undecodable permission.
					user.setGrantablePermissionStore(readStore(element.getChild("GrantablePermissions"), user.getNameAsString()));
				}
				if (element.getAttribute("anonymousUser") != null) {
					user.setAnonymousUser(element.getAttribute("anonymousUser"));
				}
				String credential = element.getAttribute("credential");
				boolean external = XMLUtil.getBoolean(element, "externalAuthentication", false);
				// Refuses any user that is not external and has no stored credential. An external
				// user may come back with or without one.
				if (!external && credential == null) {
					throw new IOException("user " + user.getNameAsString() + " has no password in " + getName());
				}
				user.getAuthenticationDelegate().setUseExternalAuthentication(external,
					credential == null ? null : PasswordCredential.fromPersistent(credential));
				if (element.getAttribute("passwordChanged") != null) {
					user.getAuthenticationDelegate().setPasswordChanged(UTC.valueOf(XMLUtil.getLong(element, "passwordChanged")));
				}
				String previous = element.getAttribute("previousCredentials");
				// A missing or empty attribute gives no previous credentials. Otherwise, "a b"
				// gives two credentials decoded from "a" and "b".
				user.getAuthenticationDelegate().setPreviousCredentials(previous == null || previous.isEmpty() ? List.of()
					: java.util.Arrays.stream(previous.split(" ")).map(PasswordCredential::fromPersistent).toList());
				user.getAuthenticationDelegate().setPasswordExpired(XMLUtil.getBoolean(element, "passwordExpired", false));
				LNElement contactElement = element.getChild("Contact");
				// Without a Contact element, the user's contact details keep whatever the new User
				// starts with. Absent attributes are skipped one by one as well.
				if (contactElement != null) {
					UserContactDetails contact = user.getContactDetailsDelegate();
					List<BiConsumer<UserContactDetails, String>> setters = contactSetters();
					for (int i = 0; i < CONTACT.length; i++) {
						String value = contactElement.getAttribute(CONTACT[i]);
						if (value != null) {
							setters.get(i).accept(contact, value);
						}
					}
					String salutation = contactElement.getAttribute("salutation");
					if (salutation != null) {
						contact.setSalutation(UserKeys.DPSectionParams.Salutation.valueOf(salutation));
					}
				}
				LNElement settingsElement = element.getChild("UILanguageAndFormatting");
				if (settingsElement != null) {
					Map<String, Object> settings = new HashMap<>();
					// Only keys present in the element are rebuilt, with Enum.valueOf, which
					// throws IllegalArgumentException for a name the enum lacks. A negative number
					// format comes back as the plain enum, not as a wrapper.
					UI_SETTINGS.forEach((key, type) -> {
						if (settingsElement.getAttribute(key) != null) {
							settings.put(key, Enum.valueOf(type, settingsElement.getAttribute(key)));
						}
					});
					user.updateUILanguageAndFormatting(settings);
				}
				// Registers the user under its backup ID only after it is fully read.
				holders.put(XMLUtil.getLong(element, "objectID"), user);
			}
			for (LNElement element : root.getChildren("Members")) {
				// The groupOID must resolve to a UserGroup. A user's ID or an unknown ID fails the
				// restore.
				UserElement group = holders.get(XMLUtil.getLong(element, "groupOID"));
				if (!(group instanceof UserGroup)) {
					throw new IOException("members of an unknown user group in " + getName());
				}
				// The LinkedHashMap keeps members in file order, and each holder collects all of
				// its intervals.
				Map<UserElement, List<UTC_Interval>> members = new LinkedHashMap<>();
				for (LNElement member : element.getChildren("Member")) {
					// A member may be a user or a group, since both are in the map. An unknown ID
					// fails the restore.
					UserElement holder = holders.get(XMLUtil.getLong(member, "objectID"));
					if (holder == null) {
						throw new IOException("unknown member of user group " + ((UserGroup) group).getNameAsString());
					}
					// For example, two Member elements for ID 17, with 1000 to 2000 and 3000 to
					// 4000, give holder 17 a list of two intervals.
					members.computeIfAbsent(holder, key -> new ArrayList<>()).add(UTC_Interval.valueOf(
						UTC.valueOf(XMLUtil.getLong(member, "start")), UTC.valueOf(XMLUtil.getLong(member, "end"))));
				}
				((UserGroup) group).setChildPermissionHolders(members);
			}
			LNElement policyElement = root.getChild("PasswordSecurity");
			// Without a PasswordSecurity element, the model's current policy is left untouched.
			if (policyElement != null) {
				// Starts from a fresh configuration and sets each value from its attribute.
				PasswordSecurityConfiguration policy = new PasswordSecurityConfiguration();
				policy.setMinimumSize(XMLUtil.getInteger(policyElement, "minimumSize"));
				policy.setUseAllCharacterCategories(XMLUtil.getBoolean(policyElement, "useAllCharacterCategories"));
				policy.setNumberOfCharacterCategoriesToUse(XMLUtil.getInteger(policyElement, "numberOfCharacterCategories"));
				policy.setNamePartsNotAllowed(XMLUtil.getBoolean(policyElement, "namePartsNotAllowed"));
				String categories = policyElement.getAttribute("characterCategories");
				if (categories != null) {
					// retainAll can only narrow the fresh configuration's categories. If it starts
					// with x, y and z and the attribute reads "x,z", y is dropped; a name it
					// doesn't start with is never added.
					policy.getCharacterCategories().retainAll(List.of(categories.split(",")));
				}
				policy.setChangePasswordPeriodically(XMLUtil.getBoolean(policyElement, "changePeriodically"));
				policy.setPeriodicityBase(PeriodicityType.valueOf(XMLUtil.getString(policyElement, "periodicityBase")));
				policy.setInterval(XMLUtil.getInteger(policyElement, "interval"));
				policy.setPasswordReuseNotAllowed(XMLUtil.getBoolean(policyElement, "reuseNotAllowed"));
				policy.setNumberOfOldPasswordsToSave(XMLUtil.getInteger(policyElement, "oldPasswordsToSave"));
				policy.setSendLoginDataAsEMail(XMLUtil.getBoolean(policyElement, "sendLoginDataAsEMail"));
				policy.setForgotLoginDataConfirmationCodeValidDuration(XMLUtil.getInteger(policyElement, "confirmationCodeMinutes"));
				policy.setCreateNewUserLoginDataValidDuration(XMLUtil.getInteger(policyElement, "newUserLoginDataHours"));
				// The complete policy replaces the model's policy in one call.
				UserModel.current().setPasswordSecurityConfiguration(policy);
			}
			// Each change is rebuilt from the Before and After children, read by readStore with "a
			// recorded change" as the name in error messages.
			for (LNElement element : root.getChildren("PermissionChange")) {
				UserModel.current().addPermissionChange(new UserModel.PermissionChange(XMLUtil.getLong(element, "objectID"),
					UTC.valueOf(XMLUtil.getLong(element, "time")), XMLUtil.getString(element, "changedBy"),
					readStore(element.getChild("Before"), "a recorded change"), readStore(element.getChild("After"), "a recorded change")));
			}
			for (LNElement element : root.getChildren("LoginFailures")) {
				UserElement user = holders.get(XMLUtil.getLong(element, "objectID"));
				// Failures are restored only for IDs that resolve to a User. Group or unknown IDs
				// are passed over without an error.
				if (user instanceof User) {
					UserModel.current().restoreLoginFailures((User) user, new UserModel.LoginFailures(XMLUtil.getInteger(element, "count"),
						UTC.valueOf(XMLUtil.getLong(element, "last"))));
				}
			}
		}

		/**
		 * The order here must match CONTACT, for example getEMail last, matching "eMail".
		 */
		private static List<Function<UserContactDetails, String>> contactGetters() {
			return List.of(UserContactDetails::getTitle, UserContactDetails::getFirstName, UserContactDetails::getLastName,
				UserContactDetails::getCompany, UserContactDetails::getAddress, UserContactDetails::getPosition,
				UserContactDetails::getDepartment, UserContactDetails::getPhone, UserContactDetails::getEMail);
		}

		/**
		 * The order here must match CONTACT and contactGetters.
		 */
		private static List<BiConsumer<UserContactDetails, String>> contactSetters() {
			return List.of(UserContactDetails::setTitle, UserContactDetails::setFirstName, UserContactDetails::setLastName,
				UserContactDetails::setCompany, UserContactDetails::setAddress, UserContactDetails::setPosition,
				UserContactDetails::setDepartment, UserContactDetails::setPhone, UserContactDetails::setEMail);
		}
	}

	/** The name, object ID and roles of a user or group. */
	private static LNElement writeHolder(@NotNull LNElement element, @NotNull AbstractPermissionHolder holder) {
		// The object ID and name go on the same element that writeStore then fills with roles and
		// permissions.
		element.setAttribute("objectID", XMLUtil.toString(holder.getObjectID()));
		element.setAttribute("name", holder.getNameAsString());
		return writeStore(element, holder.getOwnPermissionStore());
	}

	/** The own permissions and roles of a user or group (now, or before or after a recorded change). */
	private static LNElement writeStore(@NotNull LNElement element, @NotNull UserPermissionStore store) {
		// Roles are written only when non-null. readStore turns a missing role into NO_ACCESS.
		element.setAttribute("hasAllPermissions", XMLUtil.toString(store.hasAllPermissions()));
		if (store.getDatabaseAccessRole() != null) {
			element.setAttribute("databaseAccessRole", store.getDatabaseAccessRole().name());
		}
		if (store.getUserAdministrationRole() != null) {
			element.setAttribute("userAdministrationRole", store.getUserAdministrationRole().name());
		}
		// Each permission becomes a Permission child whose value is encoded with Permission.TYPE;
		// readStore decodes it with the same type.
		store.getLocalPermissionsIterator().forEachRemaining(permission ->
			element.addChild(new LNElement("Permission").setAttribute("value", Permission.TYPE.encode(permission))));
		return element;
	}

	private static void readHolder(@NotNull LNElement element, @NotNull AbstractPermissionHolder holder) throws IOException {
		// Decodes the element into a store first, then copies its permissions, its all-permissions
		// flag and both roles onto the holder one by one.
		UserPermissionStore store = readStore(element, holder.getNameAsString());
		store.getLocalPermissionsIterator().forEachRemaining(holder::addPermission);
		holder.setHasAllPermissions(store.hasAllPermissions());
		holder.setDatabaseAccessRole(store.getDatabaseAccessRole());
		holder.setUserAdministrationRole(store.getUserAdministrationRole());
	}

	private static UserPermissionStore readStore(@NotNull LNElement element, @NotNull String holderName) throws IOException {
		List<Permission> permissions = new ArrayList<>();
		for (LNElement permission : element.getChildren("Permission")) {
			// A permission that cannot be decoded becomes an IOException that names the holder,
			// and the whole part fails.
			try {
				permissions.add(Permission.TYPE.decode(XMLUtil.getString(permission, "value")));
			} catch (DecodingException e) {
				throw new IOException("invalid permission of " + holderName, e);
			}
		}
		String databaseAccessRole = element.getAttribute("databaseAccessRole");
		String userAdministrationRole = element.getAttribute("userAdministrationRole");
		// hasAllPermissions defaults to false when the attribute is missing.
		return new UserPermissionStore(permissions, XMLUtil.getBoolean(element, "hasAllPermissions", false),
			databaseAccessRole == null ? DatabaseAccessRole.NO_ACCESS : DatabaseAccessRole.valueOf(databaseAccessRole),
			userAdministrationRole == null ? UserAdministrationRole.NO_ACCESS : UserAdministrationRole.valueOf(userAdministrationRole),
			List.of());
	}

	/** The workspaces: the model's own workspace manager writes and reads them. */
	static final class WorkspaceManagerXMLSequence extends DefaultXMLSequence {

		WorkspaceManagerXMLSequence() {
			// This is not a PartXMLSequence: there is no version check, and the file layout is
			// whatever the workspace manager's exportXML and importXML use.
			super("WorkspaceManager");
		}

		@Override
		protected boolean doExecuteRestore(RestoreContext context, RestoreFile file) throws IOException {
			try (XMLFileReader reader = file.getXMLFileReader(getName())) {
				reader.load();
				WorkspaceManager manager = ModelRoot.current().getWorkspaceManager();
				// the import builds the root folder anew: the empty one of the new model gives way
				LNElement rootElement = reader.getRootElement().getChild("WorkspaceRootFolder");
				WorkspaceFolderRoot builtRoot = manager.getRootFolder();
				// The root is removed only when all three conditions hold: the backup has a root
				// folder element, the built root has no children, and the IDs match. For example,
				// an empty root with ID 5 against a backup root with ID 5 is removed. A missing
				// objectID reads as -1 and matches no real ID.
				if (rootElement != null && builtRoot.getChildCount() == 0
						&& XMLUtil.getLong(rootElement, "objectID", -1) == builtRoot.getObjectID()) {
					builtRoot.killAnyway();
				}
				// importXML runs in every case, whether or not the built root was removed.
				manager.importXML(reader);
			}
			return true;
		}

		@Override
		protected boolean doExecuteBackup(BackupContext context, BackupFile file) {
			XMLFileWriter writer = file.getXMLFileWriter(getName());
			try {
				// The writer is closed in finally, even if the export throws.
				ModelRoot.current().getWorkspaceManager().exportXML(writer);
			} finally {
				writer.close();
			}
			return true;
		}
	}

	/**
	 * The trees of a kind outside the workspace folders; those inside are written with the workspaces, and where the
	 * kind reads the content of a tree apart (e.g. the inner trees of a multidimensional tree, whose nodes refer to
	 * the parts read after the workspaces), their content is written here too and read into the tree the workspaces
	 * brought back; else such a tree is left as it is.
	 */
	static final class TreesXMLSequence<T extends Identifiable> extends PartXMLSequence {

		private final Class<T> type;
		private final String tagName;
		/**
		 * writer turns a tree and its tag name into an element; reader builds a new tree from an
		 * element.
		 */
		private final BiFunction<T, String, LNElement> writer;
		private final Function<LNElement, T> reader;
		/**
		 * When null, a tree that already exists on restore is left as it is; when set, it fills
		 * that tree's content from the element.
		 */
		private final BiConsumer<T, LNElement> contentReader;

		TreesXMLSequence(@NotNull String name, @NotNull Class<T> type, @NotNull String tagName,
				@NotNull BiFunction<T, String, LNElement> writer, @NotNull Function<LNElement, T> reader,
				@Nullable BiConsumer<T, LNElement> contentReader) {
			super(name);
			this.type = type;
			this.tagName = tagName;
			this.writer = writer;
			this.reader = reader;
			this.contentReader = contentReader;
		}

		@Override
		protected void write(@NotNull LNElement root) {
			// Collects the trees of this kind that the workspace part writes, so they can be
			// excluded below.
			List<T> inWorkspaces = ModelRoot.current().getWorkspaceManager().getAllWorkspaces(type);
			for (Identifiable identifiable : IdentifiableManager.current().getAllIdentifiables()) {
				// Without a content reader, only trees outside the workspaces are written. With
				// one, every tree of the kind is written, because the trees in workspaces need
				// their content here.
				if (type.isInstance(identifiable) && (contentReader != null || !inWorkspaces.contains(identifiable))) {
					root.addChild(writer.apply(type.cast(identifiable), tagName));
				}
			}
		}

		@Override
		protected void read(@NotNull RestoreContext context, @NotNull LNElement root) {
			for (LNElement element : root.getChildren(tagName)) {
				// The lookup uses the backup's object ID, so trees the workspace part already
				// restored are found.
				Optional<Identifiable> built = IdentifiableManager.current().getIdentifiableOptional(XMLUtil.getLong(element, "objectID"));
				if (built.isEmpty()) {
					// A tree that does not exist yet is built from the element by the reader.
					reader.apply(element);
				} else if (contentReader != null) {
					// An existing tree gets only its content filled. With a null contentReader it
					// is skipped.
					contentReader.accept(type.cast(built.get()), element);
				}
			}
		}
	}

	/** The operation protocol: one element per operation, with its time and text. */
	static final class OperationProtocolXMLSequence extends PartXMLSequence {

		/**
		 * The tag name of each protocol entry, shared by write and read.
		 */
		private static final String ENTRY = "Entry";

		OperationProtocolXMLSequence() {
			super("OperationProtocol");
		}

		@Override
		protected void write(@NotNull LNElement root) {
			for (OperationProtocol.Entry entry : ModelRoot.current().getOperationProtocol().getEntries()) {
				// The entry's time is written as a long value and its text as an attribute.
				root.addChild(new LNElement(ENTRY).setAttribute("time", XMLUtil.toString(entry.getTime())).setAttribute("text", entry.getText()));
			}
		}

		@Override
		protected void read(@NotNull RestoreContext context, @NotNull LNElement root) {
			for (LNElement element : root.getChildren(ENTRY)) {
				// Entries are appended to the current protocol, and this read does not clear the
				// entries already there.
				ModelRoot.current().getOperationProtocol().add(new OperationProtocol.Entry(XMLUtil.getLong(element, "time"),
						XMLUtil.getString(element, "text")));
			}
		}
	}

	/**
	 * The delayed transactions: the settings for long-running actions and the planned actions that haven't run yet,
	 * each with its parameters as the model's {@link DelayedExecutionConfigurationService} writes and reads them;
	 * other content is refused.
	 */
	static final class DelayedTransactionXMLSequence extends PartXMLSequence {

		/**
		 * These are the tag names for the settings element, each planned task and the task's
		 * parameters.
		 */
		private static final String CONFIGURATION = "Configuration";
		private static final String TASK = "Task";
		private static final String PARAMETERS = "Parameters";

		DelayedTransactionXMLSequence() {
			super("DelayedTransaction");
		}

		@Override
		protected void write(@NotNull LNElement root) {
			// A single Configuration element is written even when the settings map is empty. Each
			// value is written with XMLUtil.toString.
			LNElement element = new LNElement(CONFIGURATION);
			for (Map.Entry<String, Object> entry : ModelRoot.current().getDelayedExecutionConfiguration().getSettings().entrySet()) {
				element.setAttribute(entry.getKey(), XMLUtil.toString(entry.getValue()));
			}
			root.addChild(element);
			for (DelayedExecutionTask task : DelayedExecutionManager.getInstance().getScheduledTasks()) {
				// Only tasks whose parameters are a DefaultParameterConfiguration are written;
				// other tasks are not in the backup.
				if (task.getParameters() instanceof DefaultParameterConfiguration) {
					LNElement taskElement = new LNElement(TASK);
					// The name is written in NameData's encoded form, which the read decodes with
					// Name.TYPE.
					taskElement.setAttribute("name", task.getNameData().encode());
					taskElement.setAttribute("state", task.getState().name());
					taskElement.setAttribute("planner", task.getPlanner());
					taskElement.setAttribute("servletKey", XMLUtil.toString(task.getServletKey()));
					taskElement.setAttribute("methodKey", XMLUtil.toString(task.getMethodKey()));
					// The parameters are written as a Parameters child in the configuration's own
					// element layout.
					taskElement.addChild(((DefaultParameterConfiguration) task.getParameters()).getLNXMLElement(PARAMETERS));
					root.addChild(taskElement);
				}
			}
		}

		@Override
		protected void read(@NotNull RestoreContext context, @NotNull LNElement root) throws IOException {
			// Tasks are scheduled in this first pass, before the Configuration settings below are
			// applied.
			for (LNElement element : root.getChildren(TASK)) {
				LNElement parameters = element.getChild(PARAMETERS);
				// The first DelayedExecutionConfigurationService the class loader finds rebuilds
				// the parameters. This lookup runs once per task.
				DelayedExecutionConfigurationService service = ServiceLoader.load(DelayedExecutionConfigurationService.class,
						SarahXMLSequences.class.getClassLoader()).findFirst().orElse(null);
				// No service, a missing Parameters child, or a null result from the service all
				// lead to the IOException below.
				ParameterConfiguration configuration = service == null || parameters == null ? null
						: service.buildParameterConfigFromXML(DelayedExecutionConfigurationType.valueOf(parameters.getAttribute("configurationType")), parameters);
				if (configuration == null) {
					throw new IOException(getName() + " holds a planned action this model can't read");
				}
				// Name.TYPE.decode can throw DecodingException, which is turned into an
				// IOException for this part.
				try {
					DelayedExecutionTask task = new DelayedExecutionTask((NameData) Name.TYPE.decode(element.getAttribute("name")), configuration,
							element.getAttribute("planner"), XMLUtil.getInteger(element, "servletKey"), XMLUtil.getInteger(element, "methodKey"));
					// The saved state is set before the task is handed to the manager.
					task.setState(ScheduledTaskState.valueOf(element.getAttribute("state")));
					DelayedExecutionManager.getInstance().schedule(task);
				} catch (ln.base_encode.DecodingException e) {
					throw new IOException(getName() + " holds a planned action with an unreadable name", e);
				}
			}
			// This second pass skips Task elements, which the first loop already handled, applies
			// Configuration, and refuses any other element name.
			for (LNElement element : root.getChildren()) {
				if (TASK.equals(element.getName())) {
					continue;
				}
				if (!CONFIGURATION.equals(element.getName())) {
					throw new IOException(getName() + " holds a " + element.getName() + " this model has no part for");
				}
				// Only keys whose attributes are present go into the map, so the model's other
				// settings are not overwritten. An element holding only the enabled flag gives a
				// map with one entry.
				Map<String, Object> settings = new HashMap<>();
				for (String key : List.of(DelayedExecutionConfiguration.DELAYED_EXECUTION_ENABLED,
						DelayedExecutionConfiguration.NO_USERS_LOGGED_IN_OPTION_ENABLED,
						DelayedExecutionConfiguration.AUTOMATIC_CANCEL_OPTION_ENABLED)) {
					if (XMLUtil.getStringOrNull(element, key) != null) {
						settings.put(key, XMLUtil.getBoolean(element, key));
					}
				}
				// The maximum transaction time is read as an integer. The three flags above are
				// read as booleans.
				if (XMLUtil.getStringOrNull(element, DelayedExecutionConfiguration.MAX_TRANSACTION_TIME) != null) {
					settings.put(DelayedExecutionConfiguration.MAX_TRANSACTION_TIME,
						XMLUtil.getInteger(element, DelayedExecutionConfiguration.MAX_TRANSACTION_TIME));
				}
				try {
					// A RuntimeException from applySettings becomes an IOException carrying its
					// message, so bad settings fail the part like any other read error.
					ModelRoot.current().getDelayedExecutionConfiguration().applySettings(settings);
				} catch (RuntimeException e) {
					throw new IOException("invalid settings in " + getName() + ": " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * A part the platform's model holds no content for: it is written as an empty part and read
	 * back as one; a part with content this model can't hold is refused.
	 */
	static final class EmptyPartXMLSequence extends PartXMLSequence {

		/**
		 * The name is both the key and the file name of a part written with no content.
		 */
		EmptyPartXMLSequence(@NotNull String name) {
			super(name);
		}

		/**
		 * The file holds only the version and an empty root element.
		 */
		@Override
		protected void write(@NotNull LNElement root) {
			// the part has no content in this model
		}

		@Override
		protected void read(@NotNull RestoreContext context, @NotNull LNElement root) throws IOException {
			// Any child element fails the restore. For example, three children give "... holds 3
			// elements this model has no part for".
			if (!root.getChildren().isEmpty()) {
				throw new IOException(getName() + " holds " + root.getChildren().size()
					+ " elements this model has no part for");
			}
		}
	}
}
