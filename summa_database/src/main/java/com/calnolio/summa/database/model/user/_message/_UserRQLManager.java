/*
 * Turns a user-creation request into typed accessors, and writes a user's URI back as a one-column
 * response. Create lists every column it accepts, checks that list against its RequestReader, then
 * builds one nested reader object per section. Some sections are single-row structures: contact
 * details, configuration, authentication, user type, and access, translation, other and
 * customizing permissions. The rest are permission tables that callers step through with next().
 * Getters read raw fields, load URI paths as resources through ResourceUtil.loadResource, and in
 * some cases throw mandatoryDataMissing when a required value is null. Read registers a single URI
 * column and writes a user's path, or URIPath.NIL when there is no user.
 */
package com.calnolio.summa.database.model.user._message;

import com.calnolio.lisa.locale.rql.DateFormat;
import com.calnolio.lisa.locale.rql.NegativeNumberFormat;
import com.calnolio.lisa.locale.rql.NumberFormat;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevelElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelNode;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.RQLAccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationElement;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.user.DetailedPermissionType;
import com.calnolio.summa.database.model.user.FontSize;
import com.calnolio.summa.database.model.user.Permission;
import com.calnolio.summa.database.model.user.SalutationKey;
import com.calnolio.summa.database.model.user.UserGroupRQLWrapper;
import com.calnolio.summa.database.model.user.UserRQLWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.text.EMailAddress;
import ln.base_data.text.Name;
import ln.base_data.text.Password;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.DataStructureField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

/**
 * Declares no members of its own and is abstract, so it only serves as the container for the
 * request side (Create) and the response side (Read) of the user message.
 */
public abstract class _UserRQLManager {

	/**
	 * Wraps one create-user request. The constructor checks the columns and builds every section
	 * object once; getters later read from the same shared reader, so a Create instance is bound
	 * to the reader it was given.
	 */
	public static class Create implements Request {

		/**
		 * Declared with the flag true; getName turns a null read of this column into
		 * mandatoryDataMissing instead of returning null.
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		/**
		 * Also flagged true, but getParent adds no null check of its own and hands the URI
		 * straight to loadResource.
		 */
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
		/**
		 * Column of user-group URIs inside the userGroups table; each row is loaded lazily into a
		 * UserGroupRQLWrapper by getUserGroupsIteratorOrNull.
		 */
		private static final DataField<URIPath> userGroupsField = DataField.valueOf("userGroups", URIPath.TYPE, false);
		/**
		 * Row index column of the userGroups table; it is passed into the TableField constructor
		 * alongside the data column it indexes.
		 */
		private static final IndexField userGroupsIndexField = new IndexField("userGroupsIndex", false);
		/**
		 * Shares the name "userGroups" with userGroupsField; the table groups the index and the
		 * single data column, and it is this TableField that addFields registers, not the inner
		 * data field.
		 */
		private static final TableField userGroupsTableField = new TableField("userGroups", userGroupsIndexField, new Field[]{ userGroupsField });

		/**
		 * The top-level reader every section object is derived from; getName, getParent and
		 * isReaderContentEmpty read from it directly.
		 */
		private final RequestReader reader;
		/**
		 * Section objects are final and are all created in the constructor, so each getter below
		 * returns the same instance for the life of this Create.
		 */
		private final ContactDetails contactDetails;
		private final UserConfiguration userConfiguration;
		private final UserAuthentication userAuthentication;
		private final UserType userType;
		/**
		 * Sub-reader for the userGroups table, kept so getUserGroupsIteratorOrNull does not have
		 * to look it up again on each call.
		 */
		private final RequestReader userGroupsReader;
		private final AccessPermissions accessPermissions;
		private final TranslationPermissions translationPermissions;
		private final OtherPermissions otherPermissions;
		private final CustomizingPermissions customizingPermissions;
		private final AccountHierarchyPermissions accountHierarchyPermissions;
		private final AccountingAreaPermissions accountingAreaPermissions;
		private final ConsolidationAreaPermissions consolidationAreaPermissions;
		private final OrganisationElementPermissions organisationElementPermissions;
		private final DataLevelPermissions dataLevelPermissions;
		private final ValuationLevelPermissions valuationLevelPermissions;
		private final WorkspacePermissions workspacePermissions;

		/**
		 * The order of steps matters. The full column list is validated first, then each section
		 * takes its sub-reader from the same reader, and checkSingleRow runs last, after all
		 * sub-readers exist. Any ResourceException from a step stops construction, so a half-built
		 * Create never escapes.
		 */
		public Create(RequestReader reader) throws ResourceException {
			this.reader = reader;
			// The list is filled by addFields and then copied into an array sized to the list,
			// which is the form checkColumns takes.
			List<Field> fields = new LinkedList<Field>();
			addFields(fields);
			this.reader.checkColumns(fields.toArray(new Field[fields.size()]));

			// Every section constructor is private to its nested class, so this block is the only
			// place these objects come from; a new section needs its constructor call here and its
			// field in addFields.
			contactDetails = new ContactDetails(this.reader);
			userConfiguration = new UserConfiguration(this.reader);
			userAuthentication = new UserAuthentication(this.reader);
			userType = new UserType(this.reader);
			// Uses the constructor parameter rather than this.reader; both name the same object
			// because this.reader was assigned from it above.
			userGroupsReader = reader.getReader(userGroupsTableField);
			accessPermissions = new AccessPermissions(this.reader);
			translationPermissions = new TranslationPermissions(this.reader);
			otherPermissions = new OtherPermissions(this.reader);
			customizingPermissions = new CustomizingPermissions(this.reader);
			accountHierarchyPermissions = new AccountHierarchyPermissions(this.reader);
			accountingAreaPermissions = new AccountingAreaPermissions(this.reader);
			consolidationAreaPermissions = new ConsolidationAreaPermissions(this.reader);
			organisationElementPermissions = new OrganisationElementPermissions(this.reader);
			dataLevelPermissions = new DataLevelPermissions(this.reader);
			valuationLevelPermissions = new ValuationLevelPermissions(this.reader);
			workspacePermissions = new WorkspacePermissions(this.reader);
			// Runs after all sections have taken their sub-readers from this reader, so a failure
			// here surfaces only once the whole structure has been set up.
			this.reader.checkSingleRow();
		}

		/**
		 * Reads the name with a null default and converts a missing value into a
		 * ContractViolationException. A request without a name therefore fails here, not at the
		 * caller.
		 */
		public Name getName() throws ResourceException {
			Name result = reader.getData(nameField, null);
			try {
				// The exception thrown here is caught by the catch below and rethrown unchanged
				// through passThrough, so callers see the ContractViolationException itself.
				if (result == null)
					throw ContractViolationException.mandatoryDataMissing(nameField);
				return result;
			} catch (ResourceException exception) {
				throw passThrough(exception);
			}
		}

		/**
		 * Loads the parent hierarchy element from its URI. With no null check here, what an absent
		 * parent yields depends on ResourceUtil.loadResource.
		 */
		public RQLHierarchyElement getParent() throws ResourceException {
			URIPath parameterResult = reader.getData(parentField, null);
			return ResourceUtil.loadResource(RQLHierarchyElement.class, parameterResult);
		}

