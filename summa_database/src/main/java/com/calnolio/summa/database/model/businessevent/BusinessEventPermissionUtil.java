/*
 * Static checks of business events and their parts against a PermissionStore, plus walks up area
 * hierarchies that collect ancestor object IDs. filterByPermissions builds one store for the
 * current user and removes, in place, each event the user may not read. The profit center checks
 * ask for an accounting-area or a consolidation-area permission depending on the runtime type of
 * the event's financial area, and throw IllegalStateException for any other type.
 * grantsPositionModel grants a general ledger only when every sub ledger passes as well.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.permission.PermissionStore;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class BusinessEventPermissionUtil
{

  /**
   * The private constructor throws, so the class cannot be instantiated, not even through
   * reflection.
   */
  private BusinessEventPermissionUtil()
  {
    throw new UnsupportedOperationException("snh");
  }

  /**
   * The collection is changed in place through its iterator, so its iterator must support remove.
   * Events are kept in their original order.
   */
  public static void filterByPermissions(Collection<? extends BusinessEvent> businessEvents)
  {
    // The store is built once per call and reused for every event, so the current user is looked
    // up only once.
    UserPermissionStore permissionStore = UserModel.currentUser().createPermissionStore();
    Iterator<? extends BusinessEvent> iter = businessEvents.iterator();
    while (iter.hasNext())
    {
      BusinessEvent  te     = iter.next();
      if (!te.hasUserReadPermission(permissionStore))
      {
        iter.remove();
      }
    }
  }

  public static boolean grantsTimeLevel(TimeLevel timeLevel, PermissionStore permissionStore, boolean writeAccess)
  {
    return permissionStore.grantsPermission(
        SummaPermissions.createTimeLevelAccessPermission(timeLevel.getObjectID(), writeAccess));
  }

  /**
   * A null profitCenter falls back to the default profit center of the event's financial area.
   */
  public static boolean grantsProfitCenter(BusinessEvent be,
                                           ProfitCenter profitCenter,
                                           PermissionStore permissionStore,
                                           boolean writeAccess)
  {
    FinancialArea financialArea = be.getFinancialArea();
    ProfitCenter pc = null == profitCenter
                      ? be.getFinancialArea().getDefaultProfitCenter()
                      : profitCenter;
    if (financialArea instanceof AccountingAreaElement)
    {
      return permissionStore.grantsPermission(SummaPermissions.createAccountingAreaAccessPermission(
          pc.getObjectID(), writeAccess, false));
    }
    else if (financialArea instanceof ConsolidationAreaElement)
    {
      return permissionStore.grantsPermission(SummaPermissions.createConsolidationAreaAccessPermission(
          pc.getObjectID(), writeAccess, false));
    }
    else
    {
      // Any financial area that is neither kind ends here, after the fallback profit center has
      // already been resolved.
      throw new IllegalStateException("snh: Unknown FinancialArea." + financialArea);
    }
  }

  /**
   * Returns true only if every distinct profit center used by the event's entries is granted, and
   * true for an event with no entries. The area type is tested before the loop, so an unknown area
   * throws even when there are no entries.
   */
  public static boolean grantsProfitCenters(BusinessEvent be,
                                            PermissionStore permissionStore,
                                            boolean writeAccess)
  {
    FinancialArea     financialArea = be.getFinancialArea();
    boolean           isAaE         = financialArea instanceof AccountingAreaElement;
    boolean           isCaE         = financialArea instanceof ConsolidationAreaElement;
    if (!(isAaE || isCaE))
    {
      throw new IllegalStateException("snh: Unknown financialArea");
    }
    else
    {
      // The set holds profit centers already asked about, matched by equals and hashCode. For
      // example, three entries on profit center A and one on B cause only two store lookups.
      Set<ProfitCenter> checked = new HashSet<ProfitCenter>();
      for (Iterator i = EntryManager.getEntries(be); i.hasNext();)
      {
        BookingEntry   position     = (BookingEntry)i.next();
        ProfitCenter profitCenter = null == position.getProfitCenter()
                                    ? financialArea.getDefaultProfitCenter()
                                    : position.getProfitCenter();
        if (!checked.contains(profitCenter))
        {
          checked.add(profitCenter);
          // The permission kind follows the type of the financial area. A null one falls back to
          // the default profit center.
          if (isAaE)
          {
            if (!permissionStore.grantsPermission(SummaPermissions.createAccountingAreaAccessPermission(
                profitCenter.getObjectID(), writeAccess, false)))
            {
              // The first denied profit center ends the walk, and later entries are not examined.
              return false;
            }
          }
          else if (isCaE)
          {
            if (!permissionStore.grantsPermission(SummaPermissions.createConsolidationAreaAccessPermission(
                profitCenter.getObjectID(), writeAccess, false)))
            {
              return false;
            }
          }
        }
      }
      return true;
    }
  }

  /**
   * The valuation level builds its own permission object, and this method only asks the store
   * about it.
   */
  public static boolean grantsValuationLevel(ValuationLevel vl, PermissionStore permissionStore, boolean writePermission)
  {
    return permissionStore.grantsPermission(vl.createPermission(writePermission));
  }

  /**
   * Sub ledgers are checked first, recursively, and any denial returns false at once. The model's
   * own section permission is required in every case, so a general ledger needs both its own
   * permission and the permissions of all of its sub ledgers.
   */
  public static boolean grantsPositionModel(FinancialPositionModel model, PermissionStore permissionStore)
  {
    if (model instanceof GeneralLedger)
    {
      GeneralLedger gl = (GeneralLedger)model;
      for (Iterator s = gl.getSubLedgers(); s.hasNext();)
      {
        SubLedger sl = (SubLedger)s.next();
        if (!grantsPositionModel(sl, permissionStore))
        {
          return false;
        }
      }

    }
    return permissionStore.grantsPermission(
        SummaPermissions.HierarchyPermissions.createSectionAccessPermission(model.getObjectID()));
  }

  /**
   * Collects the object IDs of all ancestors, starting at the direct parent. The element itself is
   * never included. The result is empty when there is no parent or when the parent is the stop
   * element. Each parent is cast to ConsolidationAreaElement, so a parent of another type throws
   * ClassCastException.
   */
  public static Set<Long> calculateParentOIDs(@NotNull ConsolidationAreaElement consolidationAreaElement)
  {
    Set<Long> parents = new HashSet<Long>();
    ConsolidationAreaElement parent = (ConsolidationAreaElement)consolidationAreaElement.getParent();
    // the walk ends before the element with this fixed object ID
    while (parent != null && parent.getObjectID() != 4601L)
    {
      parents.add(parent.getObjectID());
      parent = (ConsolidationAreaElement)parent.getParent();
    }
    return parents;
  }

  /**
   * This overload follows the same walk for accounting areas, with its own stop ID and an
   * AccountingAreaElement cast at each step.
   */
  public static Set<Long> calculateParentOIDs(@NotNull AccountingAreaElement accountingAreaElement)
  {
    Set<Long> parents = new HashSet<Long>();
    AccountingAreaElement parent = (AccountingAreaElement)accountingAreaElement.getParent();
    // the walk ends before the element with this fixed object ID
    while (parent != null && parent.getObjectID() != 1401L)
    {
      parents.add(parent.getObjectID());
      parent = (AccountingAreaElement)parent.getParent();
    }
    return parents;
  }

  /**
   * This overload follows the same walk for organisation elements, with its own stop ID and an
   * OrganisationElement cast at each step.
   */
  public static Set<Long> calculateParentOIDs(@NotNull OrganisationElement organisationElement)
  {
    Set<Long>           parents     = new HashSet<Long>();
    OrganisationElement parent      = (OrganisationElement)organisationElement.getParent();
    // the walk ends before the element with this fixed object ID
    while (parent != null && parent.getObjectID() != 1453L)
    {
      parents.add(parent.getObjectID());
      parent = (OrganisationElement)parent.getParent();
    }
    return parents;
  }
}
