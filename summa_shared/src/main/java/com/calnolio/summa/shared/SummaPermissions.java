/*
 * Defines the permission constants and factory methods for the summa module, all built through the
 * Permission factory methods and grouped by category strings. The top-level static methods build
 * per-object, all-objects and hierarchy permissions from a category string and an object id. Two
 * of them also ask com.calnolio.permission.SecurityManager.current() whether such a permission is
 * held. Most nested classes implement SarahPermissions.WorkspacePermissionable and hand out one
 * read and one write permission for a workspace, where each stronger permission is built with an
 * array naming the weaker ones it sits above. Static fields are initialised in textual order and
 * cannot be referenced by simple name before their declaration, so a permission must be declared
 * below every permission listed in its array.
 */
package com.calnolio.summa.shared;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.util.Iterator;

import ln.base_data.permission.Permission;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

import org.jetbrains.annotations.NotNull;

/**
 * Permission helper class. Created via <code>createXXX(objectId)</code> factory methods.
 */
public final class SummaPermissions {

    /**
     * Category shared by the per-object and all-objects time level factories below and by both
     * constants in TimeLevelPermissions, so all of them fall in one category.
     */
    public static final String CATEGORY_TIME_LEVEL_ACCESS_AND_CONFIGURE_PERMISSION = "TimeLevelAccessAndConfigurePermission";

    public static final String CATEGORY_DATABASE_STATE = "DatabaseState";
    /**
     * Uses the name ShowJournal, which BookingPermissions.SHOW_JOURNAL also uses. The two differ
     * by category, DatabaseState here versus BookingPermissions there, and by the first argument,
     * true here and false there.
     */
    public static final Permission VIEW_DATABASE_STATE_PERMISSION = Permission.createPermission(true, "ShowJournal", CATEGORY_DATABASE_STATE);

    /**
     * Single-permission categories: one constant string and one permission built from it, with no
     * array of lower permissions.
     */
    public static final String CATEGORY_AUTOMATIC_RECALCULATION = "AutomaticRecalculation";
    public static final Permission TOGGLE_AUTOMATIC_RECALCULATION = Permission.createPermission(true, "ToggleAutomaticRecalculation", CATEGORY_AUTOMATIC_RECALCULATION);

    public static final String CATEGORY_FINANCIAL_VIEW_CONFIG = "FinancialViewConfig";
    public static final Permission EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS = Permission.createPermission(true, "EditPublicConfigs", CATEGORY_FINANCIAL_VIEW_CONFIG);

    /**
     * These seven permissions all pass the literal category OtherPermissions rather than a named
     * constant, so changing that category means changing each line. All of them pass true and no
     * array.
     */
    public static final Permission IMPORT_ADRESS_EXCEL_FILES_PERMISSION = Permission.createPermission(true, "ImportAdressExcelFilesPermission", "OtherPermissions");
    public static final Permission EDIT_EXPENSE_CATEGORIES_PERMISSION = Permission.createPermission(true, "EditExpenseCategoriesPermission", "OtherPermissions");
    public static final Permission EDIT_FLAGS_PERMISSION = Permission.createPermission(true, "EditFlagsPermission", "OtherPermissions");
    public static final Permission EDIT_SIMPLE_CATEGORIES_PERMISSION = Permission.createPermission(true, "EditSimpleCategoriesPermission", "OtherPermissions");
    public static final Permission EDIT_E_MAIL_ACCOUNTS_PERMISSION = Permission.createPermission(true, "EditEMailAccountsPermission", "OtherPermissions");
    public static final Permission EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION = Permission.createPermission(true, "EmployeeFormHREditor", "OtherPermissions");
    public static final Permission DELETE_EXTERNAL_EXPENSES_PERMISSION = Permission.createPermission(true, "DeleteExternalExpensesPermission", "OtherPermissions");

    /**
     * Returns a permission for accessing and configuring a time level with a given object id.
     */
    public static Permission createTimeLevelAccessPermission(long objectId, boolean isSharedAspect) {
        // Builds an object-scoped permission from the id and the time level category, passing
        // isSharedAspect through unchanged; createAllTimeLevelAccessPermission gives the
        // category-wide counterpart.
        return Permission.createObjectPermission(objectId, isSharedAspect, CATEGORY_TIME_LEVEL_ACCESS_AND_CONFIGURE_PERMISSION);
    }
    
    /**
     * Returns a category permission for accessing and configuring all time levels.
     */
    public static Permission createAllTimeLevelAccessPermission(boolean isSharedAspect) {
    	// Category-wide counterpart of createTimeLevelAccessPermission: same category and flag,
    	// but built via createAllObjectsPermission, so no object id is involved.
    	return Permission.createAllObjectsPermission(isSharedAspect, CATEGORY_TIME_LEVEL_ACCESS_AND_CONFIGURE_PERMISSION);
    }

    /**
     * Uses createAllObjectsPermission, whereas the single-area factories further down use
     * createHierarchyAccessPermission with the same AccountingAreaAccessPermission.CATEGORY.
     */
    public static Permission createAllAccountingAreaAccessPermission(boolean isSharedAspect) {
        return Permission.createAllObjectsPermission(isSharedAspect, AccountingAreaAccessPermission.CATEGORY);
    }

    /**
     * Same split as for accounting areas: all-objects here, hierarchy permissions for single
     * consolidation areas below.
     */
    public static Permission createAllConsolidationAreaAccessPermission(boolean isSharedAspect) {
        return Permission.createAllObjectsPermission(isSharedAspect, ConsolidationAreaAccessPermission.CATEGORY);
    }

    
    /**
     * Dispatches on the node's delegate class name: a ValuationLevelGroup node yields a group
     * permission and a ValuationLevelDelta node a delta permission, both for the node's object id.
     * Because equals is called on the literal, a null delegate class does not throw
     * NullPointerException here; it falls through to the IllegalArgumentException. For example, a
     * node with delegate class ValuationLevelDelta and object id 42 returns
     * createValuationLevelDeltaAccessPermission(42, isSharedAspect).
     */
    public static Permission createValuationLevelAccessPermission(IdentifiableView valuationLevelNode, boolean isSharedAspect) {
    	if ("com.calnolio.summa.database.model.datalevel.ValuationLevelGroup".equals(valuationLevelNode.getDelegateClass())) {
    		return createValuationLevelGroupAccessPermission(valuationLevelNode.getObjectID(), isSharedAspect);
    	}
    	if ("com.calnolio.summa.database.model.datalevel.ValuationLevelDelta".equals(valuationLevelNode.getDelegateClass())) {
    		return createValuationLevelDeltaAccessPermission(valuationLevelNode.getObjectID(), isSharedAspect);
    	}
    	// Reached only when neither class name matched; the message carries the actual delegate
    	// class, so the caller can see which node type was passed.
    	throw new IllegalArgumentException("snh: the node must be a ValuationLevel or a ValuationLevelGroup, but it is a " + valuationLevelNode.getDelegateClass());
    }
    	
