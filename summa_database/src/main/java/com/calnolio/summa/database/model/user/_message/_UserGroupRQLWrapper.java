/*
 * Defines the message shapes for reading and updating a user group through the res messaging
 * layer. Read pushes a user group's name, parent, level, icon, member users and many permission
 * sections into one ResponseWriter, and Update pulls the same kind of data back out of a
 * RequestReader. Read's constructor builds one writer object per section, all sharing the caller's
 * ResponseWriter, and then registers every column in one fixed order with setColumns. Callers then
 * set single values, hand over iterators for the repeating sections and call fillRowData last,
 * which throws if a mandatory iterator is missing. Update's constructor checks the incoming
 * columns, builds a reader per section and requires a single top-level row; its OrNull getters
 * return a section only when one of its data fields carries data.
 */
package com.calnolio.summa.database.model.user._message;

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
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevelElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelNode;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.RQLAccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationElement;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.user.Permission;
import com.calnolio.summa.database.model.user.UserRQLWrapper;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;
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
				// rowCount starts at 0 so the first user gets index 0. Nothing in this class
				// resets it, so every call to setUserRQLWrapper on this instance continues the
				// numbering.
				this.rowCount = 0;
				// Users go through a table writer derived from the shared writer rather than
				// through the writer itself, because each user occupies its own row of the
				// usersContainer table.
				this.tableWriter = writer.getTableWriter();
			}
			
			/**
			 * Sets information about an user to the next row of the usersContainer table.
			 * 
			 * @param userRQLWrapper the object containing information about the user, may be <code>null</code>
			 */
			public void setUserRQLWrapper(@Nullable UserRQLWrapper userRQLWrapper) {
				// The index is read before it is incremented, so users A, B and C get indexes 0, 1
				// and 2. This method only sets values and never calls write; the row is emitted by
				// the write call in Read.fillRowData's loop after every section has set its value
				// for that pass.
				tableWriter.setData(usersIndex, Int32.valueOf(rowCount++));
				// A null user is written as URIPath.NIL, so the users column still holds a value
				// for that row instead of being left unset.
				tableWriter.setData(userPathField, (userRQLWrapper == null) ? URIPath.NIL : userRQLWrapper.getPath());
			}
			
			/**
			 * Declared to satisfy Response; Read.fillRowData drives this container only through
			 * setUserRQLWrapper and does not call this method.
			 */
			public void fillRowData() {
				// do nothing as the data has been directly written using setUserRQLWrapper
			}
			
			/**
			 * Adds the needed columns for the UserContainer to the specified List.
			 * 
			 * @param columns The List to collect the columns.
			 */
			private static void addFields(List<Field> columns) {
				// The index column is added before the path column. Because Read.addFields calls
				// this last, these two columns sit at the end of the layout handed to setColumns.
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
			// The writer is kept for single values such as name, level and icon, which belong to
			// the top-level row and not to a repeating table.
			this.writer = writer;
			// This table writer is the one whose write calls in fillRowData close each combined
			// row; it is obtained once here and reused for every pass of that loop.
			this.tableWriter = writer.getTableWriter();
			// Every section object receives the same writer, so all sections write into one
			// response. Sections that repeat take their own table writers from it inside their
			// constructors, so construction order does not change the column layout; only
			// addFields does.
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
			
			// Columns are gathered in a LinkedList and converted to an array because setColumns
			// takes a Field array. The order in which addFields appends them is the column order
			// of the response.
			List<Field> columns = new LinkedList<Field>();
			addFields(columns);
			// Registration happens inside the constructor, before any setter can be called, so
			// every field used by the setters and by fillRowData is part of the column set from
			// the start.
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}
		
		/**
		 * Set the name of the user group.
		 * 
		 * @param name the name of the user group 
		 * 
		 */
		public void setName(Name name) {
			// Goes to the writer directly rather than to a table writer, because a user group has
			// one name per response.
			writer.setData(nameField, name);
		}
		
		/**
		 * Set the name of the user group in any language.
		 * 
		 * @param anyName the name of the user group in any language 
		 * 
		 */
		public void setAnyName(AnyName anyName) {
			// Like the plain name, the multilingual name is a single value of the top-level row.
			writer.setData(anyNameField, anyName);
		}
		
		/**
		 * Set the parent of the user group
		 * 
		 * @param parent the parent of the user group 
		 * 
		 */
		public final void setParent(RQLHierarchyElement parent) {
			// Delegates to the ParentContainer built in the constructor; that container turns a
			// null parent into URIPath.NIL rather than leaving the column unset.
			this.parent.setRQLHierarchyElement(parent);
		}
		
		/**
		 * Set the level of the user group
		 * 
		 * @param level the level of the user group 
		 * 
		 */
		public void setLevel(Int32 level) {
			// Writes the Int32 unchanged into the level column; the int overload below ends in the
			// same column.
			writer.setData(levelField, level);
		}
		
		/**
		 * Set the level of the user group
		 * 
		 * @param level the level of the user group 
		 * 
		 */
		public void setLevel(int level) {
			// Wraps the primitive with Int32.valueOf, so setLevel(3) and
			// setLevel(Int32.valueOf(3)) write the same value.
			writer.setData(levelField, Int32.valueOf(level));
		}
		
		/**
		 * Set the name of the icon of the user group.
		 * 
		 * @param icon the name of the icon of the user group 
		 * 
		 */
		public void setIcon(Symbol icon) {
			// The static field is reached through the class name because the parameter named icon
			// hides it; written as icon alone it would mean the Symbol argument, not the column.
			writer.setData(_UserGroupRQLWrapper.Read.icon, icon);
		}
		
		/**
		 * Returns the object to hold the user group's rights on different accessable things.
		 * 
		 * @return Returns the object to hold the user group's rights on different accessable things.
		 */
		public AccessPermissions getAccessPermissions() {
			// Returns the single instance made in the constructor, so repeated calls give the same
			// object and whatever is set through it goes into the shared writer.
			return accessPermissions;
		}
		
		/**
		 * Returns the object to hold the rights on translation issues for the user group.
		 * 
		 * @return Returns the object to hold the rights on translation issues for the user group.
		 */
		public TranslationPermissions getTranslationPermissions() {
			// The same object is returned on every call; its language parts are also created once
			// in its constructor.
			return translationPermissions;
		}
		
		/**
		 * Returns the catch all object for all those permissions, that are not part of the objects above.
		 * 
		 * @return Returns the catch all object for all those permissions, that are not part of the objects above.
		 */
		public OtherPermissions getOtherPermissions() {
			// Returned object is final and created once, so settings made through separate getter
			// calls accumulate on one instance.
			return otherPermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the different permissions for account hierarchies.
		 * 
		 * @param accountHierarchyPermissionsIterator the Iterator that iterates the different permissions for account hierarchies
		 */
		public void setAccountHierarchyPermissionsIterator(
				Iterator<? extends AccountHierarchyPermissions> accountHierarchyPermissionsIterator) {
			// Only stored here; nothing is read from the iterator until fillRowData, which throws
			// mandatoryDataMissing if this setter was never called.
			this.accountHierarchyPermissionsIterator = accountHierarchyPermissionsIterator;
		}
		
		/**
		 * Returns the object that holds the permissions for a specific account hierarchy for the user group.
		 * 
		 * @return Returns the object that holds the permissions for a specific account hierarchy for the user group.
		 */
		public AccountHierarchyPermissions getAccountHierarchyPermissions() {
			// fillRowData walks the iterator set above, not this object; this object's own
			// fillRowData runs only if the same instance also appears among the iterator's
			// elements.
			return accountHierarchyPermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the different permissions for all accounting areas.
		 * 
		 * @param accountingAreaPermissionsIterator the Iterator that iterates the different permissions for all accounting areas
		 */
		public void setAccountingAreaPermissionsIterator(
				Iterator<? extends AccountingAreaPermissions> accountingAreaPermissionsIterator) {
			// Stored for fillRowData; a null here makes fillRowData fail before any row is written
			// by its loop.
			this.accountingAreaPermissionsIterator = accountingAreaPermissionsIterator;
		}
		
		/**
		 * Returns the object that holds the permissions for a specific accounting area for the user group.
		 * 
		 * @return the object that holds the permissions for a specific accounting area for the user group.
		 */
		public AccountingAreaPermissions getAccountingAreaPermissions() {
			// Built once in the constructor; fillRowData fills the elements of the accounting area
			// iterator, not this instance, unless the iterator yields it.
			return accountingAreaPermissions;
		}
		
		/**
		 * Returns the object to hold the rights on customizing issues for the user group.
		 * 
		 * @return the object to hold the rights on customizing issues for the user group.
		 */
		public CustomizingPermissions getCustomizingPermissions() {
			// Customizing permissions are not iterated by fillRowData; their parts write through
			// their own setters and their own fillRowData calls.
			return customizingPermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the different permissions for consolidation areas.
		 * 
		 * @param consolidationAreaPermissionsIterator the Iterator that iterates the different permissions for consolidation areas
		 */
		public void setConsolidationAreaPermissionsIterator(
				Iterator<? extends ConsolidationAreaPermissions> consolidationAreaPermissionsIterator) {
			// fillRowData checks this for null first among the consolidation-specific steps; the
			// elements it yields are filled one per pass of the combined loop.
			this.consolidationAreaPermissionsIterator = consolidationAreaPermissionsIterator;
		}
		
		/**
		 * Returns the object that holds the permissions for a specific consolidation area for the user group.
		 * 
		 * @return the object that holds the permissions for a specific consolidation area for the user group.
		 */
		public ConsolidationAreaPermissions getConsolidationAreaPermissions() {
			// Returned object is the one created in the constructor; its counter field is
			// indexCounter rather than rowCount, which fillRowData resets after the last element.
			return consolidationAreaPermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the different permissions for organisation elements.
		 * 
		 * @param organisationElementPermissionsIterator the Iterator that iterates the different permissions for organisation elements
		 */
		public void setOrganisationElementPermissionsIterator(
				Iterator<? extends OrganisationElementPermissions> organisationElementPermissionsIterator) {
			// Held until fillRowData; each element yielded later is asked to fill its own row data
			// during one pass of the combined loop.
			this.organisationElementPermissionsIterator = organisationElementPermissionsIterator;
		}
		
		/**
		 * Returns the object that holds the permissions for a specific organisation element for the user group.
		 * 
		 * @return the object that holds the permissions for a specific organisation element for the user group.
		 */
		public OrganisationElementPermissions getOrganisationElementPermissions() {
			// Same single instance on every call; what fillRowData writes comes from the
			// iterator's elements.
			return organisationElementPermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the different permissions for data levels.
		 * 
		 * @param dataLevelPermissionsIterator the Iterator that iterates the different permissions for data levels
		 */
		public void setDataLevelPermissionsIterator(
				Iterator<? extends DataLevelPermissions> dataLevelPermissionsIterator) {
			// A null value left here makes fillRowData throw with the label DataLevelPermissions.
			this.dataLevelPermissionsIterator = dataLevelPermissionsIterator;
		}
		
		/**
		 * Returns the object that holds the permissions for a specific data level for the user group.
		 * 
		 * @return the object that holds the permissions for a specific data level for the user group.
		 */
		public DataLevelPermissions getDataLevelPermissions() {
			// Returned instance is final; the data level rows written by fillRowData come from the
			// iterator set above.
			return dataLevelPermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the different permissions for valuation levels.
		 * 
		 * @param valuationLevelPermissionsIterator the Iterator that iterates the different permissions for valuation levels
		 */
		public void setValuationLevelPermissionsIterator(
				Iterator<? extends ValuationLevelPermissions> valuationLevelPermissionsIterator) {
			// Stored for the combined loop in fillRowData, which consumes it one element per pass.
			this.valuationLevelPermissionsIterator = valuationLevelPermissionsIterator;
		}
		
		/**
		 * Returns the object that holds the permissions for a specific valuation level for the user group.
		 * 
		 * @return the object that holds the permissions for a specific valuation level for the user group.
		 */
		public ValuationLevelPermissions getValuationLevelPermissions() {
			// Single instance created in the constructor, shared for the lifetime of this Read.
			return valuationLevelPermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the different permissions for workspaces.
		 * 
		 * @param workspacePermissionsIterator the Iterator that iterates the different permissions for workspaces
		 */
		public void setWorkspacePermissionsIterator(
				Iterator<? extends WorkspacePermissions> workspacePermissionsIterator) {
			// Last of the permission iterators checked by fillRowData before the users iterator.
			this.workspacePermissionsIterator = workspacePermissionsIterator;
		}
		
		/**
		 * Returns the object that holds the permissions for a specific workspace for the user group.
		 * 
		 * @return the object that holds the permissions for a specific workspace for the user group.
		 */
		public WorkspacePermissions getWorkspacePermissions() {
			// Returns the object made in the constructor; the combined loop writes the workspace
			// elements supplied by the iterator.
			return workspacePermissions;
		}
		
		/**
		 * Sets the Iterator that iterates the references towards users.
		 * 
		 * @param userRQLIterator the Iterator that iterates the references towards users.
		 */
		public void setUsersIterator(Iterator<? extends UserRQLWrapper> userRQLIterator) {
			// Stored only; fillRowData reports a missing users iterator by passing
			// UsersContainer.userPathField instead of a text label.
			this.userRQLIterator = userRQLIterator;
		}
		
		/**
		 * {@inheritDoc}
		 * 
		 */
		@Override
		public void fillRowData() throws ResourceException {
			// All eight iterators are checked before the loop writes any row, so a missing one
			// stops the call before the combined table is started. Each failure is created by
			// ContractViolationException.mandatoryDataMissing and thrown through passThrough.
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
			// Unlike the seven checks above, this one names the missing data by the users path
			// field rather than by a string label.
			if (userRQLIterator == null)
				throw passThrough(ContractViolationException.mandatoryDataMissing(UsersContainer.userPathField));
			
			// get individual flags for table rows
			boolean nextUser, nextAccountHierarchyPermission, nextAccountingAreaPermission, nextConsolidationAreaPermission,
					nextOrganisationElementPermission, nextDataLevelPermission, nextValuationLevelPermission, nextWorkspacePermission;
			
			// Each pass emits one combined row holding at most one element from each of the eight
			// sequences, walked in lock step. The table therefore gets as many rows as the longest
			// sequence, and one row when all are empty. With 2 users, 3 account hierarchy entries
			// and all else empty: pass 1 writes user 0 and entry 0, pass 2 user 1 and entry 1,
			// pass 3 only entry 2, then the loop stops.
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
				
				// A user is consumed only if one remains; after the users run out, later passes
				// set no user value for their rows.
				if (userRQLIterator.hasNext()) {
					// The element is handed to the UsersContainer, which also numbers it with its
					// own running index.
					UserRQLWrapper userRQL = userRQLIterator.next();
					usersContainer.setUserRQLWrapper(userRQL);
					// Looks ahead after consuming, so the flag says whether this sequence needs
					// another pass; the last user leaves it false.
					if (userRQLIterator.hasNext())
						nextUser = true;
				}
				// The element's own fillRowData writes its index, its paths and its nested user
				// group rows before the combined row is written.
				if (accountHierarchyPermissionsIterator.hasNext()) {
					AccountHierarchyPermissions accountHierarchyPermission = accountHierarchyPermissionsIterator.next();
					accountHierarchyPermission.fillRowData();
					// When the element just filled is the last one, its rowCount is set back to 0,
					// so the same object numbers from 0 again if it is filled in a later response.
					if (accountHierarchyPermissionsIterator.hasNext())
						nextAccountHierarchyPermission = true;
					else
						accountHierarchyPermission.rowCount = 0; // reset row count for repetitive table
				}
				// Accounting area elements follow the same consume, fill and look-ahead pattern as
				// the account hierarchy elements above.
				if (accountingAreaPermissionsIterator.hasNext()) {
					AccountingAreaPermissions accountingAreaPermission = accountingAreaPermissionsIterator.next();
					accountingAreaPermission.fillRowData();
					if (accountingAreaPermissionsIterator.hasNext())
						nextAccountingAreaPermission = true;
					else
						accountingAreaPermission.rowCount = 0; // reset row count for repetitive table
				}
				// Same pattern, but ConsolidationAreaPermissions keeps its counter in a field
				// named indexCounter, which is the one reset after the last element.
				if (consolidationAreaPermissionsIterator.hasNext()) {
					ConsolidationAreaPermissions consolidationAreaPermission = consolidationAreaPermissionsIterator.next();
					consolidationAreaPermission.fillRowData();
					if (consolidationAreaPermissionsIterator.hasNext())
						nextConsolidationAreaPermission = true;
					else
						consolidationAreaPermission.indexCounter = 0; // reset index counter for repetitive table
				}
				// An organisation element is filled only if one remains; an exhausted iterator
				// contributes nothing to this pass.
				if (organisationElementPermissionsIterator.hasNext()) {
					OrganisationElementPermissions organisationElementPermission = organisationElementPermissionsIterator.next();
					organisationElementPermission.fillRowData();
					if (organisationElementPermissionsIterator.hasNext())
						nextOrganisationElementPermission = true;
					else
						organisationElementPermission.rowCount = 0; // reset row count for repetitive table
				}
				// Data level elements are consumed one per pass like the others; the last one has
				// its rowCount reset.
				if (dataLevelPermissionsIterator.hasNext()) {
					DataLevelPermissions dataLevelPermission = dataLevelPermissionsIterator.next();
					dataLevelPermission.fillRowData();
					if (dataLevelPermissionsIterator.hasNext())
						nextDataLevelPermission = true;
					else
						dataLevelPermission.rowCount = 0; // reset row count for repetitive table
				}
				// Valuation level elements follow the same pattern; the flag stays false once this
				// iterator has no more elements.
				if (valuationLevelPermissionsIterator.hasNext()) {
					ValuationLevelPermissions valuationLevelPermission = valuationLevelPermissionsIterator.next();
					valuationLevelPermission.fillRowData();
					if (valuationLevelPermissionsIterator.hasNext())
						nextValuationLevelPermission = true;
					else
						valuationLevelPermission.rowCount = 0; // reset row count for repetitive table
				}
				// Workspace elements are the last section consumed in each pass before the
				// combined row is written.
				if (workspacePermissionsIterator.hasNext()) {
					WorkspacePermissions workspacePermission = workspacePermissionsIterator.next();
					workspacePermission.fillRowData();
					if (workspacePermissionsIterator.hasNext())
						nextWorkspacePermission = true;
					else
						workspacePermission.rowCount = 0; // reset row count for repetitive table
				}
				
				// The flag given to write is the OR of all look-ahead flags: true means another
				// row follows, false marks the final row. The loop condition uses the same
				// expression, so the write(false) and the loop exit fall on the same pass.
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
			// Name and anyName come first, then the parent, level and icon, then the sections in
			// constructor order, with users last. Changing this order changes the column layout
			// passed to setColumns.
			columns.add(nameField);
			columns.add(anyNameField);
			// ParentContainer contributes its single parent column between the names and the
			// level.
			ParentContainer.addFields(columns);
			columns.add(levelField);
			columns.add(icon);
			// AccessPermissions adds three groups of permission, index and user group columns, one
			// per access channel.
			AccessPermissions.addFields(columns);
			TranslationPermissions.addFields(columns);
			// OtherPermissions, AccountHierarchyPermissions, AccountingAreaPermissions and
			// CustomizingPermissions name their method collectFields rather than addFields; both
			// only append columns to the list.
			OtherPermissions.collectFields(columns);
			AccountHierarchyPermissions.collectFields(columns);
			AccountingAreaPermissions.collectFields(columns);
			CustomizingPermissions.collectFields(columns);
			ConsolidationAreaPermissions.addFields(columns);
			OrganisationElementPermissions.addFields(columns);
			DataLevelPermissions.addFields(columns);
			ValuationLevelPermissions.addFields(columns);
			WorkspacePermissions.addFields(columns);
			// The users columns are appended last, so they form the final two columns of the
			// response.
			UsersContainer.addFields(columns);
		}
		
		/**
		 * Returns the given exception unchanged so that it can be thrown.
		 * 
		 * @param exception the exception to throw
		 * @return the given exception
		 */
		private static ResourceException passThrough(ResourceException exception) {
			// Returning rather than throwing lets callers write throw passThrough(...), so the
			// compiler sees a throw statement and knows control ends at that point.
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
				// The parent is a single value per user group, so the container keeps the
				// top-level writer instead of taking a table writer.
				this.writer = writer;
			}
			
			/**
			 * Sets information about the parent of the user group.
			 * 
			 * @param parentRQLHierarchyElement the object containing information about the parent of the user group, may be <code>null</code>
			 */
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement parentRQLHierarchyElement) {
				// A null parent is written as URIPath.NIL; otherwise its path identifies it. The
				// field is qualified with ParentContainer so it cannot be confused with Read's
				// member named parent.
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
				// The only column this container contributes is the parent path.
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
				// The writer is kept and passed on unchanged; each channel object takes its own
				// table writer from it.
				this.writer = writer;
				// The three channel objects are created once; their getters below return these
				// same instances.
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
				// Returns the instance made in the constructor, so the flag and iterator set on it
				// persist until its fillRowData runs.
				return accessableClientAndExcel;
			}
			
			/**
			 * Returns the object that determines, which user groups are allowed to access the database via XMLA or HTTP.
			 * 
			 * @return the object that determines, which user groups are allowed to access the database via XMLA or HTTP.
			 */
			public _UserGroupRQLWrapper.Read.AccessPermissions.AccessableByXMLAandHTTP getAccessableByXMLAandHTTP() {
				// Same instance on every call; its fillRowData must be called separately, because
				// AccessPermissions.fillRowData does nothing.
				return accessableXMLAandHTTP;
			}
			
			/**
			 * Returns the object that determines, which user groups are allowed to access the database via RQL.
			 * 
			 * @return the object that determines, which user groups are allowed to access the database via RQL.
			 */
			public _UserGroupRQLWrapper.Read.AccessPermissions.AccessableByRQL getAccessableByRQL() {
				// Returns the RQL channel object created in the constructor.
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
				// Channel order here is client and Excel, then XMLA and HTTP, then RQL; each
				// appends its permission, index and user group columns in that order.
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
					// The writer carries the single permission flag, while the table writer built
					// next carries one row per user group name.
					this.writer = writer;
					// A separate table writer is taken from the shared writer so the name rows of
					// this channel form their own repeating table.
					this.tableWriter = writer.getTableWriter();
				}
				
				/**
				 * Sets the flag, that determines, which user groups are allowed to access the database via a client or directly in excel.
				 * 
				 * @param permission the flag to set
				 */
				public void setPermission(Bool permission) {
					// The Bool overload writes the flag as given; the boolean overload below wraps
					// it with Bool.valueOf into the same column.
					writer.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByClientAndExcel.permission, permission);
				}
				
				/**
				 * Sets the flag, that determines, which user groups are allowed to access the database via a client or directly in excel.
				 * 
				 * @param permission the flag to set
				 */
				public void setPermission(boolean permission) {
					// setPermission(true) here and setPermission(Bool.valueOf(true)) above write
					// the same value.
					writer.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByClientAndExcel.permission, Bool.valueOf(permission));
				}
				
				/**
				 * Sets the Iterator that iterates the names of the named user groups with access rights.
				 * 
				 * @param userGroupsIterator the Iterator that iterates the names of the named user groups with access rights.
				 */
				public void setUserGroupIterator(Iterator<? extends Name> userGroupsIterator) {
					// Stored until fillRowData; the null check happens there, so the iterator can
					// be set before or after the permission flag.
					this.userGroupsIterator = userGroupsIterator;
				}
				
				/**
				 * {@inheritDoc}
				 * 
				 */
				@Override
				public void fillRowData() throws ResourceException {
					// The missing iterator is reported by the userGroup field itself rather than
					// by a text label.
					if (userGroupsIterator == null)
						throw passThrough(ContractViolationException.mandatoryDataMissing(userGroup));
					
					// The index is local, so every call to fillRowData numbers the names from 0
					// again.
					boolean next = false;
					int userGroupIndexCount = 0;
					
					// Writes one table row per name. Three names give indexes 0, 1, 2 and write
					// calls true, true, false. An empty iterator still produces one write(false)
					// with no name or index set.
					do {
						next = false;
						
						if (userGroupsIterator.hasNext()) {
							Name userGroup = userGroupsIterator.next();
							// The static field is qualified because the local variable userGroup
							// hides it inside this block.
							tableWriter.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByClientAndExcel.userGroup, userGroup);
							// The index is read before incrementing, so the first name gets 0.
							tableWriter.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByClientAndExcel.userGroupIndex,
									Int32.valueOf(userGroupIndexCount++));
							// Looking ahead after next() decides whether this row is followed by
							// another one.
							if (userGroupsIterator.hasNext()) {
								next = true;
							}
						}
						// The flag tells the table writer whether another row of this table
						// follows; false ends the table.
						tableWriter.write(next);
					} while (next);
				}
				
				/**
				 * Adds the needed columns for the Permissions to the specified List.
				 * 
				 * @param columns The List to collect the columns.
				 */
				private static void addFields(List<Field> columns) {
					// Permission first, then the index, then the name; Read.addFields places this
					// group first among the access channels.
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
					// Returned rather than thrown so the call site can use throw passThrough(...)
					// as a statement.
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
					// The flag goes to the writer; the names go to the table writer taken on the
					// next line.
					this.writer = writer;
					// Each channel takes its own table writer so its name rows do not mix with
					// another channel's rows.
					this.tableWriter = writer.getTableWriter();
				}
				
				/**
				 * Sets the flag, that determines, which user groups are allowed to access the database via XMLA or HTTP.
				 * 
				 * @param permission the flag to set
				 */
				public void setPermission(Bool permission) {
					// Writes the XMLA and HTTP flag as given.
					writer.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByXMLAandHTTP.permission, permission);
				}
				
				/**
				 * Sets the flag, that determines, which user groups are allowed to access the database via XMLA or HTTP.
				 * 
				 * @param permission the flag to set
				 */
				public void setPermission(boolean permission) {
					// Wraps the primitive with Bool.valueOf before writing it to the same column
					// as the overload above.
					writer.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByXMLAandHTTP.permission, Bool.valueOf(permission));
				}
				
				/**
				 * Sets the Iterator that iterates the names of the named user groups with access rights.
				 * 
				 * @param userGroupsIterator the Iterator that iterates the names of the named user groups with access rights.
				 */
				public void setUserGroupIterator(Iterator<? extends Name> userGroupsIterator) {
					// Stored for fillRowData, which throws mandatoryDataMissing if it is still
					// null.
					this.userGroupsIterator = userGroupsIterator;
				}
				
				/**
				 * {@inheritDoc}
				 * 
				 */
				@Override
				public void fillRowData() throws ResourceException {
					// Reported by the field, so the message identifies the XMLA and HTTP user
					// group column.
					if (userGroupsIterator == null)
						throw passThrough(ContractViolationException.mandatoryDataMissing(userGroup));
					
					boolean next = false;
					// Local counter, restarted at 0 on each call.
					int userGroupIndexCount = 0;
					
					// One row per name, and one empty row with flag false when the iterator yields
					// nothing.
					do {
						next = false;
						
						if (userGroupsIterator.hasNext()) {
							Name userGroup = userGroupsIterator.next();
							// Qualified because the local variable userGroup hides the static
							// field of the same name.
							tableWriter.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByXMLAandHTTP.userGroup, userGroup);
							tableWriter.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByXMLAandHTTP.userGroupIndex,
									Int32.valueOf(userGroupIndexCount++));
							// The look-ahead after next() sets the flag for this row.
							if (userGroupsIterator.hasNext()) {
								next = true;
							}
						}
						// Writes the row with true while names remain, false for the last one.
						tableWriter.write(next);
					} while (next);
				}
				
				/**
				 * Adds the needed columns for the Permissions to the specified List.
				 * 
				 * @param columns The List to collect the columns.
				 */
				private static void addFields(List<Field> columns) {
					// Adds permission, index and name columns in the same order as the other two
					// channels.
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
					// Lets the caller write throw passThrough(...) so the compiler treats the call
					// site as ending control flow.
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
					// The writer holds the RQL flag, a single value per user group.
					this.writer = writer;
					// The table writer holds the list of user group names allowed through this
					// channel.
					this.tableWriter = writer.getTableWriter();
				}
				
				/**
				 * Sets the flag, that determines, which user groups are allowed to access the database via RQL.
				 * 
				 * @param permission the flag to set
				 */
				public void setPermission(Bool permission) {
					// Writes the flag unchanged.
					writer.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByRQL.permission, permission);
				}
				
				/**
				 * Sets the flag, that determines, which user groups are allowed to access the database via RQL.
				 * 
				 * @param permission the flag to set
				 */
				public void setPermission(boolean permission) {
					// Converts the primitive with Bool.valueOf and writes it to the same column.
					writer.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByRQL.permission, Bool.valueOf(permission));
				}
				
				/**
				 * Sets the Iterator that iterates the names of the named user groups with access rights.
				 * 
				 * @param userGroupsIterator the Iterator that iterates the names of the named user groups with access rights.
				 */
				public void setUserGroupIterator(Iterator<? extends Name> userGroupsIterator) {
					// Held until fillRowData; not validated here.
					this.userGroupsIterator = userGroupsIterator;
				}
				
				/**
				 * {@inheritDoc}
				 * 
				 */
				@Override
				public void fillRowData() throws ResourceException {
					// The missing iterator is reported by the field, before any row is started.
					if (userGroupsIterator == null)
						throw passThrough(ContractViolationException.mandatoryDataMissing(userGroup));
					
					boolean next = false;
					// Numbering starts at 0 on each call because the counter is local.
					int userGroupIndexCount = 0;
					
					// Loops until the iterator reports no further element; with two names the
					// write flags are true then false.
					do {
						next = false;
						
						if (userGroupsIterator.hasNext()) {
							Name userGroup = userGroupsIterator.next();
							// Qualified because the local userGroup hides the static field.
							tableWriter.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByRQL.userGroup, userGroup);
							tableWriter.setData(_UserGroupRQLWrapper.Read.AccessPermissions.AccessableByRQL.userGroupIndex,
									Int32.valueOf(userGroupIndexCount++));
							if (userGroupsIterator.hasNext()) {
								next = true;
							}
						}
						// The boolean marks whether another row of this table follows.
						tableWriter.write(next);
					} while (next);
				}
				
				/**
				 * Adds the needed columns for the Permissions to the specified List.
				 * 
				 * @param columns The List to collect the columns.
				 */
				private static void addFields(List<Field> columns) {
					// RQL columns are added last among the access channels because
					// AccessPermissions.addFields calls this third.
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
					// Returns the exception so the caller can throw it in one statement.
					return exception;
				}
			}
		}
    
    /**
     * Writes the translation permissions of a user group: one part per language plus
     * ManageTranslations, each holding a permission path and a table of user group names. This
     * container has no columns of its own and only groups the parts.
     */
    public static class TranslationPermissions implements Response {
      
      /**
       * Kept only to be passed to the parts; this container writes nothing itself.
       */
      private final ResponseWriter writer;
      
      private final TranslateEN translateEN;
      
      private final TranslateEN_US translateEN_US;
      
      private final TranslateFR translateFR;
      
      private final TranslateNL translateNL;
      
      private final TranslateRU translateRU;
      
      private final TranslateZH translateZH;
      
      private final TranslateES translateES;
      
      private final ManageTranslations manageTranslations;
      
      /**
       * Each part receives the same writer and takes its own table writer from it, so the parts
       * stay independent tables within one response.
       */
      private TranslationPermissions(ResponseWriter writer) {
        this.writer = writer;
        this.translateEN = new TranslateEN(this.writer);
        this.translateEN_US = new TranslateEN_US(this.writer);
        this.translateFR = new TranslateFR(this.writer);
        this.translateNL = new TranslateNL(this.writer);
        this.translateRU = new TranslateRU(this.writer);
        this.translateZH = new TranslateZH(this.writer);
        this.translateES = new TranslateES(this.writer);
        this.manageTranslations = new ManageTranslations(this.writer);
      }
      
      /**
       * Returns the part created in the constructor; repeated calls give the same object.
       */
      public TranslateEN getTranslateEN() {
        return this.translateEN;
      }
      
      public TranslateEN_US getTranslateEN_US() {
        return this.translateEN_US;
      }
      
      public TranslateFR getTranslateFR() {
        return this.translateFR;
      }
      
      public TranslateNL getTranslateNL() {
        return this.translateNL;
      }
      
      public TranslateRU getTranslateRU() {
        return this.translateRU;
      }
      
      public TranslateZH getTranslateZH() {
        return this.translateZH;
      }
      
      public TranslateES getTranslateES() {
        return this.translateES;
      }
      
      public ManageTranslations getManageTranslations() {
        return this.manageTranslations;
      }
      
      /**
       * Does nothing, and Read.fillRowData does not call it or the parts' fillRowData; each
       * language table is filled only by an explicit call on that part.
       */
      @Override
      public void fillRowData() throws ResourceException {
      }
      
      /**
       * Columns are added per language in the order EN, EN_US, FR, NL, RU, ZH, ES, then
       * ManageTranslations; each part adds permission, index and name.
       */
      private static void addFields(List<Field> fields) {
        TranslateEN.addFields(fields);
        TranslateEN_US.addFields(fields);
        TranslateFR.addFields(fields);
        TranslateNL.addFields(fields);
        TranslateRU.addFields(fields);
        TranslateZH.addFields(fields);
        TranslateES.addFields(fields);
        ManageTranslations.addFields(fields);
      }
      
      /**
       * Writes the English translation permission: a single permission path through its
       * PermissionContainer and a table of user group names with a running index.
       */
      public static class TranslateEN implements Response {
        
        /**
         * Index column of the English user group table; its name matches the one Update reads.
         */
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.translateEN.userGroupIndex");
        
        /**
         * Name column of the English user group table.
         */
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.translateEN.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        /**
         * The permission container gets the top-level writer, not the table writer, because the
         * permission is one value per part.
         */
        private final PermissionContainer permissionContainer;
        
        /**
         * Must be set before fillRowData, which throws mandatoryDataMissing otherwise.
         */
        private Iterator<? extends Name> userGroupIterator;
        
        /**
         * The table writer is taken from the writer stored just before, so both refer to the same
         * response.
         */
        private TranslateEN(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        /**
         * Final, so subclasses cannot change how the permission reaches the container.
         */
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          // The null check sits in a try whose catch only passes the exception through
          // rethrowException, so the caller receives it unchanged.
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          // The condition userGroupIndex >= 0 ends the loop should the counter wrap past
          // Integer.MAX_VALUE; the normal exit is the break on the last row.
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            boolean more = false;
            // A name is consumed only if one remains; an empty iterator leads straight to a single
            // write(false).
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              // The loop counter doubles as the row index, so names X and Y get 0 and 1.
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            // With names X and Y: pass 0 writes X with write(true), pass 1 writes Y with
            // write(false) and breaks.
            this.tableWriter.write(more);
            if (!more)
              break;
          } 
        }
        
        /**
         * The permission column comes before the index and name columns of the table.
         */
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        /**
         * Returns the exception unchanged so it can be thrown at the call site.
         */
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        /**
         * Writes the single permission path of the English part into the top-level writer.
         */
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.translateEN.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * A null permission is written as URIPath.NIL; otherwise the permission's path is
           * written.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          /**
           * Empty because setPermission already wrote the value.
           */
          @Override
          public void fillRowData() {}
          
          /**
           * One column: the permission path.
           */
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
      
      /**
       * Writes the US English translation permission, laid out exactly like the English part but
       * with its own column names.
       */
      public static class TranslateEN_US implements Response {
        
        /**
         * Index column for the US English user group table.
         */
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.translateEN_US.userGroupIndex");
        
        /**
         * Name column for the US English user group table.
         */
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.translateEN_US.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        /**
         * Holds the single permission path of this part through the top-level writer.
         */
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        /**
         * Takes a table writer for the user group rows and hands the plain writer to the
         * permission container.
         */
        private TranslateEN_US(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        /**
         * Delegates to the container, which writes NIL for a null permission.
         */
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        /**
         * Stored until fillRowData, which refuses a null iterator.
         */
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          // The try and catch only pass the contract exception through unchanged.
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          // Each pass writes one name row; the loop ends through the break after the row written
          // with false.
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            boolean more = false;
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            // The row is written with true while another name follows, false on the last one or
            // when there were none.
            this.tableWriter.write(more);
            if (!more)
              break;
          } 
        }
        
        /**
         * Permission first, then index and name, matching the other language parts.
         */
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        /**
         * Single-value permission for US English, written to the top-level writer.
         */
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.translateEN_US.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * null becomes URIPath.NIL so the column is filled in every case.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          @Override
          public void fillRowData() {}
          
          /**
           * Adds only the permission path column.
           */
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
      
      /**
       * Writes the French translation permission: one permission path plus a table of user group
       * names.
       */
      public static class TranslateFR implements Response {
        
        /**
         * Index column of the French table.
         */
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.translateFR.userGroupIndex");
        
        /**
         * Name column of the French table.
         */
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.translateFR.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        /**
         * Table writer and permission container are built from the same writer, so both parts of
         * the French data land in one response.
         */
        private TranslateFR(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        /**
         * Passes the permission to the container; null is allowed and written as NIL.
         */
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        /**
         * The iterator is only stored here.
         */
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          // A missing iterator ends fillRowData before any French row is written.
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          // Rows are numbered by the loop counter starting at 0 on every call.
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            boolean more = false;
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            // true keeps the table open for another row; false closes it.
            this.tableWriter.write(more);
            if (!more)
              break;
          } 
        }
        
        /**
         * Column order: permission, index, name.
         */
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        /**
         * Writes the French permission path into the top-level writer.
         */
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.translateFR.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * A null permission gives URIPath.NIL.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          @Override
          public void fillRowData() {}
          
          /**
           * One column for the French permission path.
           */
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
      
      /**
       * Writes the Dutch translation permission with a permission path and a user group table.
       */
      public static class TranslateNL implements Response {
        
        /**
         * Index column of the Dutch table.
         */
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.translateNL.userGroupIndex");
        
        /**
         * Name column of the Dutch table.
         */
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.translateNL.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        /**
         * Same construction as the other languages: table writer for names, container on the plain
         * writer.
         */
        private TranslateNL(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        /**
         * Final delegate to the permission container.
         */
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        /**
         * Saved for fillRowData.
         */
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          // Null iterator is reported with the Dutch user group field.
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          // One pass per name, index taken from the loop counter; two names give indexes 0 and 1.
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            boolean more = false;
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            // Flag true while names remain; the break below follows the false write.
            this.tableWriter.write(more);
            if (!more)
              break;
          } 
        }
        
        /**
         * Permission column, then index and name columns.
         */
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        /**
         * Single permission path for Dutch.
         */
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.translateNL.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * Writes NIL for null, the permission's path otherwise.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          @Override
          public void fillRowData() {}
          
          /**
           * Adds the Dutch permission column.
           */
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
      
      /**
       * Writes the Russian translation permission with a permission path and a user group table.
       */
      public static class TranslateRU implements Response {
        
        /**
         * Index column of the Russian table.
         */
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.translateRU.userGroupIndex");
        
        /**
         * Name column of the Russian table.
         */
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.translateRU.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        /**
         * Builds the Russian part's table writer and permission container from the shared writer.
         */
        private TranslateRU(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        /**
         * Delegates to the container.
         */
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        /**
         * Stored for fillRowData.
         */
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          // A null iterator is reported before the loop starts.
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          // Counter starts at 0 each call, so every fill numbers its rows from 0.
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            boolean more = false;
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            // The write flag follows the look-ahead; an empty iterator yields one false row.
            this.tableWriter.write(more);
            if (!more)
              break;
          } 
        }
        
        /**
         * Column order matches the other language parts.
         */
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        /**
         * Single permission path for Russian.
         */
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.translateRU.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * null maps to URIPath.NIL.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          @Override
          public void fillRowData() {}
          
          /**
           * Adds the Russian permission column.
           */
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
      
      /**
       * Writes the Chinese translation permission with a permission path and a user group table.
       */
      public static class TranslateZH implements Response {
        
        /**
         * Index column of the Chinese table.
         */
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.translateZH.userGroupIndex");
        
        /**
         * Name column of the Chinese table.
         */
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.translateZH.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        /**
         * Builds the table writer and container from the same writer.
         */
        private TranslateZH(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        /**
         * Final delegate to the container.
         */
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        /**
         * Stored only; checked in fillRowData.
         */
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          // The catch block passes the contract exception through rethrowException without
          // changing it.
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          // One row per name; the break after a false write is the normal exit.
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            boolean more = false;
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            // Writes each row with the look-ahead flag.
            this.tableWriter.write(more);
            if (!more)
              break;
          } 
        }
        
        /**
         * Permission, index, then name.
         */
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        /**
         * Single permission path for Chinese.
         */
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.translateZH.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * NIL stands in the column when no permission is given.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          @Override
          public void fillRowData() {}
          
          /**
           * Adds the Chinese permission column.
           */
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
      
      /**
       * Writes the Spanish translation permission with a permission path and a user group table.
       */
      public static class TranslateES implements Response {
        
        /**
         * Index column of the Spanish table.
         */
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.translateES.userGroupIndex");
        
        /**
         * Name column of the Spanish table.
         */
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.translateES.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        /**
         * Same construction as the other parts: the names go to a table writer, the permission to
         * the plain writer.
         */
        private TranslateES(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        /**
         * Delegates to the container.
         */
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        /**
         * Stored for fillRowData.
         */
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          // A null iterator ends the call with mandatoryDataMissing naming the Spanish user group
          // field.
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          // With three names the rows get indexes 0, 1, 2 and write flags true, true, false.
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            boolean more = false;
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            // The flag reports whether another Spanish name row follows.
            this.tableWriter.write(more);
            if (!more)
              break;
          } 
        }
        
        /**
         * Column order: permission, index, name.
         */
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        /**
         * Single permission path for Spanish.
         */
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.translateES.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * Null becomes URIPath.NIL.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          @Override
          public void fillRowData() {}
          
          /**
           * Adds the Spanish permission column.
           */
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
      
      /**
       * Writes the permission to manage translations, with the same layout as the language parts:
       * a permission path and a table of user group names.
       */
      public static class ManageTranslations implements Response {
        
        /**
         * Index column of the manage translations table.
         */
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.manageTranslations.userGroupIndex");
        
        /**
         * Name column of the manage translations table.
         */
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.manageTranslations.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        /**
         * The table writer and the container come from the same writer passed in by
         * TranslationPermissions.
         */
        private ManageTranslations(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        /**
         * Final delegate to the container.
         */
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        /**
         * Stored until fillRowData.
         */
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          // Missing iterator is reported before any row is written.
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          // Rows are numbered by the loop counter from 0 on each call.
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            boolean more = false;
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            // The last row, or the only row of an empty table, is written with false.
            this.tableWriter.write(more);
            if (!more)
              break;
          } 
        }
        
        /**
         * Column order matches the language parts, and ManageTranslations is added last by
         * TranslationPermissions.addFields.
         */
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        /**
         * Single permission path for managing translations.
         */
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.manageTranslations.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * Writes NIL when the permission is null.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          @Override
          public void fillRowData() {}
          
          /**
           * Adds the manage translations permission column.
           */
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
    }

        // Writers for the other permissions of a user group: import address, text editing, flags,
        // categories, charge categories, e-mail sender, licence modules and the HR employee form.
        public static class OtherPermissions implements Response {

            /**
             * Writes the import address permission: a permission path through its nested container
             * and a table of user group names.
             */
            public static class ImportAddress implements Response {

                /**
                 * Writes the single permission path for import address into the top-level writer.
                 */
                public static class PermissionContainer implements Response {

                    /**
                     * Permission column; its name matches the field Update reads for this part.
                     */
                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.importAddress.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * A null permission is written as URIPath.NIL, otherwise the permission's
                     * path.
                     */
                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    /**
                     * Empty because setPermission already wrote the value.
                     */
                    @Override
                    public void fillRowData() {
                    }

                    /**
                     * Adds only the permission path column.
                     */
                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                /**
                 * Index and name columns of the import address user group table.
                 */
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.importAddress.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.importAddress.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                /**
                 * Separate table writer for the name rows, taken in the constructor.
                 */
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                /**
                 * Starts as null, which is exactly what fillRowData checks before writing.
                 */
                private Iterator<? extends Name> userGroupIterator = null;

                private ImportAddress(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    // The container uses the plain writer, so the permission is a single value
                    // rather than a table row.
                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                /**
                 * Final delegate, so the container's null handling applies.
                 */
                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                /**
                 * Stored only; not validated until fillRowData.
                 */
                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // A null iterator is reported by the user group field and thrown through
                    // passThrough.
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    // Local index, so each call numbers the names from 0.
                    int index = 0;
                    boolean more;
                    // One row per name; an empty iterator gives one row written with false and no
                    // values set.
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            // The cast widens the Name to Data; the object passed is the same one
                            // the iterator returned.
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        // true while another name follows, false on the last row.
                        tableWriter.write(more);
                    } while (more);
                }

                /**
                 * Permission column first, then index and name.
                 */
                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                /**
                 * Returned so the call site can write throw passThrough(...).
                 */
                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Writes the edit text part permission: a permission path and a table of user group
             * names.
             */
            public static class EditTextPart implements Response {

                /**
                 * Container for the single edit text part permission path.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.editTextPart.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Null becomes URIPath.NIL.
                     */
                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                    }

                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                /**
                 * Index and name columns of the edit text part table.
                 */
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.editTextPart.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.editTextPart.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator = null;

                /**
                 * Takes a table writer for the names and builds the container on the plain writer.
                 */
                private EditTextPart(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                /**
                 * Delegates to the container.
                 */
                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // Throws before writing if the iterator was never set.
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    // Row numbering restarts at 0 on every call.
                    int index = 0;
                    boolean more;
                    // With names X, Y: X gets 0 and write(true), Y gets 1 and write(false), then
                    // the loop ends.
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        // The flag comes from the look-ahead after next().
                        tableWriter.write(more);
                    } while (more);
                }

                /**
                 * Permission, index, name.
                 */
                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Writes the configure flags permission: a permission path and a table of user group
             * names.
             */
            public static class ConfigureFlags implements Response {

                /**
                 * Container for the single configure flags permission path.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureFlags.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * NIL is written for a null permission.
                     */
                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                    }

                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                /**
                 * Index and name columns of the configure flags table.
                 */
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureFlags.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureFlags.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator = null;

                /**
                 * Same construction as the other parts of OtherPermissions.
                 */
                private ConfigureFlags(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                /**
                 * Delegates to the container.
                 */
                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // A missing iterator ends the call before the table is started.
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    // Local counter starting at 0.
                    int index = 0;
                    boolean more;
                    // Writes one row per name and one false row when there are none.
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        // Flag marks whether another row follows.
                        tableWriter.write(more);
                    } while (more);
                }

                /**
                 * Column order: permission, index, name.
                 */
                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Writes the configure categories permission: a permission path and a table of user
             * group names.
             */
            public static class ConfigureCategories implements Response {

                /**
                 * Container for the single configure categories permission path.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureCategories.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Null permission written as URIPath.NIL.
                     */
                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                    }

                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                /**
                 * Index and name columns of the configure categories table.
                 */
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureCategories.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureCategories.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator = null;

                /**
                 * Builds the table writer and container from the writer given by OtherPermissions.
                 */
                private ConfigureCategories(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                /**
                 * Delegates to the container.
                 */
                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // Null iterator is reported with this part's user group field.
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    // Index restarts per call.
                    int index = 0;
                    boolean more;
                    // Same loop as the other parts: consume, set name and index, look ahead,
                    // write.
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        // Writes the row with the look-ahead flag.
                        tableWriter.write(more);
                    } while (more);
                }

                /**
                 * Permission, index, name.
                 */
                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Writes the configure charge categories permission: a permission path and a table of
             * user group names.
             */
            public static class ConfigureChargeCategories implements Response {

                /**
                 * Container for the single charge categories permission path.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureChargeCategories.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * NIL stands for a missing permission.
                     */
                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                    }

                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                /**
                 * Index and name columns of the charge categories table.
                 */
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureChargeCategories.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureChargeCategories.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator = null;

                /**
                 * Same construction as the sibling parts.
                 */
                private ConfigureChargeCategories(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                /**
                 * Delegates to the container.
                 */
                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // Throws mandatoryDataMissing if no iterator was set.
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    // Counter starts at 0 for each fill.
                    int index = 0;
                    boolean more;
                    // One row per name; three names give indexes 0, 1, 2.
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        // Last row is written with false.
                        tableWriter.write(more);
                    } while (more);
                }

                /**
                 * Permission, index, name.
                 */
                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Writes the configure e-mail sender permission: a permission path and a table of user
             * group names.
             */
            public static class ConfigureEMailSender implements Response {

                /**
                 * Container for the single e-mail sender permission path.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureEMailSender.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Null becomes URIPath.NIL.
                     */
                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                    }

                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                /**
                 * Index and name columns of the e-mail sender table.
                 */
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureEMailSender.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureEMailSender.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator = null;

                /**
                 * Builds the table writer and the container from the same writer.
                 */
                private ConfigureEMailSender(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                /**
                 * Delegates to the container.
                 */
                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // A null iterator is rejected before any row is written.
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    // Local counter from 0.
                    int index = 0;
                    boolean more;
                    // Loop writes one row per name and ends after the row written with false.
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        // Look-ahead flag written with each row.
                        tableWriter.write(more);
                    } while (more);
                }

                /**
                 * Permission, index, name.
                 */
                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Writes the licence modules permission: a permission path and a table of user group
             * names.
             */
            public static class LicenceModuls implements Response {

                /**
                 * Container for the single licence modules permission path.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.licenceModuls.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Writes NIL for a null permission.
                     */
                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                    }

                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                /**
                 * Index and name columns of the licence modules table.
                 */
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.licenceModuls.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.licenceModuls.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator = null;

                /**
                 * Same construction as the sibling parts.
                 */
                private LicenceModuls(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                /**
                 * Delegates to the container.
                 */
                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // Rejects a missing iterator via mandatoryDataMissing.
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    // Counter restarts at 0 on every call.
                    int index = 0;
                    boolean more;
                    // Empty iterator still causes one write(false).
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        // Each row carries the look-ahead flag.
                        tableWriter.write(more);
                    } while (more);
                }

                /**
                 * Permission, index, name.
                 */
                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Writes the HR employee form permission: a permission path and a table of user group
             * names.
             */
            public static class EmployeeFormHR implements Response {

                /**
                 * Container for the single employee form permission path.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.employeeFormHR.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Null becomes URIPath.NIL.
                     */
                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                    }

                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                /**
                 * Index and name columns of the employee form table.
                 */
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.employeeFormHR.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.employeeFormHR.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator = null;

                /**
                 * Builds the table writer and container from the writer passed in.
                 */
                private EmployeeFormHR(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                /**
                 * Delegates to the container.
                 */
                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // A missing iterator stops the call with mandatoryDataMissing.
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    // Index restarts per call.
                    int index = 0;
                    boolean more;
                    // One row per name, ending with a false write.
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        // Flag from the look-ahead.
                        tableWriter.write(more);
                    } while (more);
                }

                /**
                 * Permission, index, name; this part is collected last by OtherPermissions.
                 */
                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Kept only to pass to the parts; OtherPermissions writes no column itself.
             */
            private final ResponseWriter responseWriter;

            private final ImportAddress importAddress;
            private final EditTextPart editTextPart;
            private final ConfigureFlags configureFlags;
            private final ConfigureCategories configureCategories;
            private final ConfigureChargeCategories configureChargeCategories;
            private final ConfigureEMailSender configureEMailSender;
            private final LicenceModuls licenceModuls;
            private final EmployeeFormHR employeeFormHR;

            /**
             * Creates the eight parts, each sharing this writer; each takes its own table writer
             * in its constructor.
             */
            private OtherPermissions(final ResponseWriter responseWriter) {
                this.responseWriter = responseWriter;

                importAddress = new ImportAddress(this.responseWriter);
                editTextPart = new EditTextPart(this.responseWriter);
                configureFlags = new ConfigureFlags(this.responseWriter);
                configureCategories = new ConfigureCategories(this.responseWriter);
                configureChargeCategories = new ConfigureChargeCategories(this.responseWriter);
                configureEMailSender = new ConfigureEMailSender(this.responseWriter);
                licenceModuls = new LicenceModuls(this.responseWriter);
                employeeFormHR = new EmployeeFormHR(this.responseWriter);
            }

            /**
             * Returns the part made in the constructor, the same instance on every call.
             */
            public ImportAddress getImportAddress() {
                return importAddress;
            }

            public EditTextPart getEditTextPart() {
                return editTextPart;
            }

            public ConfigureFlags getConfigureFlags() {
                return configureFlags;
            }

            public ConfigureCategories getConfigureCategories() {
                return configureCategories;
            }

            public ConfigureChargeCategories getConfigureChargeCategories() {
                return configureChargeCategories;
            }

            public ConfigureEMailSender getConfigureEMailSender() {
                return configureEMailSender;
            }

            public LicenceModuls getLicenceModuls() {
                return licenceModuls;
            }

            public EmployeeFormHR getEmployeeFormHR() {
                return employeeFormHR;
            }

            /**
             * Does nothing; each part fills its user group table only when its own fillRowData is
             * called, which Read.fillRowData does not do.
             */
            @Override
            public void fillRowData() throws ResourceException {
            }

            /**
             * Parts are collected in the order import address, edit text part, flags, categories,
             * charge categories, e-mail sender, licence modules, HR employee form.
             */
            private static void collectFields(final List<Field> target) {
                ImportAddress.collectFields(target);
                EditTextPart.collectFields(target);
                ConfigureFlags.collectFields(target);
                ConfigureCategories.collectFields(target);
                ConfigureChargeCategories.collectFields(target);
                ConfigureEMailSender.collectFields(target);
                LicenceModuls.collectFields(target);
                EmployeeFormHR.collectFields(target);
            }
        }

		/**
		 * Writes one account hierarchy permission entry: an index taken from rowCount, the
		 * hierarchy's path, the permission path and a nested table of user group names.
		 * Read.fillRowData calls fillRowData on each element of its iterator and resets rowCount
		 * after the last one; write() fills and then writes a row itself.
		 */
		public static class AccountHierarchyPermissions implements Response {

			/**
			 * Entry index column; each filled entry receives the next rowCount value.
			 */
			private static final IndexField indexField = new IndexField("accountHierarchyPermissions.Index");
			/**
			 * Index and name columns of the nested user group table.
			 */
			private static final IndexField userGroupIndexField = new IndexField("accountHierarchyPermissions.userGroupIndex");
			private static final DataField<Name> userGroupField = DataField.valueOf("accountHierarchyPermissions.userGroup", Name.TYPE, true);

			/**
			 * Both writers come from separate getTableWriter calls on the same writer: values go
			 * to tableWriter, while the per-name write calls go to flagWriter.
			 */
			private final ResponseWriter tableWriter;
			/**
			 * Counts entries filled by this object; Read sets it back to 0 after the last element
			 * of its iterator.
			 */
			private int rowCount = 0;
			private final ResponseWriter flagWriter;

			private final AccountHierarchyContainer accountHierarchyContainer;
			private final PermissionContainer permissionContainer;

			private Iterator<Name> userGroupIterator;

			private AccountHierarchyPermissions(ResponseWriter writer) {
				tableWriter = writer.getTableWriter();
				flagWriter = writer.getTableWriter();

				// Both containers receive tableWriter, not the top-level writer, so the hierarchy
				// and permission paths land in the repeating row of this section.
				accountHierarchyContainer = new AccountHierarchyContainer(tableWriter);
				permissionContainer = new PermissionContainer(tableWriter);
			}

			/**
			 * Final delegate; a null hierarchy is written as NIL by the container.
			 */
			public final void setAccountHierarchy(FinancialPositionModelRQLCapable accountHierarchy) {
				accountHierarchyContainer.setFinancialPositionModelRQLCapable(accountHierarchy);
			}

			public final void setPermission(Permission permission) {
				permissionContainer.setPermission(permission);
			}

			/**
			 * Takes Iterator<Name> exactly, unlike the wildcard iterators of the customizing
			 * parts.
			 */
			public void setUserGroupIterator(Iterator<Name> userGroup) {
				userGroupIterator = userGroup;
			}

			public void fillRowData() throws ResourceException {
				try {
					// The entry index is set and rowCount advanced before the iterator check;
					// first call gives index 0, the second 1.
					tableWriter.setData(indexField, Int32.valueOf(rowCount++));

					// The null check sits inside the try, so the contract exception leaves through
					// the catch and wrapException unchanged.
					if (userGroupIterator == null) {
						throw ContractViolationException.mandatoryDataMissing(userGroupField);
					}
					// The user group index restarts at 0 for each entry, while rowCount keeps
					// counting across entries.
					int userGroupIndex = 0;
					boolean hasNextUserGroup;
					// One pass per user group name; an empty iterator gives one
					// flagWriter.write(false) with no name set.
					do {
						hasNextUserGroup = false;
						if (userGroupIterator.hasNext()) {
							Name value = userGroupIterator.next();
							// Index is set before the name here; the column order comes from
							// collectFields, not from the order of these calls.
							tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
							tableWriter.setData(userGroupField, value);
							if (userGroupIterator.hasNext()) {
								hasNextUserGroup = true;
							}
						}
						// The flag goes to flagWriter and tells whether another user group row
						// follows within this entry.
						flagWriter.write(hasNextUserGroup);
					} while (hasNextUserGroup);
				} catch (ResourceException e) {
					// Returns the exception unchanged; the catch exists only to route every
					// ResourceException through one exit.
					throw wrapException(e);
				}
			}

			/**
			 * Fills this entry and then writes a tableWriter row with true, the flag value the
			 * loops in this class use when another row follows.
			 */
			public void write() throws ResourceException {
				fillRowData();
				tableWriter.write(true);
			}

			/**
			 * Column order: entry index, hierarchy path, permission path, user group index, user
			 * group name.
			 */
			private static void collectFields(List<Field> collector) {
				collector.add(indexField);
				AccountHierarchyContainer.collectFields(collector);
				PermissionContainer.collectFields(collector);
				collector.add(userGroupIndexField);
				collector.add(userGroupField);
			}

			private static ResourceException wrapException(ResourceException e) {
				return e;
			}

			/**
			 * Writes the account hierarchy path into the table writer it was given.
			 */
			public static class AccountHierarchyContainer implements Response {

				private static final DataField<URIPath> accountHierarchyField = DataField.valueOf("accountHierarchyPermissions.accountHierarchy", URIPath.TYPE, true);

				private final ResponseWriter writer;

				private AccountHierarchyContainer(ResponseWriter writer) {
					this.writer = writer;
				}

				/**
				 * A null hierarchy becomes URIPath.NIL; otherwise its path is written.
				 */
				public void setFinancialPositionModelRQLCapable(@Nullable FinancialPositionModelRQLCapable accountHierarchy) {
					writer.setData(accountHierarchyField, accountHierarchy==null?URIPath.NIL:accountHierarchy.getPath());
				}

				/**
				 * Empty because the setter already wrote the value.
				 */
				public void fillRowData() {
				}

				private static void collectFields(List<Field> collector) {
					collector.add(accountHierarchyField);
				}
			}

			/**
			 * Writes the permission path of one account hierarchy entry.
			 */
			public static class PermissionContainer implements Response {

				private static final DataField<URIPath> permissionField = DataField.valueOf("accountHierarchyPermissions.permission", URIPath.TYPE, true);

				private final ResponseWriter writer;

				private PermissionContainer(ResponseWriter writer) {
					this.writer = writer;
				}

				public void setPermission(@Nullable Permission permission) {
					// NIL is written when no permission is given.
					writer.setData(permissionField, permission==null?URIPath.NIL:permission.getPath());
				}

				public void fillRowData() {
				}

				private static void collectFields(List<Field> collector) {
					collector.add(permissionField);
				}
			}
		}

		/**
		 * Writes one accounting area permission entry with the same structure as the account
		 * hierarchy entry: index, element path, permission path and a user group table.
		 */
		public static class AccountingAreaPermissions implements Response {

			/**
			 * Entry index column for accounting area entries.
			 */
			private static final IndexField indexField = new IndexField("accountingAreaPermissions.Index");
			/**
			 * Index and name columns of the nested user group table.
			 */
			private static final IndexField userGroupIndexField = new IndexField("accountingAreaPermissions.userGroupIndex");
			private static final DataField<Name> userGroupField = DataField.valueOf("accountingAreaPermissions.userGroup", Name.TYPE, true);

			/**
			 * tableWriter carries the values; flagWriter, a second table writer from the same
			 * writer, carries the per-name write calls.
			 */
			private final ResponseWriter tableWriter;
			/**
			 * Counts entries; Read resets it to 0 after filling the last element of its iterator.
			 */
			private int rowCount = 0;
			private final ResponseWriter flagWriter;

			private final AccountingAreaWorkspaceElementContainer accountingAreaWorkspaceElementContainer;
			private final PermissionContainer permissionContainer;

			private Iterator<Name> userGroupIterator;

			private AccountingAreaPermissions(ResponseWriter writer) {
				tableWriter = writer.getTableWriter();
				flagWriter = writer.getTableWriter();

				// Containers get tableWriter so their paths belong to the entry's row.
				accountingAreaWorkspaceElementContainer = new AccountingAreaWorkspaceElementContainer(tableWriter);
				permissionContainer = new PermissionContainer(tableWriter);
			}

			/**
			 * Final delegate to the element container.
			 */
			public final void setAccountingAreaWorkspaceElement(RQLAccountingAreaElement accountingAreaWorkspaceElement) {
				accountingAreaWorkspaceElementContainer.setRQLAccountingAreaElement(accountingAreaWorkspaceElement);
			}

			public final void setPermission(Permission permission) {
				permissionContainer.setPermission(permission);
			}

			/**
			 * Exact Iterator<Name>, stored until fillRowData.
			 */
			public void setUserGroupIterator(Iterator<Name> userGroup) {
				userGroupIterator = userGroup;
			}

			public void fillRowData() throws ResourceException {
				try {
					// Entry index is assigned and rowCount incremented before the null check.
					tableWriter.setData(indexField, Int32.valueOf(rowCount++));

					// Throws inside the try; the catch passes it on through wrapException.
					if (userGroupIterator == null) {
						throw ContractViolationException.mandatoryDataMissing(userGroupField);
					}
					// Per-entry counter, restarted at 0.
					int userGroupIndex = 0;
					boolean hasNextUserGroup;
					// One pass per name, ending with a false write; an empty iterator gives only
					// that false write.
					do {
						hasNextUserGroup = false;
						if (userGroupIterator.hasNext()) {
							Name value = userGroupIterator.next();
							tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
							tableWriter.setData(userGroupField, value);
							if (userGroupIterator.hasNext()) {
								hasNextUserGroup = true;
							}
						}
						// Flag marks whether another name row follows within this entry.
						flagWriter.write(hasNextUserGroup);
					} while (hasNextUserGroup);
				} catch (ResourceException e) {
					throw wrapException(e);
				}
			}

			/**
			 * Fills the entry, then writes a row with true.
			 */
			public void write() throws ResourceException {
				fillRowData();
				tableWriter.write(true);
			}

			/**
			 * Column order: index, accounting area element path, permission path, user group
			 * index, name.
			 */
			private static void collectFields(List<Field> collector) {
				collector.add(indexField);
				AccountingAreaWorkspaceElementContainer.collectFields(collector);
				PermissionContainer.collectFields(collector);
				collector.add(userGroupIndexField);
				collector.add(userGroupField);
			}

			private static ResourceException wrapException(ResourceException e) {
				return e;
			}

			/**
			 * Writes the accounting area element path into the entry row.
			 */
			public static class AccountingAreaWorkspaceElementContainer implements Response {

				private static final DataField<URIPath> accountingAreaWorkspaceElementField = DataField.valueOf("accountingAreaPermissions.accountingAreaWorkspaceElement", URIPath.TYPE, true);

				private final ResponseWriter writer;

				private AccountingAreaWorkspaceElementContainer(ResponseWriter writer) {
					this.writer = writer;
				}

				public void setRQLAccountingAreaElement(@Nullable RQLAccountingAreaElement accountingAreaWorkspaceElement) {
					// Null becomes URIPath.NIL.
					writer.setData(accountingAreaWorkspaceElementField, accountingAreaWorkspaceElement==null?URIPath.NIL:accountingAreaWorkspaceElement.getPath());
				}

				public void fillRowData() {
				}

				private static void collectFields(List<Field> collector) {
					collector.add(accountingAreaWorkspaceElementField);
				}
			}

			/**
			 * Writes the permission path of one accounting area entry.
			 */
			public static class PermissionContainer implements Response {

				private static final DataField<URIPath> permissionField = DataField.valueOf("accountingAreaPermissions.permission", URIPath.TYPE, true);

				private final ResponseWriter writer;

				private PermissionContainer(ResponseWriter writer) {
					this.writer = writer;
				}

				public void setPermission(@Nullable Permission permission) {
					// Null permission is written as NIL.
					writer.setData(permissionField, permission==null?URIPath.NIL:permission.getPath());
				}

				public void fillRowData() {
				}

				private static void collectFields(List<Field> collector) {
					collector.add(permissionField);
				}
			}
		}

		/**
		 * Groups ten customizing permission parts, each with a permission path and a user group
		 * table. The container itself writes nothing; each part writes through its own setters and
		 * fillRowData.
		 */
		public static class CustomizingPermissions implements Response {

			private final ResponseWriter writer;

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
			 * Every part receives the same writer and takes its own table writer from it.
			 */
			private CustomizingPermissions(ResponseWriter writer) {
				this.writer = writer;
				showDatabaseState = new ShowDatabaseState(this.writer);
				showAccountWithoutPostings = new ShowAccountWithoutPostings(this.writer);
				setAutomaticCalculation = new SetAutomaticCalculation(this.writer);
				showBusinessEvents = new ShowBusinessEvents(this.writer);
				showAndEditComments = new ShowAndEditComments(this.writer);
				drilldown = new Drilldown(this.writer);
				serverAdministrator = new ServerAdministrator(this.writer);
				backup = new Backup(this.writer);
				publicViewForAccountHierarchies = new PublicViewForAccountHierarchies(this.writer);
				readObjectsOfTypeProject = new ReadObjectsOfTypeProject(this.writer);
			}

			/**
			 * Returns the part made in the constructor, the same instance on every call.
			 */
			public ShowDatabaseState getShowDatabaseState() {
				return showDatabaseState;
			}

			public ShowAccountWithoutPostings getShowAccountWithoutPostings() {
				return showAccountWithoutPostings;
			}

			public SetAutomaticCalculation getSetAutomaticCalculation() {
				return setAutomaticCalculation;
			}

			public ShowBusinessEvents getShowBusinessEvents() {
				return showBusinessEvents;
			}

			public ShowAndEditComments getShowAndEditComments() {
				return showAndEditComments;
			}

			public Drilldown getDrilldown() {
				return drilldown;
			}

			public ServerAdministrator getServerAdministrator() {
				return serverAdministrator;
			}

			public Backup getBackup() {
				return backup;
			}

			public PublicViewForAccountHierarchies getPublicViewForAccountHierarchies() {
				return publicViewForAccountHierarchies;
			}

			public ReadObjectsOfTypeProject getReadObjectsOfTypeProject() {
				return readObjectsOfTypeProject;
			}

			/**
			 * Does nothing, and Read.fillRowData does not call it; each part's table is filled
			 * only by its own fillRowData.
			 */
			public void fillRowData() throws ResourceException {
			}

			/**
			 * The first four parts provide collectFields and the last six addFields; both append
			 * permission, index and name columns, in this order of parts.
			 */
			private static void collectFields(List<Field> collector) {
				ShowDatabaseState.collectFields(collector);
				ShowAccountWithoutPostings.collectFields(collector);
				SetAutomaticCalculation.collectFields(collector);
				ShowBusinessEvents.collectFields(collector);
				ShowAndEditComments.addFields(collector);
				Drilldown.addFields(collector);
				ServerAdministrator.addFields(collector);
				Backup.addFields(collector);
				PublicViewForAccountHierarchies.addFields(collector);
				ReadObjectsOfTypeProject.addFields(collector);
			}

			/**
			 * Writes the show database state permission: a permission path through its container
			 * and a table of user group names.
			 */
			public static class ShowDatabaseState implements Response {

				/**
				 * Index and name columns of the show database state table.
				 */
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showDatabaseState.userGroupIndex");
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showDatabaseState.userGroup", Name.TYPE, true);

				private final ResponseWriter writer;
				private final ResponseWriter tableWriter;
				private final PermissionContainer permissionContainer;
				/**
				 * Accepts any iterator of Name subtypes, unlike the entry sections that take
				 * Iterator<Name>.
				 */
				private Iterator<? extends Name> userGroupIterator;

				private ShowDatabaseState(ResponseWriter writer) {
					this.writer = writer;
					this.tableWriter = writer.getTableWriter();
					// The container uses the plain writer, so the permission is one value rather
					// than a table row.
					this.permissionContainer = new PermissionContainer(this.writer);
				}

				/**
				 * Final delegate to the container.
				 */
				public final void setPermission(Permission permission) {
					permissionContainer.setPermission(permission);
				}

				public void setUserGroupIterator(Iterator<? extends Name> userGroup) {
					userGroupIterator = userGroup;
				}

				public void fillRowData() throws ResourceException {
					try {
						// The null check throws inside the try, and the catch passes the exception
						// on unchanged.
						if (userGroupIterator == null) {
							throw ContractViolationException.mandatoryDataMissing(userGroupField);
						}
						// Index restarts at 0 on every call.
						int userGroupIndex = 0;
						boolean hasNextUserGroup;
						// One row per name; with two names the flags written are true then false.
						do {
							hasNextUserGroup = false;
							if (userGroupIterator.hasNext()) {
								Name value = userGroupIterator.next();
								// Name is set before the index here; the column order is fixed by
								// collectFields regardless.
								tableWriter.setData(userGroupField, value);
								tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
								if (userGroupIterator.hasNext()) {
									hasNextUserGroup = true;
								}
							}
							// Empty iterator still produces one row written with false.
							tableWriter.write(hasNextUserGroup);
						} while (hasNextUserGroup);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/**
				 * Permission, index, name.
				 */
				private static void collectFields(List<Field> collector) {
					PermissionContainer.collectFields(collector);
					collector.add(userGroupIndexField);
					collector.add(userGroupField);
				}

				/**
				 * Returns the exception unchanged so it can be thrown by the caller.
				 */
				private static ResourceException wrapException(ResourceException e) {
					return e;
				}

				/**
				 * Writes the single show database state permission path.
				 */
				public static class PermissionContainer implements Response {

					private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showDatabaseState.permission", URIPath.TYPE, true);

					private final ResponseWriter writer;

					private PermissionContainer(ResponseWriter writer) {
						this.writer = writer;
					}

					public void setPermission(@Nullable Permission permission) {
						// Null becomes URIPath.NIL.
						writer.setData(permissionField, permission==null?URIPath.NIL:permission.getPath());
					}

					public void fillRowData() {
					}

					private static void collectFields(List<Field> collector) {
						collector.add(permissionField);
					}
				}
			}

			/**
			 * Writes the permission to show accounts without postings: a permission path and a
			 * table of user group names.
			 */
			public static class ShowAccountWithoutPostings implements Response {

				/**
				 * Index and name columns of this part's table.
				 */
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showAccountWithoutPostings.userGroupIndex");
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showAccountWithoutPostings.userGroup", Name.TYPE, true);

				private final ResponseWriter writer;
				private final ResponseWriter tableWriter;
				private final PermissionContainer permissionContainer;
				private Iterator<? extends Name> userGroupIterator;

				/**
				 * Takes a table writer for the names and builds the container on the plain writer.
				 */
				private ShowAccountWithoutPostings(ResponseWriter writer) {
					this.writer = writer;
					this.tableWriter = writer.getTableWriter();
					this.permissionContainer = new PermissionContainer(this.writer);
				}

				/**
				 * Delegates to the container.
				 */
				public final void setPermission(Permission permission) {
					permissionContainer.setPermission(permission);
				}

				public void setUserGroupIterator(Iterator<? extends Name> userGroup) {
					userGroupIterator = userGroup;
				}

				public void fillRowData() throws ResourceException {
					try {
						// A missing iterator is rejected before any row is written.
						if (userGroupIterator == null) {
							throw ContractViolationException.mandatoryDataMissing(userGroupField);
						}
						// Local counter from 0.
						int userGroupIndex = 0;
						boolean hasNextUserGroup;
						// Consume, write name and index, look ahead, write the row.
						do {
							hasNextUserGroup = false;
							if (userGroupIterator.hasNext()) {
								Name value = userGroupIterator.next();
								tableWriter.setData(userGroupField, value);
								tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
								if (userGroupIterator.hasNext()) {
									hasNextUserGroup = true;
								}
							}
							// Flag true while more names follow.
							tableWriter.write(hasNextUserGroup);
						} while (hasNextUserGroup);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/**
				 * Permission, index, name.
				 */
				private static void collectFields(List<Field> collector) {
					PermissionContainer.collectFields(collector);
					collector.add(userGroupIndexField);
					collector.add(userGroupField);
				}

				private static ResourceException wrapException(ResourceException e) {
					return e;
				}

				/**
				 * Writes the single permission path of this part.
				 */
				public static class PermissionContainer implements Response {

					private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showAccountWithoutPostings.permission", URIPath.TYPE, true);

					private final ResponseWriter writer;

					private PermissionContainer(ResponseWriter writer) {
						this.writer = writer;
					}

					public void setPermission(@Nullable Permission permission) {
						// NIL for a null permission.
						writer.setData(permissionField, permission==null?URIPath.NIL:permission.getPath());
					}

					public void fillRowData() {
					}

					private static void collectFields(List<Field> collector) {
						collector.add(permissionField);
					}
				}
			}

			/**
			 * Writes the permission to set automatic calculation: a permission path and a table of
			 * user group names.
			 */
			public static class SetAutomaticCalculation implements Response {

				/**
				 * Index and name columns of this part's table.
				 */
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.setAutomaticCalculation.userGroupIndex");
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.setAutomaticCalculation.userGroup", Name.TYPE, true);

				private final ResponseWriter writer;
				private final ResponseWriter tableWriter;
				private final PermissionContainer permissionContainer;
				private Iterator<? extends Name> userGroupIterator;

				/**
				 * Same construction as the sibling parts.
				 */
				private SetAutomaticCalculation(ResponseWriter writer) {
					this.writer = writer;
					this.tableWriter = writer.getTableWriter();
					this.permissionContainer = new PermissionContainer(this.writer);
				}

				/**
				 * Delegates to the container.
				 */
				public final void setPermission(Permission permission) {
					permissionContainer.setPermission(permission);
				}

				public void setUserGroupIterator(Iterator<? extends Name> userGroup) {
					userGroupIterator = userGroup;
				}

				public void fillRowData() throws ResourceException {
					try {
						// Throws mandatoryDataMissing if no iterator was set.
						if (userGroupIterator == null) {
							throw ContractViolationException.mandatoryDataMissing(userGroupField);
						}
						// Counter restarts per call.
						int userGroupIndex = 0;
						boolean hasNextUserGroup;
						// One row per name and a single false row for an empty iterator.
						do {
							hasNextUserGroup = false;
							if (userGroupIterator.hasNext()) {
								Name value = userGroupIterator.next();
								tableWriter.setData(userGroupField, value);
								tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
								if (userGroupIterator.hasNext()) {
									hasNextUserGroup = true;
								}
							}
							// Each row carries the look-ahead flag.
							tableWriter.write(hasNextUserGroup);
						} while (hasNextUserGroup);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/**
				 * Permission, index, name.
				 */
				private static void collectFields(List<Field> collector) {
					PermissionContainer.collectFields(collector);
					collector.add(userGroupIndexField);
					collector.add(userGroupField);
				}

				private static ResourceException wrapException(ResourceException e) {
					return e;
				}

				/**
				 * Writes the single automatic calculation permission path.
				 */
				public static class PermissionContainer implements Response {

					private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.setAutomaticCalculation.permission", URIPath.TYPE, true);

					private final ResponseWriter writer;

					private PermissionContainer(ResponseWriter writer) {
						this.writer = writer;
					}

					public void setPermission(@Nullable Permission permission) {
						// Null becomes URIPath.NIL.
						writer.setData(permissionField, permission==null?URIPath.NIL:permission.getPath());
					}

					public void fillRowData() {
					}

					private static void collectFields(List<Field> collector) {
						collector.add(permissionField);
					}
				}
			}

			/**
			 * Writes the permission to show business events: a permission path and a table of user
			 * group names.
			 */
			public static class ShowBusinessEvents implements Response {

				/**
				 * Index and name columns of this part's table.
				 */
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showBusinessEvents.userGroupIndex");
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showBusinessEvents.userGroup", Name.TYPE, true);

				private final ResponseWriter writer;
				private final ResponseWriter tableWriter;
				private final PermissionContainer permissionContainer;
				private Iterator<? extends Name> userGroupIterator;

				/**
				 * Builds the table writer and the container from the same writer.
				 */
				private ShowBusinessEvents(ResponseWriter writer) {
					this.writer = writer;
					this.tableWriter = writer.getTableWriter();
					this.permissionContainer = new PermissionContainer(this.writer);
				}

				/**
				 * Delegates to the container.
				 */
				public final void setPermission(Permission permission) {
					permissionContainer.setPermission(permission);
				}

				public void setUserGroupIterator(Iterator<? extends Name> userGroup) {
					userGroupIterator = userGroup;
				}

				public void fillRowData() throws ResourceException {
					try {
						// Missing iterator is reported with the business events user group field.
						if (userGroupIterator == null) {
							throw ContractViolationException.mandatoryDataMissing(userGroupField);
						}
						// Index starts at 0 for every fill.
						int userGroupIndex = 0;
						boolean hasNextUserGroup;
						// Three names give indexes 0, 1, 2 and flags true, true, false.
						do {
							hasNextUserGroup = false;
							if (userGroupIterator.hasNext()) {
								Name value = userGroupIterator.next();
								tableWriter.setData(userGroupField, value);
								tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
								if (userGroupIterator.hasNext()) {
									hasNextUserGroup = true;
								}
							}
							// The flag tells the table writer whether another row follows.
							tableWriter.write(hasNextUserGroup);
						} while (hasNextUserGroup);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/**
				 * Permission, index, name; this is the last part collected through collectFields.
				 */
				private static void collectFields(List<Field> collector) {
					PermissionContainer.collectFields(collector);
					collector.add(userGroupIndexField);
					collector.add(userGroupField);
				}

				private static ResourceException wrapException(ResourceException e) {
					return e;
				}

				/**
				 * Writes the single business events permission path.
				 */
				public static class PermissionContainer implements Response {

					private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showBusinessEvents.permission", URIPath.TYPE, true);

					private final ResponseWriter writer;

					private PermissionContainer(ResponseWriter writer) {
						this.writer = writer;
					}

					public void setPermission(@Nullable Permission permission) {
						// NIL for a null permission.
						writer.setData(permissionField, permission==null?URIPath.NIL:permission.getPath());
					}

					public void fillRowData() {
					}

					private static void collectFields(List<Field> collector) {
						collector.add(permissionField);
					}
				}
			}

            /**
             * Writes the permission to show and edit comments: a permission path and a table of
             * user group names.
             */
            public static class ShowAndEditComments implements Response {

                /**
                 * Index column of the comments table.
                 */
                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.showAndEditComments.userGroupIndex");

                /**
                 * Name column of the comments table.
                 */
                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.showAndEditComments.userGroup", Name.TYPE, true);

                private final ResponseWriter writer;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                private Iterator<? extends Name> userGroupIterator;

                /**
                 * Same construction as the earlier parts: table writer for names, container on the
                 * plain writer.
                 */
                private ShowAndEditComments(final ResponseWriter writer) {
                    this.writer = writer;
                    this.tableWriter = writer.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.writer);
                }

                /**
                 * Delegates to the container, which handles null.
                 */
                public final void setPermission(final Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                public void fillRowData() throws ResourceException {
                    try {
                        // The null check is wrapped so the exception leaves through
                        // unwrapException unchanged.
                        if(this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch(ResourceException e) {
                        throw unwrapException(e);
                    }
                    boolean hasMoreElements;
                    // Local counter, so the numbering restarts on every call.
                    int indexCounter = 0;
                    // One table row per user group; the write flag tells whether another row follows.
                    do {
                        hasMoreElements = false;
                        if(this.userGroupIterator.hasNext()) {
                            final Name userGroupElement = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroup, userGroupElement);
                            this.tableWriter.setData(userGroupIndex, Int32.valueOf(indexCounter++));
                            // The flag is assigned straight from the look-ahead, the same outcome
                            // as the if-form used in other parts.
                            hasMoreElements = this.userGroupIterator.hasNext();
                        }
                        // An empty iterator leads to one write(false) with no values set.
                        this.tableWriter.write(hasMoreElements);
                    } while(hasMoreElements);
                }

                /**
                 * Permission, index, name; from here on the customizing parts name this method
                 * addFields.
                 */
                private static void addFields(final List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                /**
                 * Returns the exception unchanged for throw at the call site.
                 */
                private static ResourceException unwrapException(final ResourceException e) {
                    return e;
                }

                /**
                 * Writes the single comments permission path.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showAndEditComments.permission", URIPath.TYPE, true);

                    private final ResponseWriter writer;

                    private PermissionContainer(final ResponseWriter writer) {
                        this.writer = writer;
                    }

                    public void setPermission(final @Nullable Permission permission) {
                        // Null becomes URIPath.NIL.
                        this.writer.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(permissionField);
                    }

                }

            }

            /**
             * Writes the drilldown permission: a permission path and a table of user group names.
             */
            public static class Drilldown implements Response {

                /**
                 * Index column of the drilldown table.
                 */
                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.drilldown.userGroupIndex");

                /**
                 * Name column of the drilldown table.
                 */
                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.drilldown.userGroup", Name.TYPE, true);

                private final ResponseWriter writer;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                private Iterator<? extends Name> userGroupIterator;

                /**
                 * Builds the table writer and the container from the writer passed in.
                 */
                private Drilldown(final ResponseWriter writer) {
                    this.writer = writer;
                    this.tableWriter = writer.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.writer);
                }

                /**
                 * Delegates to the container.
                 */
                public final void setPermission(final Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                public void fillRowData() throws ResourceException {
                    try {
                        // A missing iterator stops the call before any row is written.
                        if(this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch(ResourceException e) {
                        throw unwrapException(e);
                    }
                    boolean hasMoreElements;
                    // Counter restarts at 0.
                    int indexCounter = 0;
                    // One table row per user group; the write flag tells whether another row follows.
                    do {
                        hasMoreElements = false;
                        if(this.userGroupIterator.hasNext()) {
                            final Name userGroupElement = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroup, userGroupElement);
                            this.tableWriter.setData(userGroupIndex, Int32.valueOf(indexCounter++));
                            // Look-ahead sets whether another row follows.
                            hasMoreElements = this.userGroupIterator.hasNext();
                        }
                        // Writes the row with that flag.
                        this.tableWriter.write(hasMoreElements);
                    } while(hasMoreElements);
                }

                /**
                 * Permission, index, name.
                 */
                private static void addFields(final List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private static ResourceException unwrapException(final ResourceException e) {
                    return e;
                }

                /**
                 * Writes the single drilldown permission path.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.drilldown.permission", URIPath.TYPE, true);

                    private final ResponseWriter writer;

                    private PermissionContainer(final ResponseWriter writer) {
                        this.writer = writer;
                    }

                    public void setPermission(final @Nullable Permission permission) {
                        // NIL for null.
                        this.writer.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(permissionField);
                    }

                }

            }

            /**
             * Writes the server administrator permission: a permission path and a table of user
             * group names.
             */
            public static class ServerAdministrator implements Response {

                /**
                 * Index column of the server administrator table.
                 */
                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.serverAdministrator.userGroupIndex");

                /**
                 * Name column of the server administrator table.
                 */
                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.serverAdministrator.userGroup", Name.TYPE, true);

                private final ResponseWriter writer;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                private Iterator<? extends Name> userGroupIterator;

                /**
                 * Same construction as the sibling parts.
                 */
                private ServerAdministrator(final ResponseWriter writer) {
                    this.writer = writer;
                    this.tableWriter = writer.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.writer);
                }

                /**
                 * Delegates to the container.
                 */
                public final void setPermission(final Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                public void fillRowData() throws ResourceException {
                    try {
                        // Null iterator rejected with this part's user group field.
                        if(this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch(ResourceException e) {
                        throw unwrapException(e);
                    }
                    boolean hasMoreElements;
                    // Index starts at 0 on each call.
                    int indexCounter = 0;
                    // One table row per user group; the write flag tells whether another row follows.
                    do {
                        hasMoreElements = false;
                        if(this.userGroupIterator.hasNext()) {
                            final Name userGroupElement = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroup, userGroupElement);
                            this.tableWriter.setData(userGroupIndex, Int32.valueOf(indexCounter++));
                            // The flag is true only if a further name exists.
                            hasMoreElements = this.userGroupIterator.hasNext();
                        }
                        // Last row written with false.
                        this.tableWriter.write(hasMoreElements);
                    } while(hasMoreElements);
                }

                /**
                 * Permission, index, name.
                 */
                private static void addFields(final List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private static ResourceException unwrapException(final ResourceException e) {
                    return e;
                }

                /**
                 * Writes the single server administrator permission path.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.serverAdministrator.permission", URIPath.TYPE, true);

                    private final ResponseWriter writer;

                    private PermissionContainer(final ResponseWriter writer) {
                        this.writer = writer;
                    }

                    public void setPermission(final @Nullable Permission permission) {
                        // Null becomes URIPath.NIL.
                        this.writer.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(permissionField);
                    }

                }

            }

            /**
             * Writes the backup permission: a permission path and a table of user group names.
             */
            public static class Backup implements Response {

                /**
                 * Index column of the backup table.
                 */
                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.backup.userGroupIndex");

                /**
                 * Name column of the backup table.
                 */
                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.backup.userGroup", Name.TYPE, true);

                private final ResponseWriter writer;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                private Iterator<? extends Name> userGroupIterator;

                /**
                 * Builds the table writer and container from the same writer.
                 */
                private Backup(final ResponseWriter writer) {
                    this.writer = writer;
                    this.tableWriter = writer.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.writer);
                }

                /**
                 * Delegates to the container.
                 */
                public final void setPermission(final Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                public void fillRowData() throws ResourceException {
                    try {
                        // Missing iterator is reported before the table is started.
                        if(this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch(ResourceException e) {
                        throw unwrapException(e);
                    }
                    boolean hasMoreElements;
                    // Counter restarts per call.
                    int indexCounter = 0;
                    // One table row per user group; the write flag tells whether another row follows.
                    do {
                        hasMoreElements = false;
                        if(this.userGroupIterator.hasNext()) {
                            final Name userGroupElement = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroup, userGroupElement);
                            this.tableWriter.setData(userGroupIndex, Int32.valueOf(indexCounter++));
                            // Flag from the look-ahead.
                            hasMoreElements = this.userGroupIterator.hasNext();
                        }
                        // Writes each row; an empty iterator gives one false row.
                        this.tableWriter.write(hasMoreElements);
                    } while(hasMoreElements);
                }

                /**
                 * Permission, index, name.
                 */
                private static void addFields(final List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private static ResourceException unwrapException(final ResourceException e) {
                    return e;
                }

                /**
                 * Writes the single backup permission path.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.backup.permission", URIPath.TYPE, true);

                    private final ResponseWriter writer;

                    private PermissionContainer(final ResponseWriter writer) {
                        this.writer = writer;
                    }

                    public void setPermission(final @Nullable Permission permission) {
                        // NIL for a null permission.
                        this.writer.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(permissionField);
                    }

                }

            }

            /**
             * Writes the permission for the public view of account hierarchies: a permission path
             * and a table of user group names.
             */
            public static class PublicViewForAccountHierarchies implements Response {

                /**
                 * Index column of this part's table.
                 */
                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.publicViewForAccountHierarchies.userGroupIndex");

                /**
                 * Name column of this part's table.
                 */
                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.publicViewForAccountHierarchies.userGroup", Name.TYPE, true);

                private final ResponseWriter writer;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                private Iterator<? extends Name> userGroupIterator;

                /**
                 * Same construction as the sibling parts.
                 */
                private PublicViewForAccountHierarchies(final ResponseWriter writer) {
                    this.writer = writer;
                    this.tableWriter = writer.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.writer);
                }

                /**
                 * Delegates to the container.
                 */
                public final void setPermission(final Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                public void fillRowData() throws ResourceException {
                    try {
                        // Rejects a null iterator with mandatoryDataMissing.
                        if(this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch(ResourceException e) {
                        throw unwrapException(e);
                    }
                    boolean hasMoreElements;
                    // Index from 0 on every call.
                    int indexCounter = 0;
                    // One table row per user group; the write flag tells whether another row follows.
                    do {
                        hasMoreElements = false;
                        if(this.userGroupIterator.hasNext()) {
                            final Name userGroupElement = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroup, userGroupElement);
                            this.tableWriter.setData(userGroupIndex, Int32.valueOf(indexCounter++));
                            // True while another name follows.
                            hasMoreElements = this.userGroupIterator.hasNext();
                        }
                        // Row written with the look-ahead flag.
                        this.tableWriter.write(hasMoreElements);
                    } while(hasMoreElements);
                }

                /**
                 * Permission, index, name.
                 */
                private static void addFields(final List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private static ResourceException unwrapException(final ResourceException e) {
                    return e;
                }

                /**
                 * Writes the single permission path of this part.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.publicViewForAccountHierarchies.permission", URIPath.TYPE, true);

                    private final ResponseWriter writer;

                    private PermissionContainer(final ResponseWriter writer) {
                        this.writer = writer;
                    }

                    public void setPermission(final @Nullable Permission permission) {
                        // Null becomes URIPath.NIL.
                        this.writer.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(permissionField);
                    }

                }

            }

            /**
             * Writes the permission to read objects of type project: a permission path and a table
             * of user group names.
             */
            public static class ReadObjectsOfTypeProject implements Response {

                /**
                 * Index column of this part's table.
                 */
                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.readObjectsOfTypeProject.userGroupIndex");

                /**
                 * Name column of this part's table.
                 */
                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.readObjectsOfTypeProject.userGroup", Name.TYPE, true);

                private final ResponseWriter writer;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                private Iterator<? extends Name> userGroupIterator;

                /**
                 * Builds the table writer and container from the writer given.
                 */
                private ReadObjectsOfTypeProject(final ResponseWriter writer) {
                    this.writer = writer;
                    this.tableWriter = writer.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.writer);
                }

                /**
                 * Delegates to the container.
                 */
                public final void setPermission(final Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                public void fillRowData() throws ResourceException {
                    try {
                        // A missing iterator ends the call before any row is written.
                        if(this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch(ResourceException e) {
                        throw unwrapException(e);
                    }
                    boolean hasMoreElements;
                    // Counter restarts at 0.
                    int indexCounter = 0;
                    // One table row per user group; the write flag tells whether another row follows.
                    do {
                        hasMoreElements = false;
                        if(this.userGroupIterator.hasNext()) {
                            final Name userGroupElement = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroup, userGroupElement);
                            this.tableWriter.setData(userGroupIndex, Int32.valueOf(indexCounter++));
                            // Flag from the look-ahead.
                            hasMoreElements = this.userGroupIterator.hasNext();
                        }
                        // Last row written with false.
                        this.tableWriter.write(hasMoreElements);
                    } while(hasMoreElements);
                }

                /**
                 * Permission, index, name; this is the last customizing part collected.
                 */
                private static void addFields(final List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private static ResourceException unwrapException(final ResourceException e) {
                    return e;
                }

                /**
                 * Writes the single permission path of this part.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.readObjectsOfTypeProject.permission", URIPath.TYPE, true);

                    private final ResponseWriter writer;

                    private PermissionContainer(final ResponseWriter writer) {
                        this.writer = writer;
                    }

                    public void setPermission(final @Nullable Permission permission) {
                        // NIL for a null permission.
                        this.writer.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(permissionField);
                    }

                }

            }
		}


        /**
         * Writes one consolidation area permission entry: an index from indexCounter, the area
         * element path, the permission path and a nested table of user group names.
         * Read.fillRowData fills each element of its iterator and resets indexCounter after the
         * last one.
         */
        public static class ConsolidationAreaPermissions implements Response {

            /**
             * Entry index column for consolidation area entries.
             */
            private static final IndexField index = new IndexField( "consolidationAreaPermissions.Index");

            /**
             * Index and name columns of the nested user group table.
             */
            private static final IndexField userGroupIndex = new IndexField("consolidationAreaPermissions.userGroupIndex");

            private static final DataField<Name> userGroup = DataField.valueOf("consolidationAreaPermissions.userGroup", Name.TYPE, true);

            /**
             * Values for the entry and its names go to tableWriter.
             */
            private final ResponseWriter tableWriter;

            /**
             * Counts entries across calls; the name read by Read.fillRowData when it resets the
             * counter.
             */
            private int indexCounter = 0;

            /**
             * A second table writer from the same writer; the per-name write calls go here.
             */
            private final ResponseWriter rowWriter;

            private final ConsolidationAreaWorkspaceElementContainer workspaceElementContainer;

            private final PermissionContainer permissionContainer;

            private Iterator<Name> userGroupIterator;

            private ConsolidationAreaPermissions(final ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
                this.rowWriter = writer.getTableWriter();
                // Containers receive tableWriter so their paths belong to the entry's row.
                this.workspaceElementContainer = new ConsolidationAreaWorkspaceElementContainer(this.tableWriter);
                this.permissionContainer = new PermissionContainer(this.tableWriter);
            }

            /**
             * Final delegate to the element container.
             */
            public final void setConsolidationAreaWorkspaceElement(final RQLConsolidationAreaElement consolidationAreaWorkspaceElement) {
                this.workspaceElementContainer.setRQLConsolidationAreaElement(consolidationAreaWorkspaceElement);
            }

            public final void setPermission(final Permission permission) {
                this.permissionContainer.setPermission(permission);
            }

            /**
             * Exact Iterator<Name>, stored until fillRowData.
             */
            public void setUserGroupIterator(final Iterator<Name> userGroupIterator) {
                this.userGroupIterator = userGroupIterator;
            }

            public void fillRowData() throws ResourceException {
                try {
                    // this.indexCounter is the entry counter field; it is read and incremented
                    // before the null check, so entries get 0, 1, 2 in fill order.
                    this.tableWriter.setData(index, Int32.valueOf(this.indexCounter++));
                    // A missing iterator is thrown inside the try and passed on through
                    // unwrapException.
                    if(this.userGroupIterator == null) {
                        throw ContractViolationException.mandatoryDataMissing(userGroup);
                    }
                } catch(ResourceException e) {
                    throw unwrapException(e);
                }
                boolean hasMoreElements;
                // This local indexCounter hides the field of the same name; from here on the
                // unqualified name counts user groups from 0 within this entry only.
                int indexCounter = 0;
                // One pass per name; an empty iterator produces one rowWriter.write(false).
                do {
                    hasMoreElements = false;
                    if(this.userGroupIterator.hasNext()) {
                        final Name userGroupElement = this.userGroupIterator.next();
                        this.tableWriter.setData(userGroupIndex, Int32.valueOf(indexCounter++));
                        this.tableWriter.setData(userGroup, userGroupElement);
                        // Flag from the look-ahead after next().
                        hasMoreElements = this.userGroupIterator.hasNext();
                    }
                    // The write goes to rowWriter, not tableWriter.
                    this.rowWriter.write(hasMoreElements);
                } while(hasMoreElements);
            }

            /**
             * Fills the entry and then writes a tableWriter row with true.
             */
            public void write() throws ResourceException {
                fillRowData();
                this.tableWriter.write(true);
            }

            /**
             * Column order: index, area element path, permission path, user group index, name.
             */
            private static void addFields(final List<Field> fields) {
                fields.add(index);
                ConsolidationAreaWorkspaceElementContainer.addFields(fields);
                PermissionContainer.addFields(fields);
                fields.add(userGroupIndex);
                fields.add(userGroup);
            }

            private static ResourceException unwrapException(final ResourceException e) {
                return e;
            }

            /**
             * Writes the consolidation area element path into the entry row.
             */
            public static class ConsolidationAreaWorkspaceElementContainer implements Response {

                private static final DataField<URIPath> workspaceElementField = DataField.valueOf("consolidationAreaPermissions.consolidationAreaWorkspaceElement", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private ConsolidationAreaWorkspaceElementContainer(final ResponseWriter writer) {
                    this.writer = writer;
                }

                public void setRQLConsolidationAreaElement(final @Nullable RQLConsolidationAreaElement workspaceElement) {
                    // A null element becomes URIPath.NIL.
                    this.writer.setData(workspaceElementField, workspaceElement == null ? URIPath.NIL : workspaceElement.getPath());
                }

                public void fillRowData() {

                }

                private static void addFields(final List<Field> fields) {
                    fields.add(workspaceElementField);
                }

            }

            /**
             * Writes the permission path of one consolidation area entry.
             */
            public static class PermissionContainer implements Response {

                private static final DataField<URIPath> permissionField = DataField.valueOf("consolidationAreaPermissions.permission", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private PermissionContainer(final ResponseWriter writer) {
                    this.writer = writer;
                }

                public void setPermission(final @Nullable Permission permission) {
                    // NIL when the permission is null.
                    this.writer.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                }

                public void fillRowData() {

                }

                private static void addFields(final List<Field> fields) {
                    fields.add(permissionField);
                }

            }

        }
 
        /**
         * Writes one organisation element permission entry: an entry index from rowCount, the
         * element path, the permission path and a nested table of user group names.
         */
        public static class OrganisationElementPermissions implements Response {
            private final static IndexField indexField = new IndexField("organisationElementPermissions.Index");

            /**
             * Values for the entry and its names go to this table writer.
             */
            private final ResponseWriter tableWriter;

            /**
             * Counts entries; Read resets it to 0 after the last element of its iterator.
             */
            private int rowCount = 0;

            /**
             * Second table writer from the same writer, used only for the per-name write calls.
             */
            private final ResponseWriter hasMoreWriter;
        

            private final OrganisationWorkspaceElementContainer organisationWorkspaceElementContainer;
        

            private final PermissionContainer permissionContainer;
        

            /**
             * Index and name columns of the nested user group table.
             */
            private final static IndexField userGroupIndexField = new IndexField("organisationElementPermissions.userGroupIndex");

            private final static DataField<Name> userGroupField = DataField.valueOf("organisationElementPermissions.userGroup",Name.TYPE,true);

            private Iterator<Name> userGroupIterator;

            /**
             * Both containers get tableWriter, so the element and permission paths belong to the
             * entry row.
             */
            private OrganisationElementPermissions(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
                this.hasMoreWriter = writer.getTableWriter();
                this.organisationWorkspaceElementContainer = new OrganisationWorkspaceElementContainer(this.tableWriter);
                this.permissionContainer = new PermissionContainer(this.tableWriter);
            }

            /**
             * Final delegate to the element container.
             */
            public final void setOrganisationWorkspaceElement(RQLOrganisationElement element) {
                organisationWorkspaceElementContainer.setRQLOrganisationElement(element);
            }

            public final void setPermission(Permission permission) {
                permissionContainer.setPermission(permission);
            }

            /**
             * Stored until fillRowData.
             */
            public void setUserGroupIterator(Iterator<Name> iterator) {
                this.userGroupIterator = iterator;
            }


            @Override
            public void fillRowData() throws ResourceException {
                try {
                    // Entry index set and rowCount advanced before the null check; first fill
                    // gives 0.
                    tableWriter.setData(indexField, Int32.valueOf(rowCount++));
        
        
        
        
                    // A null iterator throws inside the try and leaves through toResourceException
                    // unchanged.
                    if (userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    } catch (ResourceException e) {
                        throw toResourceException(e);
                    }

                    boolean hasMore;
                    // Per-entry user group index starting at 0.
                    int userGroupIndex = 0;
                    // One pass per name, ending with a false write; an empty iterator gives only
                    // that false write.
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            Name element = userGroupIterator.next();
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
                            tableWriter.setData(userGroupField, element);
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        // Flag goes to hasMoreWriter and tells whether another name row follows.
                        hasMoreWriter.write(hasMore);
                    } while (hasMore);
            }

            @Override
            public void write() throws ResourceException {
                // Fills the entry, then writes a tableWriter row with true.
                fillRowData();
                tableWriter.write(true);
            }

            /**
             * Column order: index, element path, permission path, user group index, name.
             */
            private static void addFields(List<Field> fields) {
                fields.add(indexField);

                OrganisationWorkspaceElementContainer.addFields(fields);

                PermissionContainer.addFields(fields);

                fields.add(userGroupIndexField);

                fields.add(userGroupField);
            }

            /**
             * Returns the exception unchanged for the throw at the call site.
             */
            private static ResourceException toResourceException(ResourceException e) {
                return e;
            }


            /**
             * Writes the organisation element path into the entry row.
             */
            public static class OrganisationWorkspaceElementContainer implements Response {
                


                private final static DataField<URIPath> workspacePathField = DataField.valueOf("organisationElementPermissions.organisationWorkspaceElement", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private OrganisationWorkspaceElementContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                public void setRQLOrganisationElement(@Nullable RQLOrganisationElement element) {
                    // A null element becomes URIPath.NIL.
                    writer.setData(workspacePathField, element == null ? URIPath.NIL : element.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(workspacePathField);
                }




            }

            /**
             * Writes the permission path of one organisation element entry.
             */
            public static class PermissionContainer implements Response {


                private final static DataField<URIPath> permissionPathField = DataField.valueOf("organisationElementPermissions.permission", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private PermissionContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                public void setPermission(@Nullable Permission permission) {
                    // NIL for a null permission.
                    writer.setData(permissionPathField, permission == null ? URIPath.NIL : permission.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(permissionPathField);
                }




            }
        }

        /**
         * Writes one data level permission entry with index, data level path, permission path and
         * a nested table of user group names.
         */
        public static class DataLevelPermissions implements Response {
            private final static IndexField indexField = new IndexField("dataLevelPermissions.Index");

            /**
             * Values go to this table writer.
             */
            private final ResponseWriter tableWriter;

            /**
             * Counts entries; reset by Read after the last element of its iterator.
             */
            private int rowCount = 0;

            /**
             * Second table writer used for the per-name write calls.
             */
            private final ResponseWriter hasMoreWriter;
        
            private final DataLevelElementContainer dataLevelElementContainer;
        
            private final PermissionContainer permissionContainer;
        
            /**
             * Index and name columns of the nested table.
             */
            private final static IndexField userGroupIndexField = new IndexField("dataLevelPermissions.userGroupIndex");

            private final static DataField<Name> userGroupField = DataField.valueOf("dataLevelPermissions.userGroup",Name.TYPE,true);

            private Iterator<Name> userGroupIterator;
            /**
             * Containers are built on tableWriter so their paths sit in the entry row.
             */
            private DataLevelPermissions(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
                this.hasMoreWriter = writer.getTableWriter();
                this.dataLevelElementContainer = new DataLevelElementContainer(this.tableWriter);
                this.permissionContainer = new PermissionContainer(this.tableWriter);
            }

            /**
             * Final delegate to the data level container.
             */
            public final void setDataLevelElement(RQLTimeLevelElement element) {
                dataLevelElementContainer.setRQLTimeLevelElement(element);
            }

            public final void setPermission(Permission permission) {
                permissionContainer.setPermission(permission);
            }

            /**
             * Stored until fillRowData.
             */
            public void setUserGroupIterator(Iterator<Name> iterator) {
                this.userGroupIterator = iterator;
            }


            @Override
            public void fillRowData() throws ResourceException {
                try {
                    // Entry index assigned before the iterator check.
                    tableWriter.setData(indexField, Int32.valueOf(rowCount++));
        
        
        
        
                    // Null iterator thrown inside the try and passed on unchanged.
                    if (userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    } catch (ResourceException e) {
                        throw toResourceException(e);
                    }

                    boolean hasMore;
                    // User group index restarts at 0 for each entry.
                    int userGroupIndex = 0;
                    // Two names give user group indexes 0 and 1 with write flags true then false.
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            Name element = userGroupIterator.next();
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
                            tableWriter.setData(userGroupField, element);
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        // Flag written through hasMoreWriter.
                        hasMoreWriter.write(hasMore);
                    } while (hasMore);
            }

            @Override
            public void write() throws ResourceException {
                // Fills the entry, then writes a tableWriter row with true.
                fillRowData();
                tableWriter.write(true);
            }

            /**
             * Column order: index, data level path, permission path, user group index, name.
             */
            private static void addFields(List<Field> fields) {
                fields.add(indexField);

                DataLevelElementContainer.addFields(fields);

                PermissionContainer.addFields(fields);

                fields.add(userGroupIndexField);

                fields.add(userGroupField);
            }

            private static ResourceException toResourceException(ResourceException e) {
                return e;
            }


            /**
             * Writes the data level element path into the entry row.
             */
            public static class DataLevelElementContainer implements Response {
                


                private final static DataField<URIPath> dataLevelPathField = DataField.valueOf("dataLevelPermissions.dataLevelElement", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private DataLevelElementContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                public void setRQLTimeLevelElement(@Nullable RQLTimeLevelElement element) {
                    // Null becomes URIPath.NIL.
                    writer.setData(dataLevelPathField, element == null ? URIPath.NIL : element.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(dataLevelPathField);
                }




            }

            /**
             * Writes the permission path of one data level entry.
             */
            public static class PermissionContainer implements Response {
                


                private final static DataField<URIPath> permissionPathField = DataField.valueOf("dataLevelPermissions.permission", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private PermissionContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                public void setPermission(@Nullable Permission permission) {
                    // NIL for a null permission.
                    writer.setData(permissionPathField, permission == null ? URIPath.NIL : permission.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(permissionPathField);
                }




            }
        }

        /**
         * Writes one valuation level permission entry with index, valuation level path, permission
         * path and a nested table of user group names.
         */
        public static class ValuationLevelPermissions implements Response {
            private final static IndexField indexField = new IndexField("valuationLevelPermissions.Index");

            /**
             * Values go to this table writer.
             */
            private final ResponseWriter tableWriter;

            /**
             * Counts entries; Read resets it after the last element.
             */
            private int rowCount = 0;

            /**
             * Second table writer for the per-name write calls.
             */
            private final ResponseWriter hasMoreWriter;
        

            private final ValuationLevelWorkspaceElementContainer valuationLevelWorkspaceElementContainer;
        

            private final PermissionContainer permissionContainer;
        

            /**
             * Index and name columns of the nested table.
             */
            private final static IndexField userGroupIndexField = new IndexField("valuationLevelPermissions.userGroupIndex");

            private final static DataField<Name> userGroupField = DataField.valueOf("valuationLevelPermissions.userGroup",Name.TYPE,true);

            private Iterator<Name> userGroupIterator;

            /**
             * Containers use tableWriter so their paths sit in the entry row.
             */
            private ValuationLevelPermissions(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
                this.hasMoreWriter = writer.getTableWriter();
                this.valuationLevelWorkspaceElementContainer = new ValuationLevelWorkspaceElementContainer(this.tableWriter);
                this.permissionContainer = new PermissionContainer(this.tableWriter);
            }

            /**
             * Final delegate to the valuation level container.
             */
            public final void setValuationLevelWorkspaceElement(RQLValuationLevelNode node) {
                valuationLevelWorkspaceElementContainer.setRQLValuationLevelNode(node);
            }

            public final void setPermission(Permission permission) {
                permissionContainer.setPermission(permission);
            }

            /**
             * Stored until fillRowData.
             */
            public void setUserGroupIterator(Iterator<Name> iterator) {
                this.userGroupIterator = iterator;
            }


            @Override
            public void fillRowData() throws ResourceException {
                try {
                    // Entry index assigned and rowCount advanced first.
                    tableWriter.setData(indexField, Int32.valueOf(rowCount++));
        
        
        
        
                    // Null iterator thrown inside the try and passed on unchanged.
                    if (userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    } catch (ResourceException e) {
                        throw toResourceException(e);
                    }

                    boolean hasMore;
                    // User group numbering restarts per entry.
                    int userGroupIndex = 0;
                    // One pass per name; empty iterator gives one false write.
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            Name element = userGroupIterator.next();
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
                            tableWriter.setData(userGroupField, element);
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        // Flag written through hasMoreWriter.
                        hasMoreWriter.write(hasMore);
                    } while (hasMore);
            }

            @Override
            public void write() throws ResourceException {
                // Fills the entry, then writes a tableWriter row with true.
                fillRowData();
                tableWriter.write(true);
            }

            /**
             * Column order: index, valuation level path, permission path, user group index, name.
             */
            private static void addFields(List<Field> fields) {
                fields.add(indexField);

                ValuationLevelWorkspaceElementContainer.addFields(fields);

                PermissionContainer.addFields(fields);

                fields.add(userGroupIndexField);

                fields.add(userGroupField);
            }

            private static ResourceException toResourceException(ResourceException e) {
                return e;
            }


            /**
             * Writes the valuation level node path into the entry row.
             */
            public static class ValuationLevelWorkspaceElementContainer implements Response {
                


                private final static DataField<URIPath> valuationLevelPathField = DataField.valueOf("valuationLevelPermissions.ValuationLevelWorkspaceElement", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private ValuationLevelWorkspaceElementContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                public void setRQLValuationLevelNode(@Nullable RQLValuationLevelNode node) {
                    // A null node becomes URIPath.NIL.
                    writer.setData(valuationLevelPathField, node == null ? URIPath.NIL : node.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(valuationLevelPathField);
                }




            }

            /**
             * Writes the permission path of one valuation level entry.
             */
            public static class PermissionContainer implements Response {
                


                private final static DataField<URIPath> permissionPathField = DataField.valueOf("valuationLevelPermissions.permission", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private PermissionContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                public void setPermission(@Nullable Permission permission) {
                    // NIL for a null permission.
                    writer.setData(permissionPathField, permission == null ? URIPath.NIL : permission.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(permissionPathField);
                }




            }
        }

        /**
         * Writes one workspace permission entry with index, workspace path, permission path and a
         * nested table of user group names.
         */
        public static class WorkspacePermissions implements Response {
            private final static IndexField indexField = new IndexField("workspacePermissions.Index");

            /**
             * Values go to this table writer.
             */
            private final ResponseWriter tableWriter;

            /**
             * Counts entries; Read resets it after the last element of its iterator.
             */
            private int rowCount = 0;

            /**
             * Second table writer for the per-name write calls.
             */
            private final ResponseWriter hasMoreWriter;
        

            private final WorkspaceContainer workspaceContainer;
        

            private final PermissionContainer permissionContainer;
        

            /**
             * Index and name columns of the nested table.
             */
            private final static IndexField userGroupIndexField = new IndexField("workspacePermissions.userGroupIndex");

            private final static DataField<Name> userGroupField = DataField.valueOf("workspacePermissions.userGroup",Name.TYPE,true);

            private Iterator<Name> userGroupIterator;

            /**
             * Containers use tableWriter so their paths sit in the entry row.
             */
            private WorkspacePermissions(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
                this.hasMoreWriter = writer.getTableWriter();
                this.workspaceContainer = new WorkspaceContainer(this.tableWriter);
                this.permissionContainer = new PermissionContainer(this.tableWriter);
            }

            /**
             * Final delegate to the workspace container.
             */
            public final void setWorkspace(RQLWorkspaceElement element) {
                workspaceContainer.setRQLWorkspaceElement(element);
            }

            public final void setPermission(Permission permission) {
                permissionContainer.setPermission(permission);
            }

            /**
             * Stored until fillRowData.
             */
            public void setUserGroupIterator(Iterator<Name> iterator) {
                this.userGroupIterator = iterator;
            }


            @Override
            public void fillRowData() throws ResourceException {
                try {
                    // Entry index assigned before the iterator check.
                    tableWriter.setData(indexField, Int32.valueOf(rowCount++));
        
        
        
        
                    // Null iterator thrown inside the try and passed on unchanged.
                    if (userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    } catch (ResourceException e) {
                        throw toResourceException(e);
                    }

                    boolean hasMore;
                    // User group index restarts at 0 for each entry.
                    int userGroupIndex = 0;
                    // Three names give indexes 0, 1, 2 with flags true, true, false.
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            Name element = userGroupIterator.next();
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
                            tableWriter.setData(userGroupField, element);
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        // Flag written through hasMoreWriter.
                        hasMoreWriter.write(hasMore);
                    } while (hasMore);
            }

            @Override
            public void write() throws ResourceException {
                // Fills the entry, then writes a tableWriter row with true.
                fillRowData();
                tableWriter.write(true);
            }

            /**
             * Column order: index, workspace path, permission path, user group index, name.
             */
            private static void addFields(List<Field> fields) {
                fields.add(indexField);

                WorkspaceContainer.addFields(fields);

                PermissionContainer.addFields(fields);

                fields.add(userGroupIndexField);

                fields.add(userGroupField);
            }

            private static ResourceException toResourceException(ResourceException e) {
                return e;
            }


            /**
             * Writes the workspace element path into the entry row.
             */
            public static class WorkspaceContainer implements Response {
                


                private final static DataField<URIPath> workspacePathField = DataField.valueOf("workspacePermissions.workspace", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private WorkspaceContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                public void setRQLWorkspaceElement(@Nullable RQLWorkspaceElement element) {
                    // Null becomes URIPath.NIL.
                    writer.setData(workspacePathField, element == null ? URIPath.NIL : element.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(workspacePathField);
                }




            }

            /**
             * Writes the permission path of one workspace entry.
             */
            public static class PermissionContainer implements Response {
                


                private final static DataField<URIPath> permissionPathField = DataField.valueOf("workspacePermissions.permission", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private PermissionContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                public void setPermission(@Nullable Permission permission) {
                    // NIL for a null permission.
                    writer.setData(permissionPathField, permission == null ? URIPath.NIL : permission.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(permissionPathField);
                }




            }
        }
	}

    /**
     * Reads an update request for a user group: the name, parent and users at the top level plus
     * one reader object per permission section. Each section getter with OrNull in its name
     * returns the section only if the request carries data for it.
     */
    public static class Update implements Request {
        /**
         * Same column names as Read uses for the name and parent, so a request can name the same
         * fields.
         */
        private final static DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
        private final static DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        /**
         * Users are read from the table field below; each row holds one user path.
         */
        private final static DataField<URIPath> users = DataField.valueOf("users", URIPath.TYPE, false);

        /**
         * Index of the users table; the second argument false differs from the IndexFields used in
         * Read.
         */
        private final static IndexField usersIndex = new IndexField("usersIndex", false);
        /**
         * Table named users with usersIndex as its index and the users path as its only data
         * column.
         */
        private final static TableField usersTable = new TableField("users", usersIndex, users);

        private final RequestReader reader;

        private final AccessPermissions accessPermissions;
        private final TranslationPermissions translationPermissions;
        private final OtherPermissions otherPermissions;
        private final AccountHierarchyPermissions accountHierarchyPermissions;
        private final AccountingAreaPermissions accountingAreaPermissions;
        private final CustomizingPermissions customizingPermissions;
        private final ConsolidationAreaPermissions consolidationAreaPermissions;
        private final OrganisationElementPermissions organisationElementPermissions;
        private final DataLevelPermissions dataLevelPermissions;
        private final ValuationLevelPermissions valuationLevelPermissions;
        private final WorkspacePermissions workspacePermissions;

 
        /**
         * Reader for the users table, obtained after the section readers in the constructor.
         */
        private final RequestReader usersReader;

        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;

            // The top-level fields are collected in the order of addFields and checked before any
            // section reader is created, so a request with unexpected columns fails early.
            final List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
            // Section readers are created one after another; any that throws ResourceException
            // aborts construction.
            this.accessPermissions = new AccessPermissions(this.reader);
            this.translationPermissions = new TranslationPermissions(this.reader);
            this.otherPermissions = new OtherPermissions(this.reader);
            this.accountHierarchyPermissions = new AccountHierarchyPermissions(this.reader);
            this.accountingAreaPermissions = new AccountingAreaPermissions(this.reader);
            this.customizingPermissions = new CustomizingPermissions(this.reader);
            this.consolidationAreaPermissions = new ConsolidationAreaPermissions(this.reader);
            this.organisationElementPermissions = new OrganisationElementPermissions(this.reader);
            this.dataLevelPermissions = new DataLevelPermissions(this.reader);
            this.valuationLevelPermissions = new ValuationLevelPermissions(this.reader);
            this.workspacePermissions = new WorkspacePermissions(this.reader);
            // The users table reader is taken from the top-level reader.
            this.usersReader = reader.getReader(usersTable);
                        // Checked last, after every section reader exists; the top level of the
                        // request must be a single row.
                        this.reader.checkSingleRow();
        }

        public Name getName(Name _default) throws ResourceException {
            // The default is passed through to getData unchanged.
            return reader.getData(nameField, _default);
        }

        public RQLHierarchyElement getParent(RQLHierarchyElement _default) throws ResourceException {
            // Reads with null as the default so that a null result marks an absent parent.
            final URIPath parentPath = reader.getData(parentField, null);
            try {
                // An absent parent returns the caller's default; otherwise the path is loaded as
                // an RQLHierarchyElement through ResourceUtil.
                return parentPath == null ? _default : (RQLHierarchyElement) ResourceUtil.loadResource(RQLHierarchyElement.class, parentPath);
            } catch (ResourceException e) {
                // Passes the exception on unchanged.
                throw toResourceException(e);
            }
        }

        public @Nullable AccessPermissions getAccessPermissionsOrNull() throws ResourceException {
            // Walks the fields of the AccessPermissions structure; entries that are not DataField
            // instances are skipped, and the first DataField with a non-null data iterator makes
            // the section count as present.
            for (Field field : AccessPermissions.accessPermissionsField.getContent()) {
                try {
                    if (field instanceof DataField<?> && accessPermissions.accessPermissionsReader.getDataIterator((DataField<?>) field) != null) {
                        return accessPermissions;
                    }
                } catch (ResourceException e) {
                    throw toResourceException(e);
                }
            }
            // No field carried data, so the request holds no access permissions.
            return null;
        }

        /**
         * Returns the exception unchanged so it can be thrown at the call site.
         */
        private static ResourceException toResourceException(ResourceException e) {
            return e;
        }
            

        public @Nullable TranslationPermissions getTranslationPermissionsOrNull() throws ResourceException {
            // Same presence test for the translation section, using its structure field's content
            // and the section's reader.
            for (Field field : TranslationPermissions.translationPermissionsField.getContent()) {
                try {
                    if (field instanceof DataField<?> && translationPermissions.reader.getDataIterator((DataField<?>) field) != null) {
                        return translationPermissions;
                    }
                } catch (ResourceException e) {
                    throw toResourceException(e);
                }
            }
            return null;
        }
            

        /**
         * Same presence test for the other permissions section.
         */
        public @Nullable OtherPermissions getOtherPermissionsOrNull() throws ResourceException {
            for (Field field : OtherPermissions.otherPermissionsStructure.getContent()) {
                try {
                    if (field instanceof DataField<?> && otherPermissions.reader.getDataIterator((DataField<?>) field) != null) {
                        return otherPermissions;
                    }
                } catch (ResourceException e) {
                    throw toResourceException(e);
                }
            }
            return null;
        }


        @Nullable
        public AccountHierarchyPermissions getAccountHierarchyPermissionsOrNull()
        throws ResourceException {
            // Local alias for the section reader object; the test is the same as for the sections
            // above but reads from the table field's content.
            AccountHierarchyPermissions ahp = accountHierarchyPermissions;
            for (Field field : AccountHierarchyPermissions.tableField.getContent()) {
                if (field instanceof DataField<?>
                   && ahp.reader.getDataIterator((DataField<?>) field) != null) {
                  return ahp;
                }
            }
            return null;
        }

        @Nullable
        public AccountingAreaPermissions getAccountingAreaPermissionsOrNull()
        throws ResourceException {
            // Presence test for accounting areas, reading the table field's content.
            AccountingAreaPermissions aap = accountingAreaPermissions;
            for (Field field : AccountingAreaPermissions.tableField.getContent()) {
                if (field instanceof DataField<?>
                   && aap.reader.getDataIterator((DataField<?>) field) != null) {
                  return aap;
                }
            }
            return null;
        }

        @Nullable
        public CustomizingPermissions getCustomizingPermissionsOrNull()
        throws ResourceException {
            // Presence test for customizing permissions through the section's structure reader.
            CustomizingPermissions cp = customizingPermissions;
            for (Field field : CustomizingPermissions.permissionsStructure.getContent()) {
                if (field instanceof DataField<?>
                   && cp.customizingPermissionsReader.getDataIterator((DataField<?>) field) != null) {
                  return cp;
                }
            }
            return null;
        }

        @Nullable
        public ConsolidationAreaPermissions getConsolidationAreaPermissionsOrNull()
        throws ResourceException {
            // Presence test for consolidation areas through the table reader.
            ConsolidationAreaPermissions cap = consolidationAreaPermissions;
            for (Field field : ConsolidationAreaPermissions.consolidationAreaTable.getContent()) {
                if (field instanceof DataField<?>
                   && cap.tableReader.getDataIterator((DataField<?>) field) != null) {
                  return cap;
                }
            }
            return null;
        }

        @Nullable
        public OrganisationElementPermissions getOrganisationElementPermissionsOrNull()
        throws ResourceException {
            // Presence test for organisation elements through the table reader.
            OrganisationElementPermissions oep = organisationElementPermissions;
            for (Field field : OrganisationElementPermissions.organisationElementTable.getContent()) {
                if (field instanceof DataField<?>
                   && oep.tableReader.getDataIterator((DataField<?>) field) != null) {
                  return oep;
                }
            }
            return null;
        }

        @Nullable
        public DataLevelPermissions getDataLevelPermissionsOrNull()
        throws ResourceException {
            // Presence test for data levels through the table reader.
            DataLevelPermissions dlp = dataLevelPermissions;
            for (Field field : DataLevelPermissions.dataLevelTable.getContent()) {
                if (field instanceof DataField<?>
                   && dlp.tableReader.getDataIterator((DataField<?>) field) != null) {
                  return dlp;
                }
            }
            return null;
        }

        @Nullable
        public ValuationLevelPermissions getValuationLevelPermissionsOrNull()
        throws ResourceException {
            // Presence test for valuation levels through the table reader.
            ValuationLevelPermissions vlp = valuationLevelPermissions;
            for (Field field : ValuationLevelPermissions.valuationLevelTable.getContent()) {
                if (field instanceof DataField<?>
                   && vlp.tableReader.getDataIterator((DataField<?>) field) != null) {
                  return vlp;
                }
            }
            return null;
        }

        @Nullable
        public WorkspacePermissions getWorkspacePermissionsOrNull()
        throws ResourceException {
            // Presence test for workspaces through the table reader.
            WorkspacePermissions wp = workspacePermissions;
            for (Field field : WorkspacePermissions.workspaceTable.getContent()) {
                if (field instanceof DataField<?>
                   && wp.tableReader.getDataIterator((DataField<?>) field) != null) {
                  return wp;
                }
            }
            return null;
        }

        @Nullable
        public Iterator<UserRQLWrapper> getUsersIteratorOrNull() throws ResourceException {
            // A null iterator means the request carries no users data, and the method returns
            // null.
            final Iterator<URIPath> urlIterator = usersReader.getDataIterator(users);
            if (urlIterator == null) {
              return null;
            }
            // Wraps the path iterator so users are loaded lazily: each next() loads one user
            // through ResourceUtil.
            return new Iterator<UserRQLWrapper>() {
              @Override
              public boolean hasNext() {
                  return urlIterator.hasNext();
              }

              @Override
              public UserRQLWrapper next() {
                  // Takes the next path from the underlying iterator; hasNext above simply
                  // forwards to it.
                  URIPath path = urlIterator.next();
                  try {
                    return ResourceUtil.loadResource(UserRQLWrapper.class, path);
                  } catch (ResourceException e) {
                    // Iterator.next cannot declare checked exceptions, so a failed load is
                    // rethrown as IllegalStateException with the ResourceException as its cause.
                    throw new IllegalStateException(e);
                  }
              }

            };
          }

        /**
         * Reads the access permissions section: three channel structures, each with a permission
         * flag and a user group table.
         */
        public static class AccessPermissions implements Request {
            /**
             * Structure named AccessPermissions made from the three channels' structure fields, in
             * the same order as Read's channels.
             */
            private static final DataStructureField accessPermissionsField = new DataStructureField("AccessPermissions", new Field[] { AccessableByClientAndExcel.structureField, AccessableByXMLAandHTTP.structureField, AccessableByRQL.structureField });

            private final RequestReader accessPermissionsReader;

            private AccessPermissions(RequestReader reader) throws ResourceException {
                // The section reader is taken from the parent reader; the channel readers are
                // built from it.
                accessPermissionsReader = reader.getReader(accessPermissionsField);
                clientAndExcel = new AccessableByClientAndExcel(accessPermissionsReader);
                xmlAndHttp = new AccessableByXMLAandHTTP(accessPermissionsReader);
                this.rql = new AccessableByRQL(accessPermissionsReader);
                // Checked after the channel readers exist: this section must form a single row.
                accessPermissionsReader.checkSingleRow();
            }

            private final AccessableByClientAndExcel clientAndExcel;

            private final AccessableByXMLAandHTTP xmlAndHttp;
            private final AccessableByRQL rql;


            @Nullable
            public AccessableByClientAndExcel getAccessableByClientAndExcelOrNull()
            throws ResourceException {
                // Local alias; the channel counts as present once any DataField in its structure
                // has a data iterator.
                AccessableByClientAndExcel cae = clientAndExcel;
                for (Field field : AccessableByClientAndExcel.structureField.getContent()) {
                    if (field instanceof DataField<?>
                       && cae.structureReader.getDataIterator((DataField<?>) field) != null) {
                      return cae;
                    }
                }
                // None of the channel's data fields carried data.
                return null;
            }

            @Nullable
            public AccessableByXMLAandHTTP getAccessableByXMLAandHTTPOrNull()
            throws ResourceException {
                // Same presence test for the XMLA and HTTP channel.
                AccessableByXMLAandHTTP xaah = xmlAndHttp;
                for (Field field : AccessableByXMLAandHTTP.structureField.getContent()) {
                    if (field instanceof DataField<?>
                       && xaah.structureReader.getDataIterator((DataField<?>) field) != null) {
                      return xaah;
                    }
                }
                return null;
            }

            @Nullable
            public AccessableByRQL getAccessableByRQLOrNull()
            throws ResourceException {
                // Same presence test for the RQL channel, reading through the field directly
                // without an alias.
                for (Field field : AccessableByRQL.structureField.getContent()) {
                    if (field instanceof DataField<?>
                       && this.rql.structureReader.getDataIterator((DataField<?>) field) != null) {
                      return this.rql;
                    }
                }
                return null;
            }

            public boolean isReaderContentEmpty() {
                // Delegates to the section's reader.
                return accessPermissionsReader.isReaderContentEmpty();
            }

            private static ResourceException passException(ResourceException e) {
                return e;
            }

            /**
             * Reads one access channel: a Bool permission flag and a table of user group names.
             */
            public static class AccessableByClientAndExcel implements Request {
                /**
                 * Column names match the ones Read writes for this channel.
                 */
                private static final DataField<Bool> permission = DataField.valueOf("accessPermissions.accessableByClientAndExcel.permission", Bool.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByClientAndExcel.userGroup", Name.TYPE, false);
        
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByClientAndExcel.userGroupIndex", false);
                /**
                 * Table of user group names indexed by userGroupIndexField.
                 */
                private static final TableField userGroupTable = new TableField("accessPermissions.accessableByClientAndExcel.userGroup", userGroupIndexField, new Field[] { userGroupField });
        
                /**
                 * The channel's structure groups the flag and the table; its content is what
                 * getAccessableByClientAndExcelOrNull walks.
                 */
                private static final DataStructureField structureField = new DataStructureField("AccessableByClientAndExcel", new Field[] { permission, userGroupTable });
                private final RequestReader structureReader;
                private final RequestReader userGroupReader;
        
                private AccessableByClientAndExcel(RequestReader reader) throws ResourceException {
                    // Both readers come from the section reader passed in: one for the structure,
                    // one for the table.
                    structureReader = reader.getReader(structureField);
                    userGroupReader = reader.getReader(userGroupTable);
                    // The channel structure must be a single row.
                    structureReader.checkSingleRow();
                }
        
                public Bool getPermission(Bool defaultValue)
                    throws ResourceException {
                    // The default is passed through to getData unchanged.
                    return structureReader.getData(permission, defaultValue);
                }
        
                public boolean isPermission(boolean defaultValue) throws ResourceException {
                    // The boolean default is wrapped into a Bool for getData and the result
                    // unwrapped with booleanValue.
                    return structureReader.getData(permission, Bool.valueOf(defaultValue)).booleanValue();
                }
        
                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    // Returns whatever the table reader gives, which may be null when no names
                    // were sent.
                    return userGroupReader.getDataIterator(userGroupField);
                }
        
                public boolean isReaderContentEmpty() {
                    // Delegates to the structure reader.
                    return structureReader.isReaderContentEmpty();
                }
              }

              /**
               * Reads the XMLA and HTTP channel with the same layout as the client and Excel
               * channel.
               */
              public static class AccessableByXMLAandHTTP implements Request {
                private static final DataField<Bool> permission = DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.permission", Bool.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.userGroup", Name.TYPE, false);
        
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByXMLAandHTTP.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("accessPermissions.accessableByXMLAandHTTP.userGroup", userGroupIndexField, new Field[] { userGroupField });
        
                /**
                 * Structure of the flag and the user group table for this channel.
                 */
                private static final DataStructureField structureField = new DataStructureField("AccessableByXMLAandHTTP", new Field[] { permission, userGroupTable });
        
                private final RequestReader structureReader;
                private final RequestReader userGroupReader;
        
                private AccessableByXMLAandHTTP(RequestReader reader) throws ResourceException {
                    // Structure and table readers both come from the section reader.
                    structureReader = reader.getReader(structureField);
                    userGroupReader = reader.getReader(userGroupTable);
                    // The channel structure must be a single row.
                    structureReader.checkSingleRow();
                }
        
                public Bool getPermission(Bool defaultValue)
                    throws ResourceException {
                    return structureReader.getData(permission, defaultValue);
                }
        
                public boolean isPermission(boolean defaultValue) throws ResourceException {
                    // Wraps the default, reads, and unwraps the Bool.
                    return structureReader.getData(permission, Bool.valueOf(defaultValue)).booleanValue();
                }
        
                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    // May return null when no names were sent.
                    return userGroupReader.getDataIterator(userGroupField);
                }
        
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }
              }

              /**
               * Reads the RQL channel with the same layout as the other two channels.
               */
              public static class AccessableByRQL implements Request {
                private static final DataField<Bool> permission = DataField.valueOf("accessPermissions.accessableByRQL.permission", Bool.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByRQL.userGroup", Name.TYPE, false);
        
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByRQL.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("accessPermissions.accessableByRQL.userGroup", userGroupIndexField, new Field[] { userGroupField });
        
                /**
                 * Structure of the flag and user group table for RQL.
                 */
                private static final DataStructureField structureField = new DataStructureField("AccessableByRQL", new Field[] { permission, userGroupTable });
        
                private final RequestReader structureReader;
                private final RequestReader userGroupReader;
        
                private AccessableByRQL(RequestReader reader) throws ResourceException {
                    // Structure and table readers from the section reader.
                    this.structureReader = reader.getReader(structureField);
                    this.userGroupReader = reader.getReader(userGroupTable);
                    // The channel structure must be a single row.
                    this.structureReader.checkSingleRow();
                }
        
                public Bool getPermission(Bool defaultValue)
                    throws ResourceException {
                    return this.structureReader.getData(permission, defaultValue);
                }
        
                public boolean isPermission(boolean defaultValue) throws ResourceException {
                    // Wraps the default, reads, and unwraps the Bool.
                    return this.structureReader.getData(permission, Bool.valueOf(defaultValue)).booleanValue();
                }
        
                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    // May return null when no names were sent.
                    return this.userGroupReader.getDataIterator(userGroupField);
                }
        
                public boolean isReaderContentEmpty() {
                    return this.structureReader.isReaderContentEmpty();
                }
              }
        }

        public boolean isReaderContentEmpty() {
          // Delegates to the top-level reader.
          return this.reader.isReaderContentEmpty();
        }

        /**
         * Lists every top-level field the request may contain; the constructor hands these to
         * checkColumns.
         */
        private static void addFields(List<Field> fields) {
          fields.add(nameField);
          fields.add(parentField);
          // Each permission section contributes one structure or table field here rather than its
          // individual columns.
          fields.add(AccessPermissions.accessPermissionsField);
          fields.add(TranslationPermissions.translationPermissionsField);
          fields.add(OtherPermissions.otherPermissionsStructure);
          fields.add(AccountHierarchyPermissions.tableField);
          fields.add(AccountingAreaPermissions.tableField);
          fields.add(CustomizingPermissions.permissionsStructure);
          fields.add(ConsolidationAreaPermissions.consolidationAreaTable);
          fields.add(OrganisationElementPermissions.organisationElementTable);
          fields.add(DataLevelPermissions.dataLevelTable);
          fields.add(ValuationLevelPermissions.valuationLevelTable);
          fields.add(WorkspacePermissions.workspaceTable);
          // The users table is the last top-level field.
          fields.add(usersTable);
        }

        private static ResourceException passException(ResourceException e) {
          // Returns the exception unchanged so it can be thrown.
          return e;
        }

		/**
		 * Reads the translation permissions section: one structure per language plus
		 * ManageTranslations.
		 */
		public static class TranslationPermissions implements Request {
			/**
			 * Built with the varargs constructor from the eight parts' structure fields.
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

			private TranslationPermissions(final RequestReader parentReader) throws ResourceException {
				// The section reader comes from the parent reader; the parts read from it.
				this.reader = parentReader.getReader(translationPermissionsField);

				this.translateEN = new TranslateEN(reader);
				this.translateEN_US = new TranslateEN_US(reader);
				this.translateFR = new TranslateFR(reader);
				this.translateNL = new TranslateNL(reader);
				this.translateRU = new TranslateRU(reader);
				this.translateZH = new TranslateZH(reader);
				this.translateES = new TranslateES(reader);
				this.manageTranslations = new ManageTranslations(reader);

				// Checked after all parts exist: the section must be a single row.
				reader.checkSingleRow();
			}

			@Nullable
			public TranslateEN getTranslateENOrNull() throws ResourceException {
				// Walks the English structure's fields; non-DataField entries are skipped, and the
				// first DataField with a data iterator returns the part.
				for (Field field : TranslateEN.structureField.getContent()) {
					if (!(field instanceof DataField)) {
						continue;
					}
					if (this.translateEN.structureReader.getDataIterator((DataField) field) == null) {
						continue;
					}
					return this.translateEN;
				}
				// No English data was sent.
				return null;
			}

			@Nullable
			public TranslateEN_US getTranslateEN_USOrNull() throws ResourceException {
				// Same presence test for US English.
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

			@Nullable
			public TranslateFR getTranslateFROrNull() throws ResourceException {
				// Same presence test for French.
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

			@Nullable
			public TranslateNL getTranslateNLOrNull() throws ResourceException {
				// Same presence test for Dutch.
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

			@Nullable
			public TranslateRU getTranslateRUOrNull() throws ResourceException {
				// Same presence test for Russian.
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

			@Nullable
			public TranslateZH getTranslateZHOrNull() throws ResourceException {
				// Same presence test for Chinese.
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

			@Nullable
			public TranslateES getTranslateESOrNull() throws ResourceException {
				// Same presence test for Spanish.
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

			@Nullable
			public ManageTranslations getManageTranslationsOrNull() throws ResourceException {
				// Same presence test for managing translations.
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

			@Override
			public boolean isReaderContentEmpty() {
				// Delegates to the section reader.
				return this.reader.isReaderContentEmpty();
			}

			// Returns the given exception unchanged
			private static ResourceException passThrough(ResourceException e) {
				// Returns the exception unchanged.
				return e;
			}

			/**
			 * Reads the English translation permission: a permission path and a table of user
			 * group names.
			 */
			public static class TranslateEN implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateEN.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateEN.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.translateEN.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.translateEN.userGroup", userGroupIndex, userGroupField);
				/**
				 * Structure built from the permission field and the user group table.
				 */
				private final static DataStructureField structureField = new DataStructureField("TranslateEN", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private TranslateEN(final RequestReader parentReader) throws ResourceException {
					// Structure and table readers come from the section reader passed in.
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					// The English structure must be a single row.
					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					// Null is used as the default so that a null result marks an absent
					// permission.
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					// A present path is loaded as a Permission; a failure propagates as
					// ResourceException.
					return ResourceUtil.loadResource(Permission.class, permission);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					// May return null when no names were sent.
					return userGroupReader.getDataIterator(userGroupField);
				}

				@Override
				public boolean isReaderContentEmpty() {
					// Delegates to the structure reader.
					return structureReader.isReaderContentEmpty();
				}

				// Returns the given exception unchanged
				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Reads the US English translation permission with the same layout as English.
			 */
			public static class TranslateEN_US implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateEN_US.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateEN_US.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.translateEN_US.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.translateEN_US.userGroup", userGroupIndex, userGroupField);
				/**
				 * Structure of the permission field and the table.
				 */
				private final static DataStructureField structureField = new DataStructureField("TranslateEN_US", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private TranslateEN_US(final RequestReader parentReader) throws ResourceException {
					// Readers for the structure and the table from the section reader.
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					// Single row required.
					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					// Absent path gives the caller's default.
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					// Present path is loaded through ResourceUtil.
					return ResourceUtil.loadResource(Permission.class, permission);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					// May return null.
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
			 * Reads the French translation permission.
			 */
			public static class TranslateFR implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateFR.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateFR.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.translateFR.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.translateFR.userGroup", userGroupIndex, userGroupField);
				/**
				 * Structure of the permission field and the table.
				 */
				private final static DataStructureField structureField = new DataStructureField("TranslateFR", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private TranslateFR(final RequestReader parentReader) throws ResourceException {
					// Readers from the section reader.
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					// Single row required.
					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					// Null marks an absent permission.
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					// Loaded as a Permission when present.
					return ResourceUtil.loadResource(Permission.class, permission);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					// May return null.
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
			 * Reads the Dutch translation permission.
			 */
			public static class TranslateNL implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateNL.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateNL.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.translateNL.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.translateNL.userGroup", userGroupIndex, userGroupField);
				/**
				 * Structure of the permission field and the table.
				 */
				private final static DataStructureField structureField = new DataStructureField("TranslateNL", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private TranslateNL(final RequestReader parentReader) throws ResourceException {
					// Readers from the section reader.
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					// Single row required.
					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					// Null result returns the default.
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					// Loaded as a Permission when present.
					return ResourceUtil.loadResource(Permission.class, permission);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					// May return null.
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
			 * Reads the Russian translation permission.
			 */
			public static class TranslateRU implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateRU.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateRU.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.translateRU.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.translateRU.userGroup", userGroupIndex, userGroupField);
				/**
				 * Structure of the permission field and the table.
				 */
				private final static DataStructureField structureField = new DataStructureField("TranslateRU", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private TranslateRU(final RequestReader parentReader) throws ResourceException {
					// Readers from the section reader.
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					// Single row required.
					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					// Null result returns the default.
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					// Loaded when present.
					return ResourceUtil.loadResource(Permission.class, permission);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					// May return null.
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
			 * Reads the Chinese translation permission.
			 */
			public static class TranslateZH implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateZH.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateZH.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.translateZH.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.translateZH.userGroup", userGroupIndex, userGroupField);
				/**
				 * Structure of the permission field and the table.
				 */
				private final static DataStructureField structureField = new DataStructureField("TranslateZH", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private TranslateZH(final RequestReader parentReader) throws ResourceException {
					// Readers from the section reader.
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					// Single row required.
					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					// Null result returns the default.
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					// Loaded when present.
					return ResourceUtil.loadResource(Permission.class, permission);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					// May return null.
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
			 * Reads the Spanish translation permission.
			 */
			public static class TranslateES implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateES.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.translateES.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.translateES.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.translateES.userGroup", userGroupIndex, userGroupField);
				/**
				 * Structure of the permission field and the table.
				 */
				private final static DataStructureField structureField = new DataStructureField("TranslateES", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private TranslateES(final RequestReader parentReader) throws ResourceException {
					// Readers from the section reader.
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					// Single row required.
					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					// Null result returns the default.
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					// Loaded when present.
					return ResourceUtil.loadResource(Permission.class, permission);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					// May return null.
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
			 * Reads the permission to manage translations.
			 */
			public static class ManageTranslations implements Request {
				private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.manageTranslations.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("translationPermissions.manageTranslations.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField("translationPermissions.manageTranslations.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField("translationPermissions.manageTranslations.userGroup", userGroupIndex, userGroupField);
				/**
				 * Structure of the permission field and the table.
				 */
				private final static DataStructureField structureField = new DataStructureField("ManageTranslations", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ManageTranslations(final RequestReader parentReader) throws ResourceException {
					// Readers from the section reader.
					this.structureReader = parentReader.getReader(structureField);
					this.userGroupReader = parentReader.getReader(userGroupTable);

					// Single row required.
					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					// Null result returns the default.
					URIPath permission = structureReader.getData(permissionField, null);
					if (permission == null) { return defaultValue; }
					// Loaded when present.
					return ResourceUtil.loadResource(Permission.class, permission);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					// May return null.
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
        /**
         * Reads the other permissions section: eight parts, each a permission path and a table of
         * user group names.
         */
        public static class OtherPermissions implements Request {

            /**
             * Reads the import address permission and its user group names.
             */
            public static class ImportAddress implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.importAddress.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.importAddress.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.importAddress.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.importAddress.userGroup", userGroupIndexField, new Field[]{userGroupField});
                /**
                 * Structure of the permission field and the table; getImportAddressOrNull walks
                 * its content.
                 */
                private static final DataStructureField importAddressStructure = new DataStructureField("ImportAddress", new Field[]{permissionField, userGroupTable});

                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private ImportAddress(RequestReader reader) throws ResourceException {
                    // Structure and table readers come from the section reader.
                    structureReader = reader.getReader(importAddressStructure);
                    tableReader = reader.getReader(userGroupTable);
                    // Single row required for this part.
                    structureReader.checkSingleRow();
                }

                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    // Null default marks an absent permission.
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    // Present path is loaded as a Permission.
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    // May return null when no names were sent.
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }

            /**
             * Reads the edit text part permission and its user group names.
             */
            public static class EditTextPart implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.editTextPart.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.editTextPart.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.editTextPart.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.editTextPart.userGroup", userGroupIndexField, new Field[]{userGroupField});
                private static final DataStructureField editTextPartStructure = new DataStructureField("EditTextPart", new Field[]{permissionField, userGroupTable});

                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private EditTextPart(RequestReader reader) throws ResourceException {
                    // Readers from the section reader.
                    structureReader = reader.getReader(editTextPartStructure);
                    tableReader = reader.getReader(userGroupTable);
                    // Single row required.
                    structureReader.checkSingleRow();
                }

                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    // Null result returns the default.
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    // May return null.
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }

            /**
             * Reads the configure flags permission and its user group names.
             */
            public static class ConfigureFlags implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureFlags.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureFlags.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureFlags.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.configureFlags.userGroup", userGroupIndexField, new Field[]{userGroupField});
                private static final DataStructureField configureFlagsStructure = new DataStructureField("ConfigureFlags", new Field[]{permissionField, userGroupTable});

                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private ConfigureFlags(RequestReader reader) throws ResourceException {
                    // Readers from the section reader.
                    structureReader = reader.getReader(configureFlagsStructure);
                    tableReader = reader.getReader(userGroupTable);
                    // Single row required.
                    structureReader.checkSingleRow();
                }

                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    // Null result returns the default.
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    // May return null.
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }

            /**
             * Reads the configure categories permission and its user group names.
             */
            public static class ConfigureCategories implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureCategories.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureCategories.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureCategories.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.configureCategories.userGroup", userGroupIndexField, new Field[]{userGroupField});
                private static final DataStructureField configureCategoriesStructure = new DataStructureField("ConfigureCategories", new Field[]{permissionField, userGroupTable});
                
                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private ConfigureCategories(RequestReader reader) throws ResourceException {
                    // Readers from the section reader.
                    structureReader = reader.getReader(configureCategoriesStructure);
                    tableReader = reader.getReader(userGroupTable);
                    // Single row required.
                    structureReader.checkSingleRow();
                }

                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    // Null result returns the default.
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    // May return null.
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }

            /**
             * Reads the configure charge categories permission and its user group names.
             */
            public static class ConfigureChargeCategories implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureChargeCategories.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureChargeCategories.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureChargeCategories.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.configureChargeCategories.userGroup", userGroupIndexField, new Field[]{userGroupField});
                private static final DataStructureField configureChargeCategoriesStructure = new DataStructureField("ConfigureChargeCategories", new Field[]{permissionField, userGroupTable});

                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private ConfigureChargeCategories(RequestReader reader) throws ResourceException {
                    // Readers from the section reader.
                    structureReader = reader.getReader(configureChargeCategoriesStructure);
                    tableReader = reader.getReader(userGroupTable);
                    // Single row required.
                    structureReader.checkSingleRow();
                }

                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    // Null result returns the default.
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    // May return null.
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }

            /**
             * Reads the configure e-mail sender permission and its user group names.
             */
            public static class ConfigureEMailSender implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureEMailSender.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureEMailSender.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureEMailSender.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.configureEMailSender.userGroup", userGroupIndexField, new Field[]{userGroupField});
                private static final DataStructureField configureEMailSenderStructure = new DataStructureField("ConfigureEMailSender", new Field[]{permissionField, userGroupTable});

                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private ConfigureEMailSender(RequestReader reader) throws ResourceException {
                    // Readers from the section reader.
                    structureReader = reader.getReader(configureEMailSenderStructure);
                    tableReader = reader.getReader(userGroupTable);
                    // Single row required.
                    structureReader.checkSingleRow();
                }

                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    // Null result returns the default.
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    // May return null.
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }

            /**
             * Reads the licence modules permission and its user group names.
             */
            public static class LicenceModuls implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.licenceModuls.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.licenceModuls.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.licenceModuls.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.licenceModuls.userGroup", userGroupIndexField, new Field[]{userGroupField});
                private static final DataStructureField licenceModulsStructure = new DataStructureField("LicenceModuls", new Field[]{permissionField, userGroupTable});

                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private LicenceModuls(RequestReader reader) throws ResourceException {
                    // Readers from the section reader.
                    structureReader = reader.getReader(licenceModulsStructure);
                    tableReader = reader.getReader(userGroupTable);
                    // Single row required.
                    structureReader.checkSingleRow();
                }

                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    // Null result returns the default.
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    // May return null.
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }

            /**
             * Reads the HR employee form permission and its user group names.
             */
            public static class EmployeeFormHR implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.employeeFormHR.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.employeeFormHR.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.employeeFormHR.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.employeeFormHR.userGroup", userGroupIndexField, new Field[]{userGroupField});
                private static final DataStructureField employeeFormHRStructure = new DataStructureField("EmployeeFormHR", new Field[]{permissionField, userGroupTable});

                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private EmployeeFormHR(RequestReader reader) throws ResourceException {
                    // Readers from the section reader.
                    structureReader = reader.getReader(employeeFormHRStructure);
                    tableReader = reader.getReader(userGroupTable);
                    // Single row required.
                    structureReader.checkSingleRow();
                }

                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    // Null result returns the default.
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    // May return null.
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }
            /**
             * Section structure built from the eight parts' structures, in the same order as
             * Read's OtherPermissions collects them.
             */
            private static final DataStructureField otherPermissionsStructure = new DataStructureField("OtherPermissions", new Field[]{ImportAddress.importAddressStructure,
                    EditTextPart.editTextPartStructure,
                    ConfigureFlags.configureFlagsStructure,
                    ConfigureCategories.configureCategoriesStructure,
                    ConfigureChargeCategories.configureChargeCategoriesStructure,
                    ConfigureEMailSender.configureEMailSenderStructure,
                    LicenceModuls.licenceModulsStructure,
                    EmployeeFormHR.employeeFormHRStructure});

            private final RequestReader reader;

            private final ImportAddress importAddress;
            private final EditTextPart editTextPart;
            private final ConfigureFlags configureFlags;
            private final ConfigureCategories configureCategories;
            private final ConfigureChargeCategories configureChargeCategories;
            private final ConfigureEMailSender configureEMailSender;
            private final LicenceModuls licenceModuls;
            private final EmployeeFormHR employeeFormHR;

            private OtherPermissions(RequestReader reader) throws ResourceException {
                // The section reader comes from the parent reader and is shared by all eight
                // parts.
                this.reader = reader.getReader(otherPermissionsStructure);

                importAddress = new ImportAddress(this.reader);
                editTextPart = new EditTextPart(this.reader);
                configureFlags = new ConfigureFlags(this.reader);
                configureCategories = new ConfigureCategories(this.reader);
                configureChargeCategories = new ConfigureChargeCategories(this.reader);
                configureEMailSender = new ConfigureEMailSender(this.reader);
                licenceModuls = new LicenceModuls(this.reader);
                employeeFormHR = new EmployeeFormHR(this.reader);
                // Checked after the parts exist: the section must be a single row.
                this.reader.checkSingleRow();
            }

            // Each part is returned only if one of its data fields holds data.
            @Nullable
            public ImportAddress getImportAddressOrNull() throws ResourceException {
                // The double cast through the raw List type lets the structure's content be
                // iterated as Field elements.
                for (Field field : (List<Field>) (List) ImportAddress.importAddressStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        // The first DataField with a non-null data iterator makes the part count
                        // as present.
                        if (importAddress.structureReader.getDataIterator((DataField<?>) field) != null) return importAddress;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Nullable
            public EditTextPart getEditTextPartOrNull() throws ResourceException {
                // Same presence test for the edit text part.
                for (Field field : (List<Field>) (List) EditTextPart.editTextPartStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (editTextPart.structureReader.getDataIterator((DataField<?>) field) != null) return editTextPart;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Nullable
            public ConfigureFlags getConfigureFlagsOrNull() throws ResourceException {
                // Same presence test for configure flags.
                for (Field field : (List<Field>) (List) ConfigureFlags.configureFlagsStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (configureFlags.structureReader.getDataIterator((DataField<?>) field) != null) return configureFlags;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Nullable
            public ConfigureCategories getConfigureCategoriesOrNull() throws ResourceException {
                // Same presence test for configure categories.
                for (Field field : (List<Field>) (List) ConfigureCategories.configureCategoriesStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (configureCategories.structureReader.getDataIterator((DataField<?>) field) != null) return configureCategories;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Nullable
            public ConfigureChargeCategories getConfigureChargeCategoriesOrNull() throws ResourceException {
                // Same presence test for configure charge categories.
                for (Field field : (List<Field>) (List) ConfigureChargeCategories.configureChargeCategoriesStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (configureChargeCategories.structureReader.getDataIterator((DataField<?>) field) != null) return configureChargeCategories;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Nullable
            public ConfigureEMailSender getConfigureEMailSenderOrNull() throws ResourceException {
                // Same presence test for configure e-mail sender.
                for (Field field : (List<Field>) (List) ConfigureEMailSender.configureEMailSenderStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (configureEMailSender.structureReader.getDataIterator((DataField<?>) field) != null) return configureEMailSender;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Nullable
            public LicenceModuls getLicenceModulsOrNull() throws ResourceException {
                // Same presence test for licence modules.
                for (Field field : (List<Field>) (List) LicenceModuls.licenceModulsStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (licenceModuls.structureReader.getDataIterator((DataField<?>) field) != null) return licenceModuls;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Nullable
            public EmployeeFormHR getEmployeeFormHROrNull() throws ResourceException {
                // Same presence test for the HR employee form.
                for (Field field : (List<Field>) (List) EmployeeFormHR.employeeFormHRStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (employeeFormHR.structureReader.getDataIterator((DataField<?>) field) != null) return employeeFormHR;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Override
            public boolean isReaderContentEmpty() {
                // Delegates to the section reader.
                return reader.isReaderContentEmpty();
            }

            private static ResourceException passThrough(ResourceException e) {
                return e;
            }
        }

		/**
		 * Reads the account hierarchy permissions table, one row per entry; callers step through
		 * the rows with next() and read the current row's values.
		 */
		public static class AccountHierarchyPermissions implements Request {
			private static final DataField<URIPath> accountHierarchyField = DataField
					.valueOf("accountHierarchyPermissions.accountHierarchy", (DataType) URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField
					.valueOf("accountHierarchyPermissions.permission", (DataType) URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("accountHierarchyPermissions.Index", false);
			/**
			 * Table of hierarchy path and permission path indexed by indexField.
			 */
			private static final TableField tableField = new TableField("AccountHierarchyPermissions", indexField,
					new Field[]{accountHierarchyField, permissionField});

			private final RequestReader reader;

			private AccountHierarchyPermissions(RequestReader requestReader) throws ResourceException {
				// No single-row check here, because the table may hold many rows.
				reader = requestReader.getReader(tableField);
			}

			public FinancialPositionModelRQLCapable getAccountHierarchy(
					FinancialPositionModelRQLCapable defaultValue) throws ResourceException {
				try {
					// Reads from the current row with a null default; null returns the caller's
					// default.
					URIPath uri = reader.getData(accountHierarchyField, null);
					if (uri == null) {
						return defaultValue;
					}
					// A present path is loaded as a FinancialPositionModelRQLCapable.
					return ResourceUtil.loadResource(FinancialPositionModelRQLCapable.class, uri);
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			public Permission getPermission(Permission defaultValue) throws ResourceException {
				try {
					// Same pattern for the permission path of the current row.
					URIPath uri = reader.getData(permissionField, null);
					if (uri == null) {
						return defaultValue;
					}
					return ResourceUtil.loadResource(Permission.class, uri);
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			@Override
			public boolean next() throws ResourceException {
				// Advances the table reader to its next row; its result is returned as is.
				return reader.next();
			}

			private static ResourceException passException(ResourceException e) {
				return e;
			}
		}

		/**
		 * Reads the accounting area permissions table, one row per entry, stepped with next().
		 */
		public static class AccountingAreaPermissions implements Request {
			private static final DataField<URIPath> accountingAreaElementField = DataField
					.valueOf("accountingAreaPermissions.accountingAreaWorkspaceElement", (DataType) URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField
					.valueOf("accountingAreaPermissions.permission", (DataType) URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("accountingAreaPermissions.Index", false);
			/**
			 * Table of area element path and permission path indexed by indexField.
			 */
			private static final TableField tableField = new TableField("AccountingAreaPermissions", indexField,
					new Field[]{accountingAreaElementField, permissionField});

			private final RequestReader reader;

			private AccountingAreaPermissions(RequestReader requestReader) throws ResourceException {
				// No single-row check, because the table may hold many rows.
				reader = requestReader.getReader(tableField);
			}

			public RQLAccountingAreaElement getAccountingAreaWorkspaceElement(
					RQLAccountingAreaElement defaultValue) throws ResourceException {
				try {
					// Null from the current row returns the caller's default.
					URIPath uri = reader.getData(accountingAreaElementField, null);
					if (uri == null) {
						return defaultValue;
					}
					// Loaded as an RQLAccountingAreaElement when present.
					return ResourceUtil.loadResource(RQLAccountingAreaElement.class, uri);
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			public Permission getPermission(Permission defaultValue) throws ResourceException {
				try {
					// Same pattern for the permission of the current row.
					URIPath uri = reader.getData(permissionField, null);
					if (uri == null) {
						return defaultValue;
					}
					return ResourceUtil.loadResource(Permission.class, uri);
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			@Override
			public boolean next() throws ResourceException {
				// Advances to the next row.
				return reader.next();
			}

			private static ResourceException passException(ResourceException e) {
				return e;
			}
		}

		/**
		 * Reads the customizing permissions section: ten parts, each a permission path and a table
		 * of user group names.
		 */
		public static class CustomizingPermissions implements Request {
			/**
			 * Structure built from the ten parts' structures; the first four expose theirs as
			 * structure and the last six as structureField.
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

			private CustomizingPermissions(RequestReader rr) throws ResourceException {
				// The section reader is taken from the parent and shared by all parts.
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

				// Checked after all parts exist: the section must be a single row.
				this.customizingPermissionsReader.checkSingleRow();
			}

			// A section counts as present once any of its data fields has content.
			@Nullable
			public ShowDatabaseState getShowDatabaseStateOrNull() throws ResourceException {
				try {
					// Walks the part's structure; the first DataField with a data iterator returns
					// the part, otherwise null.
					for (Field field : ShowDatabaseState.structure.getContent()) {
						if (field instanceof DataField
								&& showDatabaseState.structureReader.getDataIterator((DataField<?>) field) != null) {
							return showDatabaseState;
						}
					}
					return null;
				} catch (ResourceException e) {
					throw passException(e);
				}
			}

			@Nullable
			public ShowAccountWithoutPostings getShowAccountWithoutPostingsOrNull() throws ResourceException {
				try {
					// Same presence test for showing accounts without postings.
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
					// Same presence test for automatic calculation.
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
					// Same presence test for business events.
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
					// Same presence test for comments.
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
					// Same presence test for drilldown.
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
					// Same presence test for the server administrator part.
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
					// Same presence test for backup.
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
					// Same presence test for the public view of account hierarchies.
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
					// Same presence test for reading objects of type project.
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

			public boolean isReaderContentEmpty() {
				// Delegates to the section reader.
				return customizingPermissionsReader.isReaderContentEmpty();
			}

			private static ResourceException passException(ResourceException e) {
				return e;
			}

			/**
			 * Reads the show database state permission and its user group names.
			 */
			public static class ShowDatabaseState implements Request {
				private static final DataField<URIPath> permissionField = DataField
						.valueOf("customizingPermissions.showDatabaseState.permission", (DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField
						.valueOf("customizingPermissions.showDatabaseState.userGroup", (DataType) Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField(
						"customizingPermissions.showDatabaseState.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField(
						"customizingPermissions.showDatabaseState.userGroup", userGroupIndex,
						new Field[]{userGroupField});
				/**
				 * Structure of the permission field and the user group table.
				 */
				private static final DataStructureField structure = new DataStructureField("ShowDatabaseState",
						new Field[]{permissionField, userGroupTable});

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ShowDatabaseState(RequestReader requestReader) throws ResourceException {
					// Structure and table readers from the section reader.
					this.structureReader = requestReader.getReader(structure);
					this.userGroupReader = requestReader.getReader(userGroupTable);
					// Single row required.
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					try {
						// Null from getData means no permission was sent, and the default is
						// returned.
						URIPath uri = structureReader.getData(permissionField, null);
						if (uri == null) {
							return defaultValue;
						}
						// Loaded as a Permission when present.
						return ResourceUtil.loadResource(Permission.class, uri);
					} catch (ResourceException e) {
						throw passException(e);
					}
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					// May return null when no names were sent.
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
			 * Reads the permission to show accounts without postings.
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
				/**
				 * Structure of the permission field and the table.
				 */
				private static final DataStructureField structure = new DataStructureField("ShowAccountWithoutPostings",
						new Field[]{permissionField, userGroupTable});

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ShowAccountWithoutPostings(RequestReader requestReader) throws ResourceException {
					// Readers from the section reader.
					this.structureReader = requestReader.getReader(structure);
					this.userGroupReader = requestReader.getReader(userGroupTable);
					// Single row required.
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					try {
						// Null result returns the default.
						URIPath uri = structureReader.getData(permissionField, null);
						if (uri == null) {
							return defaultValue;
						}
						// Loaded when present.
						return ResourceUtil.loadResource(Permission.class, uri);
					} catch (ResourceException e) {
						throw passException(e);
					}
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					// May return null.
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
			 * Reads the automatic calculation permission.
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
				/**
				 * Structure of the permission field and the table.
				 */
				private static final DataStructureField structure = new DataStructureField("SetAutomaticCalculation",
						new Field[]{permissionField, userGroupTable});

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private SetAutomaticCalculation(RequestReader requestReader) throws ResourceException {
					// Readers from the section reader.
					this.structureReader = requestReader.getReader(structure);
					this.userGroupReader = requestReader.getReader(userGroupTable);
					// Single row required.
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					try {
						// Null result returns the default.
						URIPath uri = structureReader.getData(permissionField, null);
						if (uri == null) {
							return defaultValue;
						}
						// Loaded when present.
						return ResourceUtil.loadResource(Permission.class, uri);
					} catch (ResourceException e) {
						throw passException(e);
					}
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					// May return null.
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
			 * Reads the business events permission.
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
				/**
				 * Structure of the permission field and the table.
				 */
				private static final DataStructureField structure = new DataStructureField("ShowBusinessEvents",
						new Field[]{permissionField, userGroupTable});

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ShowBusinessEvents(RequestReader requestReader) throws ResourceException {
					// Readers from the section reader.
					this.structureReader = requestReader.getReader(structure);
					this.userGroupReader = requestReader.getReader(userGroupTable);
					// Single row required.
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission defaultValue) throws ResourceException {
					try {
						// Null result returns the default.
						URIPath uri = structureReader.getData(permissionField, null);
						if (uri == null) {
							return defaultValue;
						}
						// Loaded when present.
						return ResourceUtil.loadResource(Permission.class, uri);
					} catch (ResourceException e) {
						throw passException(e);
					}
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					// May return null.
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
			 * Reads the comments permission and its user group names.
			 */
			public static class ShowAndEditComments implements Request
			{
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showAndEditComments.permission", URIPath.TYPE, false);

				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showAndEditComments.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showAndEditComments.userGroupIndex", false);
				private static final TableField userGroupTable =
						new TableField("customizingPermissions.showAndEditComments.userGroup", userGroupIndexField, new Field[]{userGroupField});

				/**
				 * Structure of the permission field and the table.
				 */
				private static final DataStructureField structureField = new DataStructureField("ShowAndEditComments", new Field[] {permissionField ,userGroupTable });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ShowAndEditComments(RequestReader reader) throws ResourceException
				{
					// Readers from the section reader.
					this.structureReader = reader.getReader(structureField);
					this.userGroupReader = reader.getReader(userGroupTable);
					// Single row required.
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission dflt) throws ResourceException
				{
					// Null means absent, and dflt is returned; otherwise the path is loaded as a
					// Permission.
					URIPath path = structureReader.getData(permissionField, null);
					if (path == null)
						return dflt;
					else
						return ResourceUtil.loadResource(Permission.class, path);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException
				{
					// May return null when no names were sent.
					return this.userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Returns true if the structure was not sent at all.
				 */
				public boolean isReaderContentEmpty()
				{
					return this.structureReader.isReaderContentEmpty();
				}

				private static ResourceException propagate(ResourceException e)
				{
					return e;
				}
			}
			/**
			 * Reads the drilldown permission and its user group names.
			 */
			public static class Drilldown implements Request
			{
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.drilldown.permission", URIPath.TYPE, false);

				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.drilldown.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.drilldown.userGroupIndex", false);
				private static final TableField userGroupTable =
						new TableField("customizingPermissions.drilldown.userGroup", userGroupIndexField, new Field[]{userGroupField});

				/**
				 * Structure of the permission field and the table.
				 */
				private static final DataStructureField structureField = new DataStructureField("Drilldown", new Field[] {permissionField ,userGroupTable });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private Drilldown(RequestReader reader) throws ResourceException
				{
					// Readers from the section reader.
					this.structureReader = reader.getReader(structureField);
					this.userGroupReader = reader.getReader(userGroupTable);
					// Single row required.
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission dflt) throws ResourceException
				{
					// Null returns dflt; a path is loaded as a Permission.
					URIPath path = structureReader.getData(permissionField, null);
					if (path == null)
						return dflt;
					else
						return ResourceUtil.loadResource(Permission.class, path);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException
				{
					// May return null.
					return this.userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Returns true if the structure was not sent at all.
				 */
				public boolean isReaderContentEmpty()
				{
					return this.structureReader.isReaderContentEmpty();
				}

				private static ResourceException propagate(ResourceException e)
				{
					return e;
				}
			}
			/**
			 * Reads the server administrator permission and its user group names.
			 */
			public static class ServerAdministrator implements Request
			{
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.serverAdministrator.permission", URIPath.TYPE, false);

				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.serverAdministrator.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.serverAdministrator.userGroupIndex", false);
				private static final TableField userGroupTable =
						new TableField("customizingPermissions.serverAdministrator.userGroup", userGroupIndexField, new Field[]{userGroupField});

				/**
				 * Structure of the permission field and the table.
				 */
				private static final DataStructureField structureField = new DataStructureField("ServerAdministrator", new Field[] {permissionField ,userGroupTable });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ServerAdministrator(RequestReader reader) throws ResourceException
				{
					// Readers from the section reader.
					this.structureReader = reader.getReader(structureField);
					this.userGroupReader = reader.getReader(userGroupTable);
					// Single row required.
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission dflt) throws ResourceException
				{
					// Null returns dflt; a path is loaded as a Permission.
					URIPath path = structureReader.getData(permissionField, null);
					if (path == null)
						return dflt;
					else
						return ResourceUtil.loadResource(Permission.class, path);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException
				{
					// May return null.
					return this.userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Returns true if the structure was not sent at all.
				 */
				public boolean isReaderContentEmpty()
				{
					return this.structureReader.isReaderContentEmpty();
				}

				private static ResourceException propagate(ResourceException e)
				{
					return e;
				}
			}
			/**
			 * Reads the backup permission and its user group names.
			 */
			public static class Backup implements Request
			{
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.backup.permission", URIPath.TYPE, false);

				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.backup.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.backup.userGroupIndex", false);
				private static final TableField userGroupTable =
						new TableField("customizingPermissions.backup.userGroup", userGroupIndexField, new Field[]{userGroupField});

				/**
				 * Structure of the permission field and the table.
				 */
				private static final DataStructureField structureField = new DataStructureField("Backup", new Field[] {permissionField ,userGroupTable });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private Backup(RequestReader reader) throws ResourceException
				{
					// Readers from the section reader.
					this.structureReader = reader.getReader(structureField);
					this.userGroupReader = reader.getReader(userGroupTable);
					// Single row required.
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission dflt) throws ResourceException
				{
					// Null returns dflt; a path is loaded as a Permission.
					URIPath path = structureReader.getData(permissionField, null);
					if (path == null)
						return dflt;
					else
						return ResourceUtil.loadResource(Permission.class, path);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException
				{
					// May return null.
					return this.userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Returns true if the structure was not sent at all.
				 */
				public boolean isReaderContentEmpty()
				{
					return this.structureReader.isReaderContentEmpty();
				}

				private static ResourceException propagate(ResourceException e)
				{
					return e;
				}
			}
			/**
			 * Reads the permission for the public view of account hierarchies.
			 */
			public static class PublicViewForAccountHierarchies implements Request
			{
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.publicViewForAccountHierarchies.permission", URIPath.TYPE, false);

				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.publicViewForAccountHierarchies.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.publicViewForAccountHierarchies.userGroupIndex", false);
				private static final TableField userGroupTable =
						new TableField("customizingPermissions.publicViewForAccountHierarchies.userGroup", userGroupIndexField, new Field[]{userGroupField});

				/**
				 * Structure of the permission field and the table.
				 */
				private static final DataStructureField structureField = new DataStructureField("PublicViewForAccountHierarchies", new Field[] {permissionField ,userGroupTable });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private PublicViewForAccountHierarchies(RequestReader reader) throws ResourceException
				{
					// Readers from the section reader.
					this.structureReader = reader.getReader(structureField);
					this.userGroupReader = reader.getReader(userGroupTable);
					// Single row required.
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission dflt) throws ResourceException
				{
					// Null returns dflt; a path is loaded as a Permission.
					URIPath path = structureReader.getData(permissionField, null);
					if (path == null)
						return dflt;
					else
						return ResourceUtil.loadResource(Permission.class, path);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException
				{
					// May return null.
					return this.userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Returns true if the structure was not sent at all.
				 */
				public boolean isReaderContentEmpty()
				{
					return this.structureReader.isReaderContentEmpty();
				}

				private static ResourceException propagate(ResourceException e)
				{
					return e;
				}
			}
			/**
			 * Reads the permission to read objects of type project.
			 */
			public static class ReadObjectsOfTypeProject implements Request
			{
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.readObjectsOfTypeProject.permission", URIPath.TYPE, false);

				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.readObjectsOfTypeProject.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.readObjectsOfTypeProject.userGroupIndex", false);
				private static final TableField userGroupTable =
						new TableField("customizingPermissions.readObjectsOfTypeProject.userGroup", userGroupIndexField, new Field[]{userGroupField});

				/**
				 * Structure of the permission field and the table.
				 */
				private static final DataStructureField structureField = new DataStructureField("ReadObjectsOfTypeProject", new Field[] {permissionField ,userGroupTable });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ReadObjectsOfTypeProject(RequestReader reader) throws ResourceException
				{
					// Readers from the section reader.
					this.structureReader = reader.getReader(structureField);
					this.userGroupReader = reader.getReader(userGroupTable);
					// Single row required.
					this.structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission dflt) throws ResourceException
				{
					// Null returns dflt; a path is loaded as a Permission.
					URIPath path = structureReader.getData(permissionField, null);
					if (path == null)
						return dflt;
					else
						return ResourceUtil.loadResource(Permission.class, path);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException
				{
					// May return null.
					return this.userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Returns true if the structure was not sent at all.
				 */
				public boolean isReaderContentEmpty()
				{
					return this.structureReader.isReaderContentEmpty();
				}

				private static ResourceException propagate(ResourceException e)
				{
					return e;
				}
			}

		}
		/**
		 * Reads the consolidation area permissions table, one row per entry, stepped with next().
		 */
		public static class ConsolidationAreaPermissions implements Request
		{
			private static final DataField<URIPath> consolidationAreaElementField = DataField
					.valueOf("consolidationAreaPermissions.consolidationAreaWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("consolidationAreaPermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("consolidationAreaPermissions.Index", false);
			/**
			 * Table of area element path and permission path indexed by indexField.
			 */
			private static final TableField consolidationAreaTable = new TableField("ConsolidationAreaPermissions", indexField,
					new Field[] {consolidationAreaElementField, permissionField});

			private final RequestReader tableReader;

			private ConsolidationAreaPermissions(RequestReader reader) throws ResourceException
			{
				// No single-row check, because the table may hold many rows.
				this.tableReader = reader.getReader(consolidationAreaTable);
			}

			public RQLConsolidationAreaElement getConsolidationAreaWorkspaceElement(RQLConsolidationAreaElement dflt) throws ResourceException
			{
				// Null from the current row returns dflt; otherwise the path is loaded as an
				// RQLConsolidationAreaElement.
				URIPath path = tableReader.getData(consolidationAreaElementField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(RQLConsolidationAreaElement.class, path);
			}
			public Permission getPermission(Permission dflt) throws ResourceException
			{
				// Same pattern for the permission of the current row.
				URIPath path = tableReader.getData(permissionField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(Permission.class, path);
			}

			@Override
			public boolean next() throws ResourceException
			{
				// Advances to the next row.
				return this.tableReader.next();
			}

			private static ResourceException propagate(ResourceException e)
			{
				return e;
			}
		}
		/**
		 * Reads the organisation element permissions table, one row per entry, stepped with
		 * next().
		 */
		public static class OrganisationElementPermissions implements Request
		{
			private static final DataField<URIPath> organisationElementField = DataField
					.valueOf("organisationElementPermissions.organisationWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("organisationElementPermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("organisationElementPermissions.Index", false);
			/**
			 * Table of element path and permission path indexed by indexField.
			 */
			private static final TableField organisationElementTable = new TableField("OrganisationElementPermissions", indexField,
					new Field[] {organisationElementField, permissionField});

			private final RequestReader tableReader;

			private OrganisationElementPermissions(RequestReader reader) throws ResourceException
			{
				// No single-row check for this table.
				this.tableReader = reader.getReader(organisationElementTable);
			}

			public RQLOrganisationElement getOrganisationWorkspaceElement(RQLOrganisationElement dflt) throws ResourceException
			{
				// Null returns dflt; otherwise loaded as an RQLOrganisationElement.
				URIPath path = tableReader.getData(organisationElementField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(RQLOrganisationElement.class, path);
			}
			public Permission getPermission(Permission dflt) throws ResourceException
			{
				// Same pattern for the permission of the current row.
				URIPath path = tableReader.getData(permissionField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(Permission.class, path);
			}

			@Override
			public boolean next() throws ResourceException
			{
				// Advances to the next row.
				return this.tableReader.next();
			}

			private static ResourceException propagate(ResourceException e)
			{
				return e;
			}
		}
		/**
		 * Reads the data level permissions table, one row per entry, stepped with next().
		 */
		public static class DataLevelPermissions implements Request
		{
			private static final DataField<URIPath> dataLevelElementField = DataField
					.valueOf("dataLevelPermissions.dataLevelElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("dataLevelPermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("dataLevelPermissions.Index", false);
			/**
			 * Table of data level path and permission path indexed by indexField.
			 */
			private static final TableField dataLevelTable = new TableField("DataLevelPermissions", indexField,
					new Field[] {dataLevelElementField, permissionField});

			private final RequestReader tableReader;

			private DataLevelPermissions(RequestReader reader) throws ResourceException
			{
				// No single-row check for this table.
				this.tableReader = reader.getReader(dataLevelTable);
			}

			public RQLTimeLevelElement getDataLevelElement(RQLTimeLevelElement dflt) throws ResourceException
			{
				// Null returns dflt; otherwise loaded as an RQLTimeLevelElement.
				URIPath path = tableReader.getData(dataLevelElementField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(RQLTimeLevelElement.class, path);
			}
			public Permission getPermission(Permission dflt) throws ResourceException
			{
				// Same pattern for the permission of the current row.
				URIPath path = tableReader.getData(permissionField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(Permission.class, path);
			}

			@Override
			public boolean next() throws ResourceException
			{
				// Advances to the next row.
				return this.tableReader.next();
			}

			private static ResourceException propagate(ResourceException e)
			{
				return e;
			}
		}
		/**
		 * Reads the valuation level permissions table, one row per entry, stepped with next().
		 */
		public static class ValuationLevelPermissions implements Request
		{
			private static final DataField<URIPath> valuationLevelElementField = DataField
					.valueOf("valuationLevelPermissions.ValuationLevelWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("valuationLevelPermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("valuationLevelPermissions.Index", false);
			/**
			 * Table of valuation level path and permission path indexed by indexField.
			 */
			private static final TableField valuationLevelTable = new TableField("ValuationLevelPermissions", indexField,
					new Field[] {valuationLevelElementField, permissionField});

			private final RequestReader tableReader;

			private ValuationLevelPermissions(RequestReader reader) throws ResourceException
			{
				// No single-row check for this table.
				this.tableReader = reader.getReader(valuationLevelTable);
			}

			public RQLValuationLevelNode getValuationLevelWorkspaceElement(RQLValuationLevelNode dflt) throws ResourceException
			{
				// Null returns dflt; otherwise loaded as an RQLValuationLevelNode.
				URIPath path = tableReader.getData(valuationLevelElementField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(RQLValuationLevelNode.class, path);
			}
			public Permission getPermission(Permission dflt) throws ResourceException
			{
				// Same pattern for the permission of the current row.
				URIPath path = tableReader.getData(permissionField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(Permission.class, path);
			}

			@Override
			public boolean next() throws ResourceException
			{
				// Advances to the next row.
				return this.tableReader.next();
			}

			private static ResourceException propagate(ResourceException e)
			{
				return e;
			}
		}
		/**
		 * Reads the workspace permissions table, one row per entry, stepped with next().
		 */
		public static class WorkspacePermissions implements Request
		{
			private static final DataField<URIPath> workspaceField = DataField
					.valueOf("workspacePermissions.workspace", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf("workspacePermissions.permission", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("workspacePermissions.Index", false);
			/**
			 * Table of workspace path and permission path indexed by indexField.
			 */
			private static final TableField workspaceTable = new TableField("WorkspacePermissions", indexField,
					new Field[] {workspaceField, permissionField});

			private final RequestReader tableReader;

			private WorkspacePermissions(RequestReader reader) throws ResourceException
			{
				// No single-row check for this table.
				this.tableReader = reader.getReader(workspaceTable);
			}

			public RQLWorkspaceElement getWorkspace(RQLWorkspaceElement dflt) throws ResourceException
			{
				// Null returns dflt; otherwise loaded as an RQLWorkspaceElement.
				URIPath path = tableReader.getData(workspaceField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(RQLWorkspaceElement.class, path);
			}
			public Permission getPermission(Permission dflt) throws ResourceException
			{
				// Same pattern for the permission of the current row.
				URIPath path = tableReader.getData(permissionField, null);
				if (path == null)
					return dflt;
				else
					return ResourceUtil.loadResource(Permission.class, path);
			}

			@Override
			public boolean next() throws ResourceException
			{
				// Advances to the next row.
				return this.tableReader.next();
			}

			private static ResourceException propagate(ResourceException e)
			{
				return e;
			}
		}
    }
}
