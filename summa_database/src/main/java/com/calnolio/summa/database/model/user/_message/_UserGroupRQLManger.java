/*
 * Wraps an incoming request that creates a user group, and a response that writes one user group
 * path, on top of the messaging reader and writer types. Create takes one top-level RequestReader
 * and checks its columns against a fixed field list. It then derives child readers for every
 * permission structure, every permission table and the users table; each nested class keeps
 * readers taken from its parent's reader. Structure classes check that they hold a single row,
 * while table classes expose next() to step through rows. Getters read values only when called and
 * turn URI paths into objects through ResourceUtil.loadResource; Read writes a single URI column.
 */
package com.calnolio.summa.database.model.user._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevelElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelNode;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.RQLAccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationElement;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.user.Permission;
import com.calnolio.summa.database.model.user.UserGroupRQLWrapper;
import com.calnolio.summa.database.model.user.UserRQLWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.other.Bool;
import ln.base_data.text.Name;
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
 * Abstract holder for the nested request and response classes. It declares no members of its own,
 * so callers work only with Create and Read. Being abstract it cannot be instantiated itself, and
 * every nested class is static, so none of them needs an enclosing instance.
 */
@SuppressWarnings({"all"})
public abstract class _UserGroupRQLManger {

    /**
     * Request that creates a user group with its parent, permissions and users.
     */
    public static class Create implements Request {

        /**
         * Top-level name column, declared with a true flag like parentField. getName adds its own
         * null check on top of this, so an absent name surfaces as a contract violation rather
         * than a null.
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        /**
         * Path of the parent hierarchy element. getParent reads it from the single top-level row
         * and hands it to ResourceUtil.loadResource.
         */
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
        
        /**
         * One user path per table row. It is not read from the top-level reader but through
         * usersReader, which is derived from usersTableField in the constructor.
         */
        private static final DataField<URIPath> usersField = DataField.valueOf("users", URIPath.TYPE, false);
        /**
         * Index column of the users table. Its only use is to be bundled into usersTableField
         * together with usersField.
         */
        private static final IndexField usersIndexField = new IndexField("usersIndex", false);
        /**
         * Users table made of the index column and the path column. addFields lists it so that
         * checkColumns sees it, and the constructor asks the top-level reader for a sub-reader
         * over it.
         */
        private static final TableField usersTableField = new TableField("users", usersIndexField, usersField);
        
        /**
         * Top-level reader handed in by the caller. Every child reader in this class, for
         * structures and tables alike, is obtained from it, either directly or through a parent
         * structure's reader.
         */
        private final RequestReader reader;
        
        // For structs and tables the reader of this message
        // that was created in constructor is accessible here for private non exposal
        private final AccessPermissions accessPermissions;
        /**
         * Each permission group object is created exactly once in the constructor and kept in
         * these fields. The matching OrNull getters return these very instances or null; they
         * never build a new object.
         */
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
         * Reader over the users table. It is created in the constructor and read only by
         * getUsersIteratorOrNull.
         */
        private final RequestReader usersReader;

        
        /**
         * Builds the whole reader tree at once: checkColumns first, then one child object per
         * permission group, then the users table reader, and finally checkSingleRow on the top
         * level. Any ResourceException from these steps escapes the constructor, so a Create
         * object exists only if all of them succeeded.
         */
        public Create(RequestReader reader) throws ResourceException {
        	this.reader = reader;
            
            // addFields fills this list, and it is then copied into an array because checkColumns
            // takes a Field array. It is only appended to and converted once.
            List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            // Runs before any child reader is created. A failed column check therefore stops
            // construction before the structure constructors run their own checkSingleRow calls.
            this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
	        // The groups backed by structures (access, translation, other, customizing) call
	        // checkSingleRow on their own reader while they are built. The groups backed by tables
	        // only take a reader and do no row check. Each call receives this.reader, so every
	        // group hangs directly off the top-level request.
	        this.accessPermissions= new AccessPermissions(this.reader);
	        this.translationPermissions= new TranslationPermissions(this.reader);
	        this.otherPermissions= new OtherPermissions(this.reader);
	        this.accountHierarchyPermissions= new AccountHierarchyPermissions(this.reader);
	        this.accountingAreaPermissions= new AccountingAreaPermissions(this.reader);
	        this.customizingPermissions= new CustomizingPermissions(this.reader);
	        this.consolidationAreaPermissions= new ConsolidationAreaPermissions(this.reader);
	        this.organisationElementPermissions= new OrganisationElementPermissions(this.reader);
	        this.dataLevelPermissions= new DataLevelPermissions(this.reader);
	        this.valuationLevelPermissions= new ValuationLevelPermissions(this.reader);
	        this.workspacePermissions= new WorkspacePermissions(this.reader);
	        // Uses the constructor argument rather than this.reader, which is the same object
	        // because it was assigned first.
	        this.usersReader = reader.getReader(usersTableField);
	        	
          // The top-level request must hold one row. This check comes last, after every child
          // reader exists, so a child's own row check fails before this one does.
          this.reader.checkSingleRow();
        }

        
        /**
         * Returns the group name, turning a missing value into
         * ContractViolationException.mandatoryDataMissing(nameField) instead of returning null.
         */
        public Name getName() throws ResourceException {
            
            // The second argument is null and an explicit null check follows, so a request without
            // a name reaches the throw below instead of returning. getData sits outside the try,
            // so its own exceptions propagate directly.
            Name result = reader.getData(nameField, null);
            try {
                if (result == null) {
                    throw ContractViolationException.mandatoryDataMissing(nameField);
                }
            }
            catch (ResourceException e) {
                // unchangedException returns its argument, so the exception raised by the null
                // check propagates as the same object, with its original stack trace.
                throw unchangedException(e);
            }
            return result;
        }

        /**
         * Loads the parent hierarchy element from the stored path. Unlike getName, it does not
         * test the path itself; loadResource receives whatever getData returned.
         */
        public RQLHierarchyElement getParent() throws ResourceException {
            
            URIPath result = reader.getData(parentField, null);
            return ResourceUtil.loadResource(RQLHierarchyElement.class, result);
        }
        
