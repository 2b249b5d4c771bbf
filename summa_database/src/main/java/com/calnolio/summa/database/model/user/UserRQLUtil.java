/*
 * Static helpers that carry values from the RQL-side wrappers into the user model and back. The
 * write side links users and groups as permission holders, sets contact details, UI formatting,
 * zoom and authentication mode, and adds or removes entries in a PermissionStore. Requested access
 * arrives as the Permission enum (READ, WRITE, NONE and the include-children levels), and each
 * area checks it against the levels it accepts before changing the store; a null request usually
 * leaves things unchanged. The read side maps a store owner's granted permissions for each
 * workspace back to Permission values, detailed permission types and the names of granting groups.
 * UI settings are read from the user's language-and-formatting map, changed in that map, written
 * back to the user and then pushed to the current session's user when a session exists.
 */
package com.calnolio.summa.database.model.user;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.UINegativeNumberFormatWrapper;
import com.calnolio.lisa.locale.rql.DateFormat;
import com.calnolio.lisa.locale.rql.NegativeNumberFormat;
import com.calnolio.lisa.locale.rql.NumberFormat;
import com.calnolio.lisa.security.PasswordCredential;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.workspace.AbstractWorkspaceFolder;
import com.calnolio.sarah.database.model.workspace.PermissionDependentWorkspace;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.database.model.workspace.elements.WorkspaceManagerWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevelElement;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder;
import com.calnolio.summa.database.model.datalevel.ValuationLevelTreeElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevelElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelNode;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.RQLAccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationElement;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.AbstractUserFolder;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserElement;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.misc.UserKeys;
import com.calnolio.user.shared.misc.UserPermissions;
import com.calnolio.user.shared.permission.ParentUserGroupsPermissionStoresOwner;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Bool;
import ln.base_data.text.EMailAddress;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Password;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.text.VarChar;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;
import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;
import ln.base_util.IteratorUtil;

import calnolio.api.rest.exceptions.ResourceException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no fields; every method works only on its arguments and on the current roots, session or
 * change-event service it looks up.
 */
public class UserRQLUtil
{
	/**
	 * Sets the group's child permission holders to exactly the users the iterator yields, each
	 * valid from now until UTC.LAST; a null iterator leaves the group untouched, while an empty
	 * one still passes an empty map to the setter.
	 */
	static void grantChildHolders(@Nullable Iterator<UserRQLWrapper> childUsers, UserGroup userGroup)
	{
		if (childUsers != null)
		{
			// One interval object is shared by all entries, but each entry gets its own ArrayList
			// around it, so a holder's list can later change without touching the others.
			final UTC_Interval fullInterval = UTC_Interval.valueOf(UTC.now(), UTC.LAST);
			final Map<UserElement, List<UTC_Interval>> intervalsByHolder = new HashMap<>();
			while (childUsers.hasNext())
			{
				// A user that the iterator yields twice keeps a single entry, because the second
				// put replaces the first with an equal one-interval list.
				intervalsByHolder.put(childUsers.next().getIdentifiable(),
						new ArrayList<>(Collections.singleton(fullInterval)));
			}
			userGroup.setChildPermissionHolders(intervalsByHolder);
		}
	}
	
	/**
	 * Mirror of grantChildHolders for the other direction: the user's parent permission holders
	 * become the groups from the iterator, each valid from now until UTC.LAST, and a null iterator
	 * changes nothing.
	 */
	static void grantParentHolders(@Nullable Iterator<UserGroupRQLWrapper> parentGroups, User user)
	{
		if (parentGroups != null)
		{
			final UTC_Interval fullInterval = UTC_Interval.valueOf(UTC.now(), UTC.LAST);
			final Map<UserGroup, List<UTC_Interval>> intervalsByHolder = new HashMap<>();
			while (parentGroups.hasNext())
			{
				intervalsByHolder.put(parentGroups.next().getIdentifiable(),
						new ArrayList<>(Collections.singleton(fullInterval)));
			}
			user.setParentPermissionHolders(intervalsByHolder);
		}
	}
	
