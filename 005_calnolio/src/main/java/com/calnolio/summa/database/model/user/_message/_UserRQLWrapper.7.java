package com.calnolio.summa.database.model.user._message;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelNode;
import com.calnolio.summa.database.model.user.DetailedPermissionType;
import com.calnolio.summa.database.model.user.Permission;
import com.calnolio.summa.database.model.user.UserGroupRQLWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

public abstract class _UserRQLWrapper
{

	// Response
	public static class Read implements Response
	{
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		private final ResponseWriter responseWriter;
		private final UserConfiguration userConfiguration;
		private final UserType userType;
		private Iterator<? extends DataLevelPermissions> dataLevelPermissionsIterator;


		/**
		 * Writes one row per call, with a nested list of user groups. setUserGroupIterator must be
		 * called before fillRowData or write.
		 */
		public static class ValuationLevelPermissions implements Response
		{
			private static final IndexField indexField = new IndexField("valuationLevelPermissions.Index");
			private static final IndexField userGroupIndexField = new IndexField("valuationLevelPermissions.userGroupIndex");
			private static final DataField<Name> userGroupField = DataField.valueOf("valuationLevelPermissions.userGroup", Name.TYPE, true);
			private int rowCount;
			private final ResponseWriter tableWriter;
			private final ResponseWriter flagWriter;
			private final PermissionContainer permissionContainer;
			private final ValuationLevelWorkspaceElementContainer workspaceElementContainer;
			private Iterator<Name> userGroupIterator;

			private ValuationLevelPermissions(ResponseWriter writer)
			{
				this.rowCount = 0;
				this.tableWriter = writer.getTableWriter();
				this.flagWriter = writer.getTableWriter();
				// Both containers get the same table writer as the group fields, so their values
				// land in the row written by fillRowData.
				this.workspaceElementContainer = new ValuationLevelWorkspaceElementContainer(this.tableWriter);
				this.permissionContainer = new PermissionContainer(this.tableWriter);
			}

			public final void setValuationLevelWorkspaceElement(RQLValuationLevelNode valuationLevelWorkspaceElement)
			{
				this.workspaceElementContainer.setRQLValuationLevelNode(valuationLevelWorkspaceElement);
			}

			public final void setPermission(Permission permission)
			{
				this.permissionContainer.setPermission(permission);
			}

			public void setUserGroupIterator(Iterator<Name> userGroupIterator)
			{
				this.userGroupIterator = userGroupIterator;
			}

			public void fillRowData() throws ResourceException
			{
				try
				{
					// The row index is taken and incremented before the null check, so a call that
					// fails on a missing iterator still uses up an index.
					this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
					if(userGroupIterator == null)
						throw ContractViolationException.mandatoryDataMissing(userGroupField);
				}
				catch(ResourceException e)
				{
					throw passThrough(e);
				}
				int i = 0;
				boolean nextRow;
				// Always writes at least one row: with an empty group iterator the loop runs once,
				// sets no group data and writes a false flag. With groups A, B and C it writes
				// three rows with userGroupIndex 0, 1 and 2 and flags true, true, false.
				do
				{
					nextRow = false;
					if(userGroupIterator.hasNext())
					{
						Name userGroup = (Name) userGroupIterator.next();
						tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));
						tableWriter.setData(userGroupField, userGroup);
						// The flag is true only while another group is still waiting, so the last
						// group's row closes the table.
						if(userGroupIterator.hasNext())
							nextRow = true;
					}
					flagWriter.write(nextRow);
				} while(nextRow);
			}

			/**
			 * The row data must be filled before the final write, which passes true.
			 */
			public void write() throws ResourceException
			{
				fillRowData();
				this.tableWriter.write(true);
			}

			/**
			 * The row index field comes first, then each container's fields, then the group index
			 * and group name.
			 */
			private static void addFields(List<Field> fields)
			{
				fields.add(indexField);
				ValuationLevelWorkspaceElementContainer.addFields(fields);
				PermissionContainer.addFields(fields);
				fields.add(userGroupIndexField);
				fields.add(userGroupField);
			}
        	/**
        	 * Returns the exception unchanged, so callers rethrow the original ResourceException.
        	 */
        	private static ResourceException passThrough(ResourceException e)
			{
				return e;
			}

        
			public static class ValuationLevelWorkspaceElementContainer implements Response{
				private static final DataField<URIPath> pathField = DataField.valueOf("valuationLevelPermissions.ValuationLevelWorkspaceElement", URIPath.TYPE, true);;
				private final ResponseWriter writer;

