package com.calnolio.summa.database.model.user._message;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevelElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelNode;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationElement;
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

/** Data classes for messages related to UserGroup element. */
public abstract class _UserGroupRQLWrapper
{
	/** Request for updating a UserGroup. */
	public static class Update implements Request
	{
		/**
		 * These names are the keys looked up in the incoming request, so a renamed key stops
		 * matching what senders supply.
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);

		private static final TableField usersTable = new TableField("users", usersIndex, new Field[] {users});

		/**
		 * Customizing permissions, with one nested request per permission kind. Every kind has the
		 * same layout: one permission path plus a table of user group names.
		 */
		public static class CustomizingPermissions implements Request
		{
			private final RequestReader structureReader;

			/**
			 * Show-and-edit-comments permission: one permission and the user groups it applies to,
			 * all under the "customizingPermissions.showAndEditComments." prefix.
			 */
			public static class ShowAndEditComments implements Request
			{
				/**
				 * Every name in this class shares the
				 * "customizingPermissions.showAndEditComments." prefix, which keeps it apart from
				 * the other permission kinds with the same layout.
				 */
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showAndEditComments.permission", URIPath.TYPE, false);

				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showAndEditComments.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showAndEditComments.userGroupIndex", false);
				/**
				 * The table and its only column are registered under the same name string.
				 * Renaming one without the other makes the two names differ.
				 */
				private static final TableField userGroupTable =
						new TableField("customizingPermissions.showAndEditComments.userGroup", userGroupIndexField, new Field[]{userGroupField});

				/**
				 * The structure is keyed by the bare class name, while its members carry the full
				 * "customizingPermissions.showAndEditComments." prefix.
				 */
				private static final DataStructureField structureField = new DataStructureField("ShowAndEditComments", new Field[] {permissionField ,userGroupTable });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ShowAndEditComments(RequestReader reader) throws ResourceException
				{
					// The structure and its user group table get separate readers, so the single
					// permission and the list of groups are read independently of each other.
					this.structureReader = reader.getReader(structureField);
					this.userGroupReader = reader.getReader(userGroupTable);
					// The single-row check runs only after both readers are taken, and only on the
					// structure. The user group table inside it is read through its own reader and
					// may hold any number of rows. If the check throws, construction fails with
					// that ResourceException.
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission dflt) throws ResourceException
				{
					// A permission that was not sent reads as null and yields the caller's default
					// without any load. A sent path is loaded as a Permission, and a failing load
					// surfaces as ResourceException.
					URIPath path = structureReader.getData(permissionField, null);
					if (path == null)
						return dflt;
					else
						return ResourceUtil.loadResource(Permission.class, path);
				}

				/**
				 * Callers must handle a null result, as the annotation allows it. The value comes
				 * straight from the user group table reader.
				 */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException
				{
					return this.userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Returns true if the structure was not sent at all.
				 */
				public boolean isReaderContentEmpty()
				{
					// Only the structure reader is asked; the user group table is not checked on
					// its own.
					return this.structureReader.isReaderContentEmpty();
				}

				/** Returns the given exception unchanged. */
				private static ResourceException propagate(ResourceException e)
				{
					return e;
				}
			}
			/**
			 * Same layout as ShowAndEditComments, under the "customizingPermissions.drilldown."
			 * prefix.
			 */
			public static class Drilldown implements Request
			{
				/**
				 * Keys here use the "customizingPermissions.drilldown." prefix, so they do not
				 * collide with the other customizing permission kinds.
				 */
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.drilldown.permission", URIPath.TYPE, false);

				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.drilldown.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.drilldown.userGroupIndex", false);
				private static final TableField userGroupTable =
						new TableField("customizingPermissions.drilldown.userGroup", userGroupIndexField, new Field[]{userGroupField});

