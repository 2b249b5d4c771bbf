package com.calnolio.user.database.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILanguageTag;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.UINegativeNumberFormatWrapper;
import com.calnolio.lisa.locale.uilangueandformatting.LanguageAndFormattingProvider;
import com.calnolio.lisa.locale.uilangueandformatting.UILanguageAndFormattingProvider;
import com.calnolio.permission.GrantablePermissionStore;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.database.model.changeevent.util.converter.SarahActionIDConverter;
import com.calnolio.sarah.database.model.changeevent.util.converter.SarahCategoryIDConverter;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.SessionUser;
import com.calnolio.user.shared.misc.UserKeys;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;
import com.calnolio.user.shared.permission.UserPermissionStore;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.UTC;
import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.mail.DefaultMailRecipient;
import ln.mail.MailRecipient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A user of the database. The name is the login name. Besides its own permissions the user has
 * those of the groups it belongs to at the time. The anonymous user id names the user in
 * accesses without telling who it is.
 */
public class User extends AbstractPermissionHolder implements DefaultObjectGraphMember, PanelDataCapable, ChangeEventOwner {

	public static final String UI_LANGUAGE_KEY = "UILanguageChooserKey";
	public static final String UI_DATE_FORMAT_KEY = "UIDateFormatChooserKey";
	public static final String UI_NUMBER_FORMAT_KEY = "UINumberFormatChooserKey";
	public static final String UI_NEGATIVE_NUMBER_FORMAT_KEY = "UINegativeNumberFormatChooserKey";

	private static final String[] EXTRA_FIELDS = withHolderFields("contactDetails", "authentication",
		"anonymousUser", "activated", "modelLocale", "uiLanguageAndFormatting", "appFrameViewConfig",
		"onboardingTipsEnabled", "activeAggregations", "blockEnd", "eMailNotification", "grantablePermissions");
	private static final int CONTACT = FIRST_OWN_FIELD;
	private static final int AUTHENTICATION = FIRST_OWN_FIELD + 1;
	private static final int ANONYMOUS = FIRST_OWN_FIELD + 2;
	private static final int ACTIVATED = FIRST_OWN_FIELD + 3;
	private static final int MODEL_LOCALE = FIRST_OWN_FIELD + 4;
	private static final int UI_SETTINGS = FIRST_OWN_FIELD + 5;
	private static final int APP_FRAME = FIRST_OWN_FIELD + 6;
	private static final int ONBOARDING = FIRST_OWN_FIELD + 7;
	private static final int AGGREGATIONS = FIRST_OWN_FIELD + 8;
	private static final int BLOCK_END = FIRST_OWN_FIELD + 9;
	private static final int EMAIL_NOTIFICATION = FIRST_OWN_FIELD + 10;
	private static final int GRANTABLE = FIRST_OWN_FIELD + 11;

	public User(NameData loginName) {
		super(loginName, Symbol.NIL);
		initUser();
		ChangeEventService.get().create(this, SarahActionIDConverter.CREATED);
	}

	/** A user with a fixed object ID (one read from a backup). */
	public User(long objectID, NameData loginName) {
		super(objectID, loginName, Symbol.NIL);
		initUser();
	}

	private void initUser() {
		initExtraField(CONTACT, new UserContactDetails());
		initExtraField(AUTHENTICATION, new UserAuthenticationDelegate());
		initExtraField(ANONYMOUS, UUID.randomUUID().toString());
		initExtraField(ACTIVATED, true);
		initExtraField(UI_SETTINGS, new PersistentHashMap<String, Object>());
		initExtraField(ONBOARDING, true);
		initExtraField(AGGREGATIONS, Set.of());
		initExtraField(BLOCK_END, DateTime.NIL);
		initExtraField(EMAIL_NOTIFICATION, false);
		UserModel.current().addUser(this);
	}

	public User(LogConstructorElement element) {
		super(element);
	}

