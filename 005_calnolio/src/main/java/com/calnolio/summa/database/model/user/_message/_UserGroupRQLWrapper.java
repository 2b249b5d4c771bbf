package com.calnolio.summa.database.model.user._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.user.UserRQLWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

/**
 * This class is the container for information about an user group.
 * 
 */
public abstract class _UserGroupRQLWrapper {
	
	/**
	 * This class represents the messages sent in response of a read request for an user group.
	 * 
	 */
	public static class Read implements Response {
		
		/**
		 * This class is the container for information about users belonging to an user group.
		 * 
		 */
		public static class UsersContainer implements Response {
			
			/**
			 * The path to an user belonging to the user group.
			 * 
			 */
			private static final DataField<URIPath> userPathField = DataField.valueOf("users", URIPath.TYPE, true);
			
			/**
			 * A running index for the users belonging to the user group.
			 * 
			 */
			private static final IndexField usersIndex = new IndexField("usersIndex");
			
			/**
			 * The repeatable container for information about the users belonging to an user group.
			 * 
			 */
			private static final TableField usersContainer = new TableField(
					"usersContainer", usersIndex, new Field[]{userPathField});
			
			/**
			 * The table writer that can be used for writing the data for the users.
			 * 
			 */
			private final ResponseWriter tableWriter;
			
			/**
			 * Determines the row in the usersContainer that will be written next.
			 * 
			 */
			private int rowCount;
			
			/**
			 * Creates a new UsersContainer that writes it's data directly to the specified ResponseWriter.
			 * The ResponseWriter must contain are columns for the fields of the UsersContainer.
			 * 
			 * @param writer the ResponseWriter containing the columns for the fields of the UsersContainer.
			 */
			private UsersContainer(ResponseWriter writer) {
				// Row indices start at 0 and are afterwards only incremented. Read.fillRowData
				// does not reset this counter, so a second pass over the same instance continues
				// the numbering where the first stopped.
				this.rowCount = 0;
				this.tableWriter = writer.getTableWriter();
			}
			
			/**
			 * Sets information about an user to the next row of the usersContainer table.
			 * 
			 * @param userRQLWrapper the object containing information about the user, may be <code>null</code>
			 */
			public void setUserRQLWrapper(@Nullable UserRQLWrapper userRQLWrapper) {
				// Post-increment means the first user gets index 0 and the third gets 2. The index
				// is consumed even for a null user, so indices stay consecutive across rows.
				tableWriter.setData(usersIndex, Int32.valueOf(rowCount++));
				// A null user is written as URIPath.NIL rather than skipped, so the row still
				// carries a path value beside its index.
				tableWriter.setData(userPathField, (userRQLWrapper == null) ? URIPath.NIL : userRQLWrapper.getPath());
			}
			
			public void fillRowData() {
				// do nothing as the data has been directly written using setUserRQLWrapper
			}
			
			/**
			 * Adds the needed columns for the UserContainer to the specified List.
			 * 
			 * @param columns The List to collect the columns.
			 */
			private static void addFields(List<Field> columns) {
				// The index column comes before the path column, and this pair is the last block
				// in the column list of Read.
				columns.add(usersIndex);
				columns.add(userPathField);
			}
		}
		
		/**
		 * The name of the user group.
		 * 
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		
		/**
		 * The name of the user group in any language.
		 * 
		 */
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		
		/**
		 * The level of the user group.
		 * 
		 */
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		
		/**
		 * The name of the icon of the user group.
		 * 
		 */
		private static final DataField<Symbol> icon = DataField.valueOf("icon", Symbol.TYPE, true);
		
		/**
		 * The ResponseWriter that can be used for writing the data for the user group.
		 * 
		 */
		private final ResponseWriter writer;
		
		/**
		 * The table writer that can be used for writing the rows of the user group.
		 * 
		 */
		private final ResponseWriter tableWriter;
		
		/**
		 * The container for information about the parent of the user group.
		 * 
		 */
		private final ParentContainer parent;
		
		/**
		 * The object to hold the user group's rights on different accessable things.
		 * 
		 */
		private final AccessPermissions accessPermissions;
		
		/**
		 * The object to hold the rights on translation issues for the user group.
		 * 
		 */
		private final TranslationPermissions translationPermissions;
		
		/**
		 * A catch all object for all those permissions, that are not part of the objects above.
		 * 
		 */
		private final OtherPermissions otherPermissions;
		
		/**
		 * The Iterator that iterates the different permissions for account hierarchies of the user group.
		 * 
		 */
		private Iterator<? extends AccountHierarchyPermissions> accountHierarchyPermissionsIterator;
		
		/**
		 * The object that holds the permissions for a specific account hierarchy for the user group.
		 * 
		 */
		private final AccountHierarchyPermissions accountHierarchyPermissions;
		
		/**
		 * The Iterator that iterates the different permissions for all accounting areas of the user group.
		 * 
		 */
		private Iterator<? extends AccountingAreaPermissions> accountingAreaPermissionsIterator;
		
		/**
		 * The object that holds the permissions for a specific accounting area for the user group.
		 * 
		 */
		private final AccountingAreaPermissions accountingAreaPermissions;
		
		/**
		 * The object to hold the rights on customizing issues for the user group.
		 * 
		 */
		private final CustomizingPermissions customizingPermissions;
		
		/**
		 * The Iterator that iterates the different permissions for consolidation areas of the user group.
		 * 
		 */
		private Iterator<? extends ConsolidationAreaPermissions> consolidationAreaPermissionsIterator;
		
