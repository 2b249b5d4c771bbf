package com.calnolio.summa.database.model.user._message;
import com.calnolio.summa.database.model.user.Permission;

import java.util.Iterator;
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

/**
 * Holder for the nested request wrappers; it has no members of its own and is never instantiated.
 */
public abstract class _UserGroupRQLWrapper {

	/**
	 * Wrapper for the update request; its translation permissions are read through the nested
	 * TranslationPermissions class.
	 */
	public static class Update implements Request {
		/**
		 * Qualified references to Update.usersIndex and Update.users bypass the compiler's
		 * forward-reference check, so those fields need to be initialized before this line runs.
		 */
		private static final TableField usersTable = new TableField("users", Update.usersIndex, Update.users);

		/**
		 * Wraps the TranslationPermissions structure, which holds eight sub-structures of
		 * identical shape: a permission path plus a table of user group names. The constructor is
		 * private, so instances are created only inside the enclosing classes.
		 */
		public static class TranslationPermissions implements Request {
			/**
			 * Reading TranslateEN.structureField and its siblings here triggers static
			 * initialization of each nested class, so their field definitions exist before this
			 * structure is built.
			 */
			private final static DataStructureField translationPermissionsField =
					new DataStructureField("TranslationPermissions", TranslateEN.structureField,
							TranslateEN_US.structureField, TranslateFR.structureField, TranslateNL.structureField,
							TranslateRU.structureField, TranslateZH.structureField, TranslateES.structureField,
							ManageTranslations.structureField);

			private final RequestReader reader;

			private final TranslateEN translateEN;
			private final TranslateEN_US translateEN_US;
			private final TranslateFR translateFR;
			private final TranslateNL translateNL;
			private final TranslateRU translateRU;
			private final TranslateZH translateZH;
			private final TranslateES translateES;
			private final ManageTranslations manageTranslations;

			/**
			 * Each child wrapper derives its own readers from this level's reader. The reader
			 * field has to be assigned before the children are built.
			 */
			private TranslationPermissions(final RequestReader parentReader) throws ResourceException {
				this.reader = parentReader.getReader(translationPermissionsField);

				this.translateEN = new TranslateEN(reader);
				this.translateEN_US = new TranslateEN_US(reader);
				this.translateFR = new TranslateFR(reader);
				this.translateNL = new TranslateNL(reader);
				this.translateRU = new TranslateRU(reader);
				this.translateZH = new TranslateZH(reader);
				this.translateES = new TranslateES(reader);
				this.manageTranslations = new ManageTranslations(reader);

				// Runs after all eight children have run their own single-row checks, so an
				// exception from a child surfaces before one from this level.
				reader.checkSingleRow();
			}

			/**
			 * Probes only the DataField entries of the TranslateEN structure on its structure
			 * reader. The wrapper is returned as soon as one of them has a data iterator. Null
			 * means none did, even though the wrapper object itself always exists.
			 */
			@Nullable
			public TranslateEN getTranslateENOrNull() throws ResourceException {
				for (Field field : TranslateEN.structureField.getContent()) {
					// Table entries such as the user group table are skipped unless they are also
					// DataFields, so group names alone may not make the structure count as
					// present.
					if (!(field instanceof DataField)) {
						continue;
					}
					if (this.translateEN.structureReader.getDataIterator((DataField) field) == null) {
						continue;
					}
					return this.translateEN;
				}
				return null;
			}

			/**
			 * Same presence probe as getTranslateENOrNull, applied to TranslateEN_US.
			 */
			@Nullable
			public TranslateEN_US getTranslateEN_USOrNull() throws ResourceException {
				for (Field field : TranslateEN_US.structureField.getContent()) {
					if (!(field instanceof DataField)) {
						continue;
					}
					if (this.translateEN_US.structureReader.getDataIterator((DataField) field) == null) {
						continue;
					}
					return this.translateEN_US;
				}
				return null;
			}

			/**
			 * Same presence probe as getTranslateENOrNull, applied to TranslateFR.
			 */
			@Nullable
			public TranslateFR getTranslateFROrNull() throws ResourceException {
				for (Field field : TranslateFR.structureField.getContent()) {
					if (!(field instanceof DataField)) {
						continue;
					}
					if (this.translateFR.structureReader.getDataIterator((DataField) field) == null) {
						continue;
					}
					return this.translateFR;
				}
				return null;
			}

