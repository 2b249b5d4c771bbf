package com.calnolio.summa.database.model.user._message;
import com.calnolio.summa.database.model.user.Permission;

import java.util.Iterator;
import java.util.List;
import ln.base_data.DataType;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.DataStructureField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("all")
public abstract class _UserRQLWrapper {

	public static class Update implements Request {

		/**
		 * Static fields initialise in textual order, so the index and data fields named here must
		 * already be set when this runs, or the table receives nulls.
		 */
		private static final TableField userGroupsTableField = new TableField("userGroups", Update.userGroupIndexField, new Field[] { Update.userGroupField });

		public static class OtherPermissions implements Request {

			/**
			 * Lists the eight parts in the same order the constructor builds them; adding a part
			 * means adding it here, in a field, in the constructor and as a getter.
			 */
			private static final DataStructureField structureField = new DataStructureField("OtherPermissions",
				new Field[] { ImportAddress.structureField, EditTextPart.structureField, ConfigureFlags.structureField, ConfigureCategories.structureField,
				ConfigureChargeCategories.structureField, ConfigureEMailSender.structureField, LicenceModuls.structureField, EmployeeFormHR.structureField });

			private final RequestReader reader;
			private final ImportAddress importAddress;
			private final EditTextPart editTextPart;
			private final ConfigureFlags configureFlags;
			private final ConfigureCategories configureCategories;
			private final ConfigureChargeCategories configureChargeCategories;
			private final ConfigureEMailSender configureEMailSender;
			private final LicenceModuls licenceModuls;
			private final EmployeeFormHR employeeFormHR;

			/**
			 * Each part takes its own sub-reader from the shared structure reader. The row check
			 * on the shared reader runs only after every part has been built.
			 */
			private OtherPermissions(RequestReader requestReader) throws ResourceException {
				reader = requestReader.getReader(structureField);
				importAddress = new ImportAddress(reader);
				editTextPart = new EditTextPart(reader);
				configureFlags = new ConfigureFlags(reader);
				configureCategories = new ConfigureCategories(reader);
				configureChargeCategories = new ConfigureChargeCategories(reader);
				configureEMailSender = new ConfigureEMailSender(reader);
				licenceModuls = new LicenceModuls(reader);
				employeeFormHR = new EmployeeFormHR(reader);
				reader.checkSingleRow();
			}

			// Each getter returns its part only if one of the part's data fields carries data.
			@Nullable
			public ImportAddress getImportAddressOrNull() throws ResourceException {
				// The cast goes through the raw List type, so it compiles whatever element type
				// getContent declares. It is unchecked, and the class-wide suppression hides the
				// warning. Fields that are not DataField instances are skipped.
				for (Field field : (List<Field>) (List) ImportAddress.structureField.getContent()) {
					try {
						// A non-null iterator for any one data field is enough. The same part
						// instance is returned on every call, and null is returned only when no
						// data field of the part has an iterator.
						if (field instanceof DataField && importAddress.structureReader.getDataIterator((DataField) field) != null) {
							return importAddress;
						}
					} catch (ResourceException e) {
						// The exception is rethrown unchanged; passThrough adds no wrapping or
						// message.
						throw passThrough(e);
					}
				}
				return null;
			}

