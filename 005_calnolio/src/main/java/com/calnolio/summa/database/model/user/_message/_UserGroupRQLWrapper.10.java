package com.calnolio.summa.database.model.user._message;

import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.RQLAccountingAreaElement;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.user.Permission;

import java.util.Iterator;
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

/**
 * Holds the request wrappers for a user group. Being abstract with only static members, it is
 * never instantiated itself.
 */
public abstract class _UserGroupRQLWrapper {

	/**
	 * Reads one user group update request. Name, parent and users are plain fields, and each
	 * permission group is read through its own wrapper and reader.
	 */
	public static class Update implements Request {
		/**
		 * Name and parent are top-level keys without any prefix, unlike the permission groups.
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", (DataType) Name.TYPE, false);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", (DataType) URIPath.TYPE, false);
		private static final DataField<URIPath> users = DataField.valueOf("users", (DataType) URIPath.TYPE, false);
		private static final IndexField usersIndex = new IndexField("usersIndex", false);
		/**
		 * The table and its column are both named "users", as in the customizing sections.
		 */
		private static final TableField usersTable = new TableField("users", usersIndex, new Field[]{users});
		private final RequestReader reader;
		private final AccessPermissions accessPermissions;
		private final TranslationPermissions translationPermissions;
		private final OtherPermissions otherPermissions;
		private final AccountHierarchyPermissions accountHierarchyPermissions;
		private final AccountingAreaPermissions accountingAreaPermissions;
		private final CustomizingPermissions customizingPermissions;

