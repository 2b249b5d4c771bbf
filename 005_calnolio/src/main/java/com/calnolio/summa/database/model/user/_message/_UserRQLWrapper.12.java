package com.calnolio.summa.database.model.user._message;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevelElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelNode;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.RQLAccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationElement;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.user.DetailedPermissionType;
import com.calnolio.summa.database.model.user.Permission;

import java.util.Iterator;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.DataStructureField;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

/**
 * This is an abstract holder for nested request readers. It has no members of its own and cannot
 * be instantiated directly.
 */
public abstract class _UserRQLWrapper {

	/**
	 * Defines the top-level fields name, parent and userGroups, plus one nested reader per
	 * permission table and one group of customizing structures.
	 */
	public static class Update implements Request {

		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);

		private static final DataField<URIPath> userGroupsField = DataField.valueOf("userGroups", URIPath.TYPE, false);
		/**
		 * The userGroups table holds one URI path per row.
		 */
		private static final TableField userGroupsTable = new TableField("userGroups", userGroupsIndexField, userGroupsField);

		/**
		 * Reads the WorkspacePermissions table row by row, with each row resolving to a workspace,
		 * a permission and optional detailed permissions.
		 */
		public static class WorkspacePermissions implements Request {

			private static final DataField<URIPath> workspaceField = DataField
					.valueOf("workspacePermissions.workspace", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf(
					"workspacePermissions.permission", URIPath.TYPE, false);

			private static final DataField<URIPath> detailedPermissionsField = DataField.valueOf(
					"workspacePermissions.detailedPermissions", URIPath.TYPE, false);
			private static final IndexField detailedPermissionsIndex = new IndexField(
					"workspacePermissions.detailedPermissionsIndex", false);
			private static final TableField detailedPermissionsTable = new TableField(
					"workspacePermissions.detailedPermissions", detailedPermissionsIndex, detailedPermissionsField);

			private static final IndexField rowIndex = new IndexField("workspacePermissions.Index", false);
			/**
			 * Each row holds a workspace, a permission for it, and a nested table of detailed
			 * permissions with its own index.
			 */
			private static final TableField table = new TableField("WorkspacePermissions", rowIndex,
					workspaceField, permissionField, detailedPermissionsTable);

			private final RequestReader reader;

			/**
			 * Private, so only code inside _UserRQLWrapper can construct it from a request reader.
			 */
			private WorkspacePermissions(RequestReader reader) throws ResourceException {
				// Only the table reader is kept. Every getter reads whichever row it currently
				// points at, so next() decides which row is seen.
				final RequestReader r_table = reader.getReader(table);

				this.reader = r_table;
			}

			public RQLWorkspaceElement getWorkspace(RQLWorkspaceElement def) throws ResourceException {
				try {
					final URIPath data = reader.getData(workspaceField, null);
					// A missing value returns def without loading anything. A present path is
					// loaded, and a failed load propagates as ResourceException.
					return (data == null) ? def : ResourceUtil.loadResource(RQLWorkspaceElement.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			public Permission getPermission(Permission def) throws ResourceException {
				try {
					final URIPath data = reader.getData(permissionField, null);
					return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			@Nullable
			public Iterator<DetailedPermissionType> getDetailedPermissionsIteratorOrNull() throws ResourceException {
				try {
					// The nested reader is taken from the row reader, so the returned iterator
					// belongs to the row that is current at the time of this call.
					final RequestReader r_table = reader.getReader(detailedPermissionsTable);
					final Iterator<URIPath> urlIterator = r_table.getDataIterator(detailedPermissionsField);
					// With no iterator from the reader, the method returns null rather than an
					// empty iterator, so callers must handle null separately from an empty list.
					if (urlIterator == null) {
						return null;
					}
					return new Iterator<DetailedPermissionType>() {
						@Override
						public boolean hasNext() {
							return urlIterator.hasNext();
						}

						@Override
						public DetailedPermissionType next() {
							// Each detailed permission is loaded only when next() is called, so
							// load failures appear during iteration, after the iterator has
							// already been returned.
							final URIPath path = urlIterator.next();
							try {
								return ResourceUtil.loadResource(DetailedPermissionType.class, path);
							} catch (ResourceException e) {
								// Iterator.next cannot throw a checked exception, so a failed load
								// surfaces here as an unchecked IllegalStateException wrapping the
								// ResourceException, not through the throws clause of
								// getDetailedPermissionsIteratorOrNull.
								throw new IllegalStateException(e);
							}
						}
					};
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			/**
			 * Row advancing is left to the table reader, and the getters read the row it moves to.
			 */
			@Override
			public boolean next() throws ResourceException {
				return this.reader.next();
			}

			/**
			 * This returns the exception unchanged, so each catch block in the getters rethrows
			 * the same ResourceException it caught.
			 */
			private static ResourceException passThrough(ResourceException e) {
				return e;
			}
		}

		/**
		 * Follows the same row pattern as WorkspacePermissions without a nested table: each row
		 * pairs a valuation-level node with a permission.
		 */
		public static class ValuationLevelPermissions implements Request {

			private static final DataField<URIPath> valuationLevelElementField = DataField.valueOf(
					"valuationLevelPermissions.ValuationLevelWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf(
					"valuationLevelPermissions.permission", URIPath.TYPE, false);
			private static final IndexField rowIndex = new IndexField("valuationLevelPermissions.Index", false);
			private static final TableField table = new TableField("ValuationLevelPermissions", rowIndex,
					valuationLevelElementField, permissionField);

			private final RequestReader reader;

			private ValuationLevelPermissions(RequestReader reader) throws ResourceException {
				final RequestReader r_table = reader.getReader(table);
				this.reader = r_table;
			}

			/**
			 * The value is loaded as RQLValuationLevelNode. A null path returns def.
			 */
			public RQLValuationLevelNode getValuationLevelWorkspaceElement(RQLValuationLevelNode def)
					throws ResourceException {
				try {
					final URIPath data = reader.getData(valuationLevelElementField, null);
					return (data == null) ? def : ResourceUtil.loadResource(RQLValuationLevelNode.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			public Permission getPermission(Permission def) throws ResourceException {
				try {
					final URIPath data = reader.getData(permissionField, null);
					return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			@Override
			public boolean next() throws ResourceException {
				return this.reader.next();
			}

			private static ResourceException passThrough(ResourceException e) {
				return e;
			}
		}

		/**
		 * Each row pairs a data-level element with a permission, and the element is loaded as
		 * RQLTimeLevelElement.
		 */
		public static class DataLevelPermissions implements Request {

			private static final DataField<URIPath> dataLevelElementField = DataField.valueOf(
					"dataLevelPermissions.dataLevelElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf(
					"dataLevelPermissions.permission", URIPath.TYPE, false);
			private static final IndexField rowIndex = new IndexField("dataLevelPermissions.Index", false);
			private static final TableField table = new TableField("DataLevelPermissions", rowIndex,
					dataLevelElementField, permissionField);

			private final RequestReader reader;

			private DataLevelPermissions(RequestReader reader) throws ResourceException {
				final RequestReader r_table = reader.getReader(table);
				this.reader = r_table;
			}

			public RQLTimeLevelElement getDataLevelElement(RQLTimeLevelElement def) throws ResourceException {
				try {
					final URIPath data = reader.getData(dataLevelElementField, null);
					return (data == null) ? def : ResourceUtil.loadResource(RQLTimeLevelElement.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			public Permission getPermission(Permission def) throws ResourceException {
				try {
					final URIPath data = reader.getData(permissionField, null);
					return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			@Override
			public boolean next() throws ResourceException {
				return this.reader.next();
			}

			private static ResourceException passThrough(ResourceException e) {
				return e;
			}
		}

		/**
		 * Each row pairs an organisation element with a permission, and both are resolved from URI
		 * paths.
		 */
		public static class OrganisationElementPermissions implements Request {

			private static final DataField<URIPath> organisationElementField = DataField.valueOf(
					"organisationElementPermissions.organisationWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf(
					"organisationElementPermissions.permission", URIPath.TYPE, false);
			private static final IndexField rowIndex = new IndexField("organisationElementPermissions.Index", false);
			private static final TableField table = new TableField("OrganisationElementPermissions", rowIndex,
					organisationElementField, permissionField);

			private final RequestReader reader;

			private OrganisationElementPermissions(RequestReader reader) throws ResourceException {
				final RequestReader r_table = reader.getReader(table);

				this.reader = r_table;
			}

			public RQLOrganisationElement getOrganisationWorkspaceElement(RQLOrganisationElement def)
					throws ResourceException {
				try {
					final URIPath data = reader.getData(organisationElementField, null);
					return (data == null) ? def : ResourceUtil.loadResource(RQLOrganisationElement.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			public Permission getPermission(Permission def) throws ResourceException {
				try {
					final URIPath data = reader.getData(permissionField, null);
					return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			@Override
			public boolean next() throws ResourceException {
				return this.reader.next();
			}

			private static ResourceException passThrough(ResourceException e) {
				return e;
			}
		}

		/**
		 * Each row pairs a consolidation area element with a permission, and both are resolved
		 * from URI paths.
		 */
		public static class ConsolidationAreaPermissions implements Request {

			private static final DataField<URIPath> consolidationAreaElementField = DataField.valueOf(
					"consolidationAreaPermissions.consolidationAreaWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf(
					"consolidationAreaPermissions.permission", URIPath.TYPE, false);
			private static final IndexField rowIndex = new IndexField("consolidationAreaPermissions.Index", false);
			private static final TableField table = new TableField("ConsolidationAreaPermissions", rowIndex,
					consolidationAreaElementField, permissionField);

			private final RequestReader reader;

			private ConsolidationAreaPermissions(RequestReader reader) throws ResourceException {
				final RequestReader r_table = reader.getReader(table);

				this.reader = r_table;
			}

			public RQLConsolidationAreaElement getConsolidationAreaWorkspaceElement(RQLConsolidationAreaElement def)
					throws ResourceException {
				try {
					final URIPath data = reader.getData(consolidationAreaElementField, null);
					return (data == null) ? def : ResourceUtil.loadResource(RQLConsolidationAreaElement.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			public Permission getPermission(Permission def) throws ResourceException {
				try {
					final URIPath data = reader.getData(permissionField, null);
					return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			@Override
			public boolean next() throws ResourceException {
				return this.reader.next();
			}

			private static ResourceException passThrough(ResourceException e) {
				return e;
			}
		}

		/**
		 * Each row pairs an accounting area element with a permission, and both are resolved from
		 * URI paths.
		 */
		public static class AccountingAreaPermissions implements Request {

			private static final DataField<URIPath> accountingAreaElementField = DataField.valueOf(
					"accountingAreaPermissions.accountingAreaWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf(
					"accountingAreaPermissions.permission", URIPath.TYPE, false);
			private static final IndexField rowIndex = new IndexField("accountingAreaPermissions.Index", false);
			private static final TableField table = new TableField("AccountingAreaPermissions", rowIndex,
					accountingAreaElementField, permissionField);

			private final RequestReader reader;

			private AccountingAreaPermissions(RequestReader reader) throws ResourceException {
				final RequestReader r_table = reader.getReader(table);

				this.reader = r_table;
			}

			public RQLAccountingAreaElement getAccountingAreaWorkspaceElement(RQLAccountingAreaElement def)
					throws ResourceException {
				try {
					final URIPath data = reader.getData(accountingAreaElementField, null);
					return (data == null) ? def : ResourceUtil.loadResource(RQLAccountingAreaElement.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			public Permission getPermission(Permission def) throws ResourceException {
				try {
					final URIPath data = reader.getData(permissionField, null);
					return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			@Override
			public boolean next() throws ResourceException {
				return this.reader.next();
			}

			private static ResourceException passThrough(ResourceException e) {
				return e;
			}
		}

		/**
		 * Each row pairs an account hierarchy, loaded through the FinancialPositionModelRQLCapable
		 * type, with a permission.
		 */
		public static class AccountHierarchyPermissions implements Request {

			private static final DataField<URIPath> accountHierarchyField = DataField.valueOf(
					"accountHierarchyPermissions.accountHierarchy", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf(
					"accountHierarchyPermissions.permission", URIPath.TYPE, false);
			private static final IndexField rowIndex = new IndexField("accountHierarchyPermissions.Index", false);
			private static final TableField table = new TableField("AccountHierarchyPermissions", rowIndex,
					accountHierarchyField, permissionField);

			private final RequestReader reader;

			private AccountHierarchyPermissions(RequestReader reader) throws ResourceException {
				final RequestReader r_table = reader.getReader(table);

				this.reader = r_table;
			}

			public FinancialPositionModelRQLCapable getAccountHierarchy(FinancialPositionModelRQLCapable def)
					throws ResourceException {
				try {
					final URIPath data = reader.getData(accountHierarchyField, null);
					return (data == null) ? def : ResourceUtil
							.loadResource(FinancialPositionModelRQLCapable.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			public Permission getPermission(Permission def) throws ResourceException {
				try {
					final URIPath data = reader.getData(permissionField, null);
					return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			@Override
			public boolean next() throws ResourceException {
				return this.reader.next();
			}

			private static ResourceException passThrough(ResourceException e) {
				return e;
			}
		}

		/**
		 * Groups three customizing structures. Each one holds a single permission plus a table of
		 * user-group names.
		 */
		public static class CustomizingPermissions implements Request {

			private final RequestReader reader;

			/**
			 * The Backup structure is expected to hold exactly one row, made up of a permission
			 * and a list of user groups.
			 */
			public static class Backup implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf(
						"customizingPermissions.backup.permission", URIPath.TYPE, false);
				/**
				 * User groups here are names, unlike the URI paths in the userGroups table of
				 * Update.
				 */
				private static final DataField<Name> userGroupField = DataField.valueOf(
						"customizingPermissions.backup.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField(
						"customizingPermissions.backup.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField(
						"customizingPermissions.backup.userGroup", userGroupIndex, userGroupField);
				/**
				 * The structure nests the user-group table, so its rows are read through a
				 * separate reader.
				 */
				private static final DataStructureField backupStructure = new DataStructureField("Backup",
						permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private Backup(RequestReader reader) throws ResourceException {

					structureReader = reader.getReader(backupStructure);
					// The user-group reader is taken from the outer reader, not from
					// structureReader, even though userGroupTable is declared as a member of the
					// structure.
					userGroupReader = reader.getReader(userGroupTable);
					// Only the structure is checked for a single row; the user-group table inside
					// it may hold any number of rows.
					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission def) throws ResourceException {
					try {
						final URIPath data = structureReader.getData(permissionField, null);
						return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}

				/**
				 * The reader's iterator is handed back unwrapped, null included, so the names are
				 * not validated here.
				 */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Only the structure reader is consulted here, so the user-group table is not
				 * checked on its own.
				 */
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Has the same layout and reading rules as Backup, for the public view on account
			 * hierarchies.
			 */
			public static class PublicViewForAccountHierarchies implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf(
						"customizingPermissions.publicViewForAccountHierarchies.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf(
						"customizingPermissions.publicViewForAccountHierarchies.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField(
						"customizingPermissions.publicViewForAccountHierarchies.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField(
						"customizingPermissions.publicViewForAccountHierarchies.userGroup", userGroupIndex,
						userGroupField);
				private static final DataStructureField publicViewStructure = new DataStructureField(
						"PublicViewForAccountHierarchies", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				/**
				 * Reads the structure and its user-group table, then requires the structure to be
				 * a single row.
				 */
				private PublicViewForAccountHierarchies(RequestReader reader) throws ResourceException {

					structureReader = reader.getReader(publicViewStructure);
					userGroupReader = reader.getReader(userGroupTable);
					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission def) throws ResourceException {
					try {
						final URIPath data = structureReader.getData(permissionField, null);
						return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
					} catch (ResourceException e) {
						throw passThrough(e);
					}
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
			 * Has the same layout and reading rules as Backup, for reading objects of type
			 * project.
			 */
			public static class ReadObjectsOfTypeProject implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf(
						"customizingPermissions.readObjectsOfTypeProject.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf(
						"customizingPermissions.readObjectsOfTypeProject.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField(
						"customizingPermissions.readObjectsOfTypeProject.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField(
						"customizingPermissions.readObjectsOfTypeProject.userGroup", userGroupIndex, userGroupField);
				private static final DataStructureField projectReadStructure = new DataStructureField(
						"ReadObjectsOfTypeProject", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				/**
				 * Reads the structure and its user-group table, then requires the structure to be
				 * a single row.
				 */
				private ReadObjectsOfTypeProject(RequestReader reader) throws ResourceException {

					structureReader = reader.getReader(projectReadStructure);
					userGroupReader = reader.getReader(userGroupTable);
					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission def) throws ResourceException {
					try {
						final URIPath data = structureReader.getData(permissionField, null);
						return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
					} catch (ResourceException e) {
						throw passThrough(e);
					}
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
	}

}