	public User(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	protected String[] getExtraFieldNames() {
		return EXTRA_FIELDS;
	}

	public UserContactDetails getContactDetailsDelegate() {
		return (UserContactDetails) getExtraField(CONTACT);
	}

	public UserAuthenticationDelegate getAuthenticationDelegate() {
		return (UserAuthenticationDelegate) getExtraField(AUTHENTICATION);
	}

	public String getAnonymousUser() {
		return (String) getExtraField(ANONYMOUS);
	}

	/** Sets the anonymous user id read from a backup, so that what names the user by it finds the user again. */
	public void setAnonymousUser(@NotNull String anonymousUser) {
		setExtraField(ANONYMOUS, anonymousUser);
	}

	/** Whether the user may log in: not blocked, or blocked until a time that has come. */
	public boolean isActivated() {
		return (Boolean) getExtraField(ACTIVATED) || !getBlockEnd().isNIL() && !DateTime.now().isBefore(getBlockEnd());
	}

	/** The end of the user's block; NIL for a block until the user is activated again. */
	@NotNull
	public DateTime getBlockEnd() {
		return (DateTime) getExtraField(BLOCK_END);
	}

	public void setBlockEnd(@NotNull DateTime blockEnd) {
		setExtraField(BLOCK_END, blockEnd);
	}

	public boolean isEMailNotification() {
		return (Boolean) getExtraField(EMAIL_NOTIFICATION);
	}

	public void setEMailNotification(boolean eMailNotification) {
		setExtraField(EMAIL_NOTIFICATION, eMailNotification);
	}

	/** The permissions an administrator may grant to others; null for none. */
	@Nullable
	public GrantablePermissionStore getGrantablePermissionStore() {
		return copy((PermissionStore) getExtraField(GRANTABLE));
	}

	public void setGrantablePermissionStore(@Nullable PermissionStore store) {
		setExtraField(GRANTABLE, copy(store));
	}

	@Nullable
	private static GrantablePermissionStore copy(@Nullable PermissionStore store) {
		if (store == null) {
			return null;
		}
		List<Permission> permissions = new ArrayList<>();
		store.getLocalPermissionsIterator().forEachRemaining(permissions::add);
		return new GrantablePermissionStore(Map.of("", permissions), store.hasAllPermissions());
	}

	public void setActivated(boolean activated) {
		setExtraField(ACTIVATED, activated);
		scheduleModelEditEvent();
	}

	/** Whether the password has been expired, or the password policy says it is to be changed by now. */
	public boolean isPasswordExpired() {
		UTC changed = getAuthenticationDelegate().getPasswordChanged();
		return getAuthenticationDelegate().isPasswordExpired() || changed != null && UserModel.current().getPasswordSecurityConfiguration().isPasswordExpired(changed.toInstant(),
			java.time.Instant.now());
	}

	/** Master of the user administration, editor of the database and holder of all permissions. */
	public boolean isMasterAndEditorWithAllPermissions() {
		return getUserAdministrationRole() == UserAdministrationRole.MASTER
				&& getDatabaseAccessRole() == DatabaseAccessRole.EDITOR && hasAllPermissions();
	}

	@Nullable
	public ModelLocaleHolder getModelLocale() {
		return (ModelLocaleHolder) getExtraField(MODEL_LOCALE);
	}

	public void setModelLocale(@Nullable ModelLocaleHolder modelLocale) {
		setExtraField(MODEL_LOCALE, modelLocale);
		scheduleModelEditEvent();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> uiSettings() {
		return (Map<String, Object>) getExtraField(UI_SETTINGS);
	}

	/** The user's language and formats by their chooser keys. */
	public Map<String, Object> getUILanguageAndFormatting() {
		return new HashMap<>(uiSettings());
	}

	/** Takes over the language and formats of the map; keys not in it keep their values. */
	public void updateUILanguageAndFormatting(Map<String, Object> languageAndFormatting) {
		uiSettings().putAll(languageAndFormatting);
		scheduleModelEditEvent();
	}

	@NotNull
	public UILanguageTag getUILanguage() {
		return getUILanguage(uiSettings());
	}

	@NotNull
	public UIDateFormat getUIDateFormat() {
		return getUIDateFormat(uiSettings());
	}

	@NotNull
	public UINumberFormat getUINumberFormat() {
		return getUINumberFormat(uiSettings());
	}

	@NotNull
	public UINegativeNumberFormat getUINegativeNumberFormat() {
		return getUINegativeNumberFormat(uiSettings());
	}

	/**
	 * The language and formats of a user's settings by their chooser keys (e.g. those a session user
	 * carries), each unset one with its default.
	 */
	@NotNull
	public static LanguageAndFormattingProvider getLanguageAndFormatting(@NotNull Map<String, Object> languageAndFormatting) {
		return new UILanguageAndFormattingProvider(getUILanguage(languageAndFormatting), getUIDateFormat(languageAndFormatting),
				getUINumberFormat(languageAndFormatting), getUINegativeNumberFormat(languageAndFormatting));
	}

	@NotNull
	private static UILanguageTag getUILanguage(@NotNull Map<String, Object> languageAndFormatting) {
		Object language = languageAndFormatting.get(UI_LANGUAGE_KEY);
		return language instanceof UILanguageTag ? (UILanguageTag) language : UILanguageTag.GERMAN;
	}

	@NotNull
	private static UIDateFormat getUIDateFormat(@NotNull Map<String, Object> languageAndFormatting) {
		Object format = languageAndFormatting.get(UI_DATE_FORMAT_KEY);
		return format instanceof UIDateFormat ? (UIDateFormat) format : UIDateFormat.DD_MM_YYYY_DOTTED;
	}

	@NotNull
	private static UINumberFormat getUINumberFormat(@NotNull Map<String, Object> languageAndFormatting) {
		Object format = languageAndFormatting.get(UI_NUMBER_FORMAT_KEY);
		return format instanceof UINumberFormat ? (UINumberFormat) format
				: UINumberFormat.DOT_GROUPING_SEPARATOR_WITH_COMMA_DECIMAL_SEPARATOR;
	}

	@NotNull
	private static UINegativeNumberFormat getUINegativeNumberFormat(@NotNull Map<String, Object> languageAndFormatting) {
		Object format = languageAndFormatting.get(UI_NEGATIVE_NUMBER_FORMAT_KEY);
		if (format instanceof UINegativeNumberFormatWrapper) {
			return ((UINegativeNumberFormatWrapper) format).getUINegativeNumberFormat();
		}
		return format instanceof UINegativeNumberFormat ? (UINegativeNumberFormat) format : UINegativeNumberFormat.MINUS_SIGN;
	}

	/** Formats data in the user's language. */
	public DataFormatContext buildDataFormatContext() {
		return DataFormatContext.of(getUILanguage().getLanguageTag());
	}

	@SuppressWarnings("unchecked")
	@Nullable
	public Map<String, Object> getAppFrameViewConfig() {
		Map<String, Object> config = (Map<String, Object>) getExtraField(APP_FRAME);
		return config == null ? null : new LinkedHashMap<>(config);
	}

	public void setAppFrameViewConfig(@Nullable Map<String, Object> appFrameViewConfig) {
		setExtraField(APP_FRAME, appFrameViewConfig == null ? null : new LinkedHashMap<>(appFrameViewConfig));
	}

	public boolean isOnboardingTipsEnabled() {
		return (Boolean) getExtraField(ONBOARDING);
	}

	public void setOnboardingTipsEnabled(boolean enabled) {
		setExtraField(ONBOARDING, enabled);
	}

	@SuppressWarnings("unchecked")
	public Set<Aggregation> getActiveAggregations() {
		return new LinkedHashSet<>((Set<Aggregation>) getExtraField(AGGREGATIONS));
	}

	public void setActiveAggregations(Set<Aggregation> activeAggregations) {
		setExtraField(AGGREGATIONS, Set.copyOf(activeAggregations));
	}

	/** The address to mail the user at; null where the user has no e-mail address. */
	@Nullable
	public MailRecipient getMailRecipient() {
		UserContactDetails contact = getContactDetailsDelegate();
		String eMail = contact.getEMail();
		if (eMail == null || eMail.isBlank()) {
			return null;
		}
		String fullName = (contact.getFirstName() + " " + contact.getLastName()).trim();
		return new DefaultMailRecipient(eMail, fullName.isEmpty() ? null : fullName);
	}

	/** The salutation opening a mail to the user. */
	public Data getEMailSalutation() {
		UserContactDetails contact = getContactDetailsDelegate();
		UserKeys.DPSectionParams.Salutation salutation = contact.getSalutation();
		String lastName = contact.getLastName().isEmpty() ? getNameAsString() : contact.getLastName();
		if (salutation == UserKeys.DPSectionParams.Salutation.FEMALE) {
			return Text.safeValueOf("Sehr geehrte Frau " + lastName);
		}
		if (salutation == UserKeys.DPSectionParams.Salutation.MALE) {
			return Text.safeValueOf("Sehr geehrter Herr " + lastName);
		}
		return Text.safeValueOf("Hallo " + (contact.getFirstName().isEmpty() ? getNameAsString() : contact.getFirstName()));
	}

	/** Grants the creator of an object the permission on it, unless the user has it already. */
	public void addCreationPermission(Identifiable created, Permission permission) {
		if (!createPermissionStore().grantsPermission(permission)) {
			addPermission(permission);
		}
	}

	/** The groups the user belongs to, with the intervals of the membership. */
	public Map<UserGroup, List<UTC_Interval>> getParentPermissionHolders() {
		Map<UserGroup, List<UTC_Interval>> result = new LinkedHashMap<>();
		for (UserGroup group : UserModel.current().getUserGroups()) {
			List<UTC_Interval> intervals = group.getIntervals(this);
			if (!intervals.isEmpty()) {
				result.put(group, new ArrayList<>(intervals));
			}
		}
		return result;
	}

	/** Makes the groups of the map the groups of the user. */
	public void setParentPermissionHolders(Map<UserGroup, List<UTC_Interval>> parents) {
		for (UserGroup group : UserModel.current().getUserGroups()) {
			List<UTC_Interval> intervals = parents.get(group);
			if (intervals == null || intervals.isEmpty()) {
				group.removeChild(this);
			} else {
				group.putChild(this, intervals);
			}
		}
		scheduleModelEditEvent();
	}

	/** The user's permissions: its own, its roles, and those of its groups now. */
	public UserPermissionStore createPermissionStore() {
		List<UserGroupPermissionStore> groupStores = new ArrayList<>();
		for (UserGroup group : UserModel.current().getActiveGroupsOf(this)) {
			groupStores.add(group.getPermissionStore());
		}
		return new UserPermissionStore(getLocalPermissions(), hasAllPermissions(), getDatabaseAccessRole(),
			getUserAdministrationRole(), groupStores);
	}

	@Override
	public PermissionStore getPermissionStore() {
		return createPermissionStore();
	}

	/** Takes over the own permissions and roles of the store (not those of the groups). */
	public void setPermissionStore(UserPermissionStore store) {
		getLocalPermissions().clear();
		store.getLocalPermissionsIterator().forEachRemaining(getLocalPermissions()::add);
		setHasAllPermissions(store.hasAllPermissions());
		setDatabaseAccessRole(store.getDatabaseAccessRole());
		setUserAdministrationRole(store.getUserAdministrationRole());
		scheduleModelEditEvent();
	}

	/**
	 * Also the type (Benutzer), the roles, the activation, the contact data, the kind of authentication, whether the
	 * password is expired and the language and formats under their chooser keys, as Extras › Sprache
	 * und Formate offers them (the language as its UILocale), the end of a block (NIL for none or a permanent one), the
	 * e-mail notification and the permissions an administrator may grant.
	 */
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = super.getPanelData();
		data.put("key_type", com.calnolio.sarah.shared.SarahKeys.ChangeEvent.USER_LABEL);
		data.put("userRole", new RoleStore(getUserAdministrationRole(), getDatabaseAccessRole()));
		data.put("activated", isActivated());
		data.put("block_end", isActivated() ? DateTime.NIL : getBlockEnd());
		data.put("eMailNotification", isEMailNotification());
		data.put("administrativePermissionAssignment", getGrantablePermissionStore());
		data.put("onboardingTips", isOnboardingTipsEnabled());
		data.put("email_Address", getContactDetailsDelegate().getEMail());
		data.put("phone_Number", getContactDetailsDelegate().getPhone());
		data.put("useExternalAuthentication", getAuthenticationDelegate().isExternalAuthenticationUser());
		data.put("is_expired", isPasswordExpired());
		data.put(UI_LANGUAGE_KEY, getUILanguage().getUILocale());
		data.put(UI_DATE_FORMAT_KEY, getUIDateFormat());
		data.put(UI_NUMBER_FORMAT_KEY, getUINumberFormat());
		data.put(UI_NEGATIVE_NUMBER_FORMAT_KEY, getUINegativeNumberFormat());
		return data;
	}

	/** The values of the contact data tab, which a user may change on himself (Extras › Kontaktdaten bearbeiten). */
	private static final Set<String> CONTACT_KEYS = Set.of("email_Address", "phone_Number");

	/**
	 * Takes over the values of getPanelData the map has; needs the permission to edit the user administration, except
	 * for a user's own contact data. A change of the permissions or roles is recorded in the user model.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setPanelData(Map<String, Object> data) {
		if (!com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace()
				&& (this != UserModel.currentUser() || !CONTACT_KEYS.containsAll(data.keySet()))) {
			throw new IllegalUserActionException(UIText.DE("Keine Berechtigung, die Benutzerverwaltung zu ändern."));
		}
		if (Boolean.TRUE.equals(data.get("useExternalAuthentication")) && !getAuthenticationDelegate().isExternalAuthenticationUser()) {
			throw new IllegalUserActionException(UIText.DE("Die externe Authentifizierung ist auf dem Server nicht aktiviert."));
		}
		UserPermissionStore before = getOwnPermissionStore();
		NameParameter renamed = null;
		if (data.get("login_name") instanceof NameData && !data.get("login_name").equals(getName())) {
			setName((NameData) data.get("login_name"));
			renamed = new NameParameter(getNameData());
		}
		if (data.get("permissionStore") instanceof UserPermissionStore) {
			setPermissionStore((UserPermissionStore) data.get("permissionStore"));
		}
		if (data.get("userRole") instanceof RoleStore) {
			setUserAdministrationRole(((RoleStore) data.get("userRole")).getUserAdministrationRole());
			setDatabaseAccessRole(((RoleStore) data.get("userRole")).getDatabaseAccessRole());
		}
		if (data.get("activated") instanceof Boolean) {
			setActivated((Boolean) data.get("activated"));
		}
		if (data.get("block_end") instanceof DateTime) {
			setBlockEnd((DateTime) data.get("block_end"));
		}
		if (data.get("eMailNotification") instanceof Boolean) {
			setEMailNotification((Boolean) data.get("eMailNotification"));
		}
		if (data.containsKey("administrativePermissionAssignment")) {
			setGrantablePermissionStore((PermissionStore) data.get("administrativePermissionAssignment"));
		}
		if (data.get("onboardingTips") instanceof Boolean) {
			setOnboardingTipsEnabled((Boolean) data.get("onboardingTips"));
		}
		if (data.containsKey("email_Address")) {
			getContactDetailsDelegate().setEMail((String) data.get("email_Address"));
		}
		if (data.containsKey("phone_Number")) {
			getContactDetailsDelegate().setPhone((String) data.get("phone_Number"));
		}
		// the Authentifizierung tab's "Kennwort ist abgelaufen" ticked or unticked and saved; unticked where the policy's Intervall
		// had run out, the Intervall counts from now
		if (data.get("is_expired") instanceof Boolean && !data.get("is_expired").equals(isPasswordExpired())) {
			getAuthenticationDelegate().setPasswordExpired((Boolean) data.get("is_expired"));
			if (!data.get("is_expired").equals(isPasswordExpired())) {
				getAuthenticationDelegate().setPasswordChanged(UTC.now());
			}
		}
		Map<String, Object> languageAndFormatting = getUILanguageAndFormatting();
		if (data.get(UI_LANGUAGE_KEY) instanceof UILocale) {
			languageAndFormatting.put(UI_LANGUAGE_KEY, ((UILocale) data.get(UI_LANGUAGE_KEY)).getUILanguageTag());
		}
		if (data.get(UI_DATE_FORMAT_KEY) instanceof UIDateFormat) {
			languageAndFormatting.put(UI_DATE_FORMAT_KEY, data.get(UI_DATE_FORMAT_KEY));
		}
		if (data.get(UI_NUMBER_FORMAT_KEY) instanceof UINumberFormat) {
			languageAndFormatting.put(UI_NUMBER_FORMAT_KEY, data.get(UI_NUMBER_FORMAT_KEY));
		}
		if (data.get(UI_NEGATIVE_NUMBER_FORMAT_KEY) instanceof UINegativeNumberFormat) {
			languageAndFormatting.put(UI_NEGATIVE_NUMBER_FORMAT_KEY, new UINegativeNumberFormatWrapper(
					(UINegativeNumberFormat) data.get(UI_NEGATIVE_NUMBER_FORMAT_KEY), getUINumberFormat(languageAndFormatting)));
		}
		uiSettings().putAll(languageAndFormatting);
		if (data.get("parentPermissionHolders") instanceof Map) {
			Map<UserGroup, List<UTC_Interval>> parents = new LinkedHashMap<>();
			((Map<Long, List<UTC_Interval>>) data.get("parentPermissionHolders")).forEach((groupID, intervals) ->
				parents.put(IdentifiableManager.current().getIdentifiableThrowRuntimeException(groupID), intervals));
			setParentPermissionHolders(parents);
		}
		UserModel.current().recordPermissionChange(this, before);
		ChangeEventService.get().create(this, SarahActionIDConverter.CHANGED, renamed);
		scheduleModelEditEvent();
	}

	@Override
	public short getChangeEventCategoryID() {
		return SarahCategoryIDConverter.USER;
	}

	/** The user as a session keeps it. */
	public SessionUser getSessionUser() {
		UserContactDetails contact = getContactDetailsDelegate();
		return new SessionUser(getObjectID(), getNameAsString(), contact.getFirstName(), contact.getLastName(),
			getAnonymousUser(), createPermissionStore(), getUILanguageAndFormatting(), getGrantablePermissionStore());
	}

	@Override
	public UserTreeDataNode createIdentifiableView() {
		UserContactDetails contact = getContactDetailsDelegate();
		UserTreeDataNode node = new UserTreeDataNode(getObjectID(), getNameData(), getClass().getName(),
			IdentifiableUtil.getURIPath(this), getNameAsString(), contact.getFirstName(), contact.getLastName());
		node.setSymbol(getSymbol());
		node.setMasterAndEditorWithFullRights(isMasterAndEditorWithAllPermissions());
		return node;
	}

	/** Whether the user belongs to the group now. */
	public boolean isActiveMemberOf(UserGroup group) {
		return group.isMemberAt(this, UTC.now());
	}

	@Override
	protected void doKill(java.util.Set<OptionalStructureChangeHint> structureChangeHints) {
		ChangeEventService.get().create(this, SarahActionIDConverter.DELETED, new HiddenNameParameter(getNameData()));
		setParentPermissionHolders(Map.of());
		UserModel.current().removeUser(this);
		super.doKill(structureChangeHints);
	}
}
