/*
 * Replaces whole legacy permission categories with fixed lists of current permissions. The
 * constructor fills a map from category name to permissions. isMyElement accepts an element only
 * if its category is a map key and its className names the persisted Category class. run then adds
 * every listed permission to the node's PermissionHolder. Elements that carry single values within
 * these categories have a different className, so they are not matched here.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.PermissionHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.permission.Permission;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * This is an {@link LegacyXMLUpdateHandler.Updater} for all categories needing a simple
 * substitution of legacy summa permissions.
 */
public class LegacyCategoryPermissionSubstitutionUpdater implements LegacyXMLUpdateHandler.Updater {

  /**
   * Keys are the legacy category strings as they appear in the category attribute, and each list
   * is granted in its own order. The map is filled only in the constructor, so each instance keeps
   * one fixed table.
   */
  private final Map<String, List<Permission>> permissionsByCategory;

  public LegacyCategoryPermissionSubstitutionUpdater() {
    permissionsByCategory = new HashMap<>();
    permissionsByCategory.put("CurrencyPermissions",
        Collections.singletonList(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES));
    permissionsByCategory.put("ConsolidationHierarchyPermissions",
        Collections.singletonList(SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY));
    permissionsByCategory.put("AccountPermissions", Arrays.asList(new Permission[]{
        SummaPermissions.AccountPermissions.SHOW_ACCOUNTS,
        SummaPermissions.AccountPermissions.SHOW_ACCOUNT_SPLITUP_PERMISSION,
        SummaPermissions.AccountPermissions.VIEW_DRILL_DOWN,
        SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS}));
    // The two factory calls run once, during construction, so every node updated by this instance
    // receives the same permission objects.
    permissionsByCategory.put("ValuationLevelReadAndWritePermissions",
        Arrays.asList(new Permission[]{
            SummaPermissions.ValuationLevelPermissions.MODIFY_VALUATION_LEVELS,
            SummaPermissions.createAllValuationLevelDeltaAccessPermission(true),
            SummaPermissions.createAllValuationLevelGroupAccessPermission()}));
    permissionsByCategory.put("LegalConsolidationPermissions_2.0",
        Collections.singletonList(SummaPermissions.LegalConsolidationPermissions.MODIFY_LEGAL_CONSOLIDATION));
    permissionsByCategory.put("LegalEntityPartnerPermissions",
        Collections.singletonList(SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER));
    permissionsByCategory.put("TransactionTypePermissions",
        Collections.singletonList(SummaPermissions.TransactionTypePermissions.MODIFY_TRANSACTION_TYPES));
    permissionsByCategory.put("YearToDatePermissions",
        Collections.singletonList(SummaPermissions.YearToDatePermissions.MODIFY_YEAR_TO_DATE_VALUES));
    permissionsByCategory.put("BIIntegrationPermission",
        Collections.singletonList(SarahPermissions.BIIntegrationPermission.MODIFY_BI_INTEGRATION));
    // LegacyAuditTrailPermissionUpdater matches this same string, but on the name attribute. Here
    // it is matched on the category attribute and grants only EDIT_AUDIT_TRAIL.
    permissionsByCategory.put("AuditTrailSectionPermissions",
        Collections.singletonList(SummaPermissions.AuditTrailPermissions.EDIT_AUDIT_TRAIL));
    permissionsByCategory.put("TimeLevelAccessAndConfigurePermission",
        Arrays.asList(new Permission[]{
            SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS,
            SummaPermissions.createAllTimeLevelAccessPermission(true)}));
    permissionsByCategory.put("CounterBookingPermissions",
        Collections.singletonList(SummaPermissions.CounterBookingRulesPermissions.CREATE_COUNTER_BOOKING_RULES));
    // LegacyBookingPermissionUpdater also checks this category, together with a value. A
    // whole-category element here adds both booking permissions, TOGGLE_AUTOMATIC_RECALCULATION
    // included.
    permissionsByCategory.put("BookingPermissions",
        Arrays.asList(new Permission[]{
            SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES,
            SummaPermissions.TOGGLE_AUTOMATIC_RECALCULATION}));
    permissionsByCategory.put("ConsolidatedStatementPermissions",
        Collections.singletonList(SummaPermissions.ConsolidatedStatementPermissions.CONFIGURE_CONSOLIDATED_STATEMENT));
    permissionsByCategory.put("CorporateGroupSectionPermissions",
        Collections.singletonList(SummaPermissions.CorporateGroup.MODIFY_CORPORATE_GROUP));
    permissionsByCategory.put("LegalEntityPermissions",
        Collections.singletonList(SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS));
    permissionsByCategory.put("UserPermissions",
        Collections.singletonList(PermissionHolder.LEGACY_EDIT_USER_AND_USER_GROUPS));
    permissionsByCategory.put("PeriodicityPermissions",
        Collections.singletonList(SarahPermissions.PeriodicityPermissions.ModifyPeriodicities));
  }

  @Override
  public boolean isMyElement(long releaseDate, LNElement element) {
    // Example: category AccountPermissions with className ending in PersistentPermission$Category
    // matches, and run adds the four account permissions. The same category with another className
    // does not match, and neither does category ImportPermissions, which has no key.
    return permissionsByCategory.get(XMLUtil.getString(element, "category")) != null
        && isPermissionCategory(element);
  }

  @Override
  public void run(long nodeOid, LNElement element) {
    PermissionHolder permissionHolder = (PermissionHolder) IdentifiableManager.current()
        .getIdentifiableThrowRuntimeException(nodeOid);
    List<Permission> permissions = permissionsByCategory.get(XMLUtil.getString(element, "category"));
    // run relies on isMyElement having accepted the element. This is checked only with assertions
    // enabled; otherwise a null list throws at the loop.
    assert permissions != null && isPermissionCategory(element);
    for (Permission permission : permissions) {
      permissionHolder.addPermission(permission);
    }
  }

  /**
   * Static and package-private so other code in this package can apply the same test. The
   * className must match the string exactly.
   */
  static boolean isPermissionCategory(LNElement element) {
    return XMLUtil.getString(element, "className").equals(
        "com.calnolio.sarah.server.model.user.PersistentPermission$Category");
  }
}