			/**
			 * Same presence probe as getTranslateENOrNull, applied to TranslateNL.
			 */
			@Nullable
			public TranslateNL getTranslateNLOrNull() throws ResourceException {
				for (Field field : TranslateNL.structureField.getContent()) {
					if (!(field instanceof DataField)) {
						continue;
					}
					if (this.translateNL.structureReader.getDataIterator((DataField) field) == null) {
						continue;
					}
					return this.translateNL;
				}
				return null;
			}

			/**
			 * Same presence probe as getTranslateENOrNull, applied to TranslateRU.
			 */
			@Nullable
			public TranslateRU getTranslateRUOrNull() throws ResourceException {
				for (Field field : TranslateRU.structureField.getContent()) {
					if (!(field instanceof DataField)) {
						continue;
					}
					if (this.translateRU.structureReader.getDataIterator((DataField) field) == null) {
						continue;
					}
					return this.translateRU;
				}
				return null;
			}

			/**
			 * Same presence probe as getTranslateENOrNull, applied to TranslateZH.
			 */
			@Nullable
			public TranslateZH getTranslateZHOrNull() throws ResourceException {
				for (Field field : TranslateZH.structureField.getContent()) {
					if (!(field instanceof DataField)) {
						continue;
					}
					if (this.translateZH.structureReader.getDataIterator((DataField) field) == null) {
						continue;
					}
					return this.translateZH;
				}
				return null;
			}

			/**
			 * Same presence probe as getTranslateENOrNull, applied to TranslateES.
			 */
			@Nullable
			public TranslateES getTranslateESOrNull() throws ResourceException {
				for (Field field : TranslateES.structureField.getContent()) {
					if (!(field instanceof DataField)) {
						continue;
					}
					if (this.translateES.structureReader.getDataIterator((DataField) field) == null) {
						continue;
					}
					return this.translateES;
				}
				return null;
			}

			/**
			 * Same presence probe as getTranslateENOrNull, applied to ManageTranslations.
			 */
			@Nullable
			public ManageTranslations getManageTranslationsOrNull() throws ResourceException {
				for (Field field : ManageTranslations.structureField.getContent()) {
					if (!(field instanceof DataField)) {
						continue;
					}
					if (this.manageTranslations.structureReader.getDataIterator((DataField) field) == null) {
						continue;
					}
					return this.manageTranslations;
				}
				return null;
			}

			/**
			 * Answers only for this level's reader; the children's readers are not consulted.
			 */
			@Override
			public boolean isReaderContentEmpty() {
				return this.reader.isReaderContentEmpty();
			}

			// Returns the given exception unchanged
			private static ResourceException passThrough(ResourceException e) {
				return e;
			}