    /**
     * Builds the permission through createValuationLevelAccessPermission, so the same
     * IllegalArgumentException reaches the caller for nodes that are neither groups nor deltas. It
     * then asks the current security manager whether that permission is held.
     */
    public static boolean isValuationLevelAccessPermissionGranted(IdentifiableView valuationLevelNode, boolean isSharedAspect) {
    	return com.calnolio.permission.SecurityManager.current().hasPermission(createValuationLevelAccessPermission(valuationLevelNode, isSharedAspect));
    }
    
    /**
     * Shared by createAllValuationLevelDeltaAccessPermission and
     * createValuationLevelDeltaAccessPermission.
     */
    public static final String CATEGORY_VALUATION_LEVEL_DELTA_ACCESS_PERMISSION = "ValuationLevelDeltaReadAndWritePermissions";
    
    /**
     * category permission for all valuation level deltas
     */
    public static Permission createAllValuationLevelDeltaAccessPermission(boolean isSharedAspect) {
    	// Passes isSharedAspect through, unlike the group counterpart below, which fixes the flag
    	// to false.
    	return Permission.createAllObjectsPermission(isSharedAspect, CATEGORY_VALUATION_LEVEL_DELTA_ACCESS_PERMISSION);
    }

    /**
     * See {@link #createValuationLevelAccessPermission(IdentifiableView, boolean)}
     */
    public static Permission createValuationLevelDeltaAccessPermission(long objectId, boolean isSharedAspect) {
        // Object-scoped form keyed by the delta's object id, as chosen by
        // createValuationLevelAccessPermission for ValuationLevelDelta nodes.
        return Permission.createObjectPermission(objectId, isSharedAspect, CATEGORY_VALUATION_LEVEL_DELTA_ACCESS_PERMISSION);
    }
    
    /**
     * Shared by the group factories; createValuationLevelAccessPermission picks this category for
     * nodes whose delegate class is ValuationLevelGroup.
     */
    public static final String CATEGORY_VALUATION_LEVEL_GROUP_ACCESS_PERMISSION = "ValuationLevelGroupReadPermissions";

    /**
     * Always passes false, so unlike the delta counterpart this has no isSharedAspect parameter,
     * although createValuationLevelGroupAccessPermission still takes one.
     */
    public static Permission createAllValuationLevelGroupAccessPermission() {
    	return Permission.createAllObjectsPermission(false, CATEGORY_VALUATION_LEVEL_GROUP_ACCESS_PERMISSION);
    }

    /**
     * See {@link #createValuationLevelAccessPermission(IdentifiableView, boolean)}
     */
    public static Permission createValuationLevelGroupAccessPermission(long objectId, boolean isSharedAspect) {
        return Permission.createObjectPermission(objectId, isSharedAspect, CATEGORY_VALUATION_LEVEL_GROUP_ACCESS_PERMISSION);
    }

    /**
     * Only the per-object factory below uses this category; no all-objects variant exists here for
     * it.
     */
    public static final String CATEGORY_VIRTUAL_DATABASE_ACCESS_PERMISSION = "VirutalDatabaseAccessPermission";

    public static Permission createVirtualDatabaseAccessPermission(long objectId, boolean isSharedAspect) {
        return Permission.createObjectPermission(objectId, isSharedAspect, CATEGORY_VIRTUAL_DATABASE_ACCESS_PERMISSION);
    }

    /**
     * Returns whether access is granted to any valuation level or valuation level group below the given node.
     */
    public static boolean hasGrantedValuationLevelChildPermission(IdentifiableView node, final boolean isSharedAspect) {
		// The cast throws ClassCastException if the view is not a TreeDataNode. The result is
		// final so the anonymous Tree below can capture it as its root.
		final TreeDataNode rootNode = (TreeDataNode) node;
		// Adapts the node to the Tree interface so IteratorUtil can walk it: children come from
		// each node's own child list, and the root is the node passed in.
		Tree<TreeDataNode> tree = new Tree<TreeDataNode>(){
			@Override
			public Iterator<? extends TreeDataNode> getChildren(TreeDataNode node) {
				return node.getChildren().iterator();
			}
			@Override
			public TreeDataNode getRoot() {
				return rootNode;
			}
		};
		// Iterator over the nodes reachable from rootNode through getChildren; its element type is
		// a wildcard, hence the cast inside the loop.
		Iterator<?> it = IteratorUtil.getTreeIterator(tree);
		while (it.hasNext()) {
			TreeDataNode n = (TreeDataNode)it.next();
			// Folder nodes are skipped because createValuationLevelAccessPermission accepts only
			// groups and deltas and would throw for them. Any other non-folder node that is
			// neither a group nor a delta still reaches that throw.
			if ("com.calnolio.summa.database.model.datalevel.ValuationLevelGroupFolder".equals(n.getDelegateClass()) ||
					"com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder".equals(n.getDelegateClass())) {
				// ignore folders
				continue;
			}
			// Stops at the first node whose permission is held, so later nodes are not checked.
			// For example, a folder holding two deltas returns true as soon as the first granted
			// delta is visited.
			if (com.calnolio.permission.SecurityManager.current().hasPermission(createValuationLevelAccessPermission(n, isSharedAspect))) {
				return true;
			}
		}
		// Reached when no visited group or delta is granted, including a tree whose only nodes are
		// folders.
		return false;
	}

	/**
	 * Throwing, rather than only being private, also stops instantiation through reflection; the
	 * class is used only through its static members.
	 */
	private SummaPermissions() {
        throw new UnsupportedOperationException("no instance allowed!");
    }