		public static class AccountHierarchyPermissions implements Request {
			/**
			 * The column keys carry the "accountHierarchyPermissions." prefix while the table is
			 * named "AccountHierarchyPermissions". Request keys must match these strings exactly
			 * as written.
			 */
			private static final DataField<URIPath> accountHierarchyField = DataField
					.valueOf("accountHierarchyPermissions.accountHierarchy", (DataType) URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField
					.valueOf("accountHierarchyPermissions.permission", (DataType) URIPath.TYPE, false);
			/**
			 * Index key for the table rows, and it must stay consistent with the column key
			 * prefix.
			 */
			private static final IndexField indexField = new IndexField("accountHierarchyPermissions.Index", false);
			private static final TableField tableField = new TableField("AccountHierarchyPermissions", indexField,
					new Field[]{accountHierarchyField, permissionField});

			private final RequestReader reader;

			/**
			 * Private, so only the enclosing Update builds it. The reader covers only the
			 * "AccountHierarchyPermissions" table.
			 */
			private AccountHierarchyPermissions(RequestReader requestReader) throws ResourceException {
				reader = requestReader.getReader(tableField);
			}

			public FinancialPositionModelRQLCapable getAccountHierarchy(
					FinancialPositionModelRQLCapable defaultValue) throws ResourceException {
				try {
					// A missing value comes back as null and becomes the caller's default rather
					// than an error. A present URI that cannot be loaded raises ResourceException
					// instead.
					URIPath uri = reader.getData(accountHierarchyField, null);
					if (uri == null) {
						return defaultValue;
					}
					return ResourceUtil.loadResource(FinancialPositionModelRQLCapable.class, uri);
				} catch (ResourceException e) {
					// passException hands back the same instance, so callers see the reader's own
					// exception unchanged.
					throw passException(e);
				}
			}

			/**
			 * Reads the permission of the current table row. A null URI yields defaultValue.
			 */
			public Permission getPermission(Permission defaultValue) throws ResourceException {
				try {
					URIPath uri = reader.getData(permissionField, null);
					if (uri == null) {
						return defaultValue;
					}
					return ResourceUtil.loadResource(Permission.class, uri);
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			/**
			 * Advances the table reader. The getters read whichever row the reader currently
			 * stands on.
			 */
			@Override
			public boolean next() throws ResourceException {
				return reader.next();
			}

			/**
			 * Returns its argument as is, so each catch block can write "throw passException(e)".
			 */
			private static ResourceException passException(ResourceException e) {
				return e;
			}
		}

		/**
		 * Same layout as AccountHierarchyPermissions, with an accounting area workspace element in
		 * place of the account hierarchy.
		 */
		public static class AccountingAreaPermissions implements Request {
			private static final DataField<URIPath> accountingAreaElementField = DataField
					.valueOf("accountingAreaPermissions.accountingAreaWorkspaceElement", (DataType) URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField
					.valueOf("accountingAreaPermissions.permission", (DataType) URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("accountingAreaPermissions.Index", false);
			private static final TableField tableField = new TableField("AccountingAreaPermissions", indexField,
					new Field[]{accountingAreaElementField, permissionField});

			private final RequestReader reader;

			/**
			 * Private, so only the enclosing Update builds it. The reader covers only the
			 * "AccountingAreaPermissions" table.
			 */
			private AccountingAreaPermissions(RequestReader requestReader) throws ResourceException {
				reader = requestReader.getReader(tableField);
			}

			/**
			 * A missing element yields defaultValue. A present URI is loaded and may throw
			 * ResourceException.
			 */
			public RQLAccountingAreaElement getAccountingAreaWorkspaceElement(
					RQLAccountingAreaElement defaultValue) throws ResourceException {
				try {
					URIPath uri = reader.getData(accountingAreaElementField, null);
					if (uri == null) {
						return defaultValue;
					}
					// Loaded by URI on every call, because this class keeps no copy of the result.
					return ResourceUtil.loadResource(RQLAccountingAreaElement.class, uri);
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			/**
			 * Reads the permission of the current row. A null URI yields defaultValue.
			 */
			public Permission getPermission(Permission defaultValue) throws ResourceException {
				try {
					URIPath uri = reader.getData(permissionField, null);
					if (uri == null) {
						return defaultValue;
					}
					return ResourceUtil.loadResource(Permission.class, uri);
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			/**
			 * Advances the table reader. Both getters read the current row.
			 */
			@Override
			public boolean next() throws ResourceException {
				return reader.next();
			}

			/**
			 * Returns its argument unchanged, so the catch blocks rethrow the original exception.
			 */
			private static ResourceException passException(ResourceException e) {
				return e;
			}
		}

		/**
		 * Groups the fixed customizing sections. Each section is a single-row structure nested in
		 * the "CustomizingPermissions" structure.
		 */
		public static class CustomizingPermissions implements Request {
			/**
			 * Lists each section's structure. The section readers are obtained from the reader
			 * opened on this structure, so a section left out here has nothing to read from.
			 */
			private static final DataStructureField permissionsStructure = new DataStructureField(
					"CustomizingPermissions",
					new Field[]{
					ShowDatabaseState.structure,
					ShowAccountWithoutPostings.structure,
					SetAutomaticCalculation.structure,
					ShowBusinessEvents.structure,
					ShowAndEditComments.structureField,
					Drilldown.structureField,
					ServerAdministrator.structureField,
					Backup.structureField,
					PublicViewForAccountHierarchies.structureField,
					ReadObjectsOfTypeProject.structureField});

			/**
			 * Shared by all ten section readers below, so it must not be replaced after
			 * construction.
			 */
			private final RequestReader customizingPermissionsReader;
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
			 * Builds all ten section readers up front. A ResourceException from any of them aborts
			 * the whole construction.
			 */
			private CustomizingPermissions(RequestReader rr) throws ResourceException {
				// Every section reader below is obtained from this one, so it must be assigned
				// before they are built.
				customizingPermissionsReader = rr.getReader(permissionsStructure);
				showDatabaseState = new ShowDatabaseState(customizingPermissionsReader);
				showAccountWithoutPostings = new ShowAccountWithoutPostings(customizingPermissionsReader);
				setAutomaticCalculation = new SetAutomaticCalculation(customizingPermissionsReader);
				showBusinessEvents = new ShowBusinessEvents(customizingPermissionsReader);
				showAndEditComments = new ShowAndEditComments(customizingPermissionsReader);
				drilldown = new Drilldown(customizingPermissionsReader);
				serverAdministrator = new ServerAdministrator(customizingPermissionsReader);
				backup = new Backup(customizingPermissionsReader);
				publicViewForAccountHierarchies = new PublicViewForAccountHierarchies(customizingPermissionsReader);
				readObjectsOfTypeProject = new ReadObjectsOfTypeProject(customizingPermissionsReader);

				// The customizing block is a single structure rather than a table, so it is
				// checked for one row only after every section reader has been derived from it.
				this.customizingPermissionsReader.checkSingleRow();
			}

			// A section counts as present once any of its data fields has content.
			@Nullable
			public ShowDatabaseState getShowDatabaseStateOrNull() throws ResourceException {
				try {
					// Fields are tested in declaration order. The first one with content ends the
					// search, and later fields are not read.
					for (Field field : ShowDatabaseState.structure.getContent()) {
						// Only DataField entries are tested. The user-group table in each section
						// is not a DataField, so a section that carries user groups but no
						// permission still yields null here.
						if (field instanceof DataField
								&& showDatabaseState.structureReader.getDataIterator((DataField<?>) field) != null) {
							return showDatabaseState;
						}
					}
					// No data field has content, so the section is treated as absent and callers
					// must handle null.
					return null;
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			@Nullable
			public ShowAccountWithoutPostings getShowAccountWithoutPostingsOrNull() throws ResourceException {
				try {
					for (Field field : ShowAccountWithoutPostings.structure.getContent()) {
						if (field instanceof DataField
								&& showAccountWithoutPostings.structureReader.getDataIterator((DataField<?>) field) != null) {
							return showAccountWithoutPostings;
						}
					}
					return null;
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			@Nullable
			public SetAutomaticCalculation getSetAutomaticCalculationOrNull() throws ResourceException {
				try {
					for (Field field : SetAutomaticCalculation.structure.getContent()) {
						if (field instanceof DataField
								&& setAutomaticCalculation.structureReader.getDataIterator((DataField<?>) field) != null) {
							return setAutomaticCalculation;
						}
					}
					return null;
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			@Nullable
			public ShowBusinessEvents getShowBusinessEventsOrNull() throws ResourceException {
				try {
					for (Field field : ShowBusinessEvents.structure.getContent()) {
						if (field instanceof DataField
								&& showBusinessEvents.structureReader.getDataIterator((DataField<?>) field) != null) {
							return showBusinessEvents;
						}
					}
					return null;
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			@Nullable
			public ShowAndEditComments getShowAndEditCommentsOrNull() throws ResourceException {
				try {
					for (Field field : ShowAndEditComments.structureField.getContent()) {
						if (field instanceof DataField
								&& showAndEditComments.structureReader.getDataIterator((DataField<?>) field) != null) {
							return showAndEditComments;
						}
					}
					return null;
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			@Nullable
			public Drilldown getDrilldownOrNull() throws ResourceException {
				try {
					for (Field field : Drilldown.structureField.getContent()) {
						if (field instanceof DataField
								&& drilldown.structureReader.getDataIterator((DataField<?>) field) != null) {
							return drilldown;
						}
					}
					return null;
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			@Nullable
			public ServerAdministrator getServerAdministratorOrNull() throws ResourceException {
				try {
					for (Field field : ServerAdministrator.structureField.getContent()) {
						if (field instanceof DataField
								&& serverAdministrator.structureReader.getDataIterator((DataField<?>) field) != null) {
							return serverAdministrator;
						}
					}
					return null;
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			@Nullable
			public Backup getBackupOrNull() throws ResourceException {
				try {
					for (Field field : Backup.structureField.getContent()) {
						if (field instanceof DataField
								&& backup.structureReader.getDataIterator((DataField<?>) field) != null) {
							return backup;
						}
					}
					return null;
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			@Nullable
			public PublicViewForAccountHierarchies getPublicViewForAccountHierarchiesOrNull() throws ResourceException {
				try {
					for (Field field : PublicViewForAccountHierarchies.structureField.getContent()) {
						if (field instanceof DataField
								&& publicViewForAccountHierarchies.structureReader.getDataIterator((DataField<?>) field) != null) {
							return publicViewForAccountHierarchies;
						}
					}
					return null;
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			@Nullable
			public ReadObjectsOfTypeProject getReadObjectsOfTypeProjectOrNull() throws ResourceException {
				try {
					for (Field field : ReadObjectsOfTypeProject.structureField.getContent()) {
						if (field instanceof DataField
								&& readObjectsOfTypeProject.structureReader.getDataIterator((DataField<?>) field) != null) {
							return readObjectsOfTypeProject;
						}
					}
					return null;
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			/**
			 * Reports on the whole customizing block, unlike the per-section getters, which look
			 * only at data fields.
			 */
			public boolean isReaderContentEmpty() {
				return customizingPermissionsReader.isReaderContentEmpty();
			}

			/**
			 * Returns its argument unchanged, so the getters rethrow the original exception.
			 */
			private static ResourceException passException(ResourceException e) {
				return e;
			}

			/**
			 * One customizing section, made of a single permission URI plus a table of user-group
			 * names.
			 */
			public static class ShowDatabaseState implements Request {
				private static final DataField<URIPath> permissionField = DataField
						.valueOf("customizingPermissions.showDatabaseState.permission", (DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField
						.valueOf("customizingPermissions.showDatabaseState.userGroup", (DataType) Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField(
						"customizingPermissions.showDatabaseState.userGroupIndex", false);
				/**
				 * The table and its only column share the name
				 * "customizingPermissions.showDatabaseState.userGroup", so rename both or neither.
				 */
				private static final TableField userGroupTable = new TableField(
						"customizingPermissions.showDatabaseState.userGroup", userGroupIndex,
						new Field[]{userGroupField});
				/**
				 * This structure must also appear in the CustomizingPermissions structure list,
				 * since the section reader is obtained through it.
				 */
				private static final DataStructureField structure = new DataStructureField("ShowDatabaseState",
						new Field[]{permissionField, userGroupTable});

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				/**
				 * Private, so only CustomizingPermissions builds it, passing its own reader so all
				 * sections share one source.
				 */
				private ShowDatabaseState(RequestReader requestReader) throws ResourceException {
					this.structureReader = requestReader.getReader(structure);
					// The user-group table comes from the outer customizing reader, not from
					// structureReader, and is addressed by its full dotted name.
					this.userGroupReader = requestReader.getReader(userGroupTable);
					// Each section holds one permission, so its structure must form a single row.
					this.structureReader.checkSingleRow();
				}

				/**
				 * A null URI yields defaultValue. Otherwise the permission is loaded, which may
				 * throw ResourceException.
				 */
				public Permission getPermission(Permission defaultValue) throws ResourceException {
					try {
						URIPath uri = structureReader.getData(permissionField, null);
						if (uri == null) {
							return defaultValue;
						}
						return ResourceUtil.loadResource(Permission.class, uri);
					} catch (ResourceException e) {
						throw passException(e);
					}
				}

				/**
				 * May return null, so callers must check before iterating.
				 */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					// Checks only this section's structure reader. The user-group table is read
					// separately.
					return structureReader.isReaderContentEmpty();
				}

				/**
				 * Returns its argument unchanged, so getPermission rethrows the original
				 * exception.
				 */
				private static ResourceException passException(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout as ShowDatabaseState, read under the
			 * "customizingPermissions.showAccountWithoutPostings" keys.
			 */
			public static class ShowAccountWithoutPostings implements Request {
				private static final DataField<URIPath> permissionField = DataField
						.valueOf("customizingPermissions.showAccountWithoutPostings.permission", (DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField
						.valueOf("customizingPermissions.showAccountWithoutPostings.userGroup", (DataType) Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField(
						"customizingPermissions.showAccountWithoutPostings.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField(
						"customizingPermissions.showAccountWithoutPostings.userGroup", userGroupIndex,
						new Field[]{userGroupField});
				private static final DataStructureField structure = new DataStructureField("ShowAccountWithoutPostings",
						new Field[]{permissionField, userGroupTable});

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ShowAccountWithoutPostings(RequestReader requestReader) throws ResourceException {
					this.structureReader = requestReader.getReader(structure);
					this.userGroupReader = requestReader.getReader(userGroupTable);
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					try {
						URIPath uri = structureReader.getData(permissionField, null);
						if (uri == null) {
							return defaultValue;
						}
						return ResourceUtil.loadResource(Permission.class, uri);
					} catch (ResourceException e) {
						throw passException(e);
					}
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passException(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout as ShowDatabaseState, read under the
			 * "customizingPermissions.setAutomaticCalculation" keys.
			 */
			public static class SetAutomaticCalculation implements Request {
				private static final DataField<URIPath> permissionField = DataField
						.valueOf("customizingPermissions.setAutomaticCalculation.permission", (DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField
						.valueOf("customizingPermissions.setAutomaticCalculation.userGroup", (DataType) Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField(
						"customizingPermissions.setAutomaticCalculation.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField(
						"customizingPermissions.setAutomaticCalculation.userGroup", userGroupIndex,
						new Field[]{userGroupField});
				private static final DataStructureField structure = new DataStructureField("SetAutomaticCalculation",
						new Field[]{permissionField, userGroupTable});

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private SetAutomaticCalculation(RequestReader requestReader) throws ResourceException {
					this.structureReader = requestReader.getReader(structure);
					this.userGroupReader = requestReader.getReader(userGroupTable);
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					try {
						URIPath uri = structureReader.getData(permissionField, null);
						if (uri == null) {
							return defaultValue;
						}
						return ResourceUtil.loadResource(Permission.class, uri);
					} catch (ResourceException e) {
						throw passException(e);
					}
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passException(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout as ShowDatabaseState, read under the
			 * "customizingPermissions.showBusinessEvents" keys.
			 */
			public static class ShowBusinessEvents implements Request {
				private static final DataField<URIPath> permissionField = DataField
						.valueOf("customizingPermissions.showBusinessEvents.permission", (DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField
						.valueOf("customizingPermissions.showBusinessEvents.userGroup", (DataType) Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField(
						"customizingPermissions.showBusinessEvents.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField(
						"customizingPermissions.showBusinessEvents.userGroup", userGroupIndex,
						new Field[]{userGroupField});
				private static final DataStructureField structure = new DataStructureField("ShowBusinessEvents",
						new Field[]{permissionField, userGroupTable});

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ShowBusinessEvents(RequestReader requestReader) throws ResourceException {
					this.structureReader = requestReader.getReader(structure);
					this.userGroupReader = requestReader.getReader(userGroupTable);
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					try {
						URIPath uri = structureReader.getData(permissionField, null);
						if (uri == null) {
							return defaultValue;
						}
						return ResourceUtil.loadResource(Permission.class, uri);
					} catch (ResourceException e) {
						throw passException(e);
					}
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passException(ResourceException e) {
					return e;
				}
			}

		}

	}

}