	/**
	 * Only a UserFolderRQLWrapper is accepted as the parent; any other hierarchy element, and also
	 * null (which fails instanceof), raises an IllegalArgumentException whose message is the
	 * display string of a fixed German text.
	 */
	static void setParentFolder(RQLHierarchyElement parentFolder, User user)
	{
		if (parentFolder instanceof UserFolderRQLWrapper)
		{
			user.setParent(((UserFolderRQLWrapper) parentFolder).getIdentifiable());
		}
		else
		{
			throw new IllegalArgumentException(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte geben Sie einen übergeordneten Ordner an!")));
		}
	}
	
	@SuppressWarnings("unused")
	public static void setUserName(final Name rqlNewName, final User user)
	{
		// The cast requires the given Name to also be a NameData; any other Name fails here with a
		// ClassCastException before the user is changed.
		user.forceName((NameData) rqlNewName);
	}
	
	/**
	 * For areas that know only one write level: WRITE adds the permission, NONE removes it, null
	 * leaves the store unchanged, and READ or any include-children level is rejected with an
	 * IllegalUserActionException.
	 */
	private static void applyWriteOnlyPermission(final PermissionStore permissionStore, final Permission requestedAccess,
			final ln.base_data.permission.Permission permission)
	{
		if (requestedAccess == null)
		{
			return;
		}
		
		if (requestedAccess == Permission.WRITE)
		{
			permissionStore.addPermission(permission);
		}
		else if (requestedAccess == Permission.NONE)
		{
			permissionStore.removePermission(permission);
		}
		else
		{
			throw new IllegalUserActionException((Data) UIText.DE("Für diesen Bereich können nur Berechtigungen für schreibenden Zugriff vergeben werden!"));
		}
	}
	
	/**
	 * For areas with separate read and write permissions; READ lowers the access, so a store
	 * holding both permissions keeps only the read one after this call.
	 */
	private static void applyReadWritePermissions(final PermissionStore permissionStore, final Permission requestedAccess,
			final ln.base_data.permission.Permission readPermission, final ln.base_data.permission.Permission writePermission)
	{
		if (requestedAccess == null)
		{
			return;
		}
		
		if (requestedAccess == Permission.READ)
		{
			permissionStore.removePermission(writePermission);
			permissionStore.addPermission(readPermission);
		}
		else if (requestedAccess == Permission.WRITE)
		{
			// WRITE adds only the write permission and leaves the read permission as it was,
			// whether or not the store already holds it.
			permissionStore.addPermission(writePermission);
		}
		else if (requestedAccess == Permission.NONE)
		{
			// NONE removes both levels, while READ removes the write permission before adding the
			// read permission.
			permissionStore.removePermission(writePermission);
			permissionStore.removePermission(readPermission);
		}
		else
		{
			throw new IllegalUserActionException((Data) UIText.DE("Für diesen Bereich können nur Berechtigungen für lesenden und schreibenden Zugriff vergeben werden!"));
		}
	}
	
	/**
	 * Counterpart of applyWriteOnlyPermission for areas that know only read access: READ adds,
	 * NONE removes, null changes nothing, every other level throws.
	 */
	private static void applyReadOnlyPermission(final PermissionStore permissionStore, final Permission requestedAccess,
			final ln.base_data.permission.Permission permission)
	{
		if (requestedAccess == null)
		{
			return;
		}
		
		if (requestedAccess == Permission.READ)
		{
			permissionStore.addPermission(permission);
		}
		else if (requestedAccess == Permission.NONE)
		{
			permissionStore.removePermission(permission);
		}
		else
		{
			throw new IllegalUserActionException((Data) UIText.DE("Für diesen Bereich können nur Berechtigungen für lesenden Zugriff vergeben werden!"));
		}
	}
	
	/**
	 * Generic check used for object-bound permissions: NONE is accepted even when the list does
	 * not name it, so removing access never fails, and any other level must be in the list unless
	 * the list is empty.
	 */
	static void applyPermissionIfAllowed(final PermissionStore permissionStore, final Permission requestedAccess,
			final ln.base_data.permission.Permission permission, final List<Permission> allowedPermissions)
	{
		// an empty list of allowed permissions accepts any requested access
		if (requestedAccess == Permission.NONE || allowedPermissions.isEmpty()
				|| allowedPermissions.contains(requestedAccess))
		{
			if (requestedAccess == null)
			{
				return;
			}
			
			if (requestedAccess == Permission.NONE)
			{
				// The same permission object is added or removed; the requested level is not used
				// to pick a different permission here, so callers build the permission to match
				// the level beforehand.
				permissionStore.removePermission(permission);
			}
			else
			{
				permissionStore.addPermission(permission);
			}
		}
		else
		{
			// The message lists the allowed levels without NONE; for example a list of READ and
			// WRITE is joined to "READ,WRITE" and put in place of %1.
			throw new IllegalUserActionException(
					UIText.textDE("Für diesen Bereich können nur Berechtigungen für '%1' Zugriff vergeben werden!")
							.param("%1", (Data) Text.safeValueOf(joinPermissionNames(allowedPermissions))).build()
			);
		}
	}
	
	/**
	 * The mapping is lazy: each child is cast and wrapped only when the iterator reaches it, so a
	 * child that is not a UserElement fails at that point, not when this method returns.
	 */
	static Iterator<RQLUserElement> wrapChildElements(AbstractUserFolder parent)
	{
		return parent.getChildren().stream().map(element -> wrapUserElement((UserElement) element)).iterator();
	}
	
	/**
	 * Null maps to null; the AbstractUserFolder check comes first, so a folder object is always
	 * wrapped as a folder, and any type outside the three handled ones throws an
	 * IllegalArgumentException naming its class.
	 */
	static RQLUserElement wrapUserElement(UserElement userElement)
	{
		if (userElement == null)
		{
			return null;
		}
		else if (userElement instanceof AbstractUserFolder)
		{
			return new UserFolderRQLWrapper((AbstractUserFolder) userElement);
		}
		else if (userElement instanceof UserGroup)
		{
			return new UserGroupRQLWrapper((UserGroup) userElement);
		}
		else if (userElement instanceof User)
		{
			return new UserRQLWrapper((User) userElement);
		}
		else
		{
			throw new IllegalArgumentException("snh: unknown type: " + userElement.getClass().getName());
		}
	}
	
	/**
	 * A null model leaves the store unchanged; otherwise the permission is built from the model's
	 * object ID and the requested level, and only READ, WRITE or NONE are accepted.
	 */
	private static void applyFinancialPositionPermission(final FinancialPositionModelRQLCapable financialPositionModel,
			final Permission requestedAccess, final PermissionStore permissionStore)
	{
		if (financialPositionModel == null)
		{
			return;
		}
		
		final ln.base_data.permission.Permission permission = UserRQLFactory.sectionAccess(financialPositionModel.getObjectID(), requestedAccess);
		applyPermissionIfAllowed(permissionStore, requestedAccess, permission,
				Arrays.asList(Permission.READ, Permission.WRITE)
		);
	}
	
	/**
	 * Both the role and the all-permissions flag are always written: true selects EDITOR and false
	 * OBSERVER, so there is no way to keep the current role through this call.
	 */
	static void applyAccessRole(boolean hasEditorRole, boolean hasAllPermissions, UserPermissionStore userPermissionStore)
	{
		DatabaseAccessRole role;
		if (hasEditorRole)
		{
			role = DatabaseAccessRole.EDITOR;
		}
		else
		{
			role = DatabaseAccessRole.OBSERVER;
		}
		userPermissionStore.setDatabaseAccessRole(role);
		userPermissionStore.setHasAllPermissions(hasAllPermissions);
	}
	
	/**
	 * Like every contact setter below, a null value leaves the field unchanged and a non-null
	 * value is stored as its encode() result through the user's contact details delegate.
	 */
	private static void setContactTitle(final User user, final Text rqlUserContactTitle) throws ResourceException
	{
		if (rqlUserContactTitle != null)
		{
			user.getContactDetailsDelegate().setTitle(rqlUserContactTitle.encode());
		}
	}
	
	private static void setContactEMail(final User user, final EMailAddress rqlUserContactEMail) throws ResourceException
	{
		if (rqlUserContactEMail != null)
		{
			user.getContactDetailsDelegate().setEMail(rqlUserContactEMail.encode());
			
			// Only the e-mail setter creates a change event, with the fixed code 1066, and it does
			// so after the new address has been stored.
			ChangeEventService.get().create(user, 1066);
		}
	}
	
	private static void setContactPhone(final User user, final Text rqlUserContactPhone) throws ResourceException
	{
		if (rqlUserContactPhone != null)
		{
			user.getContactDetailsDelegate().setPhone(rqlUserContactPhone.encode());
		}
	}
	
	private static void setContactDepartment(final User user, final Text rqlUserContactDepartment) throws ResourceException
	{
		if (rqlUserContactDepartment != null)
		{
			user.getContactDetailsDelegate().setDepartment(rqlUserContactDepartment.encode());
		}
	}
	
	private static void setContactPosition(final User user, final Text rqlUserContactPosition) throws ResourceException
	{
		if (rqlUserContactPosition != null)
		{
			user.getContactDetailsDelegate().setPosition(rqlUserContactPosition.encode());
		}
	}
	
	private static void setContactAddress(final User user, final TextBlock rqlUserContactAddress) throws ResourceException
	{
		if (rqlUserContactAddress != null)
		{
			user.getContactDetailsDelegate().setAddress(rqlUserContactAddress.encode());
		}
	}
	
	private static void setContactCompany(final User user, final Text rqlUserContactCompany) throws ResourceException
	{
		if (rqlUserContactCompany != null)
		{
			user.getContactDetailsDelegate().setCompany(rqlUserContactCompany.encode());
		}
	}
	
	private static void setContactLastName(final User user, final Text rqlUserContactLastName) throws ResourceException
	{
		if (rqlUserContactLastName != null)
		{
			user.getContactDetailsDelegate().setLastName(rqlUserContactLastName.encode());
		}
	}
	
	private static void setContactFirstName(final User user, final Text rqlUserContactFirstName) throws ResourceException
	{
		if (rqlUserContactFirstName != null)
		{
			user.getContactDetailsDelegate().setFirstName(rqlUserContactFirstName.encode());
		}
	}
	
	/**
	 * The key is mapped through toSalutation, so any key other than FEMALE or MALE throws before
	 * the delegate is touched.
	 */
	private static void setContactSalutation(final User user, final SalutationKey rqlUserContactSalutation) throws ResourceException
	{
		if (rqlUserContactSalutation != null)
		{
			user.getContactDetailsDelegate().setSalutation(toSalutation(rqlUserContactSalutation));
		}
	}
	
	/**
	 * This field cannot be changed: any non-null value throws an UnsupportedOperationException,
	 * and only null passes, doing nothing.
	 */
	static void applyMessagesByEMail(final User user, final Bool rqlUserContactMessagesByEMail) throws ResourceException
	{
		if (rqlUserContactMessagesByEMail != null)
		{
			throw new UnsupportedOperationException("setMessagesByEMail not supported!");
		}
	}
	
	/**
	 * Each format is mapped by constant name, for example a date format constant is looked up with
	 * UIDateFormat.valueOf of the same name, so the RQL and UI enums must share names or valueOf
	 * throws an IllegalArgumentException.
	 */
	static void applyUILocaleFormatting(@NotNull final User user,
			@Nullable final DateFormat rqlUserUIPresentationDateFormat,
			@Nullable final NumberFormat rqlUserUIPresentationNumberFormat,
			@Nullable final NegativeNumberFormat rqlUserUIPresentationNegativeNumberFormat,
			@Nullable final Text rqlUserUILanguage) throws ResourceException
	{
		// get the last set user locale to not override the not set ones
		final Map<String, Object> userUILanguageAndFormatting = user.getUILanguageAndFormatting();
		if (rqlUserUIPresentationDateFormat != null)
		{
			userUILanguageAndFormatting
					.put("UIDateFormatChooserKey", UIDateFormat.valueOf(rqlUserUIPresentationDateFormat.name()));
		}
		if (rqlUserUIPresentationNumberFormat != null)
		{
			userUILanguageAndFormatting
					.put("UINumberFormatChooserKey", UINumberFormat.valueOf(rqlUserUIPresentationNumberFormat.name()));
		}
		if (rqlUserUIPresentationNegativeNumberFormat != null)
		{
			// The wrapper pairs the negative format with whatever number format the map holds at
			// this point, so a number format given in the same call is used, because it was put
			// above; if the map has no number format entry, null is passed.
			userUILanguageAndFormatting.put("UINegativeNumberFormatChooserKey",
					new UINegativeNumberFormatWrapper(
							UINegativeNumberFormat.valueOf(rqlUserUIPresentationNegativeNumberFormat.name()),
							(UINumberFormat) userUILanguageAndFormatting.get("UINumberFormatChooserKey")
					));
		}
		if (rqlUserUILanguage != null)
		{
			// The language text is resolved to a UILocale and only its language tag is stored, not
			// the text as given.
			userUILanguageAndFormatting
					.put("UILanguageChooserKey", UILocale.getUILocale(rqlUserUILanguage.stringValue()).getUILanguageTag());
		}
		// The map is written back even when all four arguments are null, in which case it holds
		// the same values it was read with.
		user.updateUILanguageAndFormatting(userUILanguageAndFormatting);
		
		// apply the change to the current session's user as well
		final Session currentSession = SessionManager.currentSessionOrNull();
		// Without a current session only the stored user changes; the session user's locale is
		// updated from the same map, so both end up with equal settings.
		Optional.ofNullable(currentSession)
				.ifPresent(session -> session.getSessionUser().updateLocaleBy(userUILanguageAndFormatting));
	}
	
	/**
	 * A null language leaves the model locale unchanged; otherwise the text is used as the name
	 * for an attribute lookup in the current SummaRoot's attribute model, and the result is what
	 * the user receives.
	 */
	static void setModelLocale(final User user, final Text rqlUserUIModelLanguage) throws ResourceException
	{
		if (rqlUserUIModelLanguage != null)
		{
			final SummaRoot summaRoot = SummaRoot.current();
			user.setModelLocale(summaRoot.getAttributeModel().getAttribute(rqlUserUIModelLanguage.stringValue()));
		}
	}
	
	/**
	 *
	 * @param user
	 * 		to store font size preference in
	 * @param rqlFontSize
	 * 		font size to apply, nothing is changed if {@code null}
	 */
	static void applyUIZoom(@NotNull final User user, @Nullable final FontSize rqlFontSize)
	{
		if (rqlFontSize != null)
		{
			final Map<String, Object> userUILanguageAndFormatting = user.getUILanguageAndFormatting();
			// use locale model objects which is wrapped by user model object
			switch (rqlFontSize)
			{
				case MEDIUM:
					userUILanguageAndFormatting
							.put("UIZoomChooserKey", com.calnolio.lisa.locale.FontSize.FONT_SIZE_110);
					break;
				case LARGE:
					userUILanguageAndFormatting
							.put("UIZoomChooserKey", com.calnolio.lisa.locale.FontSize.FONT_SIZE_120);
					break;
				// USER_DEFINED falls through to SMALL, so both store FONT_SIZE_100; for example
				// LARGE stores FONT_SIZE_120 and MEDIUM FONT_SIZE_110.
				case USER_DEFINED:
				case SMALL:
					userUILanguageAndFormatting
							.put("UIZoomChooserKey", com.calnolio.lisa.locale.FontSize.FONT_SIZE_100);
					break;
				default:
					throw new IllegalArgumentException("snh: unknown type of font size: " + rqlFontSize.toString());
			}
			
			// Written back like the locale settings, and mirrored to the session user only when a
			// session is present.
			user.updateUILanguageAndFormatting(userUILanguageAndFormatting);
			
			// apply the change to the current session's user as well
			final Session currentSession = SessionManager.currentSessionOrNull();
			Optional.ofNullable(currentSession)
					.ifPresent(session -> session.getSessionUser().updateLocaleBy(userUILanguageAndFormatting));
		}
	}
	
	/**
	 * Four cases: database login with a password stores the credential and turns external
	 * authentication off; database login without a password throws; external login without a
	 * password turns external authentication on with a null credential; external login with a
	 * password throws.
	 */
	static void applyPasswordAuthentication(final User user, final boolean useLNEAuthentication,
			final Password rqlUserPassword) throws ResourceException, LNAuthenticateException
	{
		if (useLNEAuthentication)
		{
			if (rqlUserPassword != null)
			{
				// The credential is created from the encoded password value before the delegate
				// switches the authentication mode, and that creation may raise
				// LNAuthenticateException.
				final PasswordCredential password = PasswordCredential.create(rqlUserPassword.encode());
				user.getAuthenticationDelegate().setUseExternalAuthentication(false, password);
			}
			else
			{
				throw new IllegalUserActionException((Data) UIText.DE("Bitte geben Sie ein Kennwort an!"));
			}
		}
		else
		{
			if (rqlUserPassword == null)
			{
				user.getAuthenticationDelegate().setUseExternalAuthentication(true, null);
			}
			else
			{
				throw new IllegalUserActionException(
						(Data) UIText.DE("Geben Sie als Authentifizierungsverfahren 'Authentifizierung via Kennwort in der Datenbank' an," +
								" wenn sich der Benutzer mit einem Kennwort in der Datenbank anmelden soll!")
				);
			}
		}
	}
	
	/**
	 * Applies the ten fields in a fixed order with e-mail last, so its change event comes after
	 * all other fields are set; if one setter throws, the fields after it in this order stay
	 * unchanged while earlier ones are already stored.
	 */
	static void setContactDetails(final Text title, final SalutationKey salutation, final Text firstName, final Text lastName,
			final Text company,
			final TextBlock address, final Text position, final Text department, final Text phone, final EMailAddress EMail,
			final User user)
			throws ResourceException
	{
		setContactTitle(user, title);
		setContactSalutation(user, salutation);
		setContactFirstName(user, firstName);
		setContactLastName(user, lastName);
		setContactCompany(user, company);
		setContactAddress(user, address);
		setContactPosition(user, position);
		setContactDepartment(user, department);
		setContactPhone(user, phone);
		setContactEMail(user, EMail);
	}
	
	/**
	 * @param viewDatabaseState
	 * write access for {@link SummaPermissions#VIEW_DATABASE_STATE_PERMISSION VIEW_DATABASE_STATE_PERMISSION}
	 * @param viewNotBookedAccounts
	 * read access for {@link SummaPermissions.AccountPermissions#VIEW_NOT_BOOKED_ACCOUNTS VIEW_NOT_BOOKED_ACCOUNTS}
	 * @param toggleAutomaticRecalculation
	 * write access for {@link SummaPermissions#TOGGLE_AUTOMATIC_RECALCULATION TOGGLE_AUTOMATIC_RECALCULATION}
	 * @param showAccountSplitup
	 * read access for {@link SummaPermissions.AccountPermissions#SHOW_ACCOUNT_SPLITUP_PERMISSION SHOW_ACCOUNT_SPLITUP_PERMISSION}
	 * @param createAndModifyComment
	 * read access for {@link SummaPermissions.AccountPermissions#SHOW_COMMENT SHOW_COMMENT} or write access for
	 * {@link SummaPermissions.AccountPermissions#CREATE_AND_MODIFY_COMMENT CREATE_AND_MODIFY_COMMENT}
	 * @param viewDrillDown
	 * read access for {@link SummaPermissions.AccountPermissions#VIEW_DRILL_DOWN VIEW_DRILL_DOWN}
	 * @param startSAM
	 * write access for {@link SarahPermissions.CustomizingPermissions#StartSamPermission StartSamPermission}
	 * @param modelBackup
	 * write access for {@link SarahPermissions.CustomizingPermissions#ModelBackupPermission ModelBackupPermission}
	 * @param editPublicFinancialViewSettings
	 * write access for {@link SummaPermissions#EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS}
	 * @param readAllProjects
	 * read access for {@link SarahPermissions#READ_ALL_PROJECTS READ_ALL_PROJECTS}
	 * @param permissionStore
	 * the permission store to modify
	 * @throws ResourceException
	 * if applying the permissions with {@code permissionStore} fails
	 */
	static void applyViewPermissions(
			@SuppressWarnings("SameParameterValue") final Permission viewDatabaseState,
			final Permission viewNotBookedAccounts,
			@SuppressWarnings("SameParameterValue") final Permission toggleAutomaticRecalculation,
			final Permission showAccountSplitup,
			@SuppressWarnings("SameParameterValue") final Permission createAndModifyComment,
			final Permission viewDrillDown,
			final Permission startSAM,
			final Permission modelBackup,
			@SuppressWarnings("SameParameterValue") final Permission editPublicFinancialViewSettings,
			final Permission readAllProjects,
			final PermissionStore permissionStore) throws ResourceException
	{
		// Each parameter goes through its own helper in this order; a rejected value throws
		// midway, leaving the permissions handled before it already changed in the store.
		applyWriteOnlyPermission(permissionStore, viewDatabaseState, SummaPermissions.VIEW_DATABASE_STATE_PERMISSION);
		applyReadOnlyPermission(permissionStore, viewNotBookedAccounts, SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS);
		applyWriteOnlyPermission(permissionStore, toggleAutomaticRecalculation, SummaPermissions.TOGGLE_AUTOMATIC_RECALCULATION);
		applyReadOnlyPermission(permissionStore, showAccountSplitup, SummaPermissions.AccountPermissions.SHOW_ACCOUNT_SPLITUP_PERMISSION);
		applyReadWritePermissions(permissionStore, createAndModifyComment, SummaPermissions.AccountPermissions.SHOW_COMMENT,
				SummaPermissions.AccountPermissions.CREATE_AND_MODIFY_COMMENT);
		applyReadOnlyPermission(permissionStore, viewDrillDown, SummaPermissions.AccountPermissions.VIEW_DRILL_DOWN);
		applyWriteOnlyPermission(permissionStore, startSAM, SarahPermissions.CustomizingPermissions.StartSamPermission);
		applyWriteOnlyPermission(permissionStore, modelBackup, SarahPermissions.CustomizingPermissions.ModelBackupPermission);
		applyWriteOnlyPermission(permissionStore, editPublicFinancialViewSettings, SummaPermissions.EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS);
		applyReadOnlyPermission(permissionStore, readAllProjects, SarahPermissions.READ_ALL_PROJECTS);
	}
	
	/**
	 * @param editSimpleCategories
	 * write access for {@link SummaPermissions#EDIT_SIMPLE_CATEGORIES_PERMISSION EDIT_SIMPLE_CATEGORIES_PERMISSION}
	 * @param editExpenseCategories
	 * write access for {@link SummaPermissions#EDIT_EXPENSE_CATEGORIES_PERMISSION EDIT_EXPENSE_CATEGORIES_PERMISSION}
	 * @param editEMailAccounts
	 * write access for {@link SummaPermissions#EDIT_E_MAIL_ACCOUNTS_PERMISSION EDIT_E_MAIL_ACCOUNTS_PERMISSION}
	 * @param editFlags
	 * write access for {@link SummaPermissions#EDIT_FLAGS_PERMISSION EDIT_FLAGS_PERMISSION}
	 * @param editTextTemplates
	 * write access for the default text templates
	 * @param importAddressExcelFiles
	 * write access for {@link SummaPermissions#IMPORT_ADRESS_EXCEL_FILES_PERMISSION IMPORT_ADRESS_EXCEL_FILES_PERMISSION}
	 * @param editLicenseLNIntern
	 * write access for {@link SarahPermissions#LicenseCalnoLioInternalModulesPermission LicenseCalnoLioInternalModulesPermission}
	 * @param useEmployeeForm
	 * write access for {@link SummaPermissions#EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION}
	 * @param permissionStore
	 * the permission store to modify
	 * @throws ResourceException
	 * if applying the permissions with {@code permissionStore} fails
	 */
	static void applyEditPermissions(@SuppressWarnings("SameParameterValue") final Permission editSimpleCategories,
			@SuppressWarnings("SameParameterValue") final Permission editExpenseCategories,
			@SuppressWarnings("SameParameterValue") final Permission editEMailAccounts,
			@SuppressWarnings("SameParameterValue") final Permission editFlags,
			@SuppressWarnings("SameParameterValue") final Permission editTextTemplates,
			@SuppressWarnings("SameParameterValue") final Permission importAddressExcelFiles,
			@SuppressWarnings("SameParameterValue") final Permission editLicenseLNIntern,
			@SuppressWarnings("SameParameterValue") final Permission useEmployeeForm,
			final PermissionStore permissionStore) throws ResourceException
	{
		// Every item here is write-only, so passing READ or an include-children level for any of
		// them throws once that item is reached, after the earlier items have been applied.
		applyWriteOnlyPermission(permissionStore, editSimpleCategories, SummaPermissions.EDIT_SIMPLE_CATEGORIES_PERMISSION);
		applyWriteOnlyPermission(permissionStore, editExpenseCategories, SummaPermissions.EDIT_EXPENSE_CATEGORIES_PERMISSION);
		applyWriteOnlyPermission(permissionStore, editEMailAccounts, SummaPermissions.EDIT_E_MAIL_ACCOUNTS_PERMISSION);
		applyWriteOnlyPermission(permissionStore, editFlags, SummaPermissions.EDIT_FLAGS_PERMISSION);
		// The text template permission is built anew on each call from a fixed key and the flag
		// true, rather than taken from a constant.
		applyWriteOnlyPermission(permissionStore, editTextTemplates,
				SarahPermissions.TextTemplatePermissions.create("TextTemplatesDefault", true)
		);
		applyWriteOnlyPermission(permissionStore, importAddressExcelFiles, SummaPermissions.IMPORT_ADRESS_EXCEL_FILES_PERMISSION);
		applyWriteOnlyPermission(permissionStore, editLicenseLNIntern, SarahPermissions.LicenseCalnoLioInternalModulesPermission);
		applyWriteOnlyPermission(permissionStore, useEmployeeForm, SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION);
	}
	
	/**
	 * @param translateEnglishUS
	 * write access for translating into English (US)
	 * @param translateSpanish
	 * write access for translating into Spanish
	 * @param translateFrench
	 * write access for translating into French
	 * @param translateDutch
	 * write access for translating into Dutch
	 * @param translateRussian
	 * write access for translating into Russian
	 * @param translateChinese
	 * write access for translating into simplified Chinese
	 * @param administrateTranslation
	 * write access for {@link TranslationUtil#TRANSLATION_ADMINISTRATION_PERMISSION TRANSLATION_ADMINISTRATION_PERMISSION}
	 * @param permissionStore
	 * the permission store to modify
	 * @throws ResourceException
	 * if applying the permissions with {@code permissionStore} fails
	 */
	static void applyTranslationPermissions(final Permission translateEnglishUS, final Permission translateSpanish,
			final Permission translateFrench, final Permission translateDutch, final Permission translateRussian,
			final Permission translateChinese, final Permission administrateTranslation,
			final PermissionStore permissionStore) throws ResourceException
	{
		// Each language permission is created from the key of the matching UILocale constant; the
		// administration permission at the end is a shared constant instead.
		applyWriteOnlyPermission(permissionStore, translateEnglishUS,
				TranslationUtil.createLanguageTranslationPermission(UILocale.English_US.getKey())
		);
		applyWriteOnlyPermission(permissionStore, translateSpanish,
				TranslationUtil.createLanguageTranslationPermission(UILocale.Spanish.getKey())
		);
		applyWriteOnlyPermission(permissionStore, translateFrench,
				TranslationUtil.createLanguageTranslationPermission(UILocale.French.getKey())
		);
		applyWriteOnlyPermission(permissionStore, translateDutch,
				TranslationUtil.createLanguageTranslationPermission(UILocale.Dutch.getKey())
		);
		applyWriteOnlyPermission(permissionStore, translateRussian,
				TranslationUtil.createLanguageTranslationPermission(UILocale.Russian.getKey())
		);
		applyWriteOnlyPermission(permissionStore, translateChinese,
				TranslationUtil.createLanguageTranslationPermission(UILocale.SimplifiedChinese.getKey())
		);
		applyWriteOnlyPermission(permissionStore, administrateTranslation, TranslationUtil.TRANSLATION_ADMINISTRATION_PERMISSION);
	}
	
	/**
	 * @param loginLNERichClient
	 * {@link UserPermissions.LoginPermissions#LoginRichClientPermission LoginRichClientPermission}
	 * @param loginRESTClient
	 * {@link UserPermissions.LoginPermissions#LoginRESTClientPermission LoginRESTClientPermission}
	 * @param loginAlternativeClient
	 * {@link UserPermissions.LoginPermissions#LoginAlternativeClientPermission LoginAlternativeClientPermission}
	 * @param permissionStore
	 * the permission store to modify
	 * @throws ResourceException
	 * if applying the permissions with {@code permissionStore} fails
	 */
	static void applyLoginPermissions(final boolean loginLNERichClient, final boolean loginRESTClient,
			final boolean loginAlternativeClient, final PermissionStore permissionStore) throws ResourceException
	{
		// Unlike the Permission-typed helpers, these flags cannot leave a login permission
		// unchanged: true maps to READ and grants it, false maps to NONE and removes it.
		final Permission loginLNERichClientPermission = loginLNERichClient ? Permission.READ : Permission.NONE;
		applyReadOnlyPermission(permissionStore, loginLNERichClientPermission, UserPermissions.LoginPermissions.LoginRichClientPermission);
		
		final Permission loginLNERestClientPermission = loginRESTClient ? Permission.READ : Permission.NONE;
		applyReadOnlyPermission(permissionStore, loginLNERestClientPermission, UserPermissions.LoginPermissions.LoginRESTClientPermission);
		
		final Permission loginAlternativeClientPermission = loginAlternativeClient ? Permission.READ : Permission.NONE;
		applyReadOnlyPermission(permissionStore, loginAlternativeClientPermission, UserPermissions.LoginPermissions.LoginAlternativeClientPermission);
	}
	
	/**
	 * Null also fails the instanceof test, so a missing ledger raises an IllegalArgumentException
	 * here instead of being ignored by the null check in applyFinancialPositionPermission.
	 */
	static void applyMainLedgerPermission(final FinancialPositionModelRQLCapable mainLedger,
			final Permission requestedAccess, final PermissionStore permissionStore) throws ResourceException
	{
		if (!(mainLedger instanceof FinancialPositionModel))
		{
			throw new IllegalArgumentException(
					DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte wählen Sie ein Haupt- oder ein Nebenbuch, um die Berechtigung zu vergeben!")));
		}
		
		applyFinancialPositionPermission(mainLedger, requestedAccess, permissionStore);
	}
	
	/**
	 * The RQL time level must be a TimeLevelElement; its object ID and the requested level build
	 * the permission, and only READ, WRITE or NONE are accepted.
	 */
	static void applyTimeLevelPermission(final RQLTimeLevelElement timeLevel,
			final Permission requestedAccess, final PermissionStore permissionStore) throws ResourceException
	{
		if (!(timeLevel instanceof TimeLevelElement))
		{
			throw new IllegalArgumentException(
					DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte wählen Sie eine Datenebene, um die Berechtigung zu vergeben!")));
		}
		
		final ln.base_data.permission.Permission javaTimeLevelAccess = UserRQLFactory.timeLevelAccess(
				((TimeLevelElement) timeLevel).getObjectID(), requestedAccess);
		applyPermissionIfAllowed(permissionStore, requestedAccess, javaTimeLevelAccess,
				Arrays.asList(Permission.READ, Permission.WRITE));
	}
	
	static void applyValuationLevelPermission(final RQLValuationLevelNode valuationLevel,
			final Permission requestedAccess, final PermissionStore permissionStore) throws ResourceException
	{
		if (!(valuationLevel instanceof ValuationLevelTreeElement))
		{
			throw new IllegalArgumentException(
					DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte wählen Sie eine Bewertungsebene, um die Berechtigung zu vergeben!")));
		}
		
		final ln.base_data.permission.Permission permission = UserRQLFactory.valuationLevelAccess(
				(ValuationLevelTreeElement) valuationLevel, requestedAccess);
		// Delta nodes and delta folders accept READ or WRITE, every other valuation level node
		// only READ; for example WRITE on a plain node throws with "READ" as the allowed list.
		final List<Permission> allowedPermissions =
				valuationLevel instanceof ValuationLevelDelta || valuationLevel instanceof ValuationLevelDeltaFolder
				? Arrays.asList(Permission.READ, Permission.WRITE)
				: Collections.singletonList(Permission.READ);
		applyPermissionIfAllowed(permissionStore, requestedAccess, permission, allowedPermissions);
	}
	
	static void applyOrganisationPermission(final RQLOrganisationElement organisationElement,
			final Permission requestedAccess, final PermissionStore permissionStore) throws ResourceException
	{
		if (!(organisationElement instanceof OrganisationElement))
		{
			throw new IllegalArgumentException(
					DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte wählen Sie ein Organisationselement, um die Berechtigung zu vergeben!")));
		}
		
		// Delegates to ConsolidatableElementPermissionHelper with a permission category name, a
		// predicate matching the fixed object ID 1453, and the accepted levels; organisation
		// elements accept only the two read levels.
		ConsolidatableElementPermissionHelper.applyPermission(((OrganisationElement) organisationElement), requestedAccess, permissionStore,
				"ConsolidatableHierarchyAccessPermission", element -> element.getObjectID() == 1453L,
				Arrays.asList(Permission.READ, Permission.READ_INCLUDE_CHILDREN));
	}
	
	static void applyConsolidationAreaPermission(final RQLConsolidationAreaElement consolidationAreaElement,
			final Permission requestedAccess, final PermissionStore permissionStore) throws ResourceException
	{
		if (!(consolidationAreaElement instanceof ConsolidationAreaElement))
		{
			throw new IllegalArgumentException(
					DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte wählen Sie einen Konsolidierungskreis, um die Berechtigung zu vergeben!")));
		}
		
		// Same delegation as for organisation elements, but with its own category name, a
		// predicate on object ID 4601, and all four read and write levels accepted.
		ConsolidatableElementPermissionHelper.applyPermission(((ConsolidationAreaElement) consolidationAreaElement), requestedAccess, permissionStore,
				"ConsolidationAreaAccessPermission", element -> element.getObjectID() == 4601L,
				Arrays.asList(Permission.READ, Permission.READ_INCLUDE_CHILDREN, Permission.WRITE,
						Permission.WRITE_INCLUDE_CHILDREN));
	}
	
	static void applyAccountingAreaPermission(RQLAccountingAreaElement accountingAreaElement,
			Permission requestedAccess, PermissionStore permissionStore) throws ResourceException
	{
		if (!(accountingAreaElement instanceof AccountingAreaElement))
		{
			throw new IllegalArgumentException(
					DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte wählen Sie einen Buchungskreis, um die Berechtigung zu vergeben!")));
		}
		
		// Accounting areas use their own category name, a predicate on object ID 1401, and the
		// same four read and write levels as consolidation areas.
		ConsolidatableElementPermissionHelper.applyPermission(((AccountingAreaElement) accountingAreaElement), requestedAccess, permissionStore,
				"AccountingAreaAccessPermission", element -> element.getObjectID() == 1401L,
				Arrays.asList(Permission.READ, Permission.READ_INCLUDE_CHILDREN, Permission.WRITE,
						Permission.WRITE_INCLUDE_CHILDREN));
	}
	
	/**
	 * Combines the two flags into one level; for example write true with children false gives
	 * WRITE, and write false with children true gives READ_INCLUDE_CHILDREN.
	 */
	static Permission resolvePermission(boolean isWritePermission, boolean isChildrenIncluded)
	{
		if (isWritePermission && isChildrenIncluded)
		{
			return Permission.WRITE_INCLUDE_CHILDREN;
		}
		else if (!isWritePermission && isChildrenIncluded)
		{
			return Permission.READ_INCLUDE_CHILDREN;
		}
		else if (isWritePermission)
		{
			return Permission.WRITE;
		}
		else
		{
			return Permission.READ;
		}
	}
	
	/**
	 * Null becomes the text of an empty string, a String is converted as is, and any other type
	 * throws an IllegalArgumentException naming the expected and the found class.
	 */
	static Text objectToText(final Object pDatabasePassword)
	{
		if (pDatabasePassword == null)
		{
			return stringToText("");
		}
		if (!(pDatabasePassword instanceof String))
		{
			throw new IllegalArgumentException("snh: Wrong class -> expected class was: " + String.class.getName()
					+ ", found class is: " + pDatabasePassword.getClass().getName() + "!");
		}
		
		return stringToText((String) pDatabasePassword);
	}
	
	static Text stringToText(final String pString)
	{
		// Null is turned into an empty string first, and the VarChar is then converted to the Text
		// type through Text.TYPE.
		String text = pString != null ? pString : "";
		return (Text) Text.TYPE.convert((Data) VarChar.valueOf(text));
	}
	
	@NotNull
	static Iterator<Name> getGroupNamesGranting(final ln.base_data.permission.Permission requiredPermission,
			final ParentUserGroupsPermissionStoresOwner permissionStoresOwner)
	{
		// The stores come as an array from the owner, holding the parent group stores that grant
		// the permission; each one is turned into a Name of its group name as the iterator is
		// read.
		return IteratorUtil.getTypeFilterIterator(
				Arrays.asList(permissionStoresOwner.getParentUserGroupPermissionStoresWhichGrantsPermission(requiredPermission)).iterator(),
				store -> Name.valueOf(store.getGroupName()));
	}
	
	@NotNull
	static Iterator<DetailedPermissionType> getDetailedPermissionTypes(final WorkspaceElement workspace,
			final ParentUserGroupsPermissionStoresOwner permissionStoresOwner)
	{
		// A LinkedHashSet keeps the order in which types are first found and drops duplicates,
		// since several granted permissions can map to the same type.
		final Set<DetailedPermissionType> permissionTypes = new LinkedHashSet<>();
		if (workspace instanceof PermissionDependentWorkspace)
		{
			final ln.base_data.permission.Permission readPermission = ((PermissionDependentWorkspace) workspace).getPermission(
					false);
			// All of the owner's permissions in the category of the workspace's read permission
			// are checked; those that toDetailedPermissionType does not recognise are skipped, and
			// workspaces that do not depend on permissions give an empty iterator.
			final Set<? extends ln.base_data.permission.Permission> userPermissions = permissionStoresOwner
					.getPermissionsForCategory(readPermission.getPermissionCategory());
			for (final ln.base_data.permission.Permission userPermission : userPermissions)
			{
				final DetailedPermissionType detailedPermissionType = toDetailedPermissionType(userPermission);
				if (detailedPermissionType != null)
				{
					permissionTypes.add(detailedPermissionType);
				}
			}
		}
		return permissionTypes.iterator();
	}
	
	@NotNull
	static Permission getWorkspacePermission(final WorkspaceElement workspace,
			final ParentUserGroupsPermissionStoresOwner permissionStoresOwner)
	{
		if (workspace instanceof PermissionDependentWorkspace)
		{
			final ln.base_data.permission.Permission readPermission = ((PermissionDependentWorkspace) workspace).getPermission(
					false);
			// Write is checked only after read is granted, so an owner holding the write
			// permission without the read one gets NONE.
			if (permissionStoresOwner.grantsPermission(readPermission))
			{
				final ln.base_data.permission.Permission writePermission = ((PermissionDependentWorkspace) workspace).getPermission(
						true);
				if (permissionStoresOwner.grantsPermission(writePermission))
				{
					return toRQLPermission(writePermission);
				}
				return toRQLPermission(readPermission);
			}
			else
			{
				return Permission.NONE;
			}
		}
		else if (workspace instanceof AbstractWorkspaceFolder)
		{
			// For folders the write permission of the first workspace-manager workspace decides:
			// granted gives its mapped level, otherwise READ_INCLUDE_CHILDREN; get(0) throws if
			// the manager lists no such workspace.
			final List<WorkspaceManagerWorkspaceElement> managerWorkspaceElements = ModelRoot.current()
					.getWorkspaceManager()
					.getAllWorkspaces(WorkspaceManagerWorkspaceElement.class);
			final ln.base_data.permission.Permission writePermission = managerWorkspaceElements.get(0).getPermission(true);
			if (permissionStoresOwner.grantsPermission(writePermission))
			{
				return toRQLPermission(writePermission);
			}
			return Permission.READ_INCLUDE_CHILDREN;
		}
		else
		{
			// Every other workspace type counts as readable for everyone.
			return Permission.READ;
		}
	}
	
	/**
	 * One entry per workspace of the workspace tree that the store, or a group it belongs to, lets see (permission not
	 * NONE); an entry is filled by {@code fillRow} only as it is reached, since the entries share one row.
	 */
	static <T> Iterator<T> getWorkspacePermissions(final Function<WorkspaceElement, T> fillRow,
			final ParentUserGroupsPermissionStoresOwner permissionStoresOwner)
	{
		// The filter runs once, when this method is called, and the matches are collected into a
		// list, so permission changes made while iterating do not change which workspaces are
		// returned.
		final Iterator<WorkspaceElement> workspaces = ModelRoot.current().getWorkspaceManager().getAllWorkspaces(WorkspaceElement.class).stream()
				.filter(workspace -> workspace instanceof RQLWorkspaceElement && getWorkspacePermission(workspace, permissionStoresOwner) != Permission.NONE)
				.collect(Collectors.toList()).iterator();
		// The anonymous iterator does not override remove, so the Java default throws
		// UnsupportedOperationException if it is called.
		return new Iterator<T>()
		{
			@Override
			public boolean hasNext()
			{
				return workspaces.hasNext();
			}
			
			@Override
			public T next()
			{
				return fillRow.apply(workspaces.next());
			}
		};
	}
	
	/**
	 * Write is checked before read, so an owner holding both gets the groups that grant write, and
	 * the read branch is used only when write is not granted.
	 */
	static Iterator<Name> getGroupNamesForWorkspace(final WorkspaceElement workspace,
			final ParentUserGroupsPermissionStoresOwner workspaceUserWrapper)
	{
		if (workspace instanceof PermissionDependentWorkspace)
		{
			final ln.base_data.permission.Permission writePermission = ((PermissionDependentWorkspace) workspace).getPermission(
					true);
			if (workspaceUserWrapper.grantsPermission(writePermission))
			{
				return getGroupNamesGranting(writePermission, workspaceUserWrapper);
			}
			final ln.base_data.permission.Permission readPermission = ((PermissionDependentWorkspace) workspace).getPermission(
					false);
			if (workspaceUserWrapper.grantsPermission(readPermission))
			{
				return getGroupNamesGranting(readPermission, workspaceUserWrapper);
			}
		}
		// Reached for workspaces that do not depend on permissions and when neither permission is
		// granted.
		return Collections.emptyIterator();
	}
	
	/**
	 * Maps the permission's children and write flags to the matching level, in the same way
	 * resolvePermission maps its two booleans.
	 */
	@NotNull
	private static Permission toRQLPermission(@NotNull final ln.base_data.permission.Permission permission)
	{
		if (permission.isChildrenIncluded() && permission.isWritePermission())
		{
			return Permission.WRITE_INCLUDE_CHILDREN;
		}
		else if (permission.isChildrenIncluded() && !permission.isWritePermission())
		{
			return Permission.READ_INCLUDE_CHILDREN;
		}
		else if (!permission.isChildrenIncluded() && permission.isWritePermission())
		{
			return Permission.WRITE;
		}
		else if (!permission.isChildrenIncluded() && !permission.isWritePermission())
		{
			return Permission.READ;
		}
		else
		{
			throw new IllegalStateException("snh: unknown permission type");
		}
	}
	
	/**
	 * Compares the category by its exact string and the value by equals against the value of the
	 * known constant; for example a write permission in "ScriptPermissions" whose value equals
	 * that of EXECUTE_PERMISSIONS yields EXECUTE_SCRIPT, and anything unmatched yields null.
	 */
	@Nullable
	private static DetailedPermissionType toDetailedPermissionType(final ln.base_data.permission.Permission permission)
	{
		// only write permissions with a value map to a detailed permission type
		if (permission.getValue() != null && permission.isWritePermission())
		{
			if (permission.getPermissionCategory().equals("AttributePermissions"))
			{
				if (permission.getValue().equals(SarahPermissions.AttributePermissions.ImportExportAttributes.getValue()))
				{
					return DetailedPermissionType.IMPORT_AND_EXPORT_ATTRIBUTE_VALUES;
				}
				else if (permission.getValue().equals(SarahPermissions.AttributePermissions.ModifyAttributes.getValue()))
				{
					return DetailedPermissionType.CREATE_EDIT_OR_DELETE_ATTRIBUTES;
				}
			}
			else if (permission.getPermissionCategory().equals("ImportSectionPermissions"))
			{
				if (permission.getValue().equals(SummaPermissions.ImportPermissions.REFRESH_IMPORT.getValue()))
				{
					return DetailedPermissionType.REFRESH_DATA_IMPORT;
				}
				else if (permission.getValue().equals(SummaPermissions.ImportPermissions.EDIT_IMPORT.getValue()))
				{
					return DetailedPermissionType.CREATE_DELETE_DATA_IMPORT;
				}
				else if (permission.getValue().equals(SummaPermissions.ImportPermissions.EDIT_DATA_SOURCE.getValue()))
				{
					return DetailedPermissionType.CREATE_EDIT_AND_DELETE_DATA_SOURCE;
				}
				else if (permission.getValue().equals(SummaPermissions.ImportPermissions.EDIT_ASSIGNMENT_TABLE.getValue()))
				{
					return DetailedPermissionType.CREATE_EDIT_AND_DELETE_ASSIGNMENT_TABLES;
				}
				else if (permission.getValue().equals(SummaPermissions.ImportPermissions.EDIT_ACCOUNT_FRAMEWORK.getValue()))
				{
					return DetailedPermissionType.CREATE_EDIT_AND_DELETE_CHARTS_OF_ACCOUNTS;
				}
			}
			else if (permission.getPermissionCategory().equals("ScriptPermissions"))
			{
				if (permission.getValue().equals(SummaPermissions.ScriptPermissions.EXECUTE_PERMISSIONS.getValue()))
				{
					return DetailedPermissionType.EXECUTE_SCRIPT;
				}
				else if (permission.getValue().equals(SummaPermissions.ScriptPermissions.EDIT_PERMISSIONS.getValue()))
				{
					return DetailedPermissionType.CREATE_EDIT_OR_DELETE_SCRIPTS;
				}
			}
			else if (permission.getPermissionCategory().equals("BookingPermissions"))
			{
				if (permission.getValue().equals(SummaPermissions.BookingPermissions.MODIFY_B_ES.getValue()))
				{
					return DetailedPermissionType.EDIT_POSTINGS_IN_THIS_WORKSPACE;
				}
				else if (permission.getValue().equals(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES.getValue()))
				{
					return DetailedPermissionType.CREATE_EDIT_DELETE_POSTINGS;
				}
			}
			else if (permission.getPermissionCategory().equals("LegalEntityPermissions"))
			{
				if (permission.getValue().equals(SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS.getValue()))
				{
					return DetailedPermissionType.CREATE_EDIT_COST_CENTERS;
				}
				else if (permission.getValue().equals(SummaPermissions.LegalEntityPermissions.MERGE_AND_DELETE_PROFIT_CENTERS.getValue()))
				{
					return DetailedPermissionType.MERGE_DELETE_COST_CENTERS;
				}
				else if (permission.getValue().equals(SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS.getValue()))
				{
					return DetailedPermissionType.CREATE_EDIT_DELETE_ACCOUNTING_AREAS;
				}
			}
		}
		return null;
	}
	
	/**
	 * NONE is left out of the list, and the remaining names are joined with a comma and no space;
	 * an empty list or one holding only NONE gives an empty string.
	 */
	private static String joinPermissionNames(final List<Permission> permissions)
	{
		return String.join(",", permissions.stream().filter(perm -> perm != Permission.NONE)
				.map(Enum::name).collect(Collectors.toList()));
	}
	
	/**
	 * Only FEMALE and MALE map to a salutation; any other key, null included, throws an
	 * IllegalArgumentException whose message ends with the key, shown as "null" in that case.
	 */
	private static UserKeys.DPSectionParams.Salutation toSalutation(final SalutationKey salutationKey)
	{
		if (salutationKey == SalutationKey.FEMALE)
		{
			return UserKeys.DPSectionParams.Salutation.FEMALE;
		}
		else if (salutationKey == SalutationKey.MALE)
		{
			return UserKeys.DPSectionParams.Salutation.MALE;
		}
		else
		{
			throw new IllegalArgumentException("snh: type of salutation key unknown: " + salutationKey);
		}
	}
}