			@Nullable
			public EditTextPart getEditTextPartOrNull() throws ResourceException {
				// Same test as getImportAddressOrNull, applied to the EditTextPart fields.
				for (Field field : (List<Field>) (List) EditTextPart.structureField.getContent()) {
					try {
						if (field instanceof DataField && editTextPart.structureReader.getDataIterator((DataField) field) != null) {
							return editTextPart;
						}
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}
				return null;
			}

			@Nullable
			public ConfigureFlags getConfigureFlagsOrNull() throws ResourceException {
				// Same test as getImportAddressOrNull, applied to the ConfigureFlags fields.
				for (Field field : (List<Field>) (List) ConfigureFlags.structureField.getContent()) {
					try {
						if (field instanceof DataField && configureFlags.structureReader.getDataIterator((DataField) field) != null) {
							return configureFlags;
						}
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}
				return null;
			}

			@Nullable
			public ConfigureCategories getConfigureCategoriesOrNull() throws ResourceException {
				// Same test as getImportAddressOrNull, applied to the ConfigureCategories fields.
				for (Field field : (List<Field>) (List) ConfigureCategories.structureField.getContent()) {
					try {
						if (field instanceof DataField && configureCategories.structureReader.getDataIterator((DataField) field) != null) {
							return configureCategories;
						}
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}
				return null;
			}

			@Nullable
			public ConfigureChargeCategories getConfigureChargeCategoriesOrNull() throws ResourceException {
				// Same test as getImportAddressOrNull, applied to the ConfigureChargeCategories
				// fields.
				for (Field field : (List<Field>) (List) ConfigureChargeCategories.structureField.getContent()) {
					try {
						if (field instanceof DataField && configureChargeCategories.structureReader.getDataIterator((DataField) field) != null) {
							return configureChargeCategories;
						}
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}
				return null;
			}

			@Nullable
			public ConfigureEMailSender getConfigureEMailSenderOrNull() throws ResourceException {
				// Same test as getImportAddressOrNull, applied to the ConfigureEMailSender fields.
				for (Field field : (List<Field>) (List) ConfigureEMailSender.structureField.getContent()) {
					try {
						if (field instanceof DataField && configureEMailSender.structureReader.getDataIterator((DataField) field) != null) {
							return configureEMailSender;
						}
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}
				return null;
			}

			@Nullable
			public LicenceModuls getLicenceModulsOrNull() throws ResourceException {
				// Same test as getImportAddressOrNull, applied to the LicenceModuls fields.
				for (Field field : (List<Field>) (List) LicenceModuls.structureField.getContent()) {
					try {
						if (field instanceof DataField && licenceModuls.structureReader.getDataIterator((DataField) field) != null) {
							return licenceModuls;
						}
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}
				return null;
			}

			@Nullable
			public EmployeeFormHR getEmployeeFormHROrNull() throws ResourceException {
				// Same test as getImportAddressOrNull, applied to the EmployeeFormHR fields.
				for (Field field : (List<Field>) (List) EmployeeFormHR.structureField.getContent()) {
					try {
						if (field instanceof DataField && employeeFormHR.structureReader.getDataIterator((DataField) field) != null) {
							return employeeFormHR;
						}
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}
				return null;
			}

			/**
			 * Looks only at the shared structure reader, not at the readers of the parts.
			 */
			public boolean isReaderContentEmpty() {
				return reader.isReaderContentEmpty();
			}

			/**
			 * Returns its argument as is, so callers write "throw passThrough(e)" and the original
			 * exception and stack trace reach the caller.
			 */
			private static ResourceException passThrough(ResourceException e) {
				return e;
			}

			/**
			 * One permission part: a single permission path plus a table of user group names. All
			 * field names use the "otherPermissions.importAddress." prefix, while the structure
			 * itself is named "ImportAddress".
			 */
			public static class ImportAddress implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.importAddress.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.importAddress.userGroup",
					(DataType) Name.TYPE, false);
				/**
				 * Must stay above userGroupTableField, which reads it during static
				 * initialisation.
				 */
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.importAddress.userGroupIndex",
					false);
				/**
				 * Declared after its index and data fields and before structureField, which
				 * contains it. Reordering these static fields would hand null into the
				 * constructors.
				 */
				private static final TableField userGroupTableField = new TableField("otherPermissions.importAddress.userGroup",
					ImportAddress.userGroupIndexField, new Field[] { ImportAddress.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("ImportAddress",
					new Field[] { ImportAddress.permissionField, ImportAddress.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				/**
				 * The table reader comes from the parent reader, not from structureReader. Only
				 * structureReader is checked for a single row, so the user group table may hold
				 * any number of rows.
				 */
				private ImportAddress(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * The argument is the fallback. It is returned unchanged, possibly null, when the
				 * request has no permission path. Otherwise the Permission resource is loaded from
				 * the given path, and any failure surfaces as a ResourceException.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				/**
				 * Null when the request has no user group data; an empty group list is therefore
				 * distinct from an absent one only if the reader distinguishes them.
				 */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Ignores the user group table reader.
				 */
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and rules as ImportAddress, under the "otherPermissions.editTextPart."
			 * prefix.
			 */
			public static class EditTextPart implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.editTextPart.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.editTextPart.userGroup",
					(DataType) Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.editTextPart.userGroupIndex",
					false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.editTextPart.userGroup",
					EditTextPart.userGroupIndexField, new Field[] { EditTextPart.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("EditTextPart",
					new Field[] { EditTextPart.permissionField, EditTextPart.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				/**
				 * The table reader comes from the parent reader; only structureReader is checked
				 * for a single row.
				 */
				private EditTextPart(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the fallback unchanged when no permission path is present.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and rules as ImportAddress, under the "otherPermissions.configureFlags."
			 * prefix.
			 */
			public static class ConfigureFlags implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureFlags.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureFlags.userGroup",
					(DataType) Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureFlags.userGroupIndex",
					false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.configureFlags.userGroup",
					ConfigureFlags.userGroupIndexField, new Field[] { ConfigureFlags.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("ConfigureFlags",
					new Field[] { ConfigureFlags.permissionField, ConfigureFlags.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ConfigureFlags(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the fallback unchanged when no permission path is present.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and rules as ImportAddress, under the
			 * "otherPermissions.configureCategories." prefix.
			 */
			public static class ConfigureCategories implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureCategories.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureCategories.userGroup",
					(DataType) Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureCategories.userGroupIndex",
					false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.configureCategories.userGroup",
					ConfigureCategories.userGroupIndexField, new Field[] { ConfigureCategories.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("ConfigureCategories",
					new Field[] { ConfigureCategories.permissionField, ConfigureCategories.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ConfigureCategories(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the fallback unchanged when no permission path is present.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and rules as ImportAddress, under the
			 * "otherPermissions.configureChargeCategories." prefix.
			 */
			public static class ConfigureChargeCategories implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureChargeCategories.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureChargeCategories.userGroup",
					(DataType) Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureChargeCategories.userGroupIndex",
					false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.configureChargeCategories.userGroup",
					ConfigureChargeCategories.userGroupIndexField, new Field[] { ConfigureChargeCategories.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("ConfigureChargeCategories",
					new Field[] { ConfigureChargeCategories.permissionField, ConfigureChargeCategories.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ConfigureChargeCategories(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the fallback unchanged when no permission path is present.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and rules as ImportAddress, under the
			 * "otherPermissions.configureEMailSender." prefix.
			 */
			public static class ConfigureEMailSender implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureEMailSender.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureEMailSender.userGroup",
					(DataType) Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureEMailSender.userGroupIndex",
					false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.configureEMailSender.userGroup",
					ConfigureEMailSender.userGroupIndexField, new Field[] { ConfigureEMailSender.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("ConfigureEMailSender",
					new Field[] { ConfigureEMailSender.permissionField, ConfigureEMailSender.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ConfigureEMailSender(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the fallback unchanged when no permission path is present.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and rules as ImportAddress, under the "otherPermissions.licenceModuls."
			 * prefix.
			 */
			public static class LicenceModuls implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.licenceModuls.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.licenceModuls.userGroup",
					(DataType) Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.licenceModuls.userGroupIndex",
					false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.licenceModuls.userGroup",
					LicenceModuls.userGroupIndexField, new Field[] { LicenceModuls.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("LicenceModuls",
					new Field[] { LicenceModuls.permissionField, LicenceModuls.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private LicenceModuls(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the fallback unchanged when no permission path is present.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and rules as ImportAddress, under the "otherPermissions.employeeFormHR."
			 * prefix.
			 */
			public static class EmployeeFormHR implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.employeeFormHR.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.employeeFormHR.userGroup",
					(DataType) Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.employeeFormHR.userGroupIndex",
					false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.employeeFormHR.userGroup",
					EmployeeFormHR.userGroupIndexField, new Field[] { EmployeeFormHR.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("EmployeeFormHR",
					new Field[] { EmployeeFormHR.permissionField, EmployeeFormHR.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private EmployeeFormHR(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the fallback unchanged when no permission path is present.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}
		}

		/**
		 * Groups ten customizing parts under one structure, in the way OtherPermissions groups its
		 * eight.
		 */
		public static class CustomizingPermissions implements Request {

			/**
			 * The order here fixes the order of the parts in the structure; keep it aligned with
			 * the fields below.
			 */
			private static final DataStructureField structureField = new DataStructureField("CustomizingPermissions",
				new Field[] { ShowDatabaseState.structureField, ShowAccountWithoutPostings.structureField, SetAutomaticCalculation.structureField,
				ShowBusinessEvents.structureField, ShowAndEditComments.structureField, Drilldown.structureField, ServerAdministrator.structureField, Backup.structureField,
				PublicViewForAccountHierarchies.structureField, ReadObjectsOfTypeProject.structureField });

			/**
			 * The shared reader from which each part's reader is taken.
			 */
			private final RequestReader reader;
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
		}
	}

}