		/**
		 * The object that holds the permissions for a specific consolidation area for the user group.
		 * 
		 */
		private final ConsolidationAreaPermissions consolidationAreaPermissions;
		
		/**
		 * The Iterator that iterates the different permissions for organisation elements of the user group.
		 * 
		 */
		private Iterator<? extends OrganisationElementPermissions> organisationElementPermissionsIterator;
		
		/**
		 * The object that holds the permissions for a specific organisation element for the user group.
		 * 
		 */
		private final OrganisationElementPermissions organisationElementPermissions;
		
		/**
		 * The Iterator that iterates the different permissions for data levels of the user group.
		 * 
		 */
		private Iterator<? extends DataLevelPermissions> dataLevelPermissionsIterator;
		
		/**
		 * The object that holds the permissions for a specific data level for the user group.
		 * 
		 */
		private final DataLevelPermissions dataLevelPermissions;
		
		/**
		 * The Iterator that iterates the different permissions for valuation levels of the user group.
		 * 
		 */
		private Iterator<? extends ValuationLevelPermissions> valuationLevelPermissionsIterator;
		
		/**
		 * The object that holds the permissions for a specific valuation level for the user group.
		 * 
		 */
		private final ValuationLevelPermissions valuationLevelPermissions;
		
		/**
		 * The Iterator that iterates the different permissions for workspaces.
		 * 
		 */
		private Iterator<? extends WorkspacePermissions> workspacePermissionsIterator;
		
		/**
		 * The object that holds the permissions for a specific workspace for the user group.
		 * 
		 */
		private final WorkspacePermissions workspacePermissions;
		
		/**
		 * The Iterator that iterates the references towards users.
		 * 
		 */
		private Iterator<? extends UserRQLWrapper> userRQLIterator;
		
		/**
		 * The object that holds the reference towards a user.
		 * 
		 */
		private final UsersContainer usersContainer;
		
		/**
		 * Creates a new Read that writes it's data directly to the specified ResponseWriter.
		 * 
		 * @param writer the ResponseWriter used to write the data to.
		 */
		public Read(ResponseWriter writer) {
			// Every sub-container receives this same writer, so all of them write into one column
			// set and one row stream.
			this.writer = writer;
			this.tableWriter = writer.getTableWriter();
			parent = new ParentContainer(this.writer);
			accessPermissions = new AccessPermissions(this.writer);
			translationPermissions = new TranslationPermissions(this.writer);
			otherPermissions = new OtherPermissions(this.writer);
			accountHierarchyPermissions = new AccountHierarchyPermissions(this.writer);
			accountingAreaPermissions = new AccountingAreaPermissions(this.writer);
			customizingPermissions = new CustomizingPermissions(this.writer);
			consolidationAreaPermissions = new ConsolidationAreaPermissions(this.writer);
			organisationElementPermissions = new OrganisationElementPermissions(this.writer);
			dataLevelPermissions = new DataLevelPermissions(this.writer);
			valuationLevelPermissions = new ValuationLevelPermissions(this.writer);
			workspacePermissions = new WorkspacePermissions(this.writer);
			usersContainer = new UsersContainer(this.writer);
			
			// The full column list is built once from the static field definitions and set on the
			// writer in the constructor, before any setter can write data. The order produced by
			// addFields is the column order.
			List<Field> columns = new LinkedList<Field>();
			addFields(columns);
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}
		
		/**
		 * Set the name of the user group.
		 * 
		 * @param name the name of the user group 
		 * 
		 */
		public void setName(Name name) {
			writer.setData(nameField, name);
		}
		
		/**
		 * Set the name of the user group in any language.
		 * 
		 * @param anyName the name of the user group in any language 
		 * 
		 */
		public void setAnyName(AnyName anyName) {
			writer.setData(anyNameField, anyName);
		}
		
		/**
		 * Set the parent of the user group
		 * 
		 * @param parent the parent of the user group 
		 * 
		 */
		public final void setParent(RQLHierarchyElement parent) {
			// this.parent is the ParentContainer instance, not the static column of the same name.
			// A null element is accepted and is handled by the container.
			this.parent.setRQLHierarchyElement(parent);
		}
		
		/**
		 * Set the level of the user group
		 * 
		 * @param level the level of the user group 
		 * 
		 */
		public void setLevel(Int32 level) {
			writer.setData(levelField, level);
		}
		
		/**
		 * Set the level of the user group
		 * 
		 * @param level the level of the user group 
		 * 
		 */
		public void setLevel(int level) {
			// Wraps the primitive in Int32 and writes to the same level column as the Int32
			// overload.
			writer.setData(levelField, Int32.valueOf(level));
		}
		
		/**
		 * Set the name of the icon of the user group.
		 * 
		 * @param icon the name of the icon of the user group 
		 * 
		 */
		public void setIcon(Symbol icon) {
			// Qualified because the parameter icon shadows the static field of the same name. An
			// unqualified icon would refer to the parameter.
			writer.setData(_UserGroupRQLWrapper.Read.icon, icon);
		}
		
		/**
		 * Returns the object to hold the user group's rights on different accessable things.
		 * 
		 * @return Returns the object to hold the user group's rights on different accessable things.
		 */
		public AccessPermissions getAccessPermissions() {
			return accessPermissions;
		}
		
		/**
		 * Returns the object to hold the rights on translation issues for the user group.
		 * 
		 * @return Returns the object to hold the rights on translation issues for the user group.
		 */
		public TranslationPermissions getTranslationPermissions() {
			return translationPermissions;
		}
		