    /**
     * Hierarchy permission for one accounting area; inherit is handed to
     * createHierarchyAccessPermission unchanged.
     */
    @NotNull
    public static Permission createAccountingAreaAccessPermission(long objectId, boolean isSharedAspect, boolean inherit) {
        return Permission.createHierarchyAccessPermission(objectId, isSharedAspect, AccountingAreaAccessPermission.CATEGORY, inherit);
    }

    /**
     * Defaults inherit to false, the opposite of createOrganizationElementAccessPermission(long),
     * which defaults it to true.
     */
    @NotNull
    public static Permission createAccountingAreaAccessPermission(long objectId, boolean isSharedAspect) {
        return createAccountingAreaAccessPermission(objectId, isSharedAspect, false);
    }

    /**
     * Same shape as the accounting area factory, but under
     * ConsolidationAreaAccessPermission.CATEGORY.
     */
    @NotNull
    public static Permission createConsolidationAreaAccessPermission(long objectId, boolean isSharedAspect, boolean inherit) {
        return Permission.createHierarchyAccessPermission(objectId, isSharedAspect, ConsolidationAreaAccessPermission.CATEGORY, inherit);
    }

    /**
     * Defaults inherit to false, like the accounting area overload.
     */
    @NotNull
    public static Permission createConsolidationAreaAccessPermission(long objectId, boolean isSharedAspect) {
        return createConsolidationAreaAccessPermission(objectId, isSharedAspect, false);
    }

    /**
     * The modify and access forms differ only in the second argument, true here and false in
     * createOrganizationElementAccessPermission; both use the same category.
     */
    @NotNull
    public static Permission createOrganizationElementModifyPermission(long objectId, boolean inherit) {
        return Permission.createHierarchyAccessPermission(objectId, true, OrganizationElementAccessPermission.CATEGORY, inherit);
    }

    @NotNull
    public static Permission createOrganizationElementAccessPermission(long objectId, boolean inherit) {
        return Permission.createHierarchyAccessPermission(objectId, false, OrganizationElementAccessPermission.CATEGORY, inherit);
    }

    /**
     * The one-argument form defaults inherit to true, opposite to the accounting and consolidation
     * area overloads above.
     */
    @NotNull
    public static Permission createOrganizationElementAccessPermission(long objectId) {
        return createOrganizationElementAccessPermission(objectId, true);
    }

    /**
     * All-objects pair for organization elements: false gives the access form and true the modify
     * form, mirroring the per-object pair above.
     */
    @NotNull
    public static Permission createAllOrganizationElementAccessPermission() {
        return Permission.createAllObjectsPermission(false, OrganizationElementAccessPermission.CATEGORY);
    }

    @NotNull
    public static Permission createAllOrganizationElementModifyPermission() {
        return Permission.createAllObjectsPermission(true, OrganizationElementAccessPermission.CATEGORY);
    }

    /**
     * Workspace permissions for time levels, filed under the outer time level category rather than
     * a category of their own, so they share it with the per-object time level permissions.
     */
    public static class TimeLevelPermissions implements SarahPermissions.WorkspacePermissionable {

    	public static final Permission SHOW_TIME_LEVELS = Permission.createPermission(false, "ShowTimeLevels", CATEGORY_TIME_LEVEL_ACCESS_AND_CONFIGURE_PERMISSION);
        /**
         * SHOW_TIME_LEVELS must stay declared above this line, since a static field cannot be
         * referenced by simple name before its declaration.
         */
        public static final Permission CONFIGURE_TIME_LEVELS = Permission.createPermission(true, "EditTimeLevels", CATEGORY_TIME_LEVEL_ACCESS_AND_CONFIGURE_PERMISSION, new Permission[] {SHOW_TIME_LEVELS});

    	/**
    	 * The read permission is the show permission, and the write permission is the configure
    	 * permission that lists it.
    	 */
    	public Permission getReadWorkspacePermission() {
            return SHOW_TIME_LEVELS;
    	}

		public Permission getWriteWorkspacePermission() {
			return CONFIGURE_TIME_LEVELS;
		}
    }
    
    /**
     * Permission for showing and configuring currency
     */
    public static class CurrencyPermissions implements SarahPermissions.WorkspacePermissionable {

        public static final String CATEGORY = "CurrencyPermissions";

        public static final Permission SHOW_CURRENCY = Permission.createPermission(false, "ShowCurrency", CATEGORY);
        /**
         * Same two-step pattern: the configure permission lists the show permission, and the
         * getters below return show for read and configure for write.
         */
        public static final Permission CONFIGURE_CURRENCIES = Permission.createPermission(true, "ConfigureCurrencies", CATEGORY,
        		new Permission[]{SHOW_CURRENCY});
        
        public Permission getReadWorkspacePermission() {
            return SHOW_CURRENCY;
    	}

		public Permission getWriteWorkspacePermission() {
				
			return CONFIGURE_CURRENCIES; 
		}
    }
    
    /**
     * Permission for showing, executing and editing of scripts
     */
    public static class ScriptPermissions implements SarahPermissions.WorkspacePermissionable {

        public static final String CATEGORY = "ScriptPermissions";

        public static final Permission SHOW_SCRIPTS = Permission.createPermission(false, "ShowScripts", CATEGORY);
        /**
         * Three-step chain: EXECUTE_PERMISSIONS lists SHOW_SCRIPTS, and EDIT_PERMISSIONS lists
         * EXECUTE_PERMISSIONS, so edit sits at the top.
         */
        public static final Permission EXECUTE_PERMISSIONS = Permission.createPermission(true, "ExecuteScripts", CATEGORY, 
        		new Permission[]{SHOW_SCRIPTS});
        public static final Permission EDIT_PERMISSIONS = Permission.createPermission(true, "EditScripts", CATEGORY,
        		new Permission[]{EXECUTE_PERMISSIONS});
        
		public Permission getReadWorkspacePermission() {
			
			return SHOW_SCRIPTS;
		}

		/**
		 * The write permission is the top of the chain, EDIT_PERMISSIONS, not the execute step.
		 */
		public Permission getWriteWorkspacePermission() {
			
			return EDIT_PERMISSIONS;
		}
    	
    	
    }
    /**
     * Permission for showing and configuring legal entity related settings
     */
    public static class LegalEntityPermissions implements SarahPermissions.WorkspacePermissionable {

        public static final String CATEGORY = "LegalEntityPermissions";