				private ValuationLevelWorkspaceElementContainer(ResponseWriter writer){
					this.writer = writer;
				}

				public void setRQLValuationLevelNode(@Nullable RQLValuationLevelNode valuationLevelWorkspaceElement)
				{
					// A null node is written as URIPath.NIL, so the path column always gets a
					// value.
					this.writer.setData(pathField, valuationLevelWorkspaceElement != null ? valuationLevelWorkspaceElement.getPath() : URIPath.NIL);
				}

				public void fillRowData() {}

				private static void addFields(List<Field> fields)
				{
					fields.add(pathField);
				}
			}
			public static class PermissionContainer implements Response{
				private static final DataField<URIPath> pathField = DataField.valueOf("valuationLevelPermissions.permission", URIPath.TYPE, true);;
				private final ResponseWriter writer;

				private PermissionContainer(ResponseWriter writer){
					this.writer = writer;
				}

				public void setPermission(@Nullable Permission permission)
				{
					// A null permission is written as URIPath.NIL rather than leaving the column
					// unset.
					this.writer.setData(pathField, permission != null ? permission.getPath() : URIPath.NIL);
				}

				public void fillRowData() {}

				private static void addFields(List<Field> fields)
				{
					fields.add(pathField);
				}
			}		
		}


		/**
		 * Writes one row per call with two nested lists, detailed permissions and user groups.
		 * Both iterators must be set before fillRowData or write.
		 */
		public static class WorkspacePermissions implements Response
		{
			private static final IndexField indexField = new IndexField("workspacePermissions.Index");
			private static final IndexField userGroupIndexField = new IndexField("workspacePermissions.userGroupIndex");
			private static final DataField<Name> userGroupField = DataField.valueOf("workspacePermissions.userGroup", Name.TYPE, true);
			private int rowCount;
			private final ResponseWriter tableWriter;
			private final ResponseWriter flagWriter;
			private final WorkspaceContainer workspaceContainer;
			private final PermissionContainer permissionContainer;
			private Iterator<? extends DetailedPermissionType> detailedPermissionsIterator;
			private final DetailedPermissionsContainer detailedPermissionsContainer;
			private Iterator<Name> userGroupIterator;

			private WorkspacePermissions(ResponseWriter writer)
			{
				this.rowCount = 0;
				this.tableWriter = writer.getTableWriter();
				this.flagWriter = writer.getTableWriter();
				// All three containers are built on this row's table writer. The
				// detailed-permission container then opens its own nested table writer from it.
				this.workspaceContainer = new WorkspaceContainer(this.tableWriter);
				this.permissionContainer = new PermissionContainer(this.tableWriter);
				this.detailedPermissionsContainer = new DetailedPermissionsContainer(this.tableWriter);
			}

			public final void setWorkspace(RQLWorkspaceElement workspace)
			{
				this.workspaceContainer.setRQLWorkspaceElement(workspace);
			}

			public final void setPermission(Permission permission)
			{
				this.permissionContainer.setPermission(permission);
			}

			public void setDetailedPermissionsIterator(Iterator<? extends DetailedPermissionType> detailedPermissionsIterator)
			{
				this.detailedPermissionsIterator = detailedPermissionsIterator;
			}

			public void setUserGroupIterator(Iterator<Name> userGroupIterator)
			{
				this.userGroupIterator = userGroupIterator;
			}

			public void fillRowData() throws ResourceException
			{
				try
				{
					// As with valuation levels, the row index is used up even when a
					// mandatory-data check below fails.
					this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
					// Both iterators are mandatory. The detailed-permission check comes first, so
					// when both are missing the error names the detailed-permissions field.
					if(detailedPermissionsIterator == null)
						throw ContractViolationException.mandatoryDataMissing(DetailedPermissionsContainer.pathField);
				}
				catch(ResourceException e)
				{
					throw passThrough(e);
				}
				try
				{
					if(userGroupIterator == null)
						throw ContractViolationException.mandatoryDataMissing(userGroupField);
				}
				catch(ResourceException e)
				{
					throw passThrough(e);
				}

				// Restarts the nested detailed-permission index for each outer row, so every row's
				// nested table counts from 0.
				detailedPermissionsContainer.rowCount = 0;
				int i = 0;
				boolean nextRow;
				// Both iterators are walked in step, and a row is written while either one has
				// items left. With 2 detailed permissions and 3 groups the loop runs 3 times, and
				// the third row sets only group data. The shorter iterator simply stops adding
				// values.
				do
				{
					nextRow = false;
					if(detailedPermissionsIterator.hasNext())
					{
						DetailedPermissionType value = (DetailedPermissionType) detailedPermissionsIterator.next();
						this.detailedPermissionsContainer.setDetailedPermissionType(value);
						if(detailedPermissionsIterator.hasNext())
							nextRow = true;
					}
					if(userGroupIterator.hasNext())
					{
						Name userGroup = (Name) userGroupIterator.next();
						tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));
						tableWriter.setData(userGroupField, userGroup);
						if(userGroupIterator.hasNext())
							nextRow = true;
					}
					flagWriter.write(nextRow);
				} while(nextRow);
			}

			/**
			 * The row data must be filled before the final write, which passes true.
			 */
			public void write() throws ResourceException
			{
				fillRowData();
				this.tableWriter.write(true);
			}

			/**
			 * Same layout as for valuation levels, with the detailed-permission index and path
			 * between the permission and the group fields.
			 */
			private static void addFields(List<Field> fields)
			{
				fields.add(indexField);
				WorkspaceContainer.addFields(fields);
				PermissionContainer.addFields(fields);
				DetailedPermissionsContainer.addFields(fields);
				fields.add(userGroupIndexField);
				fields.add(userGroupField);
			}
        	private static ResourceException passThrough(ResourceException e)
			{
				return e;
			}

        
			public static class WorkspaceContainer implements Response{
				private static final DataField<URIPath> pathField = DataField.valueOf("workspacePermissions.workspace", URIPath.TYPE, true);;
				private final ResponseWriter writer;

				private WorkspaceContainer(ResponseWriter writer){
					this.writer = writer;
				}

				public void setRQLWorkspaceElement(@Nullable RQLWorkspaceElement workspace)
				{
					// A null workspace is written as URIPath.NIL.
					this.writer.setData(pathField, workspace != null ? workspace.getPath() : URIPath.NIL);
				}

				public void fillRowData() {}

				private static void addFields(List<Field> fields)
				{
					fields.add(pathField);
				}
			}
			public static class PermissionContainer implements Response{
				private static final DataField<URIPath> pathField = DataField.valueOf("workspacePermissions.permission", URIPath.TYPE, true);;
				private final ResponseWriter writer;

				private PermissionContainer(ResponseWriter writer){
					this.writer = writer;
				}

				public void setPermission(@Nullable Permission permission)
				{
					this.writer.setData(pathField, permission != null ? permission.getPath() : URIPath.NIL);
				}

				public void fillRowData() {}

				private static void addFields(List<Field> fields)
				{
					fields.add(pathField);
				}
			}
			/**
			 * Holds the nested detailed-permission table. Its rowCount is reset by the owning row
			 * before each fill.
			 */
			public static class DetailedPermissionsContainer implements Response{
				private static final DataField<URIPath> pathField = DataField.valueOf("workspacePermissions.detailedPermissions", URIPath.TYPE, true);;
				private static final IndexField indexField = new IndexField("workspacePermissions.detailedPermissionsIndex");;
				private static final TableField tableField = new TableField("workspacePermissions.detailedPermissionsContainer", indexField, new Field[]{ pathField });;
				private final ResponseWriter tableWriter;
				private int rowCount;

				private DetailedPermissionsContainer(ResponseWriter writer){
					this.rowCount = 0;
					// The nested table writer comes from the table writer it is given, which is
					// the parent's row writer. That makes the detailed permissions a table inside
					// each workspace-permission row.
					this.tableWriter = writer.getTableWriter();
				}

				public void setDetailedPermissionType(@Nullable DetailedPermissionType detailedPermissionType)
				{
					// Each call adds one nested row. Three calls after a reset give indices 0, 1
					// and 2.
					this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
					this.tableWriter.setData(pathField, detailedPermissionType != null ? detailedPermissionType.getPath() : URIPath.NIL);
				}

				public void fillRowData() {}

				private static void addFields(List<Field> fields)
				{
					fields.add(indexField);
					fields.add(pathField);
				}
			}		
        }
	}

	// Request
	public static class Update implements Request
	{
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		private static final DataField<URIPath> userGroupsField = DataField.valueOf("userGroups", URIPath.TYPE, false);
		private static final IndexField userGroupsIndexField = new IndexField("userGroupsIndex", false);
		private static final TableField userGroupsTable = new TableField("userGroups", Update.userGroupsIndexField, new Field[]{Update.userGroupsField});

		private final RequestReader reader;
		private final ContactDetails contactDetails;
		private final UserConfiguration userConfiguration;
		private final UserAuthentication userAuthentication;
		private final UserType userType;
		private final RequestReader detailReader;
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
		 * Reads a user update request. Column checking runs before any sub-structure reader is
		 * created, and the single-row check runs only after all of them are built.
		 */
		public Update(RequestReader reader) throws ResourceException
		{
			this.reader = reader;

			List<Field> fields = new LinkedList<Field>();
			addFields(fields);
			// Every column of the request is checked against the field list built by addFields.
			this.reader.checkColumns(fields.toArray(new Field[fields.size()]));

			this.contactDetails = new ContactDetails(this.reader);
			this.userConfiguration = new UserConfiguration(this.reader);
			this.userAuthentication = new UserAuthentication(this.reader);
			this.userType = new UserType(this.reader);
			// The user groups are read through a separate reader for the userGroups table, not
			// through the main reader.
			this.detailReader = reader.getReader(userGroupsTable);
			this.accessPermissions = new AccessPermissions(this.reader);
			this.translationPermissions = new TranslationPermissions(this.reader);
			this.otherPermissions = new OtherPermissions(this.reader);
			this.customizingPermissions = new CustomizingPermissions(this.reader);
			this.accountHierarchyPermissions = new AccountHierarchyPermissions(this.reader);
			this.accountingAreaPermissions = new AccountingAreaPermissions(this.reader);
			this.consolidationAreaPermissions = new ConsolidationAreaPermissions(this.reader);
			this.organisationElementPermissions = new OrganisationElementPermissions(this.reader);
			this.dataLevelPermissions = new DataLevelPermissions(this.reader);
			this.valuationLevelPermissions = new ValuationLevelPermissions(this.reader);
			this.workspacePermissions = new WorkspacePermissions(this.reader);

			// The check runs last, after every sub-reader has been taken from this reader.
			this.reader.checkSingleRow();
		}

		/**
		 * Returns defaultValue when the request carries no name.
		 */
		public Name getName(Name defaultValue) throws ResourceException
		{
			return reader.getData(nameField, defaultValue);
		}

		public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException
		{
			// Reads null as the default so an absent parent can be told apart and replaced by the
			// caller's default.
			URIPath value = reader.getData(parentField, null);
			if(value == null)
				return defaultValue;
			// A present parent path is loaded as a resource, and any ResourceException from the
			// load goes to the caller.
			return (RQLHierarchyElement)ResourceUtil.loadResource(RQLHierarchyElement.class, value);
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public ContactDetails getContactDetailsOrNull() throws ResourceException
		{
			// Only data fields are checked. The first one with values in the request makes this
			// return the structure, and if none has values the result is null.
			for(Field field : ContactDetails.structure.getContent())
				try
				{
					// Fields that are not data fields are skipped and never make the structure
					// count as present.
					if(field instanceof DataField<?>)
						if(contactDetails.detailsReader.getDataIterator((DataField<?>)field) != null)
							return contactDetails;
				}
				catch(ResourceException e)
				{
					// An exception while probing a field goes through wrapException instead of
					// being thrown as is.
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public UserConfiguration getUserConfigurationOrNull() throws ResourceException
		{
			for(Field field : UserConfiguration.structure.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(userConfiguration.detailsReader.getDataIterator((DataField<?>)field) != null)
							return userConfiguration;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public UserAuthentication getUserAuthenticationOrNull() throws ResourceException
		{
			for(Field field : UserAuthentication.structure.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(userAuthentication.detailsReader.getDataIterator((DataField<?>)field) != null)
							return userAuthentication;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public UserType getUserTypeOrNull() throws ResourceException
		{
			for(Field field : UserType.structure.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(userType.detailsReader.getDataIterator((DataField<?>)field) != null)
							return userType;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		@Nullable
		public Iterator<UserGroupRQLWrapper> getUserGroupsIteratorOrNull() throws ResourceException
		{
			// Null means the userGroups column is absent, which is not the same as an empty list.
			final Iterator<URIPath> urlIterator = detailReader.getDataIterator(userGroupsField);
			if(urlIterator == null)
				return null;
			// Groups are loaded lazily: each next() call loads one resource, so a bad path only
			// shows up when the caller reaches it.
			return new Iterator<UserGroupRQLWrapper>()
			{
				public boolean hasNext()
				{
					return urlIterator.hasNext();
				}

				public UserGroupRQLWrapper next()
				{
					URIPath path = (URIPath)urlIterator.next();
					try
					{
						return (UserGroupRQLWrapper)ResourceUtil.loadResource(UserGroupRQLWrapper.class, path);
					}
					catch(ResourceException e1)
					{
						// Iterator.next cannot throw the checked ResourceException, so a failed
						// load comes out as an unchecked IllegalStateException that wraps it.
						throw new IllegalStateException(e1);
					}
				}
			};
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public AccessPermissions getAccessPermissionsOrNull() throws ResourceException
		{
			// Same presence rule as the other OrNull getters, but read through this structure's
			// own reader field.
			for(Field field : AccessPermissions.structure.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(accessPermissions.structureReader.getDataIterator((DataField<?>)field) != null)
							return accessPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public TranslationPermissions getTranslationPermissionsOrNull() throws ResourceException
		{
			// Same presence rule as the other OrNull getters, but read through this structure's
			// own reader field.
			for(Field field : TranslationPermissions.translationPermissionsStructure.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(translationPermissions.reader.getDataIterator((DataField<?>)field) != null)
							return translationPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public OtherPermissions getOtherPermissionsOrNull() throws ResourceException
		{
			// Same presence rule as the other OrNull getters, but read through this structure's
			// own reader field.
			for(Field field : OtherPermissions.otherPermissionsStructure.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(otherPermissions.requestReader.getDataIterator((DataField<?>)field) != null)
							return otherPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public CustomizingPermissions getCustomizingPermissionsOrNull() throws ResourceException
		{
			// Same presence rule as the other OrNull getters, but read through this structure's
			// own reader field.
			for(Field field : CustomizingPermissions.customizingPermissionsStructure.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(customizingPermissions.permissionsReader.getDataIterator((DataField<?>)field) != null)
							return customizingPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public AccountHierarchyPermissions getAccountHierarchyPermissionsOrNull() throws ResourceException
		{
			// Presence is checked over the table's content fields; the first data field with
			// values returns the table.
			for(Field field : AccountHierarchyPermissions.table.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(accountHierarchyPermissions.reader.getDataIterator((DataField<?>)field) != null)
							return accountHierarchyPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public AccountingAreaPermissions getAccountingAreaPermissionsOrNull() throws ResourceException
		{
			// Presence is checked over the table's content fields; the first data field with
			// values returns the table.
			for(Field field : AccountingAreaPermissions.table.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(accountingAreaPermissions.reader.getDataIterator((DataField<?>)field) != null)
							return accountingAreaPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public ConsolidationAreaPermissions getConsolidationAreaPermissionsOrNull() throws ResourceException
		{
			// Presence is checked over the table's content fields; the first data field with
			// values returns the table.
			for(Field field : ConsolidationAreaPermissions.table.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(consolidationAreaPermissions.reader.getDataIterator((DataField<?>)field) != null)
							return consolidationAreaPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public OrganisationElementPermissions getOrganisationElementPermissionsOrNull() throws ResourceException
		{
			// Presence is checked over the table's content fields; the first data field with
			// values returns the table.
			for(Field field : OrganisationElementPermissions.table.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(organisationElementPermissions.reader.getDataIterator((DataField<?>)field) != null)
							return organisationElementPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public DataLevelPermissions getDataLevelPermissionsOrNull() throws ResourceException
		{
			// Presence is checked over the table's content fields; the first data field with
			// values returns the table.
			for(Field field : DataLevelPermissions.table.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(dataLevelPermissions.reader.getDataIterator((DataField<?>)field) != null)
							return dataLevelPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

    }
}