		/**
		 * Returns the catch all object for all those permissions, that are not part of the objects above.
		 * 
		 * @return Returns the catch all object for all those permissions, that are not part of the objects above.
		 */
		public OtherPermissions getOtherPermissions() {
			return otherPermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the different permissions for account hierarchies.
		 * 
		 * @param accountHierarchyPermissionsIterator the Iterator that iterates the different permissions for account hierarchies
		 */
		public void setAccountHierarchyPermissionsIterator(
				Iterator<? extends AccountHierarchyPermissions> accountHierarchyPermissionsIterator) {
			// Only stored here. The iterator is consumed in fillRowData, which throws for null and
			// cannot rewind it, so a second call finds it exhausted.
			this.accountHierarchyPermissionsIterator = accountHierarchyPermissionsIterator;
		}
		
		/**
		 * Returns the object that holds the permissions for a specific account hierarchy for the user group.
		 * 
		 * @return Returns the object that holds the permissions for a specific account hierarchy for the user group.
		 */
		public AccountHierarchyPermissions getAccountHierarchyPermissions() {
			return accountHierarchyPermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the different permissions for all accounting areas.
		 * 
		 * @param accountingAreaPermissionsIterator the Iterator that iterates the different permissions for all accounting areas
		 */
		public void setAccountingAreaPermissionsIterator(
				Iterator<? extends AccountingAreaPermissions> accountingAreaPermissionsIterator) {
			this.accountingAreaPermissionsIterator = accountingAreaPermissionsIterator;
		}
		
		/**
		 * Returns the object that holds the permissions for a specific accounting area for the user group.
		 * 
		 * @return the object that holds the permissions for a specific accounting area for the user group.
		 */
		public AccountingAreaPermissions getAccountingAreaPermissions() {
			return accountingAreaPermissions;
		}
		
		/**
		 * Returns the object to hold the rights on customizing issues for the user group.
		 * 
		 * @return the object to hold the rights on customizing issues for the user group.
		 */
		public CustomizingPermissions getCustomizingPermissions() {
			return customizingPermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the different permissions for consolidation areas.
		 * 
		 * @param consolidationAreaPermissionsIterator the Iterator that iterates the different permissions for consolidation areas
		 */
		public void setConsolidationAreaPermissionsIterator(
				Iterator<? extends ConsolidationAreaPermissions> consolidationAreaPermissionsIterator) {
			this.consolidationAreaPermissionsIterator = consolidationAreaPermissionsIterator;
		}
		
		/**
		 * Returns the object that holds the permissions for a specific consolidation area for the user group.
		 * 
		 * @return the object that holds the permissions for a specific consolidation area for the user group.
		 */
		public ConsolidationAreaPermissions getConsolidationAreaPermissions() {
			return consolidationAreaPermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the different permissions for organisation elements.
		 * 
		 * @param organisationElementPermissionsIterator the Iterator that iterates the different permissions for organisation elements
		 */
		public void setOrganisationElementPermissionsIterator(
				Iterator<? extends OrganisationElementPermissions> organisationElementPermissionsIterator) {
			this.organisationElementPermissionsIterator = organisationElementPermissionsIterator;
		}
		
		/**
		 * Returns the object that holds the permissions for a specific organisation element for the user group.
		 * 
		 * @return the object that holds the permissions for a specific organisation element for the user group.
		 */
		public OrganisationElementPermissions getOrganisationElementPermissions() {
			return organisationElementPermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the different permissions for data levels.
		 * 
		 * @param dataLevelPermissionsIterator the Iterator that iterates the different permissions for data levels
		 */
		public void setDataLevelPermissionsIterator(
				Iterator<? extends DataLevelPermissions> dataLevelPermissionsIterator) {
			this.dataLevelPermissionsIterator = dataLevelPermissionsIterator;
		}
		
		/**
		 * Returns the object that holds the permissions for a specific data level for the user group.
		 * 
		 * @return the object that holds the permissions for a specific data level for the user group.
		 */
		public DataLevelPermissions getDataLevelPermissions() {
			return dataLevelPermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the different permissions for valuation levels.
		 * 
		 * @param valuationLevelPermissionsIterator the Iterator that iterates the different permissions for valuation levels
		 */
		public void setValuationLevelPermissionsIterator(
				Iterator<? extends ValuationLevelPermissions> valuationLevelPermissionsIterator) {
			this.valuationLevelPermissionsIterator = valuationLevelPermissionsIterator;
		}
		
		/**
		 * Returns the object that holds the permissions for a specific valuation level for the user group.
		 * 
		 * @return the object that holds the permissions for a specific valuation level for the user group.
		 */
		public ValuationLevelPermissions getValuationLevelPermissions() {
			return valuationLevelPermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the different permissions for workspaces.
		 * 
		 * @param workspacePermissionsIterator the Iterator that iterates the different permissions for workspaces
		 */
		public void setWorkspacePermissionsIterator(
				Iterator<? extends WorkspacePermissions> workspacePermissionsIterator) {
			this.workspacePermissionsIterator = workspacePermissionsIterator;
		}
		
		/**
		 * Returns the object that holds the permissions for a specific workspace for the user group.
		 * 
		 * @return the object that holds the permissions for a specific workspace for the user group.
		 */
		public WorkspacePermissions getWorkspacePermissions() {
			return workspacePermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the references towards users.
		 * 
		 * @param userRQLIterator the Iterator that iterates the references towards users.
		 */
		public void setUsersIterator(Iterator<? extends UserRQLWrapper> userRQLIterator) {
			// The users share rows with the permission tables: each row takes at most one user.
			this.userRQLIterator = userRQLIterator;
		}
		
		/**
		 * {@inheritDoc}
		 * 
		 */
		@Override
		public void fillRowData() throws ResourceException {
			// All eight iterators are mandatory. They are checked before any row is written, so a
			// null iterator throws before anything reaches the table writer. Access, translation,
			// other and customizing permissions have no iterator and are not checked here.
			if (accountHierarchyPermissionsIterator == null)
				throw passThrough(ContractViolationException.mandatoryDataMissing("AccountHierarchyPermissions"));
			if (accountingAreaPermissionsIterator == null)
				throw passThrough(ContractViolationException.mandatoryDataMissing("AccountingAreaPermissions"));
			if (consolidationAreaPermissionsIterator == null)
				throw passThrough(ContractViolationException.mandatoryDataMissing("ConsolidationAreaPermissions"));
			if (organisationElementPermissionsIterator == null)
				throw passThrough(ContractViolationException.mandatoryDataMissing("OrganisationElementPermissions"));
			if (dataLevelPermissionsIterator == null)
				throw passThrough(ContractViolationException.mandatoryDataMissing("DataLevelPermissions"));
			if (valuationLevelPermissionsIterator == null)
				throw passThrough(ContractViolationException.mandatoryDataMissing("ValuationLevelPermissions"));
			if (workspacePermissionsIterator == null)
				throw passThrough(ContractViolationException.mandatoryDataMissing("WorkspacePermissions"));
			// This check passes the users path field itself, while the other checks pass a plain
			// label.
			if (userRQLIterator == null)
				throw passThrough(ContractViolationException.mandatoryDataMissing(UsersContainer.userPathField));
			
			// get individual flags for table rows
			boolean nextUser, nextAccountHierarchyPermission, nextAccountingAreaPermission, nextConsolidationAreaPermission,
					nextOrganisationElementPermission, nextDataLevelPermission, nextValuationLevelPermission, nextWorkspacePermission;
			
			// Row i of the shared table holds the i-th element of every iterator that still has
			// one, so the loop runs for as many rows as the longest iterator. For example, 3
			// users, 1 workspace permission and every other iterator empty give 3 rows, and only
			// row 0 carries a workspace permission. With all iterators empty, one row is still
			// written, because the body runs once before the condition is tested. The flags must
			// be cleared at the start of every pass because they are only ever set to true;
			// without the reset, the loop would never end once any flag had been set.
			do {
				// reset previous values
				nextUser =
						nextAccountHierarchyPermission =
						nextAccountingAreaPermission =
						nextConsolidationAreaPermission =
						nextOrganisationElementPermission =
						nextDataLevelPermission =
						nextValuationLevelPermission =
						nextWorkspacePermission =
						false;
				
				// Each flag is set only when the iterator still has an element after the one just
				// consumed, so it says whether this column needs another row. An empty iterator
				// contributes nothing and leaves its flag false.
				if (userRQLIterator.hasNext()) {
					UserRQLWrapper userRQL = userRQLIterator.next();
					usersContainer.setUserRQLWrapper(userRQL);
					if (userRQLIterator.hasNext())
						nextUser = true;
				}
				if (accountHierarchyPermissionsIterator.hasNext()) {
					AccountHierarchyPermissions accountHierarchyPermission = accountHierarchyPermissionsIterator.next();
					// fillRowData is called on the element returned by the iterator, not on the
					// accountHierarchyPermissions field of this class.
					accountHierarchyPermission.fillRowData();
					// The counter is reset only after the last element has filled its row, so
					// while earlier elements are written it keeps its running value.
					if (accountHierarchyPermissionsIterator.hasNext())
						nextAccountHierarchyPermission = true;
					else
						accountHierarchyPermission.rowCount = 0; // reset row count for repetitive table
				}
				if (accountingAreaPermissionsIterator.hasNext()) {
					AccountingAreaPermissions accountingAreaPermission = accountingAreaPermissionsIterator.next();
					accountingAreaPermission.fillRowData();
					if (accountingAreaPermissionsIterator.hasNext())
						nextAccountingAreaPermission = true;
					else
						accountingAreaPermission.rowCount = 0; // reset row count for repetitive table
				}
				if (consolidationAreaPermissionsIterator.hasNext()) {
					ConsolidationAreaPermissions consolidationAreaPermission = consolidationAreaPermissionsIterator.next();
					consolidationAreaPermission.fillRowData();
					// Consolidation area permissions keep an indexCounter instead of a rowCount,
					// and it is reset at the same point, after the last element.
					if (consolidationAreaPermissionsIterator.hasNext())
						nextConsolidationAreaPermission = true;
					else
						consolidationAreaPermission.indexCounter = 0; // reset index counter for repetitive table
				}
				if (organisationElementPermissionsIterator.hasNext()) {
					OrganisationElementPermissions organisationElementPermission = organisationElementPermissionsIterator.next();
					organisationElementPermission.fillRowData();
					if (organisationElementPermissionsIterator.hasNext())
						nextOrganisationElementPermission = true;
					else
						organisationElementPermission.rowCount = 0; // reset row count for repetitive table
				}
				if (dataLevelPermissionsIterator.hasNext()) {
					DataLevelPermissions dataLevelPermission = dataLevelPermissionsIterator.next();
					dataLevelPermission.fillRowData();
					if (dataLevelPermissionsIterator.hasNext())
						nextDataLevelPermission = true;
					else
						dataLevelPermission.rowCount = 0; // reset row count for repetitive table
				}
				if (valuationLevelPermissionsIterator.hasNext()) {
					ValuationLevelPermissions valuationLevelPermission = valuationLevelPermissionsIterator.next();
					valuationLevelPermission.fillRowData();
					if (valuationLevelPermissionsIterator.hasNext())
						nextValuationLevelPermission = true;
					else
						valuationLevelPermission.rowCount = 0; // reset row count for repetitive table
				}
				if (workspacePermissionsIterator.hasNext()) {
					WorkspacePermissions workspacePermission = workspacePermissionsIterator.next();
					workspacePermission.fillRowData();
					if (workspacePermissionsIterator.hasNext())
						nextWorkspacePermission = true;
					else
						workspacePermission.rowCount = 0; // reset row count for repetitive table
				}
				
				// The argument is the same condition that keeps the loop going. It is true while
				// at least one iterator has further elements and false on the final row, so the
				// last call always passes false.
				tableWriter.write(nextUser|| nextAccountHierarchyPermission || nextAccountingAreaPermission ||
						nextConsolidationAreaPermission || nextOrganisationElementPermission || nextDataLevelPermission ||
						nextValuationLevelPermission || nextWorkspacePermission);
				
			} while (nextUser|| nextAccountHierarchyPermission || nextAccountingAreaPermission ||
					nextConsolidationAreaPermission || nextOrganisationElementPermission || nextDataLevelPermission ||
					nextValuationLevelPermission || nextWorkspacePermission);
		}
		
		/**
		 * Adds the needed columns to the List.
		 * 
		 * @param columns The List to collect the columns.
		 */
		private static void addFields(List<Field> columns) {
			// Column order: group name fields, parent, level and icon, then the single-valued
			// permission blocks, the repeated permission tables, and the users table last. Some
			// blocks append through addFields and others through collectFields, but all of them
			// add to the same list.
			columns.add(nameField);
			columns.add(anyNameField);
			ParentContainer.addFields(columns);
			columns.add(levelField);
			columns.add(icon);
			AccessPermissions.addFields(columns);
			TranslationPermissions.addFields(columns);
			OtherPermissions.collectFields(columns);
			AccountHierarchyPermissions.collectFields(columns);
			AccountingAreaPermissions.collectFields(columns);
			CustomizingPermissions.collectFields(columns);
			ConsolidationAreaPermissions.addFields(columns);
			OrganisationElementPermissions.addFields(columns);
			DataLevelPermissions.addFields(columns);
			ValuationLevelPermissions.addFields(columns);
			WorkspacePermissions.addFields(columns);
			UsersContainer.addFields(columns);
		}
		
		/**
		 * Returns the given exception unchanged so that it can be thrown.
		 * 
		 * @param exception the exception to throw
		 * @return the given exception
		 */
		private static ResourceException passThrough(ResourceException exception) {
			// The caller writes throw passThrough(...). Routing the created exception through this
			// method fixes its static type to ResourceException, which fillRowData declares.
			return exception;
		}
		
		/**
		 * This class is the container for information about the parent of an user group.
		 * 
		 */
		public static class ParentContainer implements Response {
			
			/**
			 * The path to the parent of the user group.
			 * 
			 */
			private static final DataField<URIPath> parent = DataField.valueOf("parent", URIPath.TYPE, true);
			
			/**
			 * The ResponseWriter that can be used for writing the data for the parent.
			 * 
			 */
			private final ResponseWriter writer;
			
			/**
			 * Creates a new ParentContainer that writes it's data directly to the specified ResponseWriter.
			 * The ResponseWriter must contain are columns for the fields of the ParentContainer.
			 * 
			 * @param writer the ResponseWriter containing the columns for the fields of the ParentContainer.
			 */
			private ParentContainer(ResponseWriter writer) {
				// Stores the plain writer, not a table writer, because the parent is a single
				// value per user group.
				this.writer = writer;
			}
			
			/**
			 * Sets information about the parent of the user group.
			 * 
			 * @param parentRQLHierarchyElement the object containing information about the parent of the user group, may be <code>null</code>
			 */
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement parentRQLHierarchyElement) {
				// Qualified to reach the static column, since the enclosing Read also has a field
				// named parent. A null parent is written as URIPath.NIL instead of being left
				// unset.
				writer.setData(ParentContainer.parent, (parentRQLHierarchyElement == null) ? URIPath.NIL : parentRQLHierarchyElement.getPath());
			}
			
			public void fillRowData() {
				// do nothing as the data has been directly written using setRQLHierarchyElement
			}
			
			/**
			 * Adds the needed columns for the ParentContainer to the specified List.
			 * 
			 * @param columns The List to collect the columns.
			 */
			private static void addFields(List<Field> columns) {
				columns.add(parent);
			}
		}
		
		/**
		 * This class is the container for the user group's rights on different accessable things.
		 * 
		 */
		public static class AccessPermissions implements Response {
			
			/**
			 * The ResponseWriter that can be used for writing the data for the permissions.
			 * 
			 */
			private final ResponseWriter writer;
			
			/**
			 * The object that determines, which user groups are allowed to access the database via a client or directly in excel.
			 * 
			 */
			private final _UserGroupRQLWrapper.Read.AccessPermissions.AccessableByClientAndExcel accessableClientAndExcel;
			
			/**
			 * The object that determines, which user groups are allowed to access the database via XMLA or HTTP.
			 * 
			 */
			private final _UserGroupRQLWrapper.Read.AccessPermissions.AccessableByXMLAandHTTP accessableXMLAandHTTP;
			
			/**
			 * The object that determines, which user groups are allowed to access the database via RQL.
			 * 
			 */
			private final _UserGroupRQLWrapper.Read.AccessPermissions.AccessableByRQL accessableRQL;
			
			/**
			 * Creates a new AccessPermissions that writes it's data directly to the specified ResponseWriter.
			 * 
			 * @param writer the ResponseWriter used to write the data to.
			 */
			private AccessPermissions(ResponseWriter writer) {
				this.writer = writer;
				// All three access blocks share this writer. Their field names carry distinct
				// prefixes, so identical structures stay apart in the one column list.
				accessableClientAndExcel = new _UserGroupRQLWrapper.Read.AccessPermissions.AccessableByClientAndExcel(this.writer);
				accessableXMLAandHTTP = new _UserGroupRQLWrapper.Read.AccessPermissions.AccessableByXMLAandHTTP(this.writer);
				accessableRQL = new _UserGroupRQLWrapper.Read.AccessPermissions.AccessableByRQL(this.writer);
			}
			
			/**
			 * Returns the object that determines, which user groups are allowed to access the database via a client or directly in excel.
			 * 
			 * @return the object that determines, which user groups are allowed to access the database via a client or directly in excel.
			 */
			public _UserGroupRQLWrapper.Read.AccessPermissions.AccessableByClientAndExcel getAccessableByClientAndExcel() {
				return accessableClientAndExcel;
			}
			
			/**
			 * Returns the object that determines, which user groups are allowed to access the database via XMLA or HTTP.
			 * 
			 * @return the object that determines, which user groups are allowed to access the database via XMLA or HTTP.
			 */
			public _UserGroupRQLWrapper.Read.AccessPermissions.AccessableByXMLAandHTTP getAccessableByXMLAandHTTP() {
				return accessableXMLAandHTTP;
			}
			
			/**
			 * Returns the object that determines, which user groups are allowed to access the database via RQL.
			 * 
			 * @return the object that determines, which user groups are allowed to access the database via RQL.
			 */
			public _UserGroupRQLWrapper.Read.AccessPermissions.AccessableByRQL getAccessableByRQL() {
				return accessableRQL;
			}
			
			/**
			 * {@inheritDoc}
			 * 
			 */
			@Override
			public void fillRowData() throws ResourceException {
				/* Nothing to do, Access Permissions is no table, so all fields were write directly,
				 * there is no extra data, which needs to be bound to a table row */
			}
			
			/**
			 * Adds the needed columns to the List.
			 * 
			 * @param columns The List to collect the columns.
			 */
			private static void addFields(List<Field> columns) {
				// The call order here fixes the column order of the three access blocks.
				AccessableByClientAndExcel.addFields(columns);
				AccessableByXMLAandHTTP.addFields(columns);
				AccessableByRQL.addFields(columns);
			}
			
			/**
			 * This class is the container for the flag, that determines, which user groups are allowed to access the database via a client or directly
			 * in excel.
			 * 
			 */
			public static class AccessableByClientAndExcel implements Response {
				
				/**
				 * The flag, that determines, which user groups are allowed to access the database via a client or directly in excel.
				 * 
				 */
				private static final DataField<Bool> permission = DataField.valueOf("accessPermissions.accessableByClientAndExcel.permission",
						Bool.TYPE, true);
				
				/**
				 * A running index for the named user groups with access rights.
				 * 
				 */
				private static final IndexField userGroupIndex = new IndexField(
						"accessPermissions.accessableByClientAndExcel.userGroupIndex");
				
				/**
				 * The names of the user groups, that have access rights.
				 * 
				 */
				private static final DataField<Name> userGroup = DataField.valueOf(
						"accessPermissions.accessableByClientAndExcel.userGroup", Name.TYPE, true);
				
				/**
				 * The ResponseWriter that can be used for writing the data for the permissions.
				 * 
				 */
				private final ResponseWriter writer;
				
				/**
				 * The table writer that can be used for writing the data for the names of the user groups.
				 * 
				 */
				private final ResponseWriter tableWriter;
				
				/**
				 * The Iterator that iterates the names of the named user groups with access rights.
				 * 
				 */
				private Iterator<? extends Name> userGroupsIterator;
				
				/***
				 * 
				 * Creates a new AccessableByClientAndExcel that writes it's data directly to the specified ResponseWriter.
				 * 
				 * @param writer the ResponseWriter used to write the data to.
				 */
				private AccessableByClientAndExcel(ResponseWriter writer) {
					this.writer = writer;
					this.tableWriter = writer.getTableWriter();
				}
				
				/**
				 * Sets the flag, that determines, which user groups are allowed to access the database via a client or directly in excel.
				 * 
				 * @param permission the flag to set
				 */
				public void setPermission(Bool permission) {
					// Qualified because the parameter permission shadows the static field of the
					// same name.
					writer.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByClientAndExcel.permission, permission);
				}
				
				/**
				 * Sets the flag, that determines, which user groups are allowed to access the database via a client or directly in excel.
				 * 
				 * @param permission the flag to set
				 */
				public void setPermission(boolean permission) {
					// Wraps the primitive in Bool and writes to the same column as the Bool
					// overload.
					writer.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByClientAndExcel.permission, Bool.valueOf(permission));
				}
				
				/**
				 * Sets the Iterator that iterates the names of the named user groups with access rights.
				 * 
				 * @param userGroupsIterator the Iterator that iterates the names of the named user groups with access rights.
				 */
				public void setUserGroupIterator(Iterator<? extends Name> userGroupsIterator) {
					this.userGroupsIterator = userGroupsIterator;
				}
				
				/**
				 * {@inheritDoc}
				 * 
				 */
				@Override
				public void fillRowData() throws ResourceException {
					// The iterator is required, but an empty one is accepted and still produces
					// one row.
					if (userGroupsIterator == null)
						throw passThrough(ContractViolationException.mandatoryDataMissing(userGroup));
					
					boolean next = false;
					// This is a local counter, so indices restart at 0 on every call, unlike the
					// row counter of UsersContainer.
					int userGroupIndexCount = 0;
					
					// For example, groups A and B give two rows: index 0 is written with true and
					// index 1 with false. An empty iterator gives a single row written with false
					// and no group data.
					do {
						next = false;
						
						if (userGroupsIterator.hasNext()) {
							// This local shadows the static userGroup field, which is why the
							// following lines use the fully qualified field name.
							Name userGroup = userGroupsIterator.next();
							tableWriter.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByClientAndExcel.userGroup, userGroup);
							tableWriter.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByClientAndExcel.userGroupIndex,
									Int32.valueOf(userGroupIndexCount++));
							if (userGroupsIterator.hasNext()) {
								next = true;
							}
						}
						// Passes whether another group follows, the same value that continues the
						// loop.
						tableWriter.write(next);
					} while (next);
				}
				
				/**
				 * Adds the needed columns for the Permissions to the specified List.
				 * 
				 * @param columns The List to collect the columns.
				 */
				private static void addFields(List<Field> columns) {
					// Flag first, then index, then name; the table rows fill only the last two.
					columns.add(permission);
					columns.add(userGroupIndex);
					columns.add(userGroup);
				}
				
				/**
				 * Returns the given exception unchanged so that it can be thrown.
				 * 
				 * @param exception the exception to throw
				 * @return the given exception
				 */
				private static ResourceException passThrough(ResourceException exception) {
					// Same role as in Read: fixes the thrown type to ResourceException for the
					// throws clause of fillRowData.
					return exception;
				}
			}
			
			/**
			 * This class is the container for the flag, that determines, which user groups are allowed to access the database via XMLA or HTTP.
			 * 
			 */
			public static class AccessableByXMLAandHTTP implements Response {
				
				/**
				 * The flag, that determines, which user groups are allowed to access the database via XMLA or HTTP.
				 * 
				 */
				private static final DataField<Bool> permission = DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.permission",
						Bool.TYPE, true);
				
				/**
				 * A running index for the named user groups with access rights.
				 * 
				 */
				private static final IndexField userGroupIndex = new IndexField(
						"accessPermissions.accessableByXMLAandHTTP.userGroupIndex");
				
				/**
				 * The names of the user groups, that have access rights.
				 * 
				 */
				private static final DataField<Name> userGroup = DataField.valueOf(
						"accessPermissions.accessableByXMLAandHTTP.userGroup", Name.TYPE, true);
				
				/**
				 * The ResponseWriter that can be used for writing the data for the permissions.
				 * 
				 */
				private final ResponseWriter writer;
				
				/**
				 * The table writer that can be used for writing the data for the names of the user groups.
				 * 
				 */
				private final ResponseWriter tableWriter;
				
				/**
				 * The Iterator that iterates the names of the named user groups with access rights.
				 * 
				 */
				private Iterator<? extends Name> userGroupsIterator;
				
				/***
				 * 
				 * Creates a new AccessableByXMLAandHTTP that writes it's data directly to the specified ResponseWriter.
				 * 
				 * @param writer the ResponseWriter used to write the data to.
				 */
				private AccessableByXMLAandHTTP(ResponseWriter writer) {
					this.writer = writer;
					this.tableWriter = writer.getTableWriter();
				}
				
				/**
				 * Sets the flag, that determines, which user groups are allowed to access the database via XMLA or HTTP.
				 * 
				 * @param permission the flag to set
				 */
				public void setPermission(Bool permission) {
					// Qualified because the parameter permission shadows the static field.
					writer.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByXMLAandHTTP.permission, permission);
				}
				
				/**
				 * Sets the flag, that determines, which user groups are allowed to access the database via XMLA or HTTP.
				 * 
				 * @param permission the flag to set
				 */
				public void setPermission(boolean permission) {
					// Wraps the primitive in Bool for the same column as the Bool overload.
					writer.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByXMLAandHTTP.permission, Bool.valueOf(permission));
				}
				
				/**
				 * Sets the Iterator that iterates the names of the named user groups with access rights.
				 * 
				 * @param userGroupsIterator the Iterator that iterates the names of the named user groups with access rights.
				 */
				public void setUserGroupIterator(Iterator<? extends Name> userGroupsIterator) {
					this.userGroupsIterator = userGroupsIterator;
				}
				
				/**
				 * {@inheritDoc}
				 * 
				 */
				@Override
				public void fillRowData() throws ResourceException {
					// Same rule as the client and Excel block: the iterator is required, and an
					// empty one still yields one row.
					if (userGroupsIterator == null)
						throw passThrough(ContractViolationException.mandatoryDataMissing(userGroup));
					
					boolean next = false;
					// Restarts at 0 on every call, like the other access blocks.
					int userGroupIndexCount = 0;
					
					do {
						next = false;
						
						if (userGroupsIterator.hasNext()) {
							// This local shadows the static userGroup field, hence the qualified
							// names below.
							Name userGroup = userGroupsIterator.next();
							tableWriter.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByXMLAandHTTP.userGroup, userGroup);
							tableWriter.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByXMLAandHTTP.userGroupIndex,
									Int32.valueOf(userGroupIndexCount++));
							if (userGroupsIterator.hasNext()) {
								next = true;
							}
						}
						// Passes whether another group follows; false on the last or only row.
						tableWriter.write(next);
					} while (next);
				}
				