			/**
			 * One translation permission entry. The field names all use the prefix
			 * translationPermissions.translateEN, and the six sibling classes below repeat this
			 * layout under their own prefixes.
			 */
			public static class TranslateEN implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateEN.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateEN.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.translateEN.userGroupIndex", false);
				/**
				 * The table reuses the user group field's name and is keyed by userGroupIndex.
				 * Each static field is built from the ones declared above it, so their order
				 * cannot change.
				 */
				private static final TableField userGroupTable = new TableField("translationPermissions.translateEN.userGroup", userGroupIndex, userGroupField);
				/**
				 * Groups the permission path and the user group table. The name TranslateEN
				 * identifies this sub-structure inside TranslationPermissions.
				 */
				private final static DataStructureField structureField = new DataStructureField("TranslateEN", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private TranslateEN(final RequestReader parentReader) throws ResourceException {
					this.structureReader = parentReader.getReader(structureField);
					// The user group reader is derived from the parent reader rather than from
					// structureReader, although the structure also lists the table.
					this.userGroupReader = parentReader.getReader(userGroupTable);

					// Only the structure reader is checked here; the user group table may hold any
					// number of rows.
					structureReader.checkSingleRow();
				}

				/**
				 * Returns defaultValue unchanged, which may be null, when no permission path is
				 * set. When a path is set, it is loaded as a Permission resource, and a load
				 * failure propagates as ResourceException instead of falling back to defaultValue.
				 */
				public Permission getPermission(Permission defaultValue) throws ResourceException {
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					final Permission result = ResourceUtil.loadResource(Permission.class, permission);
					return result;
				}

				/**
				 * Null when the request carries no user group data for this entry.
				 */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Reflects the structure reader only; user group rows do not make this false.
				 */
				@Override
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				// Returns the given exception unchanged
				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and behaviour as TranslateEN, with field names under
			 * translationPermissions.translateEN_US.
			 */
			public static class TranslateEN_US implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateEN_US.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateEN_US.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.translateEN_US.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.translateEN_US.userGroup", userGroupIndex, userGroupField);
				private final static DataStructureField structureField = new DataStructureField("TranslateEN_US", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private TranslateEN_US(final RequestReader parentReader) throws ResourceException {
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					final Permission result = ResourceUtil.loadResource(Permission.class, permission);
					return result;
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				@Override
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				// Returns the given exception unchanged
				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and behaviour as TranslateEN, with field names under
			 * translationPermissions.translateFR.
			 */
			public static class TranslateFR implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateFR.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateFR.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.translateFR.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.translateFR.userGroup", userGroupIndex, userGroupField);
				private final static DataStructureField structureField = new DataStructureField("TranslateFR", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private TranslateFR(final RequestReader parentReader) throws ResourceException {
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					final Permission result = ResourceUtil.loadResource(Permission.class, permission);
					return result;
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				@Override
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				// Returns the given exception unchanged
				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and behaviour as TranslateEN, with field names under
			 * translationPermissions.translateNL.
			 */
			public static class TranslateNL implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateNL.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateNL.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.translateNL.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.translateNL.userGroup", userGroupIndex, userGroupField);
				private final static DataStructureField structureField = new DataStructureField("TranslateNL", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private TranslateNL(final RequestReader parentReader) throws ResourceException {
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					final Permission result = ResourceUtil.loadResource(Permission.class, permission);
					return result;
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				@Override
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				// Returns the given exception unchanged
				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and behaviour as TranslateEN, with field names under
			 * translationPermissions.translateRU.
			 */
			public static class TranslateRU implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateRU.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateRU.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.translateRU.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.translateRU.userGroup", userGroupIndex, userGroupField);
				private final static DataStructureField structureField = new DataStructureField("TranslateRU", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private TranslateRU(final RequestReader parentReader) throws ResourceException {
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					final Permission result = ResourceUtil.loadResource(Permission.class, permission);
					return result;
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				@Override
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				// Returns the given exception unchanged
				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and behaviour as TranslateEN, with field names under
			 * translationPermissions.translateZH.
			 */
			public static class TranslateZH implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateZH.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateZH.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.translateZH.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.translateZH.userGroup", userGroupIndex, userGroupField);
				private final static DataStructureField structureField = new DataStructureField("TranslateZH", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private TranslateZH(final RequestReader parentReader) throws ResourceException {
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					final Permission result = ResourceUtil.loadResource(Permission.class, permission);
					return result;
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				@Override
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				// Returns the given exception unchanged
				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and behaviour as TranslateEN, with field names under
			 * translationPermissions.translateES.
			 */
			public static class TranslateES implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateES.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateES.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.translateES.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.translateES.userGroup", userGroupIndex, userGroupField);
				private final static DataStructureField structureField = new DataStructureField("TranslateES", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private TranslateES(final RequestReader parentReader) throws ResourceException {
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					final Permission result = ResourceUtil.loadResource(Permission.class, permission);
					return result;
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				@Override
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				// Returns the given exception unchanged
				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and behaviour as TranslateEN, with field names under
			 * translationPermissions.manageTranslations.
			 */
			public static class ManageTranslations implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.manageTranslations.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.manageTranslations.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.manageTranslations.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.manageTranslations.userGroup", userGroupIndex, userGroupField);
				private final static DataStructureField structureField = new DataStructureField("ManageTranslations", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ManageTranslations(final RequestReader parentReader) throws ResourceException {
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					final Permission result = ResourceUtil.loadResource(Permission.class, permission);
					return result;
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				@Override
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				// Returns the given exception unchanged
				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}
		}
	}
}