        /**
         * Returns the access group only when the request carries data for it. Each DataField entry
         * of AccessPermissions.structureField is probed in order on the group's own reader, and
         * the first non-null iterator returns the group. Entries of other field kinds are skipped,
         * and null comes back when nothing matches. Example: with content [A, B], where A yields
         * null and B an iterator, the group is returned on the second pass.
         */
        public @Nullable AccessPermissions getAccessPermissionsOrNull() throws ResourceException {
        	for (Field field: AccessPermissions.structureField.getContent()) {
        		try {
	        		// Only plain data fields are probed. Nested structure or table entries in the
	        		// content fall through this guard and are skipped.
	        		if (field instanceof DataField) {
	            		// A non-null iterator counts as presence, so one present entry is enough.
	            		// The group's private entityReader is reachable here because private
	            		// members of nested classes are visible throughout the enclosing top-level
	            		// class.
	            		if (accessPermissions.entityReader.getDataIterator((DataField) field) != null) {
	            			return accessPermissions;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    // Rethrows the probe's own exception unchanged, so the first failing field
        		    // ends the search and no later field is tried.
        		    throw unchangedException(e);
        		}
        	}
        	
        	// Reached when no DataField entry produced an iterator, or when the content holds no
        	// DataField at all. Callers must handle the null.
        	return null;
        }
        
        /**
         * Same presence probe as getAccessPermissionsOrNull, run over
         * TranslationPermissions.structureField against the translation group's reader.
         */
        public @Nullable TranslationPermissions getTranslationPermissionsOrNull() throws ResourceException {
        	for (Field field: TranslationPermissions.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (translationPermissions.entityReader.getDataIterator((DataField) field) != null) {
	            			return translationPermissions;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
        	
        	return null;
        }
        
        /**
         * Presence probe for the other-permissions group, walking its structure content and asking
         * its own entityReader for each DataField.
         */
        public @Nullable OtherPermissions getOtherPermissionsOrNull() throws ResourceException {
        	for (Field field: OtherPermissions.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (otherPermissions.entityReader.getDataIterator((DataField) field) != null) {
	            			return otherPermissions;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
        	
        	return null;
        }
        
        /**
         * Table variant of the probe. It walks the content of
         * AccountHierarchyPermissions.tableField and asks tableReader, so the group counts as
         * present when any of its DataField columns yields an iterator. It does not call next() on
         * the table.
         */
        public @Nullable AccountHierarchyPermissions getAccountHierarchyPermissionsOrNull() throws ResourceException {
        	for (Field field: AccountHierarchyPermissions.tableField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (accountHierarchyPermissions.tableReader.getDataIterator((DataField) field) != null) {
	            			return accountHierarchyPermissions;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
        	
        	return null;
        }
        
        /**
         * Table probe for accounting-area permissions. Rows of the returned object are then read
         * through its next() method and its getters.
         */
        public @Nullable AccountingAreaPermissions getAccountingAreaPermissionsOrNull() throws ResourceException {
        	for (Field field: AccountingAreaPermissions.tableField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (accountingAreaPermissions.tableReader.getDataIterator((DataField) field) != null) {
	            			return accountingAreaPermissions;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
        	
        	return null;
        }
        
        /**
         * Structure probe for customizing permissions, identical in shape to the access and
         * translation probes.
         */
        public @Nullable CustomizingPermissions getCustomizingPermissionsOrNull() throws ResourceException {
        	for (Field field: CustomizingPermissions.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (customizingPermissions.entityReader.getDataIterator((DataField) field) != null) {
	            			return customizingPermissions;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
        	
        	return null;
        }
        
        /**
         * Table probe for consolidation-area permissions over the content of its tableField.
         */
        public @Nullable ConsolidationAreaPermissions getConsolidationAreaPermissionsOrNull() throws ResourceException {
        	for (Field field: ConsolidationAreaPermissions.tableField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (consolidationAreaPermissions.tableReader.getDataIterator((DataField) field) != null) {
	            			return consolidationAreaPermissions;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
        	
        	return null;
        }
        
        /**
         * Table probe for organisation-element permissions. It returns the instance built in the
         * constructor as soon as any DataField column has an iterator.
         */
        public @Nullable OrganisationElementPermissions getOrganisationElementPermissionsOrNull() throws ResourceException {
        	for (Field field: OrganisationElementPermissions.tableField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (organisationElementPermissions.tableReader.getDataIterator((DataField) field) != null) {
	            			return organisationElementPermissions;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
        	
        	return null;
        }
        
        /**
         * Table probe for data-level permissions, using tableReader of the data-level object.
         */
        public @Nullable DataLevelPermissions getDataLevelPermissionsOrNull() throws ResourceException {
        	for (Field field: DataLevelPermissions.tableField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (dataLevelPermissions.tableReader.getDataIterator((DataField) field) != null) {
	            			return dataLevelPermissions;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
        	
        	return null;
        }
        
        /**
         * Table probe for valuation-level permissions, using the same rule as the other tables.
         */
        public @Nullable ValuationLevelPermissions getValuationLevelPermissionsOrNull() throws ResourceException {
        	for (Field field: ValuationLevelPermissions.tableField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (valuationLevelPermissions.tableReader.getDataIterator((DataField) field) != null) {
	            			return valuationLevelPermissions;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
        	
        	return null;
        }
        
        /**
         * Table probe for workspace permissions, the last permission group that addFields lists
         * before the users table.
         */
        public @Nullable WorkspacePermissions getWorkspacePermissionsOrNull() throws ResourceException {
        	for (Field field: WorkspacePermissions.tableField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (workspacePermissions.tableReader.getDataIterator((DataField) field) != null) {
	            			return workspacePermissions;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
        	
        	return null;
        }
        
        /**
         * Returns null when the users table gives no iterator for usersField. Otherwise it wraps
         * the path iterator so that each element is loaded as a UserRQLWrapper only when next() is
         * called.
         */
        public @Nullable Iterator<UserRQLWrapper> getUsersIteratorOrNull() throws ResourceException {
         
            // Called outside the try, so a ResourceException from getDataIterator propagates
            // directly to the caller.
            final Iterator<URIPath> urlIterator = usersReader.getDataIterator(usersField);
            try {
                if (urlIterator == null) {
                    return null;
                }
            } catch (ResourceException e) {
                throw unchangedException(e);
            }
            // Anonymous adapter: hasNext delegates and next loads. remove is not overridden, so
            // the default Iterator.remove applies, and it throws UnsupportedOperationException.
            return new Iterator< UserRQLWrapper>() {

                @Override
                public boolean hasNext() {
                    return urlIterator.hasNext();
                }

                @Override
                public UserRQLWrapper next() {
                    
                    // The path iterator is advanced before loading. A failed load therefore still
                    // consumes that element, and a repeated next() moves on to the following path.
                    URIPath urlPath = urlIterator.next();
                    try {
                        return ResourceUtil.loadResource(UserRQLWrapper.class, urlPath);
                    } catch (ResourceException ex) {
                        // Iterator.next cannot declare checked exceptions, so a load failure is
                        // wrapped in an IllegalStateException with the ResourceException as its
                        // cause. Code consuming the iterator has to catch that unchecked type.
                        throw new IllegalStateException(ex);
                    }
                }
            };
        }
        
      /**
       * Delegates to the top-level reader only. The child readers of the permission groups and the
       * users table are not consulted.
       */
      public boolean isReaderContentEmpty() {
        return this.reader.isReaderContentEmpty();
      }
        
        /**
         * Supplies the exact column list passed to checkColumns: 14 entries, made of name, parent,
         * four structure fields, seven permission tables and the users table. Nested columns are
         * not listed one by one; they travel inside their structure or table field. A new
         * top-level field needs an entry here to be covered by that check.
         */
        private static void addFields(List<Field> result) {
            result.add(nameField);
            result.add(parentField);
	        result.add(AccessPermissions.structureField);
	        result.add(TranslationPermissions.structureField);
	        result.add(OtherPermissions.structureField);
	        result.add(AccountHierarchyPermissions.tableField);
	        result.add(AccountingAreaPermissions.tableField);
	        result.add(CustomizingPermissions.structureField);
	        result.add(ConsolidationAreaPermissions.tableField);
	        result.add(OrganisationElementPermissions.tableField);
	        result.add(DataLevelPermissions.tableField);
	        result.add(ValuationLevelPermissions.tableField);
	        result.add(WorkspacePermissions.tableField);
    	    result.add(usersTableField);
        }

        // hands the exception back as it is, so that it can be rethrown
        private static ResourceException unchangedException(ResourceException e) {
            // Identity helper: throw unchangedException(e) throws the caught object itself,
            // keeping its type and stack trace. The nested classes declare their own copies with
            // the same body.
            return e;
        }
        

	/**
	 * Single-row structure that groups three nested access structures, each holding a Bool
	 * permission and a list of user-group names. Its constructor is private, so only code inside
	 * this class tree, in practice Create, builds it.
	 */
	public static class AccessPermissions implements Request {

		/**
		 * Structure definition built from the three nested structure fields. Create lists it in
		 * addFields, and the constructor below derives entityReader from it.
		 */
		private static final DataStructureField structureField= new DataStructureField("AccessPermissions",AccessableByClientAndExcel.structureField,AccessableByXMLAandHTTP.structureField,AccessableByRQL.structureField);
		/**
		 * Reader scoped to this structure. It is the parent reader handed to the three nested
		 * constructors.
		 */
		private final RequestReader entityReader;

		// Nested structures are also represented as instances of the defining class
		private final AccessableByClientAndExcel accessableByClientAndExcel;
		/**
		 * Each nested object is built once in the constructor and never reassigned.
		 */
		private final AccessableByXMLAandHTTP accessableByXMLAandHTTP;
		private final AccessableByRQL accessableByRQL;
		
		/**
		 * Takes a child reader for the structure, builds the nested structures from that child
		 * reader, and then checks for a single row.
		 */
		private AccessPermissions(RequestReader superReader) throws ResourceException {
		    this.entityReader = superReader.getReader(structureField);

		    // Nested structures are also represented as instances of the defining class
	        this.accessableByClientAndExcel= new AccessableByClientAndExcel(this.entityReader);
	        this.accessableByXMLAandHTTP= new AccessableByXMLAandHTTP(this.entityReader);
	        this.accessableByRQL= new AccessableByRQL(this.entityReader);
	        		    
		    // Runs after the nested constructors. Each of those has already run its own
		    // checkSingleRow, so a row failure in a nested structure is reported before one here.
		    this.entityReader.checkSingleRow();			    

		}

		/**
		 * Unlike the probe methods in Create, these getters return the stored instance without
		 * checking whether it carries data. Call isReaderContentEmpty on it to test that.
		 */
		public AccessableByClientAndExcel getAccessableByClientAndExcel() {
			return this.accessableByClientAndExcel;
		}
		
		// Nested structures are also represented as instances of the defining class
		public AccessableByXMLAandHTTP getAccessableByXMLAandHTTP() {
			return this.accessableByXMLAandHTTP;
		}
		
		// Nested structures are also represented as instances of the defining class
		public AccessableByRQL getAccessableByRQL() {
			return this.accessableByRQL;
		}
        /**
         * Reports on this structure's reader only; the readers held by the nested objects are not
         * asked.
         */
        public boolean isReaderContentEmpty() {
            return this.entityReader.isReaderContentEmpty();
          }


		/**
		 * One access channel: a Bool permission, declared with a true flag and checked for null by
		 * both getters, plus an optional list of user-group names read through a separate table
		 * reader.
		 */
		public static class AccessableByClientAndExcel implements Request {

			/**
			 * The full dotted name places this column inside the request. getPermission and
			 * isPermission both read it afresh on each call.
			 */
			private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByClientAndExcel.permission",Bool.TYPE, true);
			private static final DataField<Name> userGroupField= DataField.valueOf("accessPermissions.accessableByClientAndExcel.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("accessPermissions.accessableByClientAndExcel.userGroupIndex",false);
			/**
			 * User-group table made of an index column and a name column, embedded in
			 * structureField next to the permission flag.
			 */
			private static final TableField userGroupTableField = new TableField("accessPermissions.accessableByClientAndExcel.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("AccessableByClientAndExcel",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			/**
			 * Both readers are obtained from the reader passed in; the user-group table reader is
			 * not derived from entityReader. The single-row check is applied to entityReader only,
			 * and no row check is made on userGroupReader.
			 */
			private AccessableByClientAndExcel(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Returns the boxed Bool, and a missing value raises
		     * mandatoryDataMissing(permissionField) instead of returning null. getData sits inside
		     * the try here, so its own ResourceException also passes through unchangedException
		     * unaltered.
		     */
		    public Bool getPermission() throws ResourceException {

		    	try {
		    	    Bool result = this.entityReader.getData(permissionField, null);
		    	
			    
				    // no data in data field although this field is mandatory
				    if (result == null) {
		    			throw ContractViolationException.mandatoryDataMissing(permissionField);
		    	   	}
				    return result;
			} catch (ResourceException e) {
			    throw unchangedException(e);
			}
		    }
			
			/**
			 * Primitive form of getPermission. It reads the same field again, applies the same
			 * null rule and unwraps with booleanValue, so a missing value never turns into a
			 * default false.
			 */
			public boolean isPermission() throws ResourceException {
		    	try { 
				    Bool result = this.entityReader.getData(permissionField, null);
				    
				    if (result == null) {
			    		throw ContractViolationException.mandatoryDataMissing(permissionField);
			    	}	
				    return result.booleanValue();
			    } catch (ResourceException e) {
	                throw unchangedException(e);
	            }

			}
			
		    /**
		     * Returns the reader's iterator of group names directly, or null when the reader gives
		     * none. There is no loading step, unlike the users iterator in Create.
		     */
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        /**
	         * Checks entityReader only; userGroupReader is not consulted.
	         */
	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }

	        /**
	         * Local identity helper that shadows Create's copy. Rethrows through it keep the
	         * original exception object.
	         */
	        private static ResourceException unchangedException(ResourceException e) {
	            return e;
	        }


		}
		// end of nested class AccessableByClientAndExcel

		public static class AccessableByXMLAandHTTP implements Request {

			/**
			 * Same layout as AccessableByClientAndExcel, with columns under the
			 * accessableByXMLAandHTTP prefix: a Bool permission declared with a true flag, plus a
			 * table of user-group names.
			 */
			private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.permission",Bool.TYPE, true);
			private static final DataField<Name> userGroupField= DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("accessPermissions.accessableByXMLAandHTTP.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("accessPermissions.accessableByXMLAandHTTP.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("AccessableByXMLAandHTTP",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			/**
			 * Same reader setup as the client-and-Excel structure: both readers come from the
			 * parent reader, and only entityReader gets the row check.
			 */
			private AccessableByXMLAandHTTP(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * A null permission becomes mandatoryDataMissing. Any ResourceException, whether from
		     * getData or from that throw, is rethrown as it is.
		     */
		    public Bool getPermission() throws ResourceException {

		    	try {
		    	    Bool result = this.entityReader.getData(permissionField, null);
		    	
			    
				    // no data in data field although this field is mandatory
				    if (result == null) {
		    			throw ContractViolationException.mandatoryDataMissing(permissionField);
		    	   	}
				    return result;
			} catch (ResourceException e) {
			    throw unchangedException(e);
			}
		    }
			
			/**
			 * Boolean shortcut over the same field with the same null rule, so it either returns
			 * true or false or throws.
			 */
			public boolean isPermission() throws ResourceException {
		    	try { 
				    Bool result = this.entityReader.getData(permissionField, null);
				    
				    if (result == null) {
			    		throw ContractViolationException.mandatoryDataMissing(permissionField);
			    	}	
				    return result.booleanValue();
			    } catch (ResourceException e) {
	                throw unchangedException(e);
	            }

			}
			
		    /**
		     * Raw name iterator for this channel, or null if the reader returns none.
		     */
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }

	        private static ResourceException unchangedException(ResourceException e) {
	            return e;
	        }


		}
		// end of nested class AccessableByXMLAandHTTP

		public static class AccessableByRQL implements Request {

			/**
			 * Third access channel with the same shape: a Bool permission plus user-group names,
			 * with column names under the accessableByRQL prefix.
			 */
			private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByRQL.permission",Bool.TYPE, true);
			private static final DataField<Name> userGroupField= DataField.valueOf("accessPermissions.accessableByRQL.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("accessPermissions.accessableByRQL.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("accessPermissions.accessableByRQL.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("AccessableByRQL",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			/**
			 * Same construction order as its siblings: structure reader, then user-group reader
			 * from the parent reader, then the single-row check on the structure reader.
			 */
			private AccessableByRQL(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Mandatory read: null is never returned, because it becomes
		     * mandatoryDataMissing(permissionField).
		     */
		    public Bool getPermission() throws ResourceException {

		    	try {
		    	    Bool result = this.entityReader.getData(permissionField, null);
		    	
			    
				    // no data in data field although this field is mandatory
				    if (result == null) {
		    			throw ContractViolationException.mandatoryDataMissing(permissionField);
		    	   	}
				    return result;
			} catch (ResourceException e) {
			    throw unchangedException(e);
			}
		    }
			
			/**
			 * Unwrapped variant of getPermission. Each call performs a fresh getData, so it sees
			 * whatever the reader currently holds.
			 */
			public boolean isPermission() throws ResourceException {
		    	try { 
				    Bool result = this.entityReader.getData(permissionField, null);
				    
				    if (result == null) {
			    		throw ContractViolationException.mandatoryDataMissing(permissionField);
			    	}	
				    return result.booleanValue();
			    } catch (ResourceException e) {
	                throw unchangedException(e);
	            }

			}
			
		    /**
		     * Name iterator taken straight from userGroupReader, without copying or loading.
		     */
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        /**
	         * Empty check on this channel's structure reader alone.
	         */
	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }

	        private static ResourceException unchangedException(ResourceException e) {
	            return e;
	        }


		}
		// end of nested class AccessableByRQL


	}
	// end of nested class AccessPermissions

	public static class TranslationPermissions implements Request {

		/**
		 * Eight nested structures make up this single-row structure. Their fields are listed here
		 * in the same order as the member fields and the constructor calls below.
		 */
		private static final DataStructureField structureField= new DataStructureField("TranslationPermissions",TranslateEN.structureField,TranslateEN_US.structureField,TranslateFR.structureField,TranslateNL.structureField,TranslateRU.structureField,TranslateZH.structureField,TranslateES.structureField,ManageTranslations.structureField);
		private final RequestReader entityReader;

		// Nested structures are also represented as instances of the defining class
		private final TranslateEN translateEN;
		private final TranslateEN_US translateEN_US;
		private final TranslateFR translateFR;
		private final TranslateNL translateNL;
		private final TranslateRU translateRU;
		private final TranslateZH translateZH;
		private final TranslateES translateES;
		private final ManageTranslations manageTranslations;
		
		/**
		 * Builds every nested structure from this structure's reader, each running its own row
		 * check, and then checks this reader last.
		 */
		private TranslationPermissions(RequestReader superReader) throws ResourceException {
		    this.entityReader = superReader.getReader(structureField);

		    // Nested structures are also represented as instances of the defining class
	        this.translateEN= new TranslateEN(this.entityReader);
	        this.translateEN_US= new TranslateEN_US(this.entityReader);
	        this.translateFR= new TranslateFR(this.entityReader);
	        this.translateNL= new TranslateNL(this.entityReader);
	        this.translateRU= new TranslateRU(this.entityReader);
	        this.translateZH= new TranslateZH(this.entityReader);
	        this.translateES= new TranslateES(this.entityReader);
	        this.manageTranslations= new ManageTranslations(this.entityReader);
	        		    
		    this.entityReader.checkSingleRow();			    

		}

		/**
		 * Returns the nested structure only when one of its DataField entries yields a non-null
		 * iterator on its reader, and null otherwise. It is the same probe as in Create, one level
		 * deeper.
		 */
		public @Nullable TranslateEN getTranslateENOrNull() throws ResourceException {
			for (Field field: TranslateEN.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (translateEN.entityReader.getDataIterator((DataField) field) != null) {
	            			return translateEN;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable TranslateEN_US getTranslateEN_USOrNull() throws ResourceException {
			// Probes TranslateEN_US content against that object's own entityReader and stops at
			// the first DataField with an iterator.
			for (Field field: TranslateEN_US.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (translateEN_US.entityReader.getDataIterator((DataField) field) != null) {
	            			return translateEN_US;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable TranslateFR getTranslateFROrNull() throws ResourceException {
			// Uses this.translateFR explicitly; that resolves to the same field the sibling probes
			// use without the prefix.
			for (Field field: TranslateFR.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (this.translateFR.entityReader.getDataIterator((DataField) field) != null) {
	            			return this.translateFR;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable TranslateNL getTranslateNLOrNull() throws ResourceException {
			// Same presence rule for the NL entry; a ResourceException from any probe ends the
			// loop and is rethrown unchanged.
			for (Field field: TranslateNL.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (translateNL.entityReader.getDataIterator((DataField) field) != null) {
	            			return translateNL;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable TranslateRU getTranslateRUOrNull() throws ResourceException {
			// Presence probe for the RU entry over its structure content.
			for (Field field: TranslateRU.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (translateRU.entityReader.getDataIterator((DataField) field) != null) {
	            			return translateRU;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable TranslateZH getTranslateZHOrNull() throws ResourceException {
			// Presence probe for the ZH entry, returning the constructor-built instance or null.
			for (Field field: TranslateZH.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (translateZH.entityReader.getDataIterator((DataField) field) != null) {
	            			return translateZH;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable TranslateES getTranslateESOrNull() throws ResourceException {
			// Presence probe for the ES entry over its structure content.
			for (Field field: TranslateES.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (translateES.entityReader.getDataIterator((DataField) field) != null) {
	            			return translateES;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable ManageTranslations getManageTranslationsOrNull() throws ResourceException {
			// Presence probe for the ManageTranslations entry, the last of the eight.
			for (Field field: ManageTranslations.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (manageTranslations.entityReader.getDataIterator((DataField) field) != null) {
	            			return manageTranslations;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}

      /**
       * Empty check on the translation structure's own reader only.
       */
      public boolean isReaderContentEmpty() {
        return this.entityReader.isReaderContentEmpty();
      }

      /**
       * Identity helper for rethrowing caught exceptions from the probes above unchanged.
       */
      private static ResourceException unchangedException(ResourceException e) {
        return e;
      }


		/**
		 * Unlike the access structures, the permission here is a URI path declared with a false
		 * flag and resolved to a Permission object. The user-group table has the same shape as
		 * before.
		 */
		public static class TranslateEN implements Request {

			/**
			 * Path to a Permission resource rather than a Bool. getPermission loads it without a
			 * null check of its own.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateEN.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("translationPermissions.translateEN.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("translationPermissions.translateEN.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("translationPermissions.translateEN.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("TranslateEN",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			/**
			 * Structure reader and user-group reader both come from the parent reader; only the
			 * structure reader gets checkSingleRow.
			 */
			private TranslateEN(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Reads the path and resolves it with ResourceUtil.loadResource(Permission.class,
		     * ...). There is no try block, so any ResourceException from either call propagates
		     * directly.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    /**
		     * Returns the user-group name iterator unchanged, or null when the reader has none.
		     */
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class TranslateEN

		public static class TranslateEN_US implements Request {

			/**
			 * Same pattern as TranslateEN, with columns under translateEN_US: an optional
			 * Permission path and a user-group table.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateEN_US.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("translationPermissions.translateEN_US.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("translationPermissions.translateEN_US.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("translationPermissions.translateEN_US.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("TranslateEN_US",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private TranslateEN_US(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the Permission for this entry from the stored path; no default is substituted
		     * when the path is absent.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class TranslateEN_US

		public static class TranslateFR implements Request {

			/**
			 * TranslateFR column set: a Permission path plus user-group names, under the
			 * translateFR prefix.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateFR.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("translationPermissions.translateFR.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("translationPermissions.translateFR.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("translationPermissions.translateFR.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("TranslateFR",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private TranslateFR(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Resolves the FR permission path through loadResource on every call; nothing is
		     * cached.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class TranslateFR

		public static class TranslateNL implements Request {

			/**
			 * TranslateNL column set, identical in structure to the other translation entries.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateNL.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("translationPermissions.translateNL.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("translationPermissions.translateNL.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("translationPermissions.translateNL.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("TranslateNL",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private TranslateNL(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Each call performs getData and loadResource again, so two calls yield two separate
		     * loads.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class TranslateNL

		public static class TranslateRU implements Request {

			/**
			 * TranslateRU column set: a Permission path declared with a false flag, and user-group
			 * names.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateRU.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("translationPermissions.translateRU.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("translationPermissions.translateRU.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("translationPermissions.translateRU.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("TranslateRU",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private TranslateRU(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Resolves the RU permission path; exceptions from the reader or the loader pass
		     * straight through.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class TranslateRU

		public static class TranslateZH implements Request {

			/**
			 * TranslateZH column set under the translateZH prefix.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateZH.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("translationPermissions.translateZH.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("translationPermissions.translateZH.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("translationPermissions.translateZH.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("TranslateZH",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private TranslateZH(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the ZH Permission object from the single row of this structure.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class TranslateZH

		public static class TranslateES implements Request {

			/**
			 * TranslateES column set under the translateES prefix.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.translateES.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("translationPermissions.translateES.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("translationPermissions.translateES.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("translationPermissions.translateES.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("TranslateES",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private TranslateES(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the ES Permission object; the path is passed to loadResource without a check.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class TranslateES

		public static class ManageTranslations implements Request {

			/**
			 * ManageTranslations column set, the same two-part shape as the language entries.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("translationPermissions.manageTranslations.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("translationPermissions.manageTranslations.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("translationPermissions.manageTranslations.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("translationPermissions.manageTranslations.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("ManageTranslations",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private ManageTranslations(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Resolves the ManageTranslations permission path into a Permission object.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class ManageTranslations


	}
	// end of nested class TranslationPermissions

	public static class OtherPermissions implements Request {

		/**
		 * Single-row structure made of eight nested entries, each a Permission path plus
		 * user-group names. Create.addFields lists this field, and the constructor reads through
		 * it.
		 */
		private static final DataStructureField structureField= new DataStructureField("OtherPermissions",ImportAddress.structureField,EditTextPart.structureField,ConfigureFlags.structureField,ConfigureCategories.structureField,ConfigureChargeCategories.structureField,ConfigureEMailSender.structureField,LicenceModuls.structureField,EmployeeFormHR.structureField);
		private final RequestReader entityReader;

		// Nested structures are also represented as instances of the defining class
		private final ImportAddress importAddress;
		private final EditTextPart editTextPart;
		private final ConfigureFlags configureFlags;
		private final ConfigureCategories configureCategories;
		private final ConfigureChargeCategories configureChargeCategories;
		private final ConfigureEMailSender configureEMailSender;
		private final LicenceModuls licenceModuls;
		private final EmployeeFormHR employeeFormHR;
		
		/**
		 * Same build order as the translation structure: own reader, then the eight nested objects
		 * with their row checks, then this reader's row check.
		 */
		private OtherPermissions(RequestReader superReader) throws ResourceException {
		    this.entityReader = superReader.getReader(structureField);

		    // Nested structures are also represented as instances of the defining class
	        this.importAddress= new ImportAddress(this.entityReader);
	        this.editTextPart= new EditTextPart(this.entityReader);
	        this.configureFlags= new ConfigureFlags(this.entityReader);
	        this.configureCategories= new ConfigureCategories(this.entityReader);
	        this.configureChargeCategories= new ConfigureChargeCategories(this.entityReader);
	        this.configureEMailSender= new ConfigureEMailSender(this.entityReader);
	        this.licenceModuls= new LicenceModuls(this.entityReader);
	        this.employeeFormHR= new EmployeeFormHR(this.entityReader);
	        		    
		    // Placed after the nested constructors, so nested row failures surface first.
		    this.entityReader.checkSingleRow();			    

		}

		/**
		 * Presence probe for ImportAddress: the first DataField in its content with a non-null
		 * iterator returns the stored object, and otherwise the result is null.
		 */
		public @Nullable ImportAddress getImportAddressOrNull() throws ResourceException {
			for (Field field: ImportAddress.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (importAddress.entityReader.getDataIterator((DataField) field) != null) {
	            			return importAddress;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable EditTextPart getEditTextPartOrNull() throws ResourceException {
			// Walks EditTextPart content, skipping entries that are not DataField instances.
			for (Field field: EditTextPart.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (editTextPart.entityReader.getDataIterator((DataField) field) != null) {
	            			return editTextPart;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable ConfigureFlags getConfigureFlagsOrNull() throws ResourceException {
			for (Field field: ConfigureFlags.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		// Reads through this.configureFlags; the explicit this makes no difference
	            		// from the unprefixed siblings.
	            		if (this.configureFlags.entityReader.getDataIterator((DataField) field) != null) {
	            			return this.configureFlags;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable ConfigureCategories getConfigureCategoriesOrNull() throws ResourceException {
			// Presence probe for ConfigureCategories over its structure content.
			for (Field field: ConfigureCategories.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (configureCategories.entityReader.getDataIterator((DataField) field) != null) {
	            			return configureCategories;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable ConfigureChargeCategories getConfigureChargeCategoriesOrNull() throws ResourceException {
			// Presence probe for ConfigureChargeCategories; a probe exception is rethrown as it
			// is.
			for (Field field: ConfigureChargeCategories.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (configureChargeCategories.entityReader.getDataIterator((DataField) field) != null) {
	            			return configureChargeCategories;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable ConfigureEMailSender getConfigureEMailSenderOrNull() throws ResourceException {
			// Presence probe for ConfigureEMailSender, returning the constructor-built object or
			// null.
			for (Field field: ConfigureEMailSender.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (configureEMailSender.entityReader.getDataIterator((DataField) field) != null) {
	            			return configureEMailSender;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable LicenceModuls getLicenceModulsOrNull() throws ResourceException {
			// Presence probe for LicenceModuls using that object's entityReader.
			for (Field field: LicenceModuls.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (licenceModuls.entityReader.getDataIterator((DataField) field) != null) {
	            			return licenceModuls;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable EmployeeFormHR getEmployeeFormHROrNull() throws ResourceException {
			// Presence probe for EmployeeFormHR, the last nested entry of this structure.
			for (Field field: EmployeeFormHR.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (employeeFormHR.entityReader.getDataIterator((DataField) field) != null) {
	            			return employeeFormHR;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}

      /**
       * Checks this structure's reader only, not the eight nested readers.
       */
      public boolean isReaderContentEmpty() {
        return this.entityReader.isReaderContentEmpty();
      }

      private static ResourceException unchangedException(ResourceException e) {
        return e;
      }


		/**
		 * Nested entry with an optional Permission path and a table of user-group names, addressed
		 * under otherPermissions.importAddress.
		 */
		public static class ImportAddress implements Request {

			private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.importAddress.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("otherPermissions.importAddress.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("otherPermissions.importAddress.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("otherPermissions.importAddress.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("ImportAddress",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			/**
			 * Takes both readers from the parent reader and checks only the structure reader for a
			 * single row.
			 */
			private ImportAddress(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Resolves the import-address permission path with loadResource; the path is not
		     * checked first.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class ImportAddress

		public static class EditTextPart implements Request {

			/**
			 * EditTextPart column set: a Permission path and user-group names.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.editTextPart.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("otherPermissions.editTextPart.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("otherPermissions.editTextPart.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("otherPermissions.editTextPart.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("EditTextPart",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private EditTextPart(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the Permission object for EditTextPart from the current single row.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class EditTextPart

		public static class ConfigureFlags implements Request {

			/**
			 * ConfigureFlags column set under the otherPermissions.configureFlags prefix.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureFlags.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("otherPermissions.configureFlags.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("otherPermissions.configureFlags.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("otherPermissions.configureFlags.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("ConfigureFlags",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private ConfigureFlags(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Each call reads and loads again, so results are not cached between calls.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class ConfigureFlags

		public static class ConfigureCategories implements Request {

			/**
			 * ConfigureCategories column set, the same two-part shape.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureCategories.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("otherPermissions.configureCategories.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("otherPermissions.configureCategories.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("otherPermissions.configureCategories.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("ConfigureCategories",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private ConfigureCategories(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the ConfigureCategories permission; reader and loader exceptions propagate
		     * unchanged.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class ConfigureCategories

		public static class ConfigureChargeCategories implements Request {

			/**
			 * ConfigureChargeCategories column set under its own prefix.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureChargeCategories.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("otherPermissions.configureChargeCategories.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("otherPermissions.configureChargeCategories.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("otherPermissions.configureChargeCategories.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("ConfigureChargeCategories",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private ConfigureChargeCategories(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the ConfigureChargeCategories permission from its path.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class ConfigureChargeCategories

		public static class ConfigureEMailSender implements Request {

			/**
			 * ConfigureEMailSender column set: a Permission path and user-group names.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureEMailSender.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("otherPermissions.configureEMailSender.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("otherPermissions.configureEMailSender.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("otherPermissions.configureEMailSender.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("ConfigureEMailSender",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private ConfigureEMailSender(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the e-mail-sender permission object from the stored path.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class ConfigureEMailSender

		public static class LicenceModuls implements Request {

			/**
			 * LicenceModuls column set under the otherPermissions.licenceModuls prefix.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.licenceModuls.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("otherPermissions.licenceModuls.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("otherPermissions.licenceModuls.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("otherPermissions.licenceModuls.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("LicenceModuls",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private LicenceModuls(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the LicenceModuls permission object.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class LicenceModuls

		public static class EmployeeFormHR implements Request {

			/**
			 * EmployeeFormHR column set, the last nested entry of OtherPermissions.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.employeeFormHR.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("otherPermissions.employeeFormHR.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("otherPermissions.employeeFormHR.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("otherPermissions.employeeFormHR.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("EmployeeFormHR",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private EmployeeFormHR(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the EmployeeFormHR permission object from its path.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class EmployeeFormHR


	}
	// end of nested class OtherPermissions

	public static class AccountHierarchyPermissions implements Request {

		/**
		 * Hierarchy path column, read per row by getAccountHierarchy and loaded as
		 * FinancialPositionModelRQLCapable.
		 */
		private static final DataField<URIPath> accountHierarchyField = DataField.valueOf("accountHierarchyPermissions.accountHierarchy",URIPath.TYPE, false);
		private static final DataField<URIPath> permissionField = DataField.valueOf("accountHierarchyPermissions.permission",URIPath.TYPE, false);
		private static final IndexField indexField= new IndexField("accountHierarchyPermissions.Index",false);
		/**
		 * Table made of the index, hierarchy and permission columns. Create.addFields lists it,
		 * and getAccountHierarchyPermissionsOrNull probes its content.
		 */
		private static final TableField tableField = new TableField("AccountHierarchyPermissions",indexField,accountHierarchyField,permissionField);
		private final RequestReader tableReader;
		
		
		/**
		 * Only takes a table reader: no checkSingleRow is applied, and rows are stepped through
		 * next().
		 */
		private AccountHierarchyPermissions(RequestReader superReader) throws ResourceException {
		    this.tableReader = superReader.getReader(tableField);
		}

	    /**
	     * Reads the hierarchy path of whatever row tableReader is currently on and loads it. Calls
	     * are meant to be paired with next() to visit each row.
	     */
	    public FinancialPositionModelRQLCapable getAccountHierarchy() throws ResourceException {
	    	
	    	    URIPath result = tableReader.getData(accountHierarchyField, null);		    	    
			    
			    return ResourceUtil.loadResource(FinancialPositionModelRQLCapable.class,
			    result
		    	);
		    }    
	    
	
	    /**
	     * Permission of the current row, loaded from its path. It reads the same row as
	     * getAccountHierarchy until next() is called.
	     */
	    public Permission getPermission() throws ResourceException {
	    	
	    	    URIPath result = tableReader.getData(permissionField, null);		    	    
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }    
	    
	
	    /**
	     * Advances tableReader and returns its result. Both getters in this class read from the
	     * row it leaves current.
	     */
	    @Override
	    public boolean next() throws ResourceException {
	      return this.tableReader.next();
	    }

	}
	// end of nested class AccountHierarchyPermissions

	public static class AccountingAreaPermissions implements Request {

		/**
		 * Accounting-area element path, loaded as RQLAccountingAreaElement per row.
		 */
		private static final DataField<URIPath> accountingAreaWorkspaceElementField = DataField.valueOf("accountingAreaPermissions.accountingAreaWorkspaceElement",URIPath.TYPE, false);
		private static final DataField<URIPath> permissionField = DataField.valueOf("accountingAreaPermissions.permission",URIPath.TYPE, false);
		private static final IndexField indexField= new IndexField("accountingAreaPermissions.Index",false);
		private static final TableField tableField = new TableField("AccountingAreaPermissions",indexField,accountingAreaWorkspaceElementField,permissionField);
		private final RequestReader tableReader;
		
		
		/**
		 * Table reader only, without a row-count check; rows are advanced through next().
		 */
		private AccountingAreaPermissions(RequestReader superReader) throws ResourceException {
		    this.tableReader = superReader.getReader(tableField);
		}

	    /**
	     * Loads the accounting-area element of the current row from its path.
	     */
	    public RQLAccountingAreaElement getAccountingAreaWorkspaceElement() throws ResourceException {
	    	
	    	    URIPath result = tableReader.getData(accountingAreaWorkspaceElementField, null);		    	    
			    
			    return ResourceUtil.loadResource(RQLAccountingAreaElement.class,
			    result
		    	);
		    }    
	    
	
	    /**
	     * Loads the Permission object of the current row.
	     */
	    public Permission getPermission() throws ResourceException {
	    	
	    	    URIPath result = tableReader.getData(permissionField, null);		    	    
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }    
	    
	
	    /**
	     * Moves to the next accounting-area row by delegating to tableReader.next().
	     */
	    @Override
	    public boolean next() throws ResourceException {
	      return this.tableReader.next();
	    }

	}
	// end of nested class AccountingAreaPermissions

	public static class CustomizingPermissions implements Request {

		/**
		 * Single-row structure of ten nested entries, each a Permission path plus user-group
		 * names, listed in the same order as the member fields and constructor calls.
		 */
		private static final DataStructureField structureField= new DataStructureField("CustomizingPermissions",ShowDatabaseState.structureField,ShowAccountWithoutPostings.structureField,SetAutomaticCalculation.structureField,ShowBusinessEvents.structureField,ShowAndEditComments.structureField,Drilldown.structureField,ServerAdministrator.structureField,Backup.structureField,PublicViewForAccountHierarchies.structureField,ReadObjectsOfTypeProject.structureField);
		private final RequestReader entityReader;

		// Nested structures are also represented as instances of the defining class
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
		 * Builds all ten nested objects from this structure's reader, then applies this reader's
		 * own single-row check.
		 */
		private CustomizingPermissions(RequestReader superReader) throws ResourceException {
		    this.entityReader = superReader.getReader(structureField);

		    // Nested structures are also represented as instances of the defining class
	        this.showDatabaseState= new ShowDatabaseState(this.entityReader);
	        this.showAccountWithoutPostings= new ShowAccountWithoutPostings(this.entityReader);
	        this.setAutomaticCalculation= new SetAutomaticCalculation(this.entityReader);
	        this.showBusinessEvents= new ShowBusinessEvents(this.entityReader);
	        this.showAndEditComments= new ShowAndEditComments(this.entityReader);
	        this.drilldown= new Drilldown(this.entityReader);
	        this.serverAdministrator= new ServerAdministrator(this.entityReader);
	        this.backup= new Backup(this.entityReader);
	        this.publicViewForAccountHierarchies= new PublicViewForAccountHierarchies(this.entityReader);
	        this.readObjectsOfTypeProject= new ReadObjectsOfTypeProject(this.entityReader);
	        		    
		    this.entityReader.checkSingleRow();			    

		}

		/**
		 * Presence probe for ShowDatabaseState; a non-null iterator on any DataField returns the
		 * stored object.
		 */
		public @Nullable ShowDatabaseState getShowDatabaseStateOrNull() throws ResourceException {
			for (Field field: ShowDatabaseState.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (showDatabaseState.entityReader.getDataIterator((DataField) field) != null) {
	            			return showDatabaseState;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable ShowAccountWithoutPostings getShowAccountWithoutPostingsOrNull() throws ResourceException {
			// Presence probe for ShowAccountWithoutPostings over its structure content.
			for (Field field: ShowAccountWithoutPostings.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (showAccountWithoutPostings.entityReader.getDataIterator((DataField) field) != null) {
	            			return showAccountWithoutPostings;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable SetAutomaticCalculation getSetAutomaticCalculationOrNull() throws ResourceException {
			for (Field field: SetAutomaticCalculation.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		// Uses this.setAutomaticCalculation explicitly; this is the same field the
	            		// unprefixed probes would use.
	            		if (this.setAutomaticCalculation.entityReader.getDataIterator((DataField) field) != null) {
	            			return this.setAutomaticCalculation;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable ShowBusinessEvents getShowBusinessEventsOrNull() throws ResourceException {
			// Presence probe for ShowBusinessEvents, returning the stored object or null.
			for (Field field: ShowBusinessEvents.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (showBusinessEvents.entityReader.getDataIterator((DataField) field) != null) {
	            			return showBusinessEvents;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable ShowAndEditComments getShowAndEditCommentsOrNull() throws ResourceException {
			// Presence probe for ShowAndEditComments; a probe exception stops the loop and is
			// rethrown unchanged.
			for (Field field: ShowAndEditComments.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (showAndEditComments.entityReader.getDataIterator((DataField) field) != null) {
	            			return showAndEditComments;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable Drilldown getDrilldownOrNull() throws ResourceException {
			// Presence probe for Drilldown over its structure content.
			for (Field field: Drilldown.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (drilldown.entityReader.getDataIterator((DataField) field) != null) {
	            			return drilldown;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable ServerAdministrator getServerAdministratorOrNull() throws ResourceException {
			// Presence probe for ServerAdministrator using that object's entityReader.
			for (Field field: ServerAdministrator.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (serverAdministrator.entityReader.getDataIterator((DataField) field) != null) {
	            			return serverAdministrator;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable Backup getBackupOrNull() throws ResourceException {
			// Presence probe for Backup, skipping entries that are not DataField instances.
			for (Field field: Backup.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (backup.entityReader.getDataIterator((DataField) field) != null) {
	            			return backup;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable PublicViewForAccountHierarchies getPublicViewForAccountHierarchiesOrNull() throws ResourceException {
			// Presence probe for PublicViewForAccountHierarchies.
			for (Field field: PublicViewForAccountHierarchies.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (publicViewForAccountHierarchies.entityReader.getDataIterator((DataField) field) != null) {
	            			return publicViewForAccountHierarchies;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}
		
		// Nested structures are also represented as instances of the defining class
		public @Nullable ReadObjectsOfTypeProject getReadObjectsOfTypeProjectOrNull() throws ResourceException {
			// Presence probe for ReadObjectsOfTypeProject, the last nested entry of this
			// structure.
			for (Field field: ReadObjectsOfTypeProject.structureField.getContent()) {
        		try {
	        		if (field instanceof DataField) {
	            		if (readObjectsOfTypeProject.entityReader.getDataIterator((DataField) field) != null) {
	            			return readObjectsOfTypeProject;
	            		}
	            		
	            	}
        		} catch (ResourceException e) {
        		    throw unchangedException(e);
        		}
        	}
	        	
	        return null;
		}

      /**
       * Empty check on the customizing structure's reader only.
       */
      public boolean isReaderContentEmpty() {
        return this.entityReader.isReaderContentEmpty();
      }

      private static ResourceException unchangedException(ResourceException e) {
        return e;
      }


		/**
		 * First customizing entry: an optional Permission path and a table of user-group names
		 * under customizingPermissions.showDatabaseState.
		 */
		public static class ShowDatabaseState implements Request {

			private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showDatabaseState.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("customizingPermissions.showDatabaseState.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("customizingPermissions.showDatabaseState.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("customizingPermissions.showDatabaseState.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("ShowDatabaseState",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			/**
			 * Both readers come from the customizing reader, and the single-row check applies to
			 * the structure reader alone.
			 */
			private ShowDatabaseState(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the Permission object for this entry; there is no null handling before
		     * loadResource.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class ShowDatabaseState

		public static class ShowAccountWithoutPostings implements Request {

			/**
			 * ShowAccountWithoutPostings column set, with the same two parts as every customizing
			 * entry.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showAccountWithoutPostings.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("customizingPermissions.showAccountWithoutPostings.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("customizingPermissions.showAccountWithoutPostings.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("customizingPermissions.showAccountWithoutPostings.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("ShowAccountWithoutPostings",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private ShowAccountWithoutPostings(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the Permission object for ShowAccountWithoutPostings.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class ShowAccountWithoutPostings

		public static class SetAutomaticCalculation implements Request {

			/**
			 * SetAutomaticCalculation column set under its own prefix.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.setAutomaticCalculation.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("customizingPermissions.setAutomaticCalculation.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("customizingPermissions.setAutomaticCalculation.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("customizingPermissions.setAutomaticCalculation.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("SetAutomaticCalculation",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private SetAutomaticCalculation(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the Permission object for SetAutomaticCalculation; reader and loader
		     * exceptions propagate.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class SetAutomaticCalculation

		public static class ShowBusinessEvents implements Request {

			/**
			 * ShowBusinessEvents column set: a Permission path and user-group names.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showBusinessEvents.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("customizingPermissions.showBusinessEvents.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("customizingPermissions.showBusinessEvents.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("customizingPermissions.showBusinessEvents.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("ShowBusinessEvents",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private ShowBusinessEvents(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the ShowBusinessEvents permission from the stored path.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class ShowBusinessEvents

		public static class ShowAndEditComments implements Request {

			/**
			 * ShowAndEditComments column set under customizingPermissions.showAndEditComments.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showAndEditComments.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("customizingPermissions.showAndEditComments.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("customizingPermissions.showAndEditComments.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("customizingPermissions.showAndEditComments.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("ShowAndEditComments",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private ShowAndEditComments(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the ShowAndEditComments permission object.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class ShowAndEditComments

		public static class Drilldown implements Request {

			/**
			 * Drilldown column set with the usual permission path and user-group table.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.drilldown.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("customizingPermissions.drilldown.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("customizingPermissions.drilldown.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("customizingPermissions.drilldown.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("Drilldown",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private Drilldown(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the Drilldown permission object on every call, without caching.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class Drilldown

		public static class ServerAdministrator implements Request {

			/**
			 * ServerAdministrator column set: a Permission path and user-group names.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.serverAdministrator.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("customizingPermissions.serverAdministrator.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("customizingPermissions.serverAdministrator.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("customizingPermissions.serverAdministrator.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("ServerAdministrator",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private ServerAdministrator(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the ServerAdministrator permission object from its path.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class ServerAdministrator

		public static class Backup implements Request {

			/**
			 * Backup column set under customizingPermissions.backup.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.backup.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("customizingPermissions.backup.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("customizingPermissions.backup.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("customizingPermissions.backup.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("Backup",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private Backup(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the Backup permission object.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class Backup

		public static class PublicViewForAccountHierarchies implements Request {

			/**
			 * PublicViewForAccountHierarchies column set, the same two-part shape.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.publicViewForAccountHierarchies.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("customizingPermissions.publicViewForAccountHierarchies.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("customizingPermissions.publicViewForAccountHierarchies.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("customizingPermissions.publicViewForAccountHierarchies.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("PublicViewForAccountHierarchies",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private PublicViewForAccountHierarchies(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the PublicViewForAccountHierarchies permission object.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class PublicViewForAccountHierarchies

		public static class ReadObjectsOfTypeProject implements Request {

			/**
			 * ReadObjectsOfTypeProject column set, the last customizing entry.
			 */
			private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.readObjectsOfTypeProject.permission",URIPath.TYPE, false);
			private static final DataField<Name> userGroupField= DataField.valueOf("customizingPermissions.readObjectsOfTypeProject.userGroup",Name.TYPE, false);
			private static final IndexField userGroupIndexField= new IndexField("customizingPermissions.readObjectsOfTypeProject.userGroupIndex",false);
			private static final TableField userGroupTableField = new TableField("customizingPermissions.readObjectsOfTypeProject.userGroup",userGroupIndexField,userGroupField);
			private static final DataStructureField structureField= new DataStructureField("ReadObjectsOfTypeProject",permissionField,userGroupTableField);
			private final RequestReader entityReader;

			// lists of values
			private final RequestReader userGroupReader;

			private ReadObjectsOfTypeProject(RequestReader superReader) throws ResourceException {
			    this.entityReader = superReader.getReader(structureField);

			  	    this.userGroupReader = superReader.getReader(userGroupTableField);
			    this.entityReader.checkSingleRow();			    

			}

		    /**
		     * Loads the ReadObjectsOfTypeProject permission object from the current row.
		     */
		    public Permission getPermission() throws ResourceException {

	    	    URIPath result = this.entityReader.getData(permissionField, null);
	    	
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }
		
		
		    public @Nullable Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
		    
		    	return this.userGroupReader.getDataIterator(userGroupField);
		    }		

	        public boolean isReaderContentEmpty() {
	            return this.entityReader.isReaderContentEmpty();
	          }


		}
		// end of nested class ReadObjectsOfTypeProject


	}
	// end of nested class CustomizingPermissions

	public static class ConsolidationAreaPermissions implements Request {

		/**
		 * Consolidation-area element path, loaded per row as RQLConsolidationAreaElement.
		 */
		private static final DataField<URIPath> consolidationAreaWorkspaceElementField = DataField.valueOf("consolidationAreaPermissions.consolidationAreaWorkspaceElement",URIPath.TYPE, false);
		private static final DataField<URIPath> permissionField = DataField.valueOf("consolidationAreaPermissions.permission",URIPath.TYPE, false);
		private static final IndexField indexField= new IndexField("consolidationAreaPermissions.Index",false);
		private static final TableField tableField = new TableField("ConsolidationAreaPermissions",indexField,consolidationAreaWorkspaceElementField,permissionField);
		private final RequestReader tableReader;
		
		
		/**
		 * Table reader only; no single-row check is made for this table.
		 */
		private ConsolidationAreaPermissions(RequestReader superReader) throws ResourceException {
		    this.tableReader = superReader.getReader(tableField);
		}

	    /**
	     * Loads the consolidation-area element of the current row.
	     */
	    public RQLConsolidationAreaElement getConsolidationAreaWorkspaceElement() throws ResourceException {
	    	
	    	    URIPath result = tableReader.getData(consolidationAreaWorkspaceElementField, null);		    	    
			    
			    return ResourceUtil.loadResource(RQLConsolidationAreaElement.class,
			    result
		    	);
		    }    
	    
	
	    /**
	     * Loads the Permission object paired with that element on the same row.
	     */
	    public Permission getPermission() throws ResourceException {
	    	
	    	    URIPath result = tableReader.getData(permissionField, null);		    	    
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }    
	    
	
	    /**
	     * Advances the consolidation table, so both getters move to the following row.
	     */
	    @Override
	    public boolean next() throws ResourceException {
	      return this.tableReader.next();
	    }

	}
	// end of nested class ConsolidationAreaPermissions

	public static class OrganisationElementPermissions implements Request {

		/**
		 * Organisation element path, loaded per row as RQLOrganisationElement.
		 */
		private static final DataField<URIPath> organisationWorkspaceElementField = DataField.valueOf("organisationElementPermissions.organisationWorkspaceElement",URIPath.TYPE, false);
		private static final DataField<URIPath> permissionField = DataField.valueOf("organisationElementPermissions.permission",URIPath.TYPE, false);
		private static final IndexField indexField= new IndexField("organisationElementPermissions.Index",false);
		private static final TableField tableField = new TableField("OrganisationElementPermissions",indexField,organisationWorkspaceElementField,permissionField);
		private final RequestReader tableReader;
		
		
		/**
		 * Table reader taken from the top-level reader, with no row-count check.
		 */
		private OrganisationElementPermissions(RequestReader superReader) throws ResourceException {
		    this.tableReader = superReader.getReader(tableField);
		}

	    /**
	     * Loads the organisation element for the current row.
	     */
	    public RQLOrganisationElement getOrganisationWorkspaceElement() throws ResourceException {
	    	
	    	    URIPath result = tableReader.getData(organisationWorkspaceElementField, null);		    	    
			    
			    return ResourceUtil.loadResource(RQLOrganisationElement.class,
			    result
		    	);
		    }    
	    
	
	    /**
	     * Loads the Permission object for the current organisation row.
	     */
	    public Permission getPermission() throws ResourceException {
	    	
	    	    URIPath result = tableReader.getData(permissionField, null);		    	    
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }    
	    
	
	    /**
	     * Steps the organisation table by delegating to tableReader.next().
	     */
	    @Override
	    public boolean next() throws ResourceException {
	      return this.tableReader.next();
	    }

	}
	// end of nested class OrganisationElementPermissions

	public static class DataLevelPermissions implements Request {

		/**
		 * Data-level element path; getDataLevelElement loads it as RQLTimeLevelElement.
		 */
		private static final DataField<URIPath> dataLevelElementField = DataField.valueOf("dataLevelPermissions.dataLevelElement",URIPath.TYPE, false);
		private static final DataField<URIPath> permissionField = DataField.valueOf("dataLevelPermissions.permission",URIPath.TYPE, false);
		private static final IndexField indexField= new IndexField("dataLevelPermissions.Index",false);
		private static final TableField tableField = new TableField("DataLevelPermissions",indexField,dataLevelElementField,permissionField);
		private final RequestReader tableReader;
		
		
		/**
		 * Table reader only; rows are stepped through next().
		 */
		private DataLevelPermissions(RequestReader superReader) throws ResourceException {
		    this.tableReader = superReader.getReader(tableField);
		}

	    /**
	     * Loads the current row's data-level element as an RQLTimeLevelElement.
	     */
	    public RQLTimeLevelElement getDataLevelElement() throws ResourceException {
	    	
	    	    URIPath result = tableReader.getData(dataLevelElementField, null);		    	    
			    
			    return ResourceUtil.loadResource(RQLTimeLevelElement.class,
			    result
		    	);
		    }    
	    
	
	    /**
	     * Loads the Permission object of the current data-level row.
	     */
	    public Permission getPermission() throws ResourceException {
	    	
	    	    URIPath result = tableReader.getData(permissionField, null);		    	    
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }    
	    
	
	    /**
	     * Advances the data-level table and returns the reader's result.
	     */
	    @Override
	    public boolean next() throws ResourceException {
	      return this.tableReader.next();
	    }

	}
	// end of nested class DataLevelPermissions

	public static class ValuationLevelPermissions implements Request {

		/**
		 * Valuation-level path column, loaded per row as RQLValuationLevelNode.
		 */
		private static final DataField<URIPath> valuationLevelWorkspaceElementField = DataField.valueOf("valuationLevelPermissions.ValuationLevelWorkspaceElement",URIPath.TYPE, false);
		private static final DataField<URIPath> permissionField = DataField.valueOf("valuationLevelPermissions.permission",URIPath.TYPE, false);
		private static final IndexField indexField= new IndexField("valuationLevelPermissions.Index",false);
		private static final TableField tableField = new TableField("ValuationLevelPermissions",indexField,valuationLevelWorkspaceElementField,permissionField);
		private final RequestReader tableReader;
		
		
		/**
		 * Table reader only, without a single-row check.
		 */
		private ValuationLevelPermissions(RequestReader superReader) throws ResourceException {
		    this.tableReader = superReader.getReader(tableField);
		}

	    /**
	     * Loads the valuation-level node of the current row.
	     */
	    public RQLValuationLevelNode getValuationLevelWorkspaceElement() throws ResourceException {
	    	
	    	    URIPath result = tableReader.getData(valuationLevelWorkspaceElementField, null);		    	    
			    
			    return ResourceUtil.loadResource(RQLValuationLevelNode.class,
			    result
		    	);
		    }    
	    
	
	    /**
	     * Loads the Permission object of the current valuation-level row.
	     */
	    public Permission getPermission() throws ResourceException {
	    	
	    	    URIPath result = tableReader.getData(permissionField, null);		    	    
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }    
	    
	
	    /**
	     * Advances the valuation-level table.
	     */
	    @Override
	    public boolean next() throws ResourceException {
	      return this.tableReader.next();
	    }

	}
	// end of nested class ValuationLevelPermissions

	public static class WorkspacePermissions implements Request {

		/**
		 * Workspace path column, loaded per row as RQLWorkspaceElement.
		 */
		private static final DataField<URIPath> workspaceField = DataField.valueOf("workspacePermissions.workspace",URIPath.TYPE, false);
		private static final DataField<URIPath> permissionField = DataField.valueOf("workspacePermissions.permission",URIPath.TYPE, false);
		private static final IndexField indexField= new IndexField("workspacePermissions.Index",false);
		private static final TableField tableField = new TableField("WorkspacePermissions",indexField,workspaceField,permissionField);
		private final RequestReader tableReader;
		
		
		/**
		 * Table reader for workspace rows, taken from the top-level reader.
		 */
		private WorkspacePermissions(RequestReader superReader) throws ResourceException {
		    this.tableReader = superReader.getReader(tableField);
		}

	    /**
	     * Loads the workspace element of the current row.
	     */
	    public RQLWorkspaceElement getWorkspace() throws ResourceException {
	    	
	    	    URIPath result = tableReader.getData(workspaceField, null);		    	    
			    
			    return ResourceUtil.loadResource(RQLWorkspaceElement.class,
			    result
		    	);
		    }    
	    
	
	    /**
	     * Loads the Permission object paired with that workspace on the same row.
	     */
	    public Permission getPermission() throws ResourceException {
	    	
	    	    URIPath result = tableReader.getData(permissionField, null);		    	    
			    
			    return ResourceUtil.loadResource(Permission.class,
			    result
		    	);
		    }    
	    
	
	    /**
	     * Advances the workspace table, so getWorkspace and getPermission then see the following
	     * row.
	     */
	    @Override
	    public boolean next() throws ResourceException {
	      return this.tableReader.next();
	    }

	}
	// end of nested class WorkspacePermissions


        

    }

    /**
     * Response that writes the path of a UserGroupRQLWrapper into its URI column.
     */
    public static class Read implements Response {

        /**
         * Alias of the shared URI_COLUMN constant, and the only column this response writes.
         */
        private static final DataField<URIPath> uriColumnField = URI_COLUMN;
        
        private final ResponseWriter writer;
        
        /**
         * Declares the single column at construction, so the later setData call targets a column
         * the writer already knows.
         */
        public Read(ResponseWriter writer) {
            this.writer = writer;
            writer.setColumns(new Field[]{uriColumnField});
        }
        
        public void setUserGroupRQLWrapper(@Nullable UserGroupRQLWrapper message) {
            // A null wrapper is written as URIPath.NIL, so the column receives a value either way;
            // otherwise the wrapper's own path is written.
            this.writer.setData(uriColumnField, message == null ? URIPath.NIL : message.getPath());
        }
        
        /**
         * Empty, because setUserGroupRQLWrapper already places the only value this response
         * carries.
         */
        public void fillRowData() {
        }
        
        public void write() {
            // Hands the row to the writer with a true flag. It is called after
            // setUserGroupRQLWrapper so that the URI column holds a value.
            this.writer.write(true);
        }
        
        
    }
}