		/**
		 * Returns contactDetails only when at least one of its data fields has data; otherwise
		 * null. It scans the structure's field list in declaration order and stops at the first
		 * non-null iterator. Example: if only phone is filled, the first eight checks (title
		 * through department) fail and the ninth returns contactDetails.
		 */
		public @Nullable ContactDetails getContactDetailsOrNull() throws ResourceException {
			for (Field field : ContactDetails.structureField.getContent()) {
				try {
					// The instanceof test skips any member of the content array that is not a
					// DataField, so only plain data columns can make the section count as present.
					if (field instanceof DataField && contactDetails.structureReader.getDataIterator((DataField<?>) field) != null)
						return contactDetails;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}
			return null;
		}

		/**
		 * Returned with no presence check, unlike the ...OrNull sections; its constructor already
		 * ran checkSingleRow on its sub-reader.
		 */
		public UserConfiguration getUserConfiguration() {
			return userConfiguration;
		}

		/**
		 * Returned as built, with no presence scan; callers read its values through its own
		 * getters.
		 */
		public UserAuthentication getUserAuthentication() {
			return userAuthentication;
		}

		/**
		 * Returned as built; whether its values exist is checked only when getWriteAccess or
		 * isWriteAccess runs.
		 */
		public UserType getUserType() {
			return userType;
		}

		/**
		 * Returns null when the reader has no iterator for the userGroups column. Otherwise it
		 * returns an iterator that loads each group lazily. For a table with two URIs, the wrapper
		 * gives two hasNext() true answers, and each next() loads one UserGroupRQLWrapper at the
		 * moment it is called.
		 */
		public @Nullable Iterator<UserGroupRQLWrapper> getUserGroupsIteratorOrNull() throws ResourceException {
			final Iterator<URIPath> urlIterator = userGroupsReader.getDataIterator(userGroupsField);
			try {
				if (urlIterator == null)
					return null;
			} catch (ResourceException exception) {
				throw passThrough(exception);
			}
			// The anonymous iterator keeps no state of its own; hasNext and the position both come
			// from the captured URI iterator. It does not override remove, so the Iterator default
			// applies and throws UnsupportedOperationException.
			return new Iterator<UserGroupRQLWrapper>() {
				@Override
				public boolean hasNext() {
					return urlIterator.hasNext();
				}

				@Override
				public UserGroupRQLWrapper next() {
					// Advances the underlying URI iterator first, so a load failure still consumes
					// that row.
					URIPath url = urlIterator.next();
					try {
						return ResourceUtil.loadResource(UserGroupRQLWrapper.class, url);
					} catch (ResourceException exception) {
						// Iterator.next cannot declare the checked ResourceException, so it is
						// wrapped in an unchecked IllegalStateException with the original as its
						// cause.
						throw new IllegalStateException(exception);
					}
				}
			};
		}

		/**
		 * Returned with no presence scan, so callers always get the three nested access sections
		 * even when the request carries none of their values.
		 */
		public AccessPermissions getAccessPermissions() {
			return accessPermissions;
		}

		/**
		 * Presence scan over TranslationPermissions.structureField, whose content consists of the
		 * nested structure fields; only members that are DataField instances are tested against
		 * the section's structureReader.
		 */
		public @Nullable TranslationPermissions getTranslationPermissionsOrNull() throws ResourceException {
			for (Field field : TranslationPermissions.structureField.getContent()) {
				try {
					if (field instanceof DataField && translationPermissions.structureReader.getDataIterator((DataField<?>) field) != null)
						return translationPermissions;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}
			return null;
		}

		/**
		 * Same presence scan as the translation section, run over the OtherPermissions structure
		 * content and its structureReader; returns otherPermissions at the first data column
		 * found, else null.
		 */
		public @Nullable OtherPermissions getOtherPermissionsOrNull() throws ResourceException {
			for (Field field : OtherPermissions.structureField.getContent()) {
				try {
					if (field instanceof DataField && otherPermissions.structureReader.getDataIterator((DataField<?>) field) != null)
						return otherPermissions;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}
			return null;
		}

		/**
		 * Presence scan over the customizing structure's content using its structureReader; the
		 * first DataField member with a non-null iterator makes the section count as present.
		 */
		public @Nullable CustomizingPermissions getCustomizingPermissionsOrNull() throws ResourceException {
			for (Field field : CustomizingPermissions.structureField.getContent()) {
				try {
					if (field instanceof DataField && customizingPermissions.structureReader.getDataIterator((DataField<?>) field) != null)
						return customizingPermissions;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}
			return null;
		}

		/**
		 * Table sections are scanned through tableField content and the section's tableReader, not
		 * a structure reader. A non-null iterator on the account hierarchy column or the
		 * permission column is enough to return the section.
		 */
		public @Nullable AccountHierarchyPermissions getAccountHierarchyPermissionsOrNull() throws ResourceException {
			for (Field field : AccountHierarchyPermissions.tableField.getContent()) {
				try {
					if (field instanceof DataField && accountHierarchyPermissions.tableReader.getDataIterator((DataField<?>) field) != null)
						return accountHierarchyPermissions;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}
			return null;
		}

		/**
		 * Returns accountingAreaPermissions as soon as either of its two data columns, workspace
		 * element or permission, yields an iterator; null when neither does.
		 */
		public @Nullable AccountingAreaPermissions getAccountingAreaPermissionsOrNull() throws ResourceException {
			for (Field field : AccountingAreaPermissions.tableField.getContent()) {
				try {
					if (field instanceof DataField && accountingAreaPermissions.tableReader.getDataIterator((DataField<?>) field) != null)
						return accountingAreaPermissions;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}
			return null;
		}

		/**
		 * Same table scan for consolidation areas: the workspace element column is checked first,
		 * then permission.
		 */
		public @Nullable ConsolidationAreaPermissions getConsolidationAreaPermissionsOrNull() throws ResourceException {
			for (Field field : ConsolidationAreaPermissions.tableField.getContent()) {
				try {
					if (field instanceof DataField && consolidationAreaPermissions.tableReader.getDataIterator((DataField<?>) field) != null)
						return consolidationAreaPermissions;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}
			return null;
		}

		/**
		 * Same table scan for organisation elements; the loop ends at the first data column whose
		 * iterator is non-null.
		 */
		public @Nullable OrganisationElementPermissions getOrganisationElementPermissionsOrNull() throws ResourceException {
			for (Field field : OrganisationElementPermissions.tableField.getContent()) {
				try {
					if (field instanceof DataField && organisationElementPermissions.tableReader.getDataIterator((DataField<?>) field) != null)
						return organisationElementPermissions;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}
			return null;
		}

		/**
		 * Same table scan for data levels over elementField and permissionField, in that order.
		 */
		public @Nullable DataLevelPermissions getDataLevelPermissionsOrNull() throws ResourceException {
			for (Field field : DataLevelPermissions.tableField.getContent()) {
				try {
					if (field instanceof DataField && dataLevelPermissions.tableReader.getDataIterator((DataField<?>) field) != null)
						return dataLevelPermissions;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}
			return null;
		}

		/**
		 * Same table scan for valuation levels; with neither column present, the loop completes
		 * and null is returned.
		 */
		public @Nullable ValuationLevelPermissions getValuationLevelPermissionsOrNull() throws ResourceException {
			for (Field field : ValuationLevelPermissions.tableField.getContent()) {
				try {
					if (field instanceof DataField && valuationLevelPermissions.tableReader.getDataIterator((DataField<?>) field) != null)
						return valuationLevelPermissions;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}
			return null;
		}

		/**
		 * The workspace table also holds the nested detailedPermissions TableField. Only the
		 * workspace and permission columns count here, unless the table field is itself a
		 * DataField.
		 */
		public @Nullable WorkspacePermissions getWorkspacePermissionsOrNull() throws ResourceException {
			for (Field field : WorkspacePermissions.tableField.getContent()) {
				try {
					if (field instanceof DataField && workspacePermissions.tableReader.getDataIterator((DataField<?>) field) != null)
						return workspacePermissions;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}
			return null;
		}

		/**
		 * Delegates to the top-level reader; the sections have their own isReaderContentEmpty,
		 * which look only at their sub-readers.
		 */
		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		/**
		 * The list handed to checkColumns. It must hold every top-level field the constructor
		 * reads, which means the structure fields of the single-row sections, the userGroups table
		 * and the tableField of each permission table, but not the columns nested inside them.
		 */
		private static void addFields(List<Field> fields) {
			fields.add(nameField);
			fields.add(parentField);
			fields.add(ContactDetails.structureField);
			fields.add(UserConfiguration.structureField);
			fields.add(UserAuthentication.structureField);
			fields.add(UserType.structureField);
			fields.add(userGroupsTableField);
			fields.add(AccessPermissions.structureField);
			fields.add(TranslationPermissions.structureField);
			fields.add(OtherPermissions.structureField);
			fields.add(CustomizingPermissions.structureField);
			fields.add(AccountHierarchyPermissions.tableField);
			fields.add(AccountingAreaPermissions.tableField);
			fields.add(ConsolidationAreaPermissions.tableField);
			fields.add(OrganisationElementPermissions.tableField);
			fields.add(DataLevelPermissions.tableField);
			fields.add(ValuationLevelPermissions.tableField);
			fields.add(WorkspacePermissions.tableField);
		}

		/**
		 * Returns its argument unchanged; it exists so catch blocks can write "throw
		 * passThrough(exception)", and the exception leaves exactly as it was thrown.
		 */
		private static ResourceException passThrough(ResourceException exception) {
			return exception;
		}

		/**
		 * Single-row section of optional contact values. Every field is declared with the flag
		 * false, and most getters take a default value that is handed to the reader.
		 */
		public static class ContactDetails implements Request {

			/**
			 * All ten column names carry the "contactDetails." prefix, which keys them inside the
			 * ContactDetails structure.
			 */
			private static final DataField<Text> titleField = DataField.valueOf("contactDetails.title", Text.TYPE, false);
			private static final DataField<URIPath> salutationKeyField = DataField.valueOf("contactDetails.salutationKey", URIPath.TYPE, false);
			private static final DataField<Text> firstNameField = DataField.valueOf("contactDetails.firstName", Text.TYPE, false);
			private static final DataField<Text> lastNameField = DataField.valueOf("contactDetails.lastName", Text.TYPE, false);
			private static final DataField<Text> companyField = DataField.valueOf("contactDetails.company", Text.TYPE, false);
			private static final DataField<TextBlock> addressField = DataField.valueOf("contactDetails.address", TextBlock.TYPE, false);
			private static final DataField<Text> positionField = DataField.valueOf("contactDetails.position", Text.TYPE, false);
			private static final DataField<Text> departmentField = DataField.valueOf("contactDetails.department", Text.TYPE, false);
			private static final DataField<Text> phoneField = DataField.valueOf("contactDetails.phone", Text.TYPE, false);
			private static final DataField<EMailAddress> eMailField = DataField.valueOf("contactDetails.eMail", EMailAddress.TYPE, false);

			/**
			 * Used in three places: addFields registers it for checkColumns, the constructor takes
			 * its sub-reader, and getContactDetailsOrNull walks its content array. A field added
			 * here takes part in all three.
			 */
			private static final DataStructureField structureField = new DataStructureField("ContactDetails", new Field[]{
				titleField, salutationKeyField, firstNameField, lastNameField, companyField, addressField, positionField, departmentField, phoneField, eMailField
			});

			/**
			 * Sub-reader for this section; getContactDetailsOrNull in Create reads it directly,
			 * which is allowed because it is a nested class of Create.
			 */
			private final RequestReader structureReader;

			/**
			 * Private, so only Create builds it; checkSingleRow rejects a contact section that
			 * spans more than one row.
			 */
			private ContactDetails(RequestReader parameterReader) throws ResourceException {
				structureReader = parameterReader.getReader(structureField);
				structureReader.checkSingleRow();
			}

			/**
			 * Passes defaultValue to the reader, which decides what comes back; no null check is
			 * added here.
			 */
			public Text getTitle(Text defaultValue) throws ResourceException {
				return structureReader.getData(titleField, defaultValue);
			}

			/**
			 * Reads the URI with a null default so an absent key can be told apart from a present
			 * one. Example: with no salutationKey column value the method returns defaultValue
			 * without any load; with a URI it returns the loaded SalutationKey.
			 */
			public SalutationKey getSalutationKey(SalutationKey defaultValue) throws ResourceException {
				URIPath parameterResult = structureReader.getData(salutationKeyField, null);
				try {
					// Wrapped in try/catch like the mandatory getters, though this branch only
					// returns; any ResourceException leaves unchanged through passThrough.
					if (parameterResult == null)
						return defaultValue;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
				return ResourceUtil.loadResource(SalutationKey.class, parameterResult);
			}

			public Text getFirstName(Text defaultValue) throws ResourceException {
				return structureReader.getData(firstNameField, defaultValue);
			}

			public Text getLastName(Text defaultValue) throws ResourceException {
				return structureReader.getData(lastNameField, defaultValue);
			}

			public Text getCompany(Text defaultValue) throws ResourceException {
				return structureReader.getData(companyField, defaultValue);
			}

			/**
			 * Address is typed TextBlock rather than Text, so the default passed in must be a
			 * TextBlock too.
			 */
			public TextBlock getAddress(TextBlock defaultValue) throws ResourceException {
				return structureReader.getData(addressField, defaultValue);
			}

			public Text getPosition(Text defaultValue) throws ResourceException {
				return structureReader.getData(positionField, defaultValue);
			}

			public Text getDepartment(Text defaultValue) throws ResourceException {
				return structureReader.getData(departmentField, defaultValue);
			}

			public Text getPhone(Text defaultValue) throws ResourceException {
				return structureReader.getData(phoneField, defaultValue);
			}

			/**
			 * Typed EMailAddress, so whatever checks that type applies happen in the reader, not
			 * here.
			 */
			public EMailAddress getEMail(EMailAddress defaultValue) throws ResourceException {
				return structureReader.getData(eMailField, defaultValue);
			}

			/**
			 * Reflects only this section's sub-reader, not the whole request.
			 */
			public boolean isReaderContentEmpty() {
				return structureReader.isReaderContentEmpty();
			}

			/**
			 * Same pass-through helper as in Create, repeated because static private methods are
			 * not shared between these nested classes.
			 */
			private static ResourceException passThrough(ResourceException exception) {
				return exception;
			}
		}

		/**
		 * Single-row section for display and locale settings. Date, number, negative-number format
		 * and both languages are flagged true; font size, font height and the e-mail switch are
		 * flagged false and have defaulting getters.
		 */
		public static class UserConfiguration implements Request {

			/**
			 * Stored as a URI and loaded as a FontSize only when present; see getFontSize.
			 */
			private static final DataField<URIPath> fontSizeField = DataField.valueOf("userConfiguration.fontSize", URIPath.TYPE, false);
			/**
			 * Plain Int32 column read with a caller-supplied default and no resource lookup.
			 */
			private static final DataField<Int32> fontSizeHeightField = DataField.valueOf("userConfiguration.fontSizeHeight", Int32.TYPE, false);
			/**
			 * Format columns are URIs flagged true; their getters load them with
			 * ResourceUtil.loadResource and add no null check.
			 */
			private static final DataField<URIPath> dateFormatField = DataField.valueOf("userConfiguration.dateFormat", URIPath.TYPE, true);
			private static final DataField<URIPath> numberFormatField = DataField.valueOf("userConfiguration.numberFormat", URIPath.TYPE, true);
			private static final DataField<URIPath> negativeNumberFormatField = DataField.valueOf("userConfiguration.negativeNumberFormat", URIPath.TYPE, true);
			/**
			 * Language columns are Text flagged true; both getters throw mandatoryDataMissing on a
			 * null read.
			 */
			private static final DataField<Text> languageForUserInterfaceField = DataField.valueOf("userConfiguration.languageForUserInterface", Text.TYPE, true);
			private static final DataField<Text> languageForDataModelField = DataField.valueOf("userConfiguration.languageForDataModel", Text.TYPE, true);
			/**
			 * Bool column with two getters: one returns the Bool, the other unwraps it to a
			 * primitive.
			 */
			private static final DataField<Bool> messagesByEMailActivatedField = DataField.valueOf("userConfiguration.messagesByEMailActivated", Bool.TYPE, false);

			/**
			 * Groups the eight configuration columns; addFields registers it and the constructor
			 * takes its sub-reader.
			 */
			private static final DataStructureField structureField = new DataStructureField("UserConfiguration", new Field[]{
				fontSizeField, fontSizeHeightField, dateFormatField, numberFormatField, negativeNumberFormatField, languageForUserInterfaceField, languageForDataModelField, messagesByEMailActivatedField
			});

			private final RequestReader structureReader;

			/**
			 * Takes its sub-reader and checks that the section has a single row before any getter
			 * runs.
			 */
			private UserConfiguration(RequestReader parameterReader) throws ResourceException {
				structureReader = parameterReader.getReader(structureField);
				structureReader.checkSingleRow();
			}

			/**
			 * Same pattern as getSalutationKey: a null URI returns defaultValue without loading,
			 * and any other URI is loaded as a FontSize.
			 */
			public FontSize getFontSize(FontSize defaultValue) throws ResourceException {
				URIPath parameterResult = structureReader.getData(fontSizeField, null);
				try {
					if (parameterResult == null)
						return defaultValue;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
				return ResourceUtil.loadResource(FontSize.class, parameterResult);
			}

			/**
			 * Defaulting read of the height value; no range check is applied here.
			 */
			public Int32 getFontSizeHeight(Int32 defaultValue) throws ResourceException {
				return structureReader.getData(fontSizeHeightField, defaultValue);
			}

			/**
			 * Loads the DateFormat named by the URI; the null default means an absent value
			 * reaches loadResource as null.
			 */
			public DateFormat getDateFormat() throws ResourceException {
				URIPath parameterResult = structureReader.getData(dateFormatField, null);
				return ResourceUtil.loadResource(DateFormat.class, parameterResult);
			}

			/**
			 * Same load pattern as getDateFormat, for the NumberFormat resource.
			 */
			public NumberFormat getNumberFormat() throws ResourceException {
				URIPath parameterResult = structureReader.getData(numberFormatField, null);
				return ResourceUtil.loadResource(NumberFormat.class, parameterResult);
			}

			/**
			 * Same load pattern, for the NegativeNumberFormat resource.
			 */
			public NegativeNumberFormat getNegativeNumberFormat() throws ResourceException {
				URIPath parameterResult = structureReader.getData(negativeNumberFormatField, null);
				return ResourceUtil.loadResource(NegativeNumberFormat.class, parameterResult);
			}

			/**
			 * Reads with a null default and throws mandatoryDataMissing naming this field when
			 * nothing comes back, so callers never get null.
			 */
			public Text getLanguageForUserInterface() throws ResourceException {
				Text result = structureReader.getData(languageForUserInterfaceField, null);
				try {
					if (result == null)
						throw ContractViolationException.mandatoryDataMissing(languageForUserInterfaceField);
					return result;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}

			/**
			 * Mirrors getLanguageForUserInterface for the data-model language, with the error
			 * naming languageForDataModelField.
			 */
			public Text getLanguageForDataModel() throws ResourceException {
				Text result = structureReader.getData(languageForDataModelField, null);
				try {
					if (result == null)
						throw ContractViolationException.mandatoryDataMissing(languageForDataModelField);
					return result;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}

			/**
			 * Returns the Bool the reader yields, with defaultValue passed through to it.
			 */
			public Bool getMessagesByEMailActivated(Bool defaultValue) throws ResourceException {
				return structureReader.getData(messagesByEMailActivatedField, defaultValue);
			}

			/**
			 * Wraps the primitive default with Bool.valueOf so it can be handed to the reader,
			 * then unwraps whichever Bool comes back with booleanValue().
			 */
			public boolean isMessagesByEMailActivated(boolean defaultValue) throws ResourceException {
				return structureReader.getData(messagesByEMailActivatedField, Bool.valueOf(defaultValue)).booleanValue();
			}

			public boolean isReaderContentEmpty() {
				return structureReader.isReaderContentEmpty();
			}

			private static ResourceException passThrough(ResourceException exception) {
				return exception;
			}
		}

		/**
		 * Single-row section with the authentication switch, flagged true and enforced by both of
		 * its getters, and an optional password.
		 */
		public static class UserAuthentication implements Request {

			/**
			 * Read by both getAuthenticateViaPassword and isAuthenticateViaPassword; each performs
			 * its own read and null check.
			 */
			private static final DataField<Bool> authenticateViaPasswordField = DataField.valueOf("userAuthentication.authenticateViaPassword", Bool.TYPE, true);
			/**
			 * Optional password column; getPassword returns it with a caller default and does not
			 * inspect it.
			 */
			private static final DataField<Password> passwordField = DataField.valueOf("userAuthentication.password", Password.TYPE, false);

			private static final DataStructureField structureField = new DataStructureField("UserAuthentication", new Field[]{
				authenticateViaPasswordField, passwordField
			});

			private final RequestReader structureReader;

			/**
			 * Same constructor shape as the other single-row sections: take the sub-reader, then
			 * require a single row.
			 */
			private UserAuthentication(RequestReader parameterReader) throws ResourceException {
				structureReader = parameterReader.getReader(structureField);
				structureReader.checkSingleRow();
			}

			/**
			 * Returns the Bool itself and throws mandatoryDataMissing when the read is null.
			 */
			public Bool getAuthenticateViaPassword() throws ResourceException {
				Bool result = structureReader.getData(authenticateViaPasswordField, null);
				try {
					if (result == null)
						throw ContractViolationException.mandatoryDataMissing(authenticateViaPasswordField);
					return result;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}

			/**
			 * Primitive form: the null check throws first, so booleanValue() below only runs on a
			 * non-null result.
			 */
			public boolean isAuthenticateViaPassword() throws ResourceException {
				Bool result = structureReader.getData(authenticateViaPasswordField, null);
				try {
					if (result == null)
						throw ContractViolationException.mandatoryDataMissing(authenticateViaPasswordField);
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
				// Reached only when the check above did not throw, which guarantees result is
				// non-null here.
				return result.booleanValue();
			}

			/**
			 * Defaulting read; the value is returned as the reader gives it.
			 */
			public Password getPassword(Password defaultValue) throws ResourceException {
				return structureReader.getData(passwordField, defaultValue);
			}

			public boolean isReaderContentEmpty() {
				return structureReader.isReaderContentEmpty();
			}

			private static ResourceException passThrough(ResourceException exception) {
				return exception;
			}
		}

		/**
		 * Single-row section with a write-access switch, flagged true and enforced, and an
		 * optional full-permission switch with defaulting getters.
		 */
		public static class UserType implements Request {

			/**
			 * Flag true; getWriteAccess and isWriteAccess both throw mandatoryDataMissing when it
			 * is null.
			 */
			private static final DataField<Bool> writeAccessField = DataField.valueOf("userType.writeAccess", Bool.TYPE, true);
			/**
			 * Flag false; read only through defaulting getters.
			 */
			private static final DataField<Bool> fullPermissionField = DataField.valueOf("userType.fullPermission", Bool.TYPE, false);

			private static final DataStructureField structureField = new DataStructureField("UserType", new Field[]{
				writeAccessField, fullPermissionField
			});

			private final RequestReader structureReader;

			private UserType(RequestReader parameterReader) throws ResourceException {
				structureReader = parameterReader.getReader(structureField);
				structureReader.checkSingleRow();
			}

			/**
			 * Returns the Bool and refuses a null read with mandatoryDataMissing.
			 */
			public Bool getWriteAccess() throws ResourceException {
				Bool result = structureReader.getData(writeAccessField, null);
				try {
					if (result == null)
						throw ContractViolationException.mandatoryDataMissing(writeAccessField);
					return result;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
			}

			/**
			 * Null check first, then unwrap, so the primitive is never taken from null.
			 */
			public boolean isWriteAccess() throws ResourceException {
				Bool result = structureReader.getData(writeAccessField, null);
				try {
					if (result == null)
						throw ContractViolationException.mandatoryDataMissing(writeAccessField);
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
				return result.booleanValue();
			}

			/**
			 * Passes the caller's Bool default to the reader unchanged.
			 */
			public Bool getFullPermission(Bool defaultValue) throws ResourceException {
				return structureReader.getData(fullPermissionField, defaultValue);
			}

			/**
			 * Boxes the primitive default with Bool.valueOf, reads, then unwraps the result.
			 */
			public boolean isFullPermission(boolean defaultValue) throws ResourceException {
				return structureReader.getData(fullPermissionField, Bool.valueOf(defaultValue)).booleanValue();
			}

			public boolean isReaderContentEmpty() {
				return structureReader.isReaderContentEmpty();
			}

			private static ResourceException passThrough(ResourceException exception) {
				return exception;
			}
		}

		/**
		 * Single-row section holding three nested access structures. Each nested structure has a
		 * mandatory Bool permission and an optional table of user-group names.
		 */
		public static class AccessPermissions implements Request {

			/**
			 * Contains only the three nested structure fields, no direct data columns; this is the
			 * one structure addFields registers for access permissions.
			 */
			private static final DataStructureField structureField = new DataStructureField("AccessPermissions", new Field[]{
				AccessableByClientAndExcel.structureField, AccessableByXMLAandHTTP.structureField, AccessableByRQL.structureField
			});

			private final RequestReader structureReader;

			private final AccessableByClientAndExcel clientAndExcel;

			private final AccessableByXMLAandHTTP xmlAndHttp;

			private final AccessableByRQL rql;

			/**
			 * The nested sections take their readers from this section's structureReader, not from
			 * the top-level reader. checkSingleRow runs after they are built.
			 */
			private AccessPermissions(RequestReader parameterReader) throws ResourceException {
				structureReader = parameterReader.getReader(structureField);
				clientAndExcel = new AccessableByClientAndExcel(structureReader);
				xmlAndHttp = new AccessableByXMLAandHTTP(structureReader);
				rql = new AccessableByRQL(structureReader);
				structureReader.checkSingleRow();
			}

			/**
			 * Returned as built, with no presence scan, unlike the translation and other sections.
			 */
			public AccessableByClientAndExcel getAccessableByClientAndExcel() {
				return clientAndExcel;
			}

			/**
			 * Returned as built; its permission getters enforce presence when called.
			 */
			public AccessableByXMLAandHTTP getAccessableByXMLAandHTTP() {
				return xmlAndHttp;
			}

			/**
			 * Returned as built, like the other two access sections.
			 */
			public AccessableByRQL getAccessableByRQL() {
				return rql;
			}

			/**
			 * Reflects only the access section's sub-reader.
			 */
			public boolean isReaderContentEmpty() {
				return structureReader.isReaderContentEmpty();
			}

			/**
			 * Access structure with a Bool permission column, flagged true, plus an indexed table
			 * of user-group names.
			 */
			public static class AccessableByClientAndExcel implements Request {

				/**
				 * Bool column flagged true; getPermission and isPermission throw when it reads as
				 * null.
				 */
				private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByClientAndExcel.permission", Bool.TYPE, true);
				/**
				 * Group names are stored as plain Name values and returned as such, with no
				 * resource loading, unlike Create's userGroups URIs.
				 */
				private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByClientAndExcel.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByClientAndExcel.userGroupIndex", false);
				/**
				 * Table of group names keyed by its own index column; the structure below includes
				 * the table, not the bare name column.
				 */
				private static final TableField userGroupTableField = new TableField("accessPermissions.accessableByClientAndExcel.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("AccessableByClientAndExcel", new Field[]{
					permissionField, userGroupTableField
				});

				/**
				 * Reader for the permission column of this structure.
				 */
				private final RequestReader structureReader;
				/**
				 * Reader for the user-group table; it is taken from the parent reader alongside
				 * the structure reader, not from inside the structure reader.
				 */
				private final RequestReader tableReader;

				/**
				 * Both readers come from the parameter reader; checkSingleRow is run only on the
				 * structure reader, so the group table may hold several rows.
				 */
				private AccessableByClientAndExcel(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the Bool and throws mandatoryDataMissing naming permissionField when it
				 * is absent.
				 */
				public Bool getPermission() throws ResourceException {
					Bool result = structureReader.getData(permissionField, null);
					try {
						if (result == null)
							throw ContractViolationException.mandatoryDataMissing(permissionField);
						return result;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}

				/**
				 * Null check first, then unwrap; the primitive is taken only from a non-null Bool.
				 */
				public boolean isPermission() throws ResourceException {
					Bool result = structureReader.getData(permissionField, null);
					try {
						if (result == null)
							throw ContractViolationException.mandatoryDataMissing(permissionField);
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
					return result.booleanValue();
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				/**
				 * Looks only at the structure reader, not the group table reader.
				 */
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				/**
				 * Local copy of the pass-through helper used by the catch blocks above.
				 */
				private static ResourceException passThrough(ResourceException exception) {
					return exception;
				}
			}

			/**
			 * Same shape as the client-and-Excel structure, keyed under the
			 * "accessPermissions.accessableByXMLAandHTTP." column prefix.
			 */
			public static class AccessableByXMLAandHTTP implements Request {

				/**
				 * Bool flagged true; both permission getters throw when it is null.
				 */
				private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.permission", Bool.TYPE, true);
				private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByXMLAandHTTP.userGroupIndex", false);
				/**
				 * Group-name table for this access structure, indexed by its own index column.
				 */
				private static final TableField userGroupTableField = new TableField("accessPermissions.accessableByXMLAandHTTP.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("AccessableByXMLAandHTTP", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				/**
				 * The table reader comes from the parent reader; only the structure reader is
				 * required to hold a single row.
				 */
				private AccessableByXMLAandHTTP(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Mandatory Bool permission, returned as is once the null check has passed.
				 */
				public Bool getPermission() throws ResourceException {
					Bool result = structureReader.getData(permissionField, null);
					try {
						if (result == null)
							throw ContractViolationException.mandatoryDataMissing(permissionField);
						return result;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}

				/**
				 * Primitive variant; it throws before unwrapping when the value is null.
				 */
				public boolean isPermission() throws ResourceException {
					Bool result = structureReader.getData(permissionField, null);
					try {
						if (result == null)
							throw ContractViolationException.mandatoryDataMissing(permissionField);
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
					return result.booleanValue();
				}

				/**
				 * Group names come straight from the table reader's iterator, null when the reader
				 * returns none.
				 */
				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException exception) {
					return exception;
				}
			}

			/**
			 * Third access structure, same shape as the other two, keyed under the
			 * "accessPermissions.accessableByRQL." prefix.
			 */
			public static class AccessableByRQL implements Request {

				/**
				 * Bool flagged true and enforced by both getters.
				 */
				private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByRQL.permission", Bool.TYPE, true);
				private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByRQL.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByRQL.userGroupIndex", false);
				/**
				 * Indexed table of user-group names for this structure.
				 */
				private static final TableField userGroupTableField = new TableField("accessPermissions.accessableByRQL.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("AccessableByRQL", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				/**
				 * Takes both readers from the access section's reader and requires a single row
				 * for the structure only.
				 */
				private AccessableByRQL(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Throws mandatoryDataMissing on a null read; otherwise returns the Bool.
				 */
				public Bool getPermission() throws ResourceException {
					Bool result = structureReader.getData(permissionField, null);
					try {
						if (result == null)
							throw ContractViolationException.mandatoryDataMissing(permissionField);
						return result;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}

				/**
				 * Same check as getPermission, then booleanValue() on the guaranteed non-null
				 * result.
				 */
				public boolean isPermission() throws ResourceException {
					Bool result = structureReader.getData(permissionField, null);
					try {
						if (result == null)
							throw ContractViolationException.mandatoryDataMissing(permissionField);
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
					return result.booleanValue();
				}

				/**
				 * Returns the reader's Name iterator or null without wrapping it.
				 */
				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException exception) {
					return exception;
				}
			}
		}

		/**
		 * Single-row section holding eight nested structures, one per language plus
		 * ManageTranslations. Each holds a permission URI and a user-group table.
		 */
		public static class TranslationPermissions implements Request {

			/**
			 * Lists the eight nested structure fields. Their own permission columns are not
			 * members of this content array, but belong to the nested structures.
			 */
			private static final DataStructureField structureField = new DataStructureField("TranslationPermissions", new Field[]{
				TranslateEN.structureField, TranslateEN_US.structureField, TranslateFR.structureField, TranslateNL.structureField, TranslateRU.structureField, TranslateZH.structureField, TranslateES.structureField, ManageTranslations.structureField
			});

			private final RequestReader structureReader;

			private final TranslateEN translateEN;

			private final TranslateEN_US translateENUS;

			private final TranslateFR translateFR;

			private final TranslateNL translateNL;

			private final TranslateRU translateRU;

			private final TranslateZH translateZH;

			private final TranslateES translateES;

			private final ManageTranslations manageTranslations;

			/**
			 * Builds the eight nested sections from this section's structureReader in the order of
			 * the content array, then requires a single row.
			 */
			private TranslationPermissions(RequestReader parameterReader) throws ResourceException {
				structureReader = parameterReader.getReader(structureField);
				translateEN = new TranslateEN(structureReader);
				translateENUS = new TranslateEN_US(structureReader);
				translateFR = new TranslateFR(structureReader);
				translateNL = new TranslateNL(structureReader);
				translateRU = new TranslateRU(structureReader);
				translateZH = new TranslateZH(structureReader);
				translateES = new TranslateES(structureReader);
				manageTranslations = new ManageTranslations(structureReader);
				structureReader.checkSingleRow();
			}

			/**
			 * Presence scan over TranslateEN's two members. The permission column is a DataField,
			 * and the user-group table is tested only if it is one too.
			 */
			public @Nullable TranslateEN getTranslateENOrNull() throws ResourceException {
				for (Field field : TranslateEN.structureField.getContent()) {
					try {
						if (field instanceof DataField && translateEN.structureReader.getDataIterator((DataField<?>) field) != null)
							return translateEN;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for the EN_US structure, reading through translateENUS's structure reader.
			 */
			public @Nullable TranslateEN_US getTranslateEN_USOrNull() throws ResourceException {
				for (Field field : TranslateEN_US.structureField.getContent()) {
					try {
						if (field instanceof DataField && translateENUS.structureReader.getDataIterator((DataField<?>) field) != null)
							return translateENUS;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for the FR structure; translateFR comes back at the first member with a
			 * non-null iterator.
			 */
			public @Nullable TranslateFR getTranslateFROrNull() throws ResourceException {
				for (Field field : TranslateFR.structureField.getContent()) {
					try {
						if (field instanceof DataField && translateFR.structureReader.getDataIterator((DataField<?>) field) != null)
							return translateFR;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for the NL structure; null when neither member yields an iterator.
			 */
			public @Nullable TranslateNL getTranslateNLOrNull() throws ResourceException {
				for (Field field : TranslateNL.structureField.getContent()) {
					try {
						if (field instanceof DataField && translateNL.structureReader.getDataIterator((DataField<?>) field) != null)
							return translateNL;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for the RU structure over its permission and user-group members.
			 */
			public @Nullable TranslateRU getTranslateRUOrNull() throws ResourceException {
				for (Field field : TranslateRU.structureField.getContent()) {
					try {
						if (field instanceof DataField && translateRU.structureReader.getDataIterator((DataField<?>) field) != null)
							return translateRU;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for the ZH structure.
			 */
			public @Nullable TranslateZH getTranslateZHOrNull() throws ResourceException {
				for (Field field : TranslateZH.structureField.getContent()) {
					try {
						if (field instanceof DataField && translateZH.structureReader.getDataIterator((DataField<?>) field) != null)
							return translateZH;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for the ES structure.
			 */
			public @Nullable TranslateES getTranslateESOrNull() throws ResourceException {
				for (Field field : TranslateES.structureField.getContent()) {
					try {
						if (field instanceof DataField && translateES.structureReader.getDataIterator((DataField<?>) field) != null)
							return translateES;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for ManageTranslations, returning the manageTranslations instance built in
			 * the constructor.
			 */
			public @Nullable ManageTranslations getManageTranslationsOrNull() throws ResourceException {
				for (Field field : ManageTranslations.structureField.getContent()) {
					try {
						if (field instanceof DataField && manageTranslations.structureReader.getDataIterator((DataField<?>) field) != null)
							return manageTranslations;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Reflects only the translation section's reader.
			 */
			public boolean isReaderContentEmpty() {
				return structureReader.isReaderContentEmpty();
			}

			private static ResourceException passThrough(ResourceException exception) {
				return exception;
			}

			/**
			 * Nested translation structure whose permission is a URI (flag false) loaded as a
			 * Permission, unlike the Bool permissions of the access section.
			 */
			public static class TranslateEN implements Request {

				/**
				 * URI column; getPermission loads it through ResourceUtil.loadResource with no
				 * null check.
				 */
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateEN.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateEN.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("translationPermissions.translateEN.userGroupIndex", false);
				/**
				 * Indexed table of group names for this language.
				 */
				private static final TableField userGroupTableField = new TableField("translationPermissions.translateEN.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("TranslateEN", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				/**
				 * The table reader comes from the parent reader; only the structure reader gets
				 * checkSingleRow.
				 */
				private TranslateEN(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Reads with a null default and passes the URI to loadResource, so an absent value
				 * reaches loadResource as null.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				/**
				 * Returns the table reader's Name iterator, or null, unchanged.
				 */
				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				/**
				 * Looks only at the structure reader.
				 */
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same permission-plus-groups shape, keyed under the
			 * "translationPermissions.translateEN_US." prefix.
			 */
			public static class TranslateEN_US implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateEN_US.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateEN_US.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("translationPermissions.translateEN_US.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("translationPermissions.translateEN_US.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("TranslateEN_US", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				/**
				 * Same reader setup as TranslateEN: two readers from the parent, single-row check
				 * on the structure.
				 */
				private TranslateEN_US(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads the Permission named by the URI in the permission column.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				/**
				 * Returns the group-name iterator, null when the reader gives none.
				 */
				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape for FR, under the "translationPermissions.translateFR." prefix.
			 */
			public static class TranslateFR implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateFR.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateFR.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("translationPermissions.translateFR.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("translationPermissions.translateFR.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("TranslateFR", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				/**
				 * Structure reader and table reader both come from the translation section's
				 * reader.
				 */
				private TranslateFR(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * URI read with a null default, then loaded as a Permission.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape for NL, under the "translationPermissions.translateNL." prefix.
			 */
			public static class TranslateNL implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateNL.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateNL.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("translationPermissions.translateNL.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("translationPermissions.translateNL.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("TranslateNL", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				/**
				 * Only the structure reader is limited to a single row; the group table may have
				 * several.
				 */
				private TranslateNL(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads the Permission for the NL structure from its URI column.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape for RU, under the "translationPermissions.translateRU." prefix.
			 */
			public static class TranslateRU implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateRU.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateRU.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("translationPermissions.translateRU.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("translationPermissions.translateRU.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("TranslateRU", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				/**
				 * Same two-reader setup as the other language structures.
				 */
				private TranslateRU(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads the Permission resource for the RU structure.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape for ZH, under the "translationPermissions.translateZH." prefix.
			 */
			public static class TranslateZH implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateZH.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateZH.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("translationPermissions.translateZH.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("translationPermissions.translateZH.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("TranslateZH", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				/**
				 * Takes both readers from the parent and requires one row for the structure.
				 */
				private TranslateZH(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads the Permission resource for the ZH structure.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape for ES, under the "translationPermissions.translateES." prefix.
			 */
			public static class TranslateES implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateES.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateES.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("translationPermissions.translateES.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("translationPermissions.translateES.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("TranslateES", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				/**
				 * Same reader setup as the other translation structures.
				 */
				private TranslateES(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads the Permission resource for the ES structure.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Eighth nested structure of the translation section, with the same permission and
			 * group table shape under the "translationPermissions.manageTranslations." prefix.
			 */
			public static class ManageTranslations implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.manageTranslations.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.manageTranslations.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("translationPermissions.manageTranslations.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("translationPermissions.manageTranslations.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("ManageTranslations", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				/**
				 * Takes its readers from the translation section's reader like the language
				 * structures.
				 */
				private ManageTranslations(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads the Permission resource named in this structure's URI column.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				/**
				 * Group names for this structure, returned as the reader's iterator or null.
				 */
				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}
		}

		/**
		 * Single-row section of eight nested permission structures with the same
		 * permission-URI-plus-groups shape as the translation structures.
		 */
		public static class OtherPermissions implements Request {

			/**
			 * Content is the eight nested structure fields; the constructor builds the nested
			 * sections in the same order.
			 */
			private static final DataStructureField structureField = new DataStructureField("OtherPermissions", new Field[]{
				ImportAddress.structureField, EditTextPart.structureField, ConfigureFlags.structureField, ConfigureCategories.structureField, ConfigureChargeCategories.structureField, ConfigureEMailSender.structureField, LicenceModuls.structureField, EmployeeFormHR.structureField
			});

			private final RequestReader structureReader;

			private final ImportAddress importAddress;

			private final EditTextPart editTextPart;

			private final ConfigureFlags configureFlags;

			private final ConfigureCategories configureCategories;

			private final ConfigureChargeCategories configureChargeCategories;

			private final ConfigureEMailSender configureEMailSender;

			private final LicenceModuls licenceModuls;

			private final EmployeeFormHR employeeFormHR;

			/**
			 * Nested sections read through this section's structureReader; the single-row check
			 * runs once all eight exist.
			 */
			private OtherPermissions(RequestReader parameterReader) throws ResourceException {
				structureReader = parameterReader.getReader(structureField);
				importAddress = new ImportAddress(structureReader);
				editTextPart = new EditTextPart(structureReader);
				configureFlags = new ConfigureFlags(structureReader);
				configureCategories = new ConfigureCategories(structureReader);
				configureChargeCategories = new ConfigureChargeCategories(structureReader);
				configureEMailSender = new ConfigureEMailSender(structureReader);
				licenceModuls = new LicenceModuls(structureReader);
				employeeFormHR = new EmployeeFormHR(structureReader);
				structureReader.checkSingleRow();
			}

			/**
			 * Presence scan over ImportAddress's members; it returns importAddress at the first
			 * DataField member with a non-null iterator.
			 */
			public @Nullable ImportAddress getImportAddressOrNull() throws ResourceException {
				for (Field field : ImportAddress.structureField.getContent()) {
					try {
						if (field instanceof DataField && importAddress.structureReader.getDataIterator((DataField<?>) field) != null)
							return importAddress;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for EditTextPart.
			 */
			public @Nullable EditTextPart getEditTextPartOrNull() throws ResourceException {
				for (Field field : EditTextPart.structureField.getContent()) {
					try {
						if (field instanceof DataField && editTextPart.structureReader.getDataIterator((DataField<?>) field) != null)
							return editTextPart;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for ConfigureFlags.
			 */
			public @Nullable ConfigureFlags getConfigureFlagsOrNull() throws ResourceException {
				for (Field field : ConfigureFlags.structureField.getContent()) {
					try {
						if (field instanceof DataField && configureFlags.structureReader.getDataIterator((DataField<?>) field) != null)
							return configureFlags;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for ConfigureCategories.
			 */
			public @Nullable ConfigureCategories getConfigureCategoriesOrNull() throws ResourceException {
				for (Field field : ConfigureCategories.structureField.getContent()) {
					try {
						if (field instanceof DataField && configureCategories.structureReader.getDataIterator((DataField<?>) field) != null)
							return configureCategories;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for ConfigureChargeCategories.
			 */
			public @Nullable ConfigureChargeCategories getConfigureChargeCategoriesOrNull() throws ResourceException {
				for (Field field : ConfigureChargeCategories.structureField.getContent()) {
					try {
						if (field instanceof DataField && configureChargeCategories.structureReader.getDataIterator((DataField<?>) field) != null)
							return configureChargeCategories;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for ConfigureEMailSender.
			 */
			public @Nullable ConfigureEMailSender getConfigureEMailSenderOrNull() throws ResourceException {
				for (Field field : ConfigureEMailSender.structureField.getContent()) {
					try {
						if (field instanceof DataField && configureEMailSender.structureReader.getDataIterator((DataField<?>) field) != null)
							return configureEMailSender;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for LicenceModuls.
			 */
			public @Nullable LicenceModuls getLicenceModulsOrNull() throws ResourceException {
				for (Field field : LicenceModuls.structureField.getContent()) {
					try {
						if (field instanceof DataField && licenceModuls.structureReader.getDataIterator((DataField<?>) field) != null)
							return licenceModuls;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for EmployeeFormHR; null after all members are checked without a hit.
			 */
			public @Nullable EmployeeFormHR getEmployeeFormHROrNull() throws ResourceException {
				for (Field field : EmployeeFormHR.structureField.getContent()) {
					try {
						if (field instanceof DataField && employeeFormHR.structureReader.getDataIterator((DataField<?>) field) != null)
							return employeeFormHR;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Reflects only the other-permissions section's reader.
			 */
			public boolean isReaderContentEmpty() {
				return structureReader.isReaderContentEmpty();
			}

			private static ResourceException passThrough(ResourceException exception) {
				return exception;
			}

			/**
			 * Permission URI plus user-group table, keyed under the
			 * "otherPermissions.importAddress." prefix.
			 */
			public static class ImportAddress implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.importAddress.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.importAddress.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.importAddress.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.importAddress.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("ImportAddress", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				/**
				 * Two readers from the parent reader; only the structure reader must hold a single
				 * row.
				 */
				private ImportAddress(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads the Permission from the URI column; a null read is passed on to
				 * loadResource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, keyed under the "otherPermissions.editTextPart." prefix.
			 */
			public static class EditTextPart implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.editTextPart.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.editTextPart.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.editTextPart.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.editTextPart.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("EditTextPart", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private EditTextPart(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource from its URI.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, keyed under the "otherPermissions.configureFlags." prefix.
			 */
			public static class ConfigureFlags implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureFlags.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureFlags.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureFlags.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.configureFlags.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("ConfigureFlags", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private ConfigureFlags(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, keyed under the "otherPermissions.configureCategories." prefix.
			 */
			public static class ConfigureCategories implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureCategories.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureCategories.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureCategories.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.configureCategories.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("ConfigureCategories", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private ConfigureCategories(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, keyed under the "otherPermissions.configureChargeCategories." prefix.
			 */
			public static class ConfigureChargeCategories implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureChargeCategories.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureChargeCategories.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureChargeCategories.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.configureChargeCategories.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("ConfigureChargeCategories", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private ConfigureChargeCategories(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, keyed under the "otherPermissions.configureEMailSender." prefix.
			 */
			public static class ConfigureEMailSender implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureEMailSender.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureEMailSender.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureEMailSender.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.configureEMailSender.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("ConfigureEMailSender", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private ConfigureEMailSender(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, keyed under the "otherPermissions.licenceModuls." prefix; the name is
			 * used as it stands in the column keys.
			 */
			public static class LicenceModuls implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.licenceModuls.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.licenceModuls.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.licenceModuls.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.licenceModuls.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("LicenceModuls", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private LicenceModuls(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, keyed under the "otherPermissions.employeeFormHR." prefix.
			 */
			public static class EmployeeFormHR implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.employeeFormHR.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.employeeFormHR.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.employeeFormHR.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.employeeFormHR.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("EmployeeFormHR", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private EmployeeFormHR(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				/**
				 * Group names from the table reader, null when absent.
				 */
				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}
		}

		/**
		 * Single-row section of ten nested permission structures with the same
		 * permission-URI-plus-groups shape as the other sections.
		 */
		public static class CustomizingPermissions implements Request {

			/**
			 * Lists the ten nested structure fields; the constructor and the ...OrNull getters
			 * follow the same list.
			 */
			private static final DataStructureField structureField = new DataStructureField("CustomizingPermissions", new Field[]{
				ShowDatabaseState.structureField, ShowAccountWithoutPostings.structureField, SetAutomaticCalculation.structureField, ShowBusinessEvents.structureField, ShowAndEditComments.structureField, Drilldown.structureField, ServerAdministrator.structureField, Backup.structureField, PublicViewForAccountHierarchies.structureField, ReadObjectsOfTypeProject.structureField
			});

			private final RequestReader structureReader;

			private final ShowDatabaseState showDatabaseState;

			private final ShowAccountWithoutPostings showAccountWithoutPostings;

			private final SetAutomaticCalculation setAutomaticCalculation;

			private final ShowBusinessEvents showBusinessEvents;

			private final ShowAndEditComments showAndEditComments;

			private final Drilldown drilldown;

			private final ServerAdministrator serverAdministrator;

			private final Backup backup;

			private final PublicViewForAccountHierarchies publicViewForAccountHierarchies;

			private final ReadObjectsOfTypeProject readObjectsOfTypeProject;

			/**
			 * All ten nested sections share this section's structureReader as their parent;
			 * checkSingleRow comes after they are built.
			 */
			private CustomizingPermissions(RequestReader parameterReader) throws ResourceException {
				structureReader = parameterReader.getReader(structureField);
				showDatabaseState = new ShowDatabaseState(structureReader);
				showAccountWithoutPostings = new ShowAccountWithoutPostings(structureReader);
				setAutomaticCalculation = new SetAutomaticCalculation(structureReader);
				showBusinessEvents = new ShowBusinessEvents(structureReader);
				showAndEditComments = new ShowAndEditComments(structureReader);
				drilldown = new Drilldown(structureReader);
				serverAdministrator = new ServerAdministrator(structureReader);
				backup = new Backup(structureReader);
				publicViewForAccountHierarchies = new PublicViewForAccountHierarchies(structureReader);
				readObjectsOfTypeProject = new ReadObjectsOfTypeProject(structureReader);
				structureReader.checkSingleRow();
			}

			/**
			 * Presence scan over ShowDatabaseState; it returns the held instance at the first data
			 * member with a non-null iterator.
			 */
			public @Nullable ShowDatabaseState getShowDatabaseStateOrNull() throws ResourceException {
				for (Field field : ShowDatabaseState.structureField.getContent()) {
					try {
						if (field instanceof DataField && showDatabaseState.structureReader.getDataIterator((DataField<?>) field) != null)
							return showDatabaseState;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for ShowAccountWithoutPostings.
			 */
			public @Nullable ShowAccountWithoutPostings getShowAccountWithoutPostingsOrNull() throws ResourceException {
				for (Field field : ShowAccountWithoutPostings.structureField.getContent()) {
					try {
						if (field instanceof DataField && showAccountWithoutPostings.structureReader.getDataIterator((DataField<?>) field) != null)
							return showAccountWithoutPostings;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for SetAutomaticCalculation.
			 */
			public @Nullable SetAutomaticCalculation getSetAutomaticCalculationOrNull() throws ResourceException {
				for (Field field : SetAutomaticCalculation.structureField.getContent()) {
					try {
						if (field instanceof DataField && setAutomaticCalculation.structureReader.getDataIterator((DataField<?>) field) != null)
							return setAutomaticCalculation;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for ShowBusinessEvents.
			 */
			public @Nullable ShowBusinessEvents getShowBusinessEventsOrNull() throws ResourceException {
				for (Field field : ShowBusinessEvents.structureField.getContent()) {
					try {
						if (field instanceof DataField && showBusinessEvents.structureReader.getDataIterator((DataField<?>) field) != null)
							return showBusinessEvents;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for ShowAndEditComments.
			 */
			public @Nullable ShowAndEditComments getShowAndEditCommentsOrNull() throws ResourceException {
				for (Field field : ShowAndEditComments.structureField.getContent()) {
					try {
						if (field instanceof DataField && showAndEditComments.structureReader.getDataIterator((DataField<?>) field) != null)
							return showAndEditComments;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for Drilldown.
			 */
			public @Nullable Drilldown getDrilldownOrNull() throws ResourceException {
				for (Field field : Drilldown.structureField.getContent()) {
					try {
						if (field instanceof DataField && drilldown.structureReader.getDataIterator((DataField<?>) field) != null)
							return drilldown;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for ServerAdministrator.
			 */
			public @Nullable ServerAdministrator getServerAdministratorOrNull() throws ResourceException {
				for (Field field : ServerAdministrator.structureField.getContent()) {
					try {
						if (field instanceof DataField && serverAdministrator.structureReader.getDataIterator((DataField<?>) field) != null)
							return serverAdministrator;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for Backup.
			 */
			public @Nullable Backup getBackupOrNull() throws ResourceException {
				for (Field field : Backup.structureField.getContent()) {
					try {
						if (field instanceof DataField && backup.structureReader.getDataIterator((DataField<?>) field) != null)
							return backup;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for PublicViewForAccountHierarchies.
			 */
			public @Nullable PublicViewForAccountHierarchies getPublicViewForAccountHierarchiesOrNull() throws ResourceException {
				for (Field field : PublicViewForAccountHierarchies.structureField.getContent()) {
					try {
						if (field instanceof DataField && publicViewForAccountHierarchies.structureReader.getDataIterator((DataField<?>) field) != null)
							return publicViewForAccountHierarchies;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Same scan for ReadObjectsOfTypeProject; null when no member yields an iterator.
			 */
			public @Nullable ReadObjectsOfTypeProject getReadObjectsOfTypeProjectOrNull() throws ResourceException {
				for (Field field : ReadObjectsOfTypeProject.structureField.getContent()) {
					try {
						if (field instanceof DataField && readObjectsOfTypeProject.structureReader.getDataIterator((DataField<?>) field) != null)
							return readObjectsOfTypeProject;
					} catch (ResourceException exception) {
						throw passThrough(exception);
					}
				}
				return null;
			}

			/**
			 * Reflects only the customizing section's reader.
			 */
			public boolean isReaderContentEmpty() {
				return structureReader.isReaderContentEmpty();
			}

			private static ResourceException passThrough(ResourceException exception) {
				return exception;
			}

			/**
			 * Permission URI plus group table, keyed under the
			 * "customizingPermissions.showDatabaseState." prefix.
			 */
			public static class ShowDatabaseState implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showDatabaseState.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showDatabaseState.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showDatabaseState.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("customizingPermissions.showDatabaseState.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("ShowDatabaseState", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				/**
				 * Both readers from the customizing reader; single-row check on the structure
				 * only.
				 */
				private ShowDatabaseState(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads the Permission from the URI column with no null check.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, under the "customizingPermissions.showAccountWithoutPostings." prefix.
			 */
			public static class ShowAccountWithoutPostings implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showAccountWithoutPostings.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showAccountWithoutPostings.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showAccountWithoutPostings.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("customizingPermissions.showAccountWithoutPostings.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("ShowAccountWithoutPostings", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private ShowAccountWithoutPostings(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, under the "customizingPermissions.setAutomaticCalculation." prefix.
			 */
			public static class SetAutomaticCalculation implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.setAutomaticCalculation.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.setAutomaticCalculation.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.setAutomaticCalculation.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("customizingPermissions.setAutomaticCalculation.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("SetAutomaticCalculation", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private SetAutomaticCalculation(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, under the "customizingPermissions.showBusinessEvents." prefix.
			 */
			public static class ShowBusinessEvents implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showBusinessEvents.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showBusinessEvents.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showBusinessEvents.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("customizingPermissions.showBusinessEvents.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("ShowBusinessEvents", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private ShowBusinessEvents(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, under the "customizingPermissions.showAndEditComments." prefix.
			 */
			public static class ShowAndEditComments implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showAndEditComments.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showAndEditComments.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showAndEditComments.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("customizingPermissions.showAndEditComments.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("ShowAndEditComments", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private ShowAndEditComments(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, under the "customizingPermissions.drilldown." prefix.
			 */
			public static class Drilldown implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.drilldown.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.drilldown.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.drilldown.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("customizingPermissions.drilldown.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("Drilldown", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private Drilldown(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, under the "customizingPermissions.serverAdministrator." prefix.
			 */
			public static class ServerAdministrator implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.serverAdministrator.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.serverAdministrator.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.serverAdministrator.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("customizingPermissions.serverAdministrator.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("ServerAdministrator", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private ServerAdministrator(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, under the "customizingPermissions.backup." prefix.
			 */
			public static class Backup implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.backup.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.backup.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.backup.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("customizingPermissions.backup.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("Backup", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private Backup(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, under the "customizingPermissions.publicViewForAccountHierarchies."
			 * prefix.
			 */
			public static class PublicViewForAccountHierarchies implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.publicViewForAccountHierarchies.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.publicViewForAccountHierarchies.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.publicViewForAccountHierarchies.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("customizingPermissions.publicViewForAccountHierarchies.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("PublicViewForAccountHierarchies", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private PublicViewForAccountHierarchies(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}

			/**
			 * Same shape, under the "customizingPermissions.readObjectsOfTypeProject." prefix.
			 */
			public static class ReadObjectsOfTypeProject implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.readObjectsOfTypeProject.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.readObjectsOfTypeProject.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.readObjectsOfTypeProject.userGroupIndex", false);
				private static final TableField userGroupTableField = new TableField("customizingPermissions.readObjectsOfTypeProject.userGroup", userGroupIndexField, new Field[]{ userGroupField });

				private static final DataStructureField structureField = new DataStructureField("ReadObjectsOfTypeProject", new Field[]{
					permissionField, userGroupTableField
				});

				private final RequestReader structureReader;
				private final RequestReader tableReader;

				private ReadObjectsOfTypeProject(RequestReader parameterReader) throws ResourceException {
					structureReader = parameterReader.getReader(structureField);
					tableReader = parameterReader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Loads this structure's Permission resource.
				 */
				public Permission getPermission() throws ResourceException {
					URIPath parameterResult = structureReader.getData(permissionField, null);
					return ResourceUtil.loadResource(Permission.class, parameterResult);
				}

				public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return tableReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}
			}
		}

		/**
		 * Permission table pairing an account hierarchy with a Permission in each row. Unlike the
		 * structure sections it runs no checkSingleRow; callers advance with next() and read the
		 * current row through the getters.
		 */
		public static class AccountHierarchyPermissions implements Request {

			/**
			 * Both data columns are URIs flagged false and are loaded as resources on read.
			 */
			private static final DataField<URIPath> accountHierarchyField = DataField.valueOf("accountHierarchyPermissions.accountHierarchy", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("accountHierarchyPermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("accountHierarchyPermissions.Index", false);
			/**
			 * Table of the two columns keyed by its own index column; addFields registers this
			 * TableField.
			 */
			private static final TableField tableField = new TableField("AccountHierarchyPermissions", indexField, new Field[]{ accountHierarchyField, permissionField });

			private final RequestReader tableReader;

			/**
			 * Only takes the sub-reader; no row check, because the table may hold any number of
			 * rows.
			 */
			private AccountHierarchyPermissions(RequestReader parameterReader) throws ResourceException {
				tableReader = parameterReader.getReader(tableField);
			}

			/**
			 * Loads the hierarchy resource from the current row's URI; a null read goes to
			 * loadResource as is.
			 */
			public FinancialPositionModelRQLCapable getAccountHierarchy() throws ResourceException {
				URIPath parameterResult = tableReader.getData(accountHierarchyField, null);
				return ResourceUtil.loadResource(FinancialPositionModelRQLCapable.class, parameterResult);
			}

			/**
			 * Loads the Permission named in the current row.
			 */
			public Permission getPermission() throws ResourceException {
				URIPath parameterResult = tableReader.getData(permissionField, null);
				return ResourceUtil.loadResource(Permission.class, parameterResult);
			}

			/**
			 * Overrides Request.next and delegates to the table reader, which moves the getters
			 * above to the next row; its boolean result is passed through unchanged.
			 */
			@Override
			public boolean next() throws ResourceException {
				return tableReader.next();
			}
		}

		/**
		 * Permission table pairing an accounting-area workspace element with a Permission in each
		 * row, walked with next().
		 */
		public static class AccountingAreaPermissions implements Request {

			private static final DataField<URIPath> workspaceElementField = DataField.valueOf("accountingAreaPermissions.accountingAreaWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("accountingAreaPermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("accountingAreaPermissions.Index", false);
			/**
			 * Two URI columns under one index; scanned by Create's
			 * getAccountingAreaPermissionsOrNull.
			 */
			private static final TableField tableField = new TableField("AccountingAreaPermissions", indexField, new Field[]{ workspaceElementField, permissionField });

			private final RequestReader tableReader;

			/**
			 * Takes the table's sub-reader only; rows are read later through next() and the
			 * getters.
			 */
			private AccountingAreaPermissions(RequestReader parameterReader) throws ResourceException {
				tableReader = parameterReader.getReader(tableField);
			}

			/**
			 * Loads the accounting-area element named in the current row.
			 */
			public RQLAccountingAreaElement getAccountingAreaWorkspaceElement() throws ResourceException {
				URIPath parameterResult = tableReader.getData(workspaceElementField, null);
				return ResourceUtil.loadResource(RQLAccountingAreaElement.class, parameterResult);
			}

			/**
			 * Loads the Permission named in the current row.
			 */
			public Permission getPermission() throws ResourceException {
				URIPath parameterResult = tableReader.getData(permissionField, null);
				return ResourceUtil.loadResource(Permission.class, parameterResult);
			}

			/**
			 * Steps the table reader and returns its result.
			 */
			@Override
			public boolean next() throws ResourceException {
				return tableReader.next();
			}
		}

		/**
		 * Permission table pairing a consolidation-area workspace element with a Permission in
		 * each row.
		 */
		public static class ConsolidationAreaPermissions implements Request {

			private static final DataField<URIPath> workspaceElementField = DataField.valueOf("consolidationAreaPermissions.consolidationAreaWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("consolidationAreaPermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("consolidationAreaPermissions.Index", false);
			/**
			 * Index column plus two URI data columns.
			 */
			private static final TableField tableField = new TableField("ConsolidationAreaPermissions", indexField, new Field[]{ workspaceElementField, permissionField });

			private final RequestReader tableReader;

			/**
			 * Takes the table's sub-reader only, with no single-row requirement.
			 */
			private ConsolidationAreaPermissions(RequestReader parameterReader) throws ResourceException {
				tableReader = parameterReader.getReader(tableField);
			}

			/**
			 * Loads the consolidation-area element for the current row.
			 */
			public RQLConsolidationAreaElement getConsolidationAreaWorkspaceElement() throws ResourceException {
				URIPath parameterResult = tableReader.getData(workspaceElementField, null);
				return ResourceUtil.loadResource(RQLConsolidationAreaElement.class, parameterResult);
			}

			/**
			 * Loads the Permission for the current row.
			 */
			public Permission getPermission() throws ResourceException {
				URIPath parameterResult = tableReader.getData(permissionField, null);
				return ResourceUtil.loadResource(Permission.class, parameterResult);
			}

			/**
			 * Steps the table reader and returns its result.
			 */
			@Override
			public boolean next() throws ResourceException {
				return tableReader.next();
			}
		}

		/**
		 * Permission table pairing an organisation element with a Permission in each row.
		 */
		public static class OrganisationElementPermissions implements Request {

			private static final DataField<URIPath> workspaceElementField = DataField.valueOf("organisationElementPermissions.organisationWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("organisationElementPermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("organisationElementPermissions.Index", false);
			/**
			 * Index column plus the organisation element and permission URI columns.
			 */
			private static final TableField tableField = new TableField("OrganisationElementPermissions", indexField, new Field[]{ workspaceElementField, permissionField });

			private final RequestReader tableReader;

			/**
			 * Takes the table's sub-reader only.
			 */
			private OrganisationElementPermissions(RequestReader parameterReader) throws ResourceException {
				tableReader = parameterReader.getReader(tableField);
			}

			/**
			 * Loads the organisation element for the current row.
			 */
			public RQLOrganisationElement getOrganisationWorkspaceElement() throws ResourceException {
				URIPath parameterResult = tableReader.getData(workspaceElementField, null);
				return ResourceUtil.loadResource(RQLOrganisationElement.class, parameterResult);
			}

			/**
			 * Loads the Permission for the current row.
			 */
			public Permission getPermission() throws ResourceException {
				URIPath parameterResult = tableReader.getData(permissionField, null);
				return ResourceUtil.loadResource(Permission.class, parameterResult);
			}

			/**
			 * Steps the table reader and returns its result.
			 */
			@Override
			public boolean next() throws ResourceException {
				return tableReader.next();
			}
		}

		/**
		 * Permission table whose element column is loaded as an RQLTimeLevelElement, paired with a
		 * Permission in each row.
		 */
		public static class DataLevelPermissions implements Request {

			private static final DataField<URIPath> elementField = DataField.valueOf("dataLevelPermissions.dataLevelElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("dataLevelPermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("dataLevelPermissions.Index", false);
			/**
			 * Index column plus element and permission URI columns.
			 */
			private static final TableField tableField = new TableField("DataLevelPermissions", indexField, new Field[]{ elementField, permissionField });

			private final RequestReader tableReader;

			/**
			 * Takes the table's sub-reader only.
			 */
			private DataLevelPermissions(RequestReader parameterReader) throws ResourceException {
				tableReader = parameterReader.getReader(tableField);
			}

			/**
			 * Loads the element as an RQLTimeLevelElement from the current row.
			 */
			public RQLTimeLevelElement getDataLevelElement() throws ResourceException {
				URIPath parameterResult = tableReader.getData(elementField, null);
				return ResourceUtil.loadResource(RQLTimeLevelElement.class, parameterResult);
			}

			/**
			 * Loads the Permission for the current row.
			 */
			public Permission getPermission() throws ResourceException {
				URIPath parameterResult = tableReader.getData(permissionField, null);
				return ResourceUtil.loadResource(Permission.class, parameterResult);
			}

			/**
			 * Steps the table reader and returns its result.
			 */
			@Override
			public boolean next() throws ResourceException {
				return tableReader.next();
			}
		}

		/**
		 * Permission table whose element column is loaded as an RQLValuationLevelNode, paired with
		 * a Permission in each row.
		 */
		public static class ValuationLevelPermissions implements Request {

			private static final DataField<URIPath> workspaceElementField = DataField.valueOf("valuationLevelPermissions.ValuationLevelWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("valuationLevelPermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("valuationLevelPermissions.Index", false);
			/**
			 * Index column plus element and permission URI columns.
			 */
			private static final TableField tableField = new TableField("ValuationLevelPermissions", indexField, new Field[]{ workspaceElementField, permissionField });

			private final RequestReader tableReader;

			/**
			 * Takes the table's sub-reader only.
			 */
			private ValuationLevelPermissions(RequestReader parameterReader) throws ResourceException {
				tableReader = parameterReader.getReader(tableField);
			}

			/**
			 * Loads the element as an RQLValuationLevelNode from the current row.
			 */
			public RQLValuationLevelNode getValuationLevelWorkspaceElement() throws ResourceException {
				URIPath parameterResult = tableReader.getData(workspaceElementField, null);
				return ResourceUtil.loadResource(RQLValuationLevelNode.class, parameterResult);
			}

			/**
			 * Loads the Permission for the current row.
			 */
			public Permission getPermission() throws ResourceException {
				URIPath parameterResult = tableReader.getData(permissionField, null);
				return ResourceUtil.loadResource(Permission.class, parameterResult);
			}

			/**
			 * Steps the table reader and returns its result.
			 */
			@Override
			public boolean next() throws ResourceException {
				return tableReader.next();
			}
		}

		/**
		 * Permission table of workspaces. Each row carries a workspace, a Permission, and a nested
		 * table of detailed permission type URIs.
		 */
		public static class WorkspacePermissions implements Request {

			private static final DataField<URIPath> workspaceField = DataField.valueOf("workspacePermissions.workspace", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("workspacePermissions.permission", URIPath.TYPE, false);
			/**
			 * URI column inside the nested detailedPermissions table; each value is loaded as a
			 * DetailedPermissionType when iterated.
			 */
			private static final DataField<URIPath> detailedPermissionsField = DataField.valueOf("workspacePermissions.detailedPermissions", URIPath.TYPE, false);
			private static final IndexField detailedPermissionsIndexField = new IndexField("workspacePermissions.detailedPermissionsIndex", false);
			/**
			 * Nested table with its own index column; it is a member of the outer table's content,
			 * so the outer table nests it.
			 */
			private static final TableField detailedPermissionsTableField = new TableField("workspacePermissions.detailedPermissions", detailedPermissionsIndexField, new Field[]{ detailedPermissionsField });
			private static final IndexField indexField = new IndexField("workspacePermissions.Index", false);
			/**
			 * Outer table with its own index column; its content mixes two data columns and the
			 * nested detailedPermissions table.
			 */
			private static final TableField tableField = new TableField("WorkspacePermissions", indexField, new Field[]{ workspaceField, permissionField, detailedPermissionsTableField });

			private final RequestReader tableReader;

			/**
			 * Takes only the outer table's sub-reader; the nested table reader is fetched per call
			 * in getDetailedPermissionsIteratorOrNull.
			 */
			private WorkspacePermissions(RequestReader parameterReader) throws ResourceException {
				tableReader = parameterReader.getReader(tableField);
			}

			/**
			 * Loads the workspace element for the current row.
			 */
			public RQLWorkspaceElement getWorkspace() throws ResourceException {
				URIPath parameterResult = tableReader.getData(workspaceField, null);
				return ResourceUtil.loadResource(RQLWorkspaceElement.class, parameterResult);
			}

			/**
			 * Loads the Permission for the current row.
			 */
			public Permission getPermission() throws ResourceException {
				URIPath parameterResult = tableReader.getData(permissionField, null);
				return ResourceUtil.loadResource(Permission.class, parameterResult);
			}

			/**
			 * Asks tableReader for the nested table's reader on every call instead of keeping one,
			 * then wraps its URI iterator. It returns null when that iterator is null, and
			 * otherwise loads one DetailedPermissionType per next().
			 */
			public @Nullable Iterator<DetailedPermissionType> getDetailedPermissionsIteratorOrNull() throws ResourceException {
				final Iterator<URIPath> urlIterator = tableReader.getReader(detailedPermissionsTableField).getDataIterator(detailedPermissionsField);
				try {
					if (urlIterator == null)
						return null;
				} catch (ResourceException exception) {
					throw passThrough(exception);
				}
				// Lazy wrapper. hasNext delegates to the URI iterator, and remove is left to the
				// Iterator default, which throws UnsupportedOperationException.
				return new Iterator<DetailedPermissionType>() {
					@Override
					public boolean hasNext() {
						return urlIterator.hasNext();
					}

					@Override
					public DetailedPermissionType next() {
						// Advances the URI iterator before loading, so a failed load still
						// consumes that entry.
						URIPath url = urlIterator.next();
						try {
							return ResourceUtil.loadResource(DetailedPermissionType.class, url);
						} catch (ResourceException exception) {
							// Checked load failures are wrapped in IllegalStateException because
							// Iterator.next cannot throw ResourceException.
							throw new IllegalStateException(exception);
						}
					}
				};
			}

			/**
			 * Steps the outer table reader; call it before reading a row's values or its nested
			 * detailed permissions.
			 */
			@Override
			public boolean next() throws ResourceException {
				return tableReader.next();
			}

			/**
			 * Pass-through helper for the catch block in getDetailedPermissionsIteratorOrNull.
			 */
			private static ResourceException passThrough(ResourceException exception) {
				return exception;
			}
		}
	}

	/**
	 * Response side of the user message: one column holding a user's URI path.
	 */
	public static class Read implements Response {

		/**
		 * Read declares no URI_COLUMN itself, so this resolves to the constant inherited through
		 * the Response interface.
		 */
		private static final DataField<URIPath> uriColumn = Read.URI_COLUMN;

		/**
		 * Writer that receives the column layout in the constructor and the row data through the
		 * setter.
		 */
		private final ResponseWriter writer;

		/**
		 * Registers the single URI column right away, so setUserRQLWrapper can be called on a
		 * fully set-up writer.
		 */
		public Read(ResponseWriter writer) {
			this.writer = writer;
			writer.setColumns(new Field[]{ uriColumn });
		}

		/**
		 * Writes the wrapper's path, or URIPath.NIL when there is no wrapper. A null user thus
		 * still yields a value in the column instead of leaving it unset.
		 */
		public void setUserRQLWrapper(@Nullable UserRQLWrapper value) {
			writer.setData(uriColumn, value == null ? URIPath.NIL : value.getPath());
		}

		/**
		 * Empty: the only column is filled by setUserRQLWrapper, so there is nothing more to fill
		 * per row.
		 */
		public void fillRowData() {}

		/**
		 * Hands off to the writer with the argument true; call it after setUserRQLWrapper so the
		 * row carries the URI.
		 */
		public void write() {
			writer.write(true);
		}
	}

}