        public static final Permission SHOW_CONSOLIDATION = Permission.createPermission(false, "ShowLegalEntity", CATEGORY);
        /**
         * Four-step chain in which each permission lists the one before it: SHOW_CONSOLIDATION,
         * CREATE_AND_MODIFY_PROFIT_CENTERS, MERGE_AND_DELETE_PROFIT_CENTERS, then
         * MODIFY_GROUPS_AND_BENS. Reordering these declarations breaks the references.
         */
        public static final Permission CREATE_AND_MODIFY_PROFIT_CENTERS = Permission.createPermission(true, "ModifyProfitCenters", CATEGORY, 
                new Permission[]{SHOW_CONSOLIDATION});
        public static final Permission MERGE_AND_DELETE_PROFIT_CENTERS = Permission.createPermission(true, "MergeAndDeleteProfitCenters", CATEGORY, 
                new Permission[]{CREATE_AND_MODIFY_PROFIT_CENTERS});
        public static final Permission MODIFY_GROUPS_AND_BENS = Permission.createPermission(true, "ModifyGroupsAndBens", CATEGORY, 
                new Permission[]{MERGE_AND_DELETE_PROFIT_CENTERS});

        public Permission getReadWorkspacePermission() {
            return SHOW_CONSOLIDATION;
        }

        /**
         * Returns the last link of the chain as the write permission.
         */
        public Permission getWriteWorkspacePermission() {
            return MODIFY_GROUPS_AND_BENS;
        }
    }
    
    /**
     * Two-step read/write pair, with the create-and-modify permission listing the show permission.
     */
    public static class ConsolidationHierarchyPermissions implements SarahPermissions.WorkspacePermissionable {

        public static final String CATEGORY = "ConsolidationHierarchyPermissions";

        public static final Permission SHOW_CONSOLIDATION_HIERARCHY = Permission.createPermission(false, "ShowConsolidationHierarchy", CATEGORY);
        public static final Permission CREATE_AND_MODIFY = Permission.createPermission(true, "CreateAndModifyConsolidationHierarchy", CATEGORY, 
                new Permission[]{SHOW_CONSOLIDATION_HIERARCHY});

        public Permission getReadWorkspacePermission() {
            return SHOW_CONSOLIDATION_HIERARCHY;
        }

        public Permission getWriteWorkspacePermission() {
            return CREATE_AND_MODIFY;
        }
    }
    
    /**
     * Permission for showing accounts and drill downs
     */
    public static class AccountPermissions implements SarahPermissions.WorkspacePermissionable {

        public static final String CATEGORY = "AccountPermissions";

        /**
         * VIEW_NOT_BOOKED_ACCOUNTS, SHOW_ACCOUNTS and SHOW_ACCOUNT_SPLITUP_PERMISSION list
         * nothing. VIEW_DRILL_DOWN lists only the split-up permission, not SHOW_ACCOUNTS.
         */
        public static final Permission VIEW_NOT_BOOKED_ACCOUNTS = Permission.createPermission(false, "ViewNotBookedAccounts", CATEGORY);
        public static final Permission SHOW_ACCOUNTS = Permission.createPermission(false, "ShowAccounts", CATEGORY);
        public static final Permission SHOW_ACCOUNT_SPLITUP_PERMISSION = Permission.createPermission(false, "ShowAccountSplitup", CATEGORY);
        public static final Permission VIEW_DRILL_DOWN = Permission.createPermission(false, "ViewDrillDown", CATEGORY,
                new Permission[]{SHOW_ACCOUNT_SPLITUP_PERMISSION});
        public static final Permission SHOW_COMMENT = Permission.createPermission(false, "ShowComment", CATEGORY);
        /**
         * The only permission in this class with true as its first argument; it lists
         * SHOW_COMMENT.
         */
        public static final Permission CREATE_AND_MODIFY_COMMENT = Permission.createPermission(true, "CreateAndModifyComment", CATEGORY,
                new Permission[]{SHOW_COMMENT});

        public Permission getReadWorkspacePermission() {
            return SHOW_ACCOUNTS;
        }

        /**
         * No write permission is defined for this workspace, so Permission.NIL is returned instead
         * of one of the constants above.
         */
        public Permission getWriteWorkspacePermission() {
            return Permission.NIL;
        }
    }
    
    /**
     * Permission for showing and configuring valuation levels
     */
    public static class ValuationLevelPermissions implements SarahPermissions.WorkspacePermissionable {

        /**
         * This category string is separate from the per-object valuation level categories in the
         * outer class, so workspace show/modify and per-level access are checked under different
         * categories.
         */
        public static final String CATEGORY = "ValuationLevelWorkspacePermissions";

        public static final Permission SHOW_VALUATION_LEVELS = Permission.createPermission(false, "ShowValuationLevels", CATEGORY);
        public static final Permission MODIFY_VALUATION_LEVELS = Permission.createPermission(true, "ModifyValuationLevels", CATEGORY, 
                new Permission[]{SHOW_VALUATION_LEVELS});

        public Permission getReadWorkspacePermission() {
            return SHOW_VALUATION_LEVELS;
        }

        public Permission getWriteWorkspacePermission() {
            return MODIFY_VALUATION_LEVELS;
        }
    }
    
    /**
     * Permission for showing and configuring transaction typess
     */
    public static class TransactionTypePermissions implements SarahPermissions.WorkspacePermissionable {

        public static final String CATEGORY = "TransactionTypePermissions";

        public static final Permission SHOW_TRANSACTION_TYPES = Permission.createPermission(false, "ShowTransactionTypes", CATEGORY);
        /**
         * Modify lists show, matching the read/write pair returned below.
         */
        public static final Permission MODIFY_TRANSACTION_TYPES = Permission.createPermission(true, "ModifyTransactionTypes", CATEGORY, 
                new Permission[]{SHOW_TRANSACTION_TYPES});

        public Permission getReadWorkspacePermission() {
            return SHOW_TRANSACTION_TYPES;
        }

        public Permission getWriteWorkspacePermission() {
            return MODIFY_TRANSACTION_TYPES;
        }
    }
    
    /**
     * Permission for showing and configuring Year to Date values
     */
    public static class YearToDatePermissions implements SarahPermissions.WorkspacePermissionable {

        public static final String CATEGORY = "YearToDatePermissions";

        public static final Permission SHOW_YEAR_TO_DATE_VALUES = Permission.createPermission(false, "ShowYearToDateValues", CATEGORY);
        public static final Permission MODIFY_YEAR_TO_DATE_VALUES = Permission.createPermission(true, "ModifyYearToDateValues", CATEGORY, 
                new Permission[]{SHOW_YEAR_TO_DATE_VALUES});