				private static final DataStructureField structureField = new DataStructureField("Drilldown", new Field[] {permissionField ,userGroupTable });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private Drilldown(RequestReader reader) throws ResourceException
				{
					this.structureReader = reader.getReader(structureField);
					this.userGroupReader = reader.getReader(userGroupTable);
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission dflt) throws ResourceException
				{
					URIPath path = structureReader.getData(permissionField, null);
					if (path == null)
						return dflt;
					else
						return ResourceUtil.loadResource(Permission.class, path);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException
				{
					return this.userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Returns true if the structure was not sent at all.
				 */
				public boolean isReaderContentEmpty()
				{
					return this.structureReader.isReaderContentEmpty();
				}

				/** Returns the given exception unchanged. */
				private static ResourceException propagate(ResourceException e)
				{
					return e;
				}
			}
			/**
			 * Same layout as ShowAndEditComments, under the
			 * "customizingPermissions.serverAdministrator." prefix.
			 */
			public static class ServerAdministrator implements Request
			{
				/**
				 * Keys here use the "customizingPermissions.serverAdministrator." prefix, so they
				 * do not collide with the other customizing permission kinds.
				 */
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.serverAdministrator.permission", URIPath.TYPE, false);

				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.serverAdministrator.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.serverAdministrator.userGroupIndex", false);
				private static final TableField userGroupTable =
						new TableField("customizingPermissions.serverAdministrator.userGroup", userGroupIndexField, new Field[]{userGroupField});

				private static final DataStructureField structureField = new DataStructureField("ServerAdministrator", new Field[] {permissionField ,userGroupTable });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ServerAdministrator(RequestReader reader) throws ResourceException
				{
					this.structureReader = reader.getReader(structureField);
					this.userGroupReader = reader.getReader(userGroupTable);
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission dflt) throws ResourceException
				{
					URIPath path = structureReader.getData(permissionField, null);
					if (path == null)
						return dflt;
					else
						return ResourceUtil.loadResource(Permission.class, path);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException
				{
					return this.userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Returns true if the structure was not sent at all.
				 */
				public boolean isReaderContentEmpty()
				{
					return this.structureReader.isReaderContentEmpty();
				}

				/** Returns the given exception unchanged. */
				private static ResourceException propagate(ResourceException e)
				{
					return e;
				}
			}
			/**
			 * Same layout as ShowAndEditComments, under the "customizingPermissions.backup."
			 * prefix.
			 */
			public static class Backup implements Request
			{
				/**
				 * Keys here use the "customizingPermissions.backup." prefix, so they do not
				 * collide with the other customizing permission kinds.
				 */
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.backup.permission", URIPath.TYPE, false);

				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.backup.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.backup.userGroupIndex", false);
				private static final TableField userGroupTable =
						new TableField("customizingPermissions.backup.userGroup", userGroupIndexField, new Field[]{userGroupField});

				private static final DataStructureField structureField = new DataStructureField("Backup", new Field[] {permissionField ,userGroupTable });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private Backup(RequestReader reader) throws ResourceException
				{
					this.structureReader = reader.getReader(structureField);
					this.userGroupReader = reader.getReader(userGroupTable);
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission dflt) throws ResourceException
				{
					URIPath path = structureReader.getData(permissionField, null);
					if (path == null)
						return dflt;
					else
						return ResourceUtil.loadResource(Permission.class, path);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException
				{
					return this.userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Returns true if the structure was not sent at all.
				 */
				public boolean isReaderContentEmpty()
				{
					return this.structureReader.isReaderContentEmpty();
				}

				/** Returns the given exception unchanged. */
				private static ResourceException propagate(ResourceException e)
				{
					return e;
				}
			}
			/**
			 * Same layout as ShowAndEditComments, under the
			 * "customizingPermissions.publicViewForAccountHierarchies." prefix.
			 */
			public static class PublicViewForAccountHierarchies implements Request
			{
				/**
				 * Keys here use the "customizingPermissions.publicViewForAccountHierarchies."
				 * prefix, so they do not collide with the other customizing permission kinds.
				 */
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.publicViewForAccountHierarchies.permission", URIPath.TYPE, false);

				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.publicViewForAccountHierarchies.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.publicViewForAccountHierarchies.userGroupIndex", false);
				private static final TableField userGroupTable =
						new TableField("customizingPermissions.publicViewForAccountHierarchies.userGroup", userGroupIndexField, new Field[]{userGroupField});

				private static final DataStructureField structureField = new DataStructureField("PublicViewForAccountHierarchies", new Field[] {permissionField ,userGroupTable });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private PublicViewForAccountHierarchies(RequestReader reader) throws ResourceException
				{
					this.structureReader = reader.getReader(structureField);
					this.userGroupReader = reader.getReader(userGroupTable);
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission dflt) throws ResourceException
				{
					URIPath path = structureReader.getData(permissionField, null);
					if (path == null)
						return dflt;
					else
						return ResourceUtil.loadResource(Permission.class, path);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException
				{
					return this.userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Returns true if the structure was not sent at all.
				 */
				public boolean isReaderContentEmpty()
				{
					return this.structureReader.isReaderContentEmpty();
				}

				/** Returns the given exception unchanged. */
				private static ResourceException propagate(ResourceException e)
				{
					return e;
				}
			}
			/**
			 * Same layout as ShowAndEditComments, under the
			 * "customizingPermissions.readObjectsOfTypeProject." prefix.
			 */
			public static class ReadObjectsOfTypeProject implements Request
			{
				/**
				 * Keys here use the "customizingPermissions.readObjectsOfTypeProject." prefix, so
				 * they do not collide with the other customizing permission kinds.
				 */
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.readObjectsOfTypeProject.permission", URIPath.TYPE, false);

				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.readObjectsOfTypeProject.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.readObjectsOfTypeProject.userGroupIndex", false);
				private static final TableField userGroupTable =
						new TableField("customizingPermissions.readObjectsOfTypeProject.userGroup", userGroupIndexField, new Field[]{userGroupField});

				private static final DataStructureField structureField = new DataStructureField("ReadObjectsOfTypeProject", new Field[] {permissionField ,userGroupTable });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ReadObjectsOfTypeProject(RequestReader reader) throws ResourceException
				{
					this.structureReader = reader.getReader(structureField);
					this.userGroupReader = reader.getReader(userGroupTable);
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission dflt) throws ResourceException
				{
					URIPath path = structureReader.getData(permissionField, null);
					if (path == null)
						return dflt;
					else
						return ResourceUtil.loadResource(Permission.class, path);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException
				{
					return this.userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Returns true if the structure was not sent at all.
				 */
				public boolean isReaderContentEmpty()
				{
					return this.structureReader.isReaderContentEmpty();
				}

				/** Returns the given exception unchanged. */
				private static ResourceException propagate(ResourceException e)
				{
					return e;
				}
			}
		}
		/**
		 * Table of consolidation area elements, each paired with a permission and read one row at
		 * a time through next().
		 */
		public static class ConsolidationAreaPermissions implements Request
		{
			/**
			 * Both columns are sent as paths and only turned into objects when a getter loads
			 * them.
			 */
			private static final DataField<URIPath> consolidationAreaElementField = DataField
					.valueOf("consolidationAreaPermissions.consolidationAreaWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("consolidationAreaPermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("consolidationAreaPermissions.Index", false);
			private static final TableField consolidationAreaTable = new TableField("ConsolidationAreaPermissions", indexField,
					new Field[] {consolidationAreaElementField, permissionField});

			private final RequestReader tableReader;

			private ConsolidationAreaPermissions(RequestReader reader) throws ResourceException
			{
				// Only the table reader is taken here, with no single-row check, because each row
				// carries its own element and permission pair.
				this.tableReader = reader.getReader(consolidationAreaTable);
			}

			public RQLConsolidationAreaElement getConsolidationAreaWorkspaceElement(RQLConsolidationAreaElement dflt) throws ResourceException
			{
				// A column with no value in the current row reads as null and yields dflt without
				// loading anything.
				URIPath path = tableReader.getData(consolidationAreaElementField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(RQLConsolidationAreaElement.class, path);
			}
			public Permission getPermission(Permission dflt) throws ResourceException
			{
				URIPath path = tableReader.getData(permissionField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(Permission.class, path);
			}

			/**
			 * The getters read from the same table reader that this advances, so the element and
			 * permission they return belong to whichever row the reader is on.
			 */
			@Override
			public boolean next() throws ResourceException
			{
				return this.tableReader.next();
			}

			/** Returns the given exception unchanged. */
			private static ResourceException propagate(ResourceException e)
			{
				return e;
			}
		}
		/**
		 * Table of organisation elements, each paired with a permission and read one row at a time
		 * through next().
		 */
		public static class OrganisationElementPermissions implements Request
		{
			private static final DataField<URIPath> organisationElementField = DataField
					.valueOf("organisationElementPermissions.organisationWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("organisationElementPermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("organisationElementPermissions.Index", false);
			private static final TableField organisationElementTable = new TableField("OrganisationElementPermissions", indexField,
					new Field[] {organisationElementField, permissionField});

			private final RequestReader tableReader;

			private OrganisationElementPermissions(RequestReader reader) throws ResourceException
			{
				this.tableReader = reader.getReader(organisationElementTable);
			}

			public RQLOrganisationElement getOrganisationWorkspaceElement(RQLOrganisationElement dflt) throws ResourceException
			{
				URIPath path = tableReader.getData(organisationElementField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(RQLOrganisationElement.class, path);
			}
			public Permission getPermission(Permission dflt) throws ResourceException
			{
				URIPath path = tableReader.getData(permissionField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(Permission.class, path);
			}

			@Override
			public boolean next() throws ResourceException
			{
				return this.tableReader.next();
			}

			/** Returns the given exception unchanged. */
			private static ResourceException propagate(ResourceException e)
			{
				return e;
			}
		}
		/**
		 * Table of data level elements, each paired with a permission and read one row at a time
		 * through next().
		 */
		public static class DataLevelPermissions implements Request
		{
			private static final DataField<URIPath> dataLevelElementField = DataField
					.valueOf("dataLevelPermissions.dataLevelElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("dataLevelPermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("dataLevelPermissions.Index", false);
			private static final TableField dataLevelTable = new TableField("DataLevelPermissions", indexField,
					new Field[] {dataLevelElementField, permissionField});

			private final RequestReader tableReader;

			private DataLevelPermissions(RequestReader reader) throws ResourceException
			{
				this.tableReader = reader.getReader(dataLevelTable);
			}

			/**
			 * The element path is loaded as an RQLTimeLevelElement. A null path returns dflt and
			 * loads nothing.
			 */
			public RQLTimeLevelElement getDataLevelElement(RQLTimeLevelElement dflt) throws ResourceException
			{
				URIPath path = tableReader.getData(dataLevelElementField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(RQLTimeLevelElement.class, path);
			}
			public Permission getPermission(Permission dflt) throws ResourceException
			{
				URIPath path = tableReader.getData(permissionField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(Permission.class, path);
			}

			@Override
			public boolean next() throws ResourceException
			{
				return this.tableReader.next();
			}

			/** Returns the given exception unchanged. */
			private static ResourceException propagate(ResourceException e)
			{
				return e;
			}
		}
		/**
		 * Table of valuation level elements, each paired with a permission and read one row at a
		 * time through next().
		 */
		public static class ValuationLevelPermissions implements Request
		{
			private static final DataField<URIPath> valuationLevelElementField = DataField
					.valueOf("valuationLevelPermissions.ValuationLevelWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("valuationLevelPermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("valuationLevelPermissions.Index", false);
			private static final TableField valuationLevelTable = new TableField("ValuationLevelPermissions", indexField,
					new Field[] {valuationLevelElementField, permissionField});

			private final RequestReader tableReader;

			private ValuationLevelPermissions(RequestReader reader) throws ResourceException
			{
				this.tableReader = reader.getReader(valuationLevelTable);
			}

			/**
			 * The element path is loaded as an RQLValuationLevelNode. A null path returns dflt and
			 * loads nothing.
			 */
			public RQLValuationLevelNode getValuationLevelWorkspaceElement(RQLValuationLevelNode dflt) throws ResourceException
			{
				URIPath path = tableReader.getData(valuationLevelElementField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(RQLValuationLevelNode.class, path);
			}
			public Permission getPermission(Permission dflt) throws ResourceException
			{
				URIPath path = tableReader.getData(permissionField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(Permission.class, path);
			}

			@Override
			public boolean next() throws ResourceException
			{
				return this.tableReader.next();
			}

			/** Returns the given exception unchanged. */
			private static ResourceException propagate(ResourceException e)
			{
				return e;
			}
		}
		/**
		 * Table of workspaces, each paired with a permission and read one row at a time through
		 * next().
		 */
		public static class WorkspacePermissions implements Request
		{
			private static final DataField<URIPath> workspaceField = DataField
					.valueOf("workspacePermissions.workspace", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("workspacePermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("workspacePermissions.Index", false);
			private static final TableField workspaceTable = new TableField("WorkspacePermissions", indexField,
					new Field[] {workspaceField, permissionField});

			private final RequestReader tableReader;

			private WorkspacePermissions(RequestReader reader) throws ResourceException
			{
				this.tableReader = reader.getReader(workspaceTable);
			}

			/**
			 * A null workspace path returns dflt. Otherwise the path is loaded as an
			 * RQLWorkspaceElement, and a failing load surfaces as ResourceException.
			 */
			public RQLWorkspaceElement getWorkspace(RQLWorkspaceElement dflt) throws ResourceException
			{
				URIPath path = tableReader.getData(workspaceField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(RQLWorkspaceElement.class, path);
			}
			public Permission getPermission(Permission dflt) throws ResourceException
			{
				URIPath path = tableReader.getData(permissionField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(Permission.class, path);
			}

			@Override
			public boolean next() throws ResourceException
			{
				return this.tableReader.next();
			}

			/** Returns the given exception unchanged. */
			private static ResourceException propagate(ResourceException e)
			{
				return e;
			}
		}
	}
}