				/**
				 * Adds the needed columns for the Permissions to the specified List.
				 * 
				 * @param columns The List to collect the columns.
				 */
				private static void addFields(List<Field> columns) {
					columns.add(permission);
					columns.add(userGroupIndex);
					columns.add(userGroup);
				}
				
				/**
				 * Returns the given exception unchanged so that it can be thrown.
				 * 
				 * @param exception the exception to throw
				 * @return the given exception
				 */
				private static ResourceException passThrough(ResourceException exception) {
					// Fixes the thrown type to ResourceException for the throws clause.
					return exception;
				}
			}
			
			/**
			 * This class is the container for the flag, that determines, which user groups are allowed to access the database via RQL.
			 * 
			 */
			public static class AccessableByRQL implements Response {
				
				/**
				 * The flag, that determines, which user groups are allowed to access the database via RQL.
				 * 
				 */
				private static final DataField<Bool> permission = DataField.valueOf("accessPermissions.accessableByRQL.permission", Bool.TYPE,
						true);
				
				/**
				 * A running index for the named user groups with access rights.
				 * 
				 */
				private static final IndexField userGroupIndex = new IndexField("accessPermissions.accessableByRQL.userGroupIndex");
				
				/**
				 * The names of the user groups, that have access rights.
				 * 
				 */
				private static final DataField<Name> userGroup = DataField.valueOf("accessPermissions.accessableByRQL.userGroup", Name.TYPE, true);
				