        public Permission getReadWorkspacePermission() {
            return SHOW_YEAR_TO_DATE_VALUES;
        }

        public Permission getWriteWorkspacePermission() {
            return MODIFY_YEAR_TO_DATE_VALUES;
        }
    }
    /**
     * Permission for showing and configuring legal consolidations
     */
    public static class LegalConsolidationPermissions implements SarahPermissions.WorkspacePermissionable {

    	// read and write permission for LC 2.0
        public static final String CATEGORY = "LegalConsolidationPermissions_2.0";

        public static final Permission SHOW_LEGAL_CONSOLIDATIONS = Permission.createPermission(false, "ShowLegalConsolidations", CATEGORY);
        /**
         * Modify lists show; both use the category declared just above, whose string differs from
         * the class name.
         */
        public static final Permission MODIFY_LEGAL_CONSOLIDATION = Permission.createPermission(true, "ModifyLegalConsolidation", CATEGORY, 
                new Permission[]{SHOW_LEGAL_CONSOLIDATIONS});

        public Permission getReadWorkspacePermission() {
            return SHOW_LEGAL_CONSOLIDATIONS;
        }

        public Permission getWriteWorkspacePermission() {
            return MODIFY_LEGAL_CONSOLIDATION;
        }
    }
    
    /**
     * Permission for showing and configuring Consolidatin Areas
     */
    public static class ConsolidatonAreaPermissions implements SarahPermissions.WorkspacePermissionable {

        /**
         * Separate from ConsolidationAreaAccessPermission: this class gives workspace-wide
         * show/modify permissions, while that class only supplies the category for per-area
         * permissions.
         */
        public static final String CATEGORY = "ConsolidatonAreaPermissions";

        public static final Permission SHOW_CONSOLIDATION_AREA = Permission.createPermission(false, "ShowConsolidationAreas", CATEGORY);
        public static final Permission MODIFY_CONSOLIDATION_AREA = Permission.createPermission(true, "ModifyConsolidationAreas", CATEGORY, 
                new Permission[]{SHOW_CONSOLIDATION_AREA});

        public Permission getReadWorkspacePermission() {
            return SHOW_CONSOLIDATION_AREA;
        }

        public Permission getWriteWorkspacePermission() {
            return MODIFY_CONSOLIDATION_AREA;
        }
    }
    
    /**
     * Permission for showing and configuring Legal Entity Partner
     */
    public static class LegalEntityPartnerPermissions implements SarahPermissions.WorkspacePermissionable {

        public static final String CATEGORY = "LegalEntityPartnerPermissions";

        public static final Permission SHOW_LEGAL_ENTITY_PARTNER = Permission.createPermission(false, "ShowLegalEntityPartner", CATEGORY);
        public static final Permission MODIFY_LEGAL_ENTITY_PARTNER = Permission.createPermission(true, "ModifyLegalEntityPartner", CATEGORY, 
                new Permission[]{SHOW_LEGAL_ENTITY_PARTNER});

        public Permission getReadWorkspacePermission() {
            return SHOW_LEGAL_ENTITY_PARTNER;
        }

        public Permission getWriteWorkspacePermission() {
            return MODIFY_LEGAL_ENTITY_PARTNER;
        }
    }
    
    /**
     * Base audit trail workspace. Its CATEGORY and its two permissions are reused by
     * AuditTrailBookingPermissions and AuditTrailCurrencyConversionPermissions, so changing them
     * affects both.
     */
    public static class AuditTrailPermissions implements SarahPermissions.WorkspacePermissionable {

    	public static final String CATEGORY = "AuditTrailDetailedPermissions";
    	
    	// permission for showing the Audit Trail Workspace at all
        public static final Permission SHOW_AUDIT_TRAIL_WORKSPACE = Permission.createPermission(false, "ShowAuditTrailWorkspace", CATEGORY);
        /**
         * Lists SHOW_AUDIT_TRAIL_WORKSPACE. The booking and currency conversion classes list
         * EDIT_AUDIT_TRAIL in every write permission they declare apart from their top-level edit
         * permission.
         */
        public static final Permission EDIT_AUDIT_TRAIL = Permission.createPermission(true, "EditAuditTrail", CATEGORY, 
                new Permission[]{SHOW_AUDIT_TRAIL_WORKSPACE});

        public Permission getReadWorkspacePermission() {
            return SHOW_AUDIT_TRAIL_WORKSPACE;
        }

        public Permission getWriteWorkspacePermission() {
            return EDIT_AUDIT_TRAIL;
        }
    } 
    
    /**
     * Booking permissions filed under AuditTrailPermissions.CATEGORY rather than a category of
     * their own, built on top of that class's show and edit permissions.
     */
    public static class AuditTrailBookingPermissions implements SarahPermissions.WorkspacePermissionable {
       
    	// show and edit audit trail bookings
        public static final Permission READ_AUDIT_TRAIL_BOOKINGS = Permission.createPermission(false, "ReadAuditTrailBookings", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.SHOW_AUDIT_TRAIL_WORKSPACE });
        /**
         * Each write permission from here through CLOSE_AUDIT_TRAIL_PERIOD lists the same two
         * entries: EDIT_AUDIT_TRAIL from the base class and READ_AUDIT_TRAIL_BOOKINGS from this
         * class.
         */
        public static final Permission ADD_AND_DELETE_AUDIT_TRAIL = Permission.createPermission(true, "AddAndDeleteAuditTrailBookings", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.EDIT_AUDIT_TRAIL, READ_AUDIT_TRAIL_BOOKINGS });
        public static final Permission CONFIGURE_AUDIT_TRAIL = Permission.createPermission(true, "ConfigureAuditTrailBookings", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.EDIT_AUDIT_TRAIL, READ_AUDIT_TRAIL_BOOKINGS });
        public static final Permission CONFIGURE_AUDIT_TRAIL_STATE_ACTIVATE = Permission.createPermission(true, "ConfigureAuditTrailStateBookingsActivate", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.EDIT_AUDIT_TRAIL, READ_AUDIT_TRAIL_BOOKINGS });
        public static final Permission CONFIGURE_AUDIT_TRAIL_STATE_DEACTIVATE = Permission.createPermission(true, "ConfigureAuditTrailStateBookingsDeactivate", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.EDIT_AUDIT_TRAIL, READ_AUDIT_TRAIL_BOOKINGS });
        public static final Permission AUDIT_TRAIL_BOOKINGS_CONFIG_AREAS = Permission.createPermission(true, "AuditTrailBookingsConfigAreas", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.EDIT_AUDIT_TRAIL, READ_AUDIT_TRAIL_BOOKINGS });
        public static final Permission OPEN_AUDIT_TRAIL_PERIOD = Permission.createPermission(true, "OpenAuditTrailPeriodBookings", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.EDIT_AUDIT_TRAIL, READ_AUDIT_TRAIL_BOOKINGS });
        public static final Permission CLOSE_AUDIT_TRAIL_PERIOD = Permission.createPermission(true, "CloseAuditTrailPeriodBookings", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.EDIT_AUDIT_TRAIL, READ_AUDIT_TRAIL_BOOKINGS });
        /**
         * Read-type permission listing the workspace show permission and the booking read
         * permission; ADD_AUDIT_TRAIL_CHECKPOINTS then lists it together with EDIT_AUDIT_TRAIL.
         */
        public static final Permission SHOW_AUDIT_TRAIL_CHECKPOINTS = Permission.createPermission(false, "ShowAuditTrailBookingCheckpoints", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.SHOW_AUDIT_TRAIL_WORKSPACE, READ_AUDIT_TRAIL_BOOKINGS });
        public static final Permission ADD_AUDIT_TRAIL_CHECKPOINTS = Permission.createPermission(true, "AddAuditTrailBookingCheckpoints", AuditTrailPermissions.CATEGORY, 
                new Permission[]{SHOW_AUDIT_TRAIL_CHECKPOINTS, AuditTrailPermissions.EDIT_AUDIT_TRAIL });
        
        /**
         * Read side of this workspace: it lists READ_AUDIT_TRAIL_BOOKINGS and
         * SHOW_AUDIT_TRAIL_CHECKPOINTS, so both must be declared above it.
         */
        public static final Permission SHOW_AUDIT_TRAIL_BOOKINGS = Permission.createPermission(false, "ShowAuditTrailBookings", AuditTrailPermissions.CATEGORY, 
                new Permission[]{READ_AUDIT_TRAIL_BOOKINGS, SHOW_AUDIT_TRAIL_CHECKPOINTS });
        /**
         * Write side: lists SHOW_AUDIT_TRAIL_BOOKINGS and all eight booking write permissions
         * declared above, from ADD_AND_DELETE_AUDIT_TRAIL through ADD_AUDIT_TRAIL_CHECKPOINTS. A
         * new booking write permission must be added to this array to be listed by it.
         */
        public static final Permission EDIT_AUDIT_TRAIL_BOOKINGS = Permission.createPermission(true, "EditAuditTrailBookings", AuditTrailPermissions.CATEGORY, 
                new Permission[]{SHOW_AUDIT_TRAIL_BOOKINGS, ADD_AND_DELETE_AUDIT_TRAIL, CONFIGURE_AUDIT_TRAIL,
                CONFIGURE_AUDIT_TRAIL_STATE_ACTIVATE, CONFIGURE_AUDIT_TRAIL_STATE_DEACTIVATE, AUDIT_TRAIL_BOOKINGS_CONFIG_AREAS,
                OPEN_AUDIT_TRAIL_PERIOD, CLOSE_AUDIT_TRAIL_PERIOD, ADD_AUDIT_TRAIL_CHECKPOINTS});
        
        public Permission getReadWorkspacePermission() {
            return SHOW_AUDIT_TRAIL_BOOKINGS;
        }

        public Permission getWriteWorkspacePermission() {
            return EDIT_AUDIT_TRAIL_BOOKINGS;
        }
    }
    
    /**
     * Mirrors AuditTrailBookingPermissions for currency conversions, reusing the same field names
     * for the shared steps. Because both classes declare ADD_AND_DELETE_AUDIT_TRAIL,
     * CONFIGURE_AUDIT_TRAIL and others, references from outside must be qualified by class.
     */
    public static class AuditTrailCurrencyConversionPermissions implements SarahPermissions.WorkspacePermissionable {

        // show and edit audit trail currency conversions
        public static final Permission READ_AUDIT_TRAIL_CURRENCY_CONVERSIONS = Permission.createPermission(false, "ReadAuditTrailCurrencyConversions", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.SHOW_AUDIT_TRAIL_WORKSPACE });
        public static final Permission ADD_AND_DELETE_AUDIT_TRAIL = Permission.createPermission(true, "AddAndDeleteAuditTrailCurrencyConversions", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.EDIT_AUDIT_TRAIL, READ_AUDIT_TRAIL_CURRENCY_CONVERSIONS });
        public static final Permission CONFIGURE_AUDIT_TRAIL = Permission.createPermission(true, "ConfigureAuditTrailCurrencyConversions", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.EDIT_AUDIT_TRAIL, READ_AUDIT_TRAIL_CURRENCY_CONVERSIONS });
        public static final Permission CONFIGURE_AUDIT_TRAIL_STATE_ACTIVATE = Permission.createPermission(true, "ConfigureAuditTrailStateCurrencyConversionsActivate", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.EDIT_AUDIT_TRAIL, READ_AUDIT_TRAIL_CURRENCY_CONVERSIONS });
        public static final Permission CONFIGURE_AUDIT_TRAIL_STATE_DEACTIVATE = Permission.createPermission(true, "ConfigureAuditTrailStateCurrencyConversionsDeactivate", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.EDIT_AUDIT_TRAIL, READ_AUDIT_TRAIL_CURRENCY_CONVERSIONS });
        public static final Permission OPEN_AUDIT_TRAIL_PERIOD = Permission.createPermission(true, "OpenAuditTrailPeriodCurrencyConversions", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.EDIT_AUDIT_TRAIL, READ_AUDIT_TRAIL_CURRENCY_CONVERSIONS });
        public static final Permission CLOSE_AUDIT_TRAIL_PERIOD = Permission.createPermission(true, "CloseAuditTrailPeriodCurrencyConversions", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.EDIT_AUDIT_TRAIL, READ_AUDIT_TRAIL_CURRENCY_CONVERSIONS });
        public static final Permission SHOW_AUDIT_TRAIL_CHECKPOINTS = Permission.createPermission(false, "ShowAuditTrailCurrencyConversionCheckpoints", AuditTrailPermissions.CATEGORY, 
                new Permission[]{AuditTrailPermissions.SHOW_AUDIT_TRAIL_WORKSPACE, READ_AUDIT_TRAIL_CURRENCY_CONVERSIONS });
        public static final Permission ADD_AUDIT_TRAIL_CHECKPOINTS = Permission.createPermission(true, "AddAuditTrailCurrencyConversionCheckpoints", AuditTrailPermissions.CATEGORY, 
                new Permission[]{SHOW_AUDIT_TRAIL_CHECKPOINTS, AuditTrailPermissions.EDIT_AUDIT_TRAIL });
        
        public static final Permission SHOW_AUDIT_TRAIL_CURRENCY_CONVERSIONS = Permission.createPermission(false, "ShowAuditTrailCurrencyConversions", AuditTrailPermissions.CATEGORY, 
                new Permission[]{READ_AUDIT_TRAIL_CURRENCY_CONVERSIONS, SHOW_AUDIT_TRAIL_CHECKPOINTS });
        /**
         * Lists SHOW_AUDIT_TRAIL_CURRENCY_CONVERSIONS and seven write permissions, one fewer than
         * the booking class, because this class has no config-areas permission.
         */
        public static final Permission EDIT_AUDIT_TRAIL_CURRENCY_CONVERSIONS = Permission.createPermission(true, "EditAuditTrailCurrencyConversions", AuditTrailPermissions.CATEGORY, 
                new Permission[]{SHOW_AUDIT_TRAIL_CURRENCY_CONVERSIONS, ADD_AND_DELETE_AUDIT_TRAIL, CONFIGURE_AUDIT_TRAIL,
                CONFIGURE_AUDIT_TRAIL_STATE_ACTIVATE, CONFIGURE_AUDIT_TRAIL_STATE_DEACTIVATE, 
                OPEN_AUDIT_TRAIL_PERIOD, CLOSE_AUDIT_TRAIL_PERIOD, ADD_AUDIT_TRAIL_CHECKPOINTS});
        
        public Permission getReadWorkspacePermission() {
            return SHOW_AUDIT_TRAIL_CURRENCY_CONVERSIONS;
        }

        public Permission getWriteWorkspacePermission() {
            return EDIT_AUDIT_TRAIL_CURRENCY_CONVERSIONS;
        }
    } 
    
    /**
     * Permission Definitions for consolidated statement workspace
     */
    @Deprecated
    public static class ConsolidatedStatementPermissions implements SarahPermissions.WorkspacePermissionable {

        public static final String CATEGORY = "ConsolidatedStatementSectionPermissions";

        public static final Permission SHOW_CONSOLIDATED_STATEMENT_WORKSPACE = Permission.createPermission(false, "ShowConsolidatedStatement", CATEGORY);

        /**
         * Four-step chain, show then refresh then edit then configure, each listing the one
         * before; the write getter returns the configure step.
         */
        public static final Permission REFRESH_CONSOLIDATED_STATEMENTS = Permission.createPermission(true, "RefreshConsolidatedStatement",
            CATEGORY, new Permission[]{SHOW_CONSOLIDATED_STATEMENT_WORKSPACE});

        public static final Permission EDIT_CONSOLIDATED_STATEMENT = Permission.createPermission(true, "EditConsolidatedStatement", CATEGORY,
            new Permission[] {REFRESH_CONSOLIDATED_STATEMENTS});

        public static final Permission CONFIGURE_CONSOLIDATED_STATEMENT = Permission.createPermission(true, "ConfigureConsolidatedStatement",
            CATEGORY, new Permission[] {EDIT_CONSOLIDATED_STATEMENT});

        public Permission getReadWorkspacePermission() {
            return SHOW_CONSOLIDATED_STATEMENT_WORKSPACE;
        }

        public Permission getWriteWorkspacePermission() {
            return CONFIGURE_CONSOLIDATED_STATEMENT;
        }

    }

    /**
     * Permission for showing and configuring statistic models
     */
    public static class CustomizingPermissions {

        /**
         * Not a workspace class: a single permission whose category is passed as a literal equal
         * to the class name, with no read/write getters.
         */
        public static final Permission CONFIGURE_STATISTIC_MODELS = Permission.createPermission(true, "ConfigureStatisticModels", "CustomizingPermissions");

    }
    
    /**
     * Corporate group workspace: one show and one modify permission, with modify listing show.
     */
    public static class CorporateGroup implements SarahPermissions.WorkspacePermissionable {
    	
        public static final String CATEGORY = "CorporateGroupSectionPermissions";
        public static final Permission SHOW_CORPORATE_GROUP_WORKSPACE = Permission.createPermission(false, "ShowCorporateGroup", CATEGORY);
        public static final Permission MODIFY_CORPORATE_GROUP = Permission.createPermission(true, "ModifyCorporateGroup", CATEGORY, new Permission[] {SHOW_CORPORATE_GROUP_WORKSPACE});

		public Permission getReadWorkspacePermission() {
			return SHOW_CORPORATE_GROUP_WORKSPACE;
		}

		public Permission getWriteWorkspacePermission() {
			return MODIFY_CORPORATE_GROUP;
		}
    	
    	
    }
    
    
    // consolidation area access permission
    
    public static class ConsolidationAreaAccessPermission {
    	
    	/**
    	 * Holds only the category string used by createAllConsolidationAreaAccessPermission and
    	 * the createConsolidationAreaAccessPermission overloads in the outer class.
    	 */
    	public static final String CATEGORY = "ConsolidationAreaAccessPermission";
    	
    	
    }
    
    public static class AccountingAreaAccessPermission {
    	
    	/**
    	 * Holds only the category string used by createAllAccountingAreaAccessPermission and the
    	 * createAccountingAreaAccessPermission overloads in the outer class.
    	 */
    	public static final String CATEGORY = "AccountingAreaAccessPermission";
    	
    	
    }
    
    // organization element access permissions
    
    public static class OrganizationElementAccessPermission {
    	
    	/**
    	 * The string differs from the class name; this value is what the organization element
    	 * factories in the outer class pass to Permission.
    	 */
    	public static final String CATEGORY = "ConsolidatableHierarchyAccessPermission";
    	
    }
    
    /**
     * Per-section hierarchy permissions built from a section id alone, with no isSharedAspect
     * parameter; each factory fixes that flag itself.
     */
    public static class HierarchyPermissions {

        public static final String CATEGORY_HIERARCHY_VIEW_PERMISSIONS    = "HierarchyViewPermissions";
        public static final String CATEGORY_HIERARCHY_BOOKING_PERMISSIONS = "HierarchyBookingPermissions";

        /**
         * Permission for access to a hierarchy section.
         *
         * @param sectionId id for hierarchy section
         * @return permission for viewing the hierarchy section
         */
        @NotNull
        public static Permission createSectionAccessPermission(long sectionId) {
            // View access passes false, and createSectionModifyPermission differs only by passing
            // true under the same view category. For example, section 7 yields two permissions
            // with id 7 and the view category, one false and one true.
            return Permission.createObjectPermission(sectionId, false, CATEGORY_HIERARCHY_VIEW_PERMISSIONS);
        }

        /**
         * Permission for modifications on hierarchy section.
         *
         * @param sectionId id for hierarchy section
         * @return permission for modifying the hierarchy section
         */
        @NotNull
        public static Permission createSectionModifyPermission(long sectionId) {
            return Permission.createObjectPermission(sectionId, true, CATEGORY_HIERARCHY_VIEW_PERMISSIONS);
        }

        /**
         * Permission for bookings on a hierarchy section.
         *
         * @param sectionId id for hierarchy section
         * @return permission for booking transfers on the hierarchy section
         */
        @NotNull
        public static Permission createSectionBookingPermission(long sectionId) {
            // Booking uses its own category with true, so it is a separate permission from the
            // modify one even for the same section id.
            return Permission.createObjectPermission(sectionId, true, CATEGORY_HIERARCHY_BOOKING_PERMISSIONS);
        }

    }
    
    /**
     * Journal permissions in a chain: MODIFY_B_ES lists SHOW_JOURNAL, and
     * CREATE_MODIFY_DELETE_B_ES lists MODIFY_B_ES; the write getter returns the top one.
     */
    public static class BookingPermissions implements SarahPermissions.WorkspacePermissionable {
    	
    	 public static final String CATEGORY = "BookingPermissions";
    	 
    	 
    	 public static final Permission SHOW_JOURNAL = Permission.createPermission(false, "ShowJournal", CATEGORY);
         public static final Permission MODIFY_B_ES = Permission.createPermission(true, "modifyBEs", CATEGORY, new Permission[] {SHOW_JOURNAL});
         public static final Permission CREATE_MODIFY_DELETE_B_ES = Permission.createPermission(true, "createBEs", CATEGORY, new Permission[] {MODIFY_B_ES});
        

    	public Permission getReadWorkspacePermission() {
			return SHOW_JOURNAL;
		}

		public Permission getWriteWorkspacePermission() {
			return CREATE_MODIFY_DELETE_B_ES;
		}
    	
    	
    }
    
    /**
     * Permission for showing, viewing and editing counterbooking rules
     */
    public static class CounterBookingRulesPermissions implements SarahPermissions.WorkspacePermissionable {

        public static final String CATEGORY = "CounterBookingPermissions";

        /**
         * The show permission is named CounterBooking rather than with a Show prefix; it is still
         * the read permission returned below.
         */
        public static final Permission SHOW_COUNTER_BOOKING_RULES = Permission.createPermission(false, "CounterBooking", CATEGORY);
        public static final Permission CREATE_COUNTER_BOOKING_RULES = Permission.createPermission(true, "createCounterBookings", CATEGORY, new Permission[] { SHOW_COUNTER_BOOKING_RULES });

		public Permission getReadWorkspacePermission() {
			return SHOW_COUNTER_BOOKING_RULES;
		}

		public Permission getWriteWorkspacePermission() {
			return CREATE_COUNTER_BOOKING_RULES;
		}
    	
    }

    /**
     * Import workspace whose write permission is COMPLETE, a category-wide permission from
     * createCategoryPermission, rather than any of the named edit permissions declared here.
     */
    public static class ImportPermissions implements SarahPermissions.WorkspacePermissionable {
    	
    	 public static final String CATEGORY = "ImportSectionPermissions";
    	 
    	 
		public static final Permission COMPLETE = Permission.createCategoryPermission(true, CATEGORY);

		public static final Permission SHOW_IMPORT = Permission.createPermission(false, "ShowImport", CATEGORY);

		/**
		 * Two branches below SHOW_IMPORT: refresh then edit import form a chain, while the three
		 * permissions that follow each list only SHOW_IMPORT.
		 */
		public static final Permission REFRESH_IMPORT = Permission.createPermission(true, "RefreshImport", CATEGORY, new Permission[] {SHOW_IMPORT});
		public static final Permission EDIT_IMPORT    = Permission.createPermission(true, "EditImport",    CATEGORY, new Permission[] {REFRESH_IMPORT});

		public static final Permission EDIT_DATA_SOURCE        = Permission.createPermission(true, "EditDataImport",      CATEGORY, new Permission[] {SHOW_IMPORT});
		public static final Permission EDIT_ASSIGNMENT_TABLE   = Permission.createPermission(true, "EditAssignmentTable",  CATEGORY, new Permission[] {SHOW_IMPORT});
		public static final Permission EDIT_ACCOUNT_FRAMEWORK  = Permission.createPermission(true, "EditAccountFramework", CATEGORY, new Permission[] {SHOW_IMPORT});
    	


		public Permission getReadWorkspacePermission() {
			
			return SHOW_IMPORT;
		}

		/**
		 * Returns the category permission instead of EDIT_IMPORT, the top of the named chain.
		 */
		public Permission getWriteWorkspacePermission() {
			return COMPLETE;
		}
    	
    	
    }
    
    /**
     * Smallest workspace pair in the class: SHOW and EDIT under their own category, with EDIT
     * listing SHOW.
     */
    public static class ImportFWHPermissions implements SarahPermissions.WorkspacePermissionable {

        public static final String CATEGORY = "ImportFWHPermissions";

        
        public static final Permission SHOW = Permission.createPermission(false, "Show", CATEGORY);
        public static final Permission EDIT    = Permission.createPermission(true, "Edit",    CATEGORY, new Permission[] {SHOW});

        public Permission getReadWorkspacePermission() {
            return SHOW;
        }

        public Permission getWriteWorkspacePermission() {
            return EDIT;
        }
    }

}