				/**
				 * The ResponseWriter that can be used for writing the data for the permissions.
				 * 
				 */
				private final ResponseWriter writer;
				
				/**
				 * The table writer that can be used for writing the data for the names of the user groups.
				 * 
				 */
				private final ResponseWriter tableWriter;
				
				/**
				 * The Iterator that iterates the names of the named user groups with access rights.
				 * 
				 */
				private Iterator<? extends Name> userGroupsIterator;
				
				/***
				 * 
				 * Creates a new AccessableByRQL that writes it's data directly to the specified ResponseWriter.
				 * 
				 * @param writer the ResponseWriter used to write the data to.
				 */
				private AccessableByRQL(ResponseWriter writer) {
					this.writer = writer;
					this.tableWriter = writer.getTableWriter();
				}
				
				/**
				 * Sets the flag, that determines, which user groups are allowed to access the database via RQL.
				 * 
				 * @param permission the flag to set
				 */
				public void setPermission(Bool permission) {
					// Qualified because the parameter permission shadows the static field.
					writer.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByRQL.permission, permission);
				}
				
				/**
				 * Sets the flag, that determines, which user groups are allowed to access the database via RQL.
				 * 
				 * @param permission the flag to set
				 */
				public void setPermission(boolean permission) {
					// Wraps the primitive in Bool for the same column as the Bool overload.
					writer.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByRQL.permission, Bool.valueOf(permission));
				}
				
				/**
				 * Sets the Iterator that iterates the names of the named user groups with access rights.
				 * 
				 * @param userGroupsIterator the Iterator that iterates the names of the named user groups with access rights.
				 */
				public void setUserGroupIterator(Iterator<? extends Name> userGroupsIterator) {
					this.userGroupsIterator = userGroupsIterator;
				}
				
				/**
				 * {@inheritDoc}
				 * 
				 */
				@Override
				public void fillRowData() throws ResourceException {
					// Same rule as the other access blocks: the iterator is required, and an empty
					// one still yields one row.
					if (userGroupsIterator == null)
						throw passThrough(ContractViolationException.mandatoryDataMissing(userGroup));
					
					boolean next = false;
					// Restarts at 0 on every call, so each fill numbers its groups from 0.
					int userGroupIndexCount = 0;
					
					do {
						next = false;
						
						if (userGroupsIterator.hasNext()) {
							// This local shadows the static userGroup field, hence the qualified
							// names below.
							Name userGroup = userGroupsIterator.next();
							tableWriter.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByRQL.userGroup, userGroup);
							tableWriter.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByRQL.userGroupIndex,
									Int32.valueOf(userGroupIndexCount++));
							if (userGroupsIterator.hasNext()) {
								next = true;
							}
						}
						// Passes whether another group follows; false on the last or only row.
						tableWriter.write(next);
					} while (next);
				}
				
				/**
				 * Adds the needed columns for the Permissions to the specified List.
				 * 
				 * @param columns The List to collect the columns.
				 */
				private static void addFields(List<Field> columns) {
					columns.add(permission);
					columns.add(userGroupIndex);
					columns.add(userGroup);
				}
				
				/**
				 * Returns the given exception unchanged so that it can be thrown.
				 * 
				 * @param exception the exception to throw
				 * @return the given exception
				 */
				private static ResourceException passThrough(ResourceException exception) {
					// Fixes the thrown type to ResourceException for the throws clause.
					return exception;
				}
			}
		}
	}
}
