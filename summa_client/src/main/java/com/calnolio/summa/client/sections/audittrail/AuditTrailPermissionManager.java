package com.calnolio.summa.client.sections.audittrail;

import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.SummaPermissions.AuditTrailBookingPermissions;
import com.calnolio.summa.shared.SummaPermissions.AuditTrailCurrencyConversionPermissions;
import com.calnolio.summa.shared.SummaPermissions.CurrencyPermissions;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailType;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import static com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailType.BusinessEvent;
import static com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailType.CurrencyConversion;

/** Wrapper for {@link SummaPermissions} for audit trails.
 * <p>
 * Only methods relevant for consuming components are provided:
 * <ul>
 *     <li>Permitted operations for GUI elements display
 *     <li>Decision if access is denied to existing entities
 * </ul>
 */
public class AuditTrailPermissionManager
{
   /**
    * One check set per audit trail type. Only the two types registered in the constructor have an
    * entry. Any other type makes currentChecks() fail.
    */
   private final Map<AuditTrailType, PermissionChecks> permissionChecksByType =
      new HashMap<>();

   /**
    * Read again on every call and never cached, so every check follows the type the supplier
    * returns at that moment.
    */
   private Supplier<AuditTrailType> typeSupplier;


   /**
    * Creates permission checks for a specific audit trail type
    *
    * @param typeSupplier supplier of the audit trail type to create the checks for.
    */
   public AuditTrailPermissionManager(@NotNull Supplier<AuditTrailType> typeSupplier) {
      this.typeSupplier = typeSupplier;

      // A new AuditTrailType needs its own entry here. Without it, currentChecks() trips the
      // assertion, or returns null when assertions are off.
      permissionChecksByType.put(BusinessEvent, new BookingPermissionChecks());
      permissionChecksByType.put(CurrencyConversion, new CurrencyConversionPermissionChecks());
   }


   /**
    * Returns true if permission to add or delete the at least one audit trail type exist:
    * <ul>
    *    <li>{@link BookingPermissionChecks#addDeleteAuditTrailPermitted()}
    *    <li>{@link CurrencyConversionPermissionChecks#addDeleteAuditTrailPermitted()}
    * </ul>
    */
   public static boolean isAddDeleteAnyAuditTrailTypeGranted()
   {
      // Static and independent of any supplier. It is true when either type's
      // ADD_AND_DELETE_AUDIT_TRAIL permission is held, the same permission each type's
      // addDeleteAuditTrailPermitted() checks.
      return SecurityManager.current().hasPermission(
         AuditTrailBookingPermissions.ADD_AND_DELETE_AUDIT_TRAIL
      ) || SecurityManager.current().hasPermission(
         AuditTrailCurrencyConversionPermissions.ADD_AND_DELETE_AUDIT_TRAIL
      );
   }


   /** See {@link PermissionChecks#showCheckPointTab()} */
   public boolean showCheckPointTab()
   {
      return currentChecks().showCheckPointTab();
   }


   /** See {@link PermissionChecks#configureAuditTrail()} */
   public boolean configureAuditTrail()
   {
      return currentChecks().configureAuditTrail();
   }


   /** See {@link PermissionChecks#configureAuditTrailState()} */
   public boolean configureAuditTrailState()
   {
      return currentChecks().configureAuditTrailState();
   }


   /** See {@link PermissionChecks#changeStateDenied(boolean)} */
   public boolean changeStateDenied(boolean activate)
   {
      return currentChecks().changeStateDenied(activate);
   }


   /** See {@link PermissionChecks#changeConfigAreas()} */
   public boolean changeConfigAreas()
   {
      return currentChecks().changeConfigAreas();
   }


   /** See {@link PermissionChecks#showLinkInPeriodTable()} */
   public boolean showLinkInPeriodTable()
   {
      return currentChecks().showLinkInPeriodTable();
   }


   /** See {@link PermissionChecks#editPeriodTableDenied()} */
   public boolean editPeriodTableDenied()
   {
      return currentChecks().editPeriodTableDenied();
   }


   /** See {@link PermissionChecks#periodChangeDenied(boolean)} */
   public boolean periodChangeDenied(boolean open)
   {
      return currentChecks().periodChangeDenied(open);
   }


   /** See {@link PermissionChecks#hasReadAccess()} */
   public boolean hasReadAccess()
   {
      return currentChecks().hasReadAccess();
   }


   /** See {@link PermissionChecks#hasWriteAccess()} */
   public boolean hasWriteAccess()
   {
      return currentChecks().hasWriteAccess();
   }


   /** See {@link PermissionChecks#addDeleteAuditTrailPermitted()} */
   public boolean addDeleteAuditTrailPermitted()
   {
      return currentChecks().addDeleteAuditTrailPermitted();
   }


   /** See {@link PermissionChecks#addCreateAuditTrailActionPermitted()} */
   public boolean addCreateAuditTrailActionPermitted()
   {
      return currentChecks().addCreateAuditTrailActionPermitted();
   }


   /** See {@link PermissionChecks#addCheckpointPermitted()} */
   public boolean addCheckpointPermitted()
   {
      return currentChecks().addCheckpointPermitted();
   }


   /** Returns true if managed audit trail is {@link AuditTrailType#BusinessEvent}. */
   public boolean isBusinessEventAuditTrail()
   {
      return getAuditTrailType() == BusinessEvent;
   }


   /** Returns true if managed audit trail is {@link AuditTrailType#CurrencyConversion}. */
   public boolean isCurrencyConversionAuditTrail()
   {
      return getAuditTrailType() == CurrencyConversion;
   }


   /** Returns type of managed audit trail */
   public AuditTrailType getAuditTrailType()
   {
      // Returns whatever the supplier yields now. Two calls can return different types if the
      // supplier changes.
      return typeSupplier.get();
   }


   @NotNull
   private PermissionChecks currentChecks() {
      // The type is looked up per call, so the result matches getAuditTrailType() at the time of
      // the call.
      AuditTrailType type = typeSupplier.get();
      PermissionChecks checks = permissionChecksByType.get(type);
      // The assert only runs with assertions enabled. Otherwise an unknown type returns null
      // despite @NotNull, and every delegating method throws NullPointerException.
      assert checks != null: "snh: unknown AuditTrailType " + type;
      return checks;
   }

   /**
    * Implementations ask SecurityManager.current() on every call and cache nothing, so results
    * follow permission changes at once.
    */
   private interface PermissionChecks
   {
      /** Returns true if permission to show checkpoint tab exist (view element, outliner, business event editor, ...) */
      boolean showCheckPointTab();

      /** Returns true if the audit trail configuration permission is granted for this manager.
       *
       * @see PermissionChecks#configureAuditTrailState()
       * @see PermissionChecks#changeConfigAreas()
       * @see PermissionChecks#editPeriodTableDenied()
       * @see PermissionChecks#hasReadAccess()
       */
      boolean configureAuditTrail();

      /** Returns true if permission to either activate or deactivate an audit trail exist
       *
       * @see PermissionChecks#changeStateDenied(boolean)
       */
      boolean configureAuditTrailState();

      /** Returns true if the permission for the requested activation or deactivation is not granted */
      boolean changeStateDenied(boolean activate);

      /** Returns true if the link in the period table is to be shown */
      boolean showLinkInPeriodTable();

      /** Returns true if permission to change configured areas exists (editor, period tables, ...) */
      boolean changeConfigAreas();

      /** Returns true if neither permission for opening nor for closing a period exists */
      boolean editPeriodTableDenied();

      /** Returns true if corresponding permission to open or close a period is not granted, independent of open/close
       * state of the period. */
      boolean periodChangeDenied(boolean open);

      /** Returns true if any permission to view audit trail exist (view element, period tables, audit trail views, ...) */
      boolean hasReadAccess();

      /** Returns true if audit trail modifications are permitted.
       *
       * @see PermissionChecks#configureAuditTrail()
       * @see PermissionChecks#configureAuditTrailState()
       * @see PermissionChecks#editPeriodTableDenied()
       */
      boolean hasWriteAccess();

      /** Returns true if permission to add or delete audit trail exist
       *
       * @see PermissionChecks#addCreateAuditTrailActionPermitted()
       */
      boolean addDeleteAuditTrailPermitted();

      /** Returns true if permission to create specific audit trail type exists (e.g. actions in auxiliary dimension folder views)
       *
       * @see PermissionChecks#addDeleteAuditTrailPermitted()
       */
      boolean addCreateAuditTrailActionPermitted();

      /** Returns true if permission to add checkpoints exist for audit trail of a specific type */
      boolean addCheckpointPermitted();
   }

   /**
    * Checks against AuditTrailBookingPermissions. Used for the BusinessEvent type.
    */
   private static class BookingPermissionChecks implements PermissionChecks
   {
      @Override
      public boolean showCheckPointTab() {
         return SecurityManager.current().hasPermission(AuditTrailBookingPermissions.SHOW_AUDIT_TRAIL_CHECKPOINTS);
      }

      @Override
      public boolean configureAuditTrail() {
         return SecurityManager.current().hasPermission(AuditTrailBookingPermissions.CONFIGURE_AUDIT_TRAIL);
      }

      @Override
      public boolean configureAuditTrailState() {
         // True if either direction is granted. changeStateDenied(boolean) then decides the
         // specific direction.
         return SecurityManager.current().hasPermission(AuditTrailBookingPermissions.CONFIGURE_AUDIT_TRAIL_STATE_ACTIVATE)
            || SecurityManager.current().hasPermission(AuditTrailBookingPermissions.CONFIGURE_AUDIT_TRAIL_STATE_DEACTIVATE);
      }

      @Override
      public boolean changeStateDenied(boolean activate) {
         // activate true checks the ACTIVATE permission, false checks DEACTIVATE. The result is
         // negated, so true means denied.
         return !SecurityManager.current().hasPermission(activate
            ? AuditTrailBookingPermissions.CONFIGURE_AUDIT_TRAIL_STATE_ACTIVATE
            : AuditTrailBookingPermissions.CONFIGURE_AUDIT_TRAIL_STATE_DEACTIVATE);
      }

      @Override
      public boolean changeConfigAreas() {
         return SecurityManager.current().hasPermission(AuditTrailBookingPermissions.AUDIT_TRAIL_BOOKINGS_CONFIG_AREAS);
      }

      @Override
      public boolean showLinkInPeriodTable() {
         // For bookings, the period table link depends on the config-areas permission. The
         // currency conversion checks tie it to configureAuditTrail() instead.
         return changeConfigAreas();
      }

      @Override
      public boolean editPeriodTableDenied()
      {
         // Denied only when both OPEN and CLOSE are missing. With only one held, this is false
         // while periodChangeDenied() still denies the other direction.
         return !SecurityManager.current().hasPermission(AuditTrailBookingPermissions.OPEN_AUDIT_TRAIL_PERIOD)
            && !SecurityManager.current().hasPermission(AuditTrailBookingPermissions.CLOSE_AUDIT_TRAIL_PERIOD);
      }

      @Override
      public boolean periodChangeDenied(boolean open)
      {
         // open true checks OPEN_AUDIT_TRAIL_PERIOD, false checks CLOSE_AUDIT_TRAIL_PERIOD. True
         // means denied.
         return !SecurityManager.current().hasPermission(open
            ? AuditTrailBookingPermissions.OPEN_AUDIT_TRAIL_PERIOD
            : AuditTrailBookingPermissions.CLOSE_AUDIT_TRAIL_PERIOD);
      }

      @Override
      public boolean hasReadAccess() {
         return SecurityManager.current().hasPermission(AuditTrailBookingPermissions.READ_AUDIT_TRAIL_BOOKINGS);
      }

      @Override
      public boolean hasWriteAccess() {
         // Any one of these seven permissions grants write access. ADD_AND_DELETE_AUDIT_TRAIL and
         // SHOW_AUDIT_TRAIL_CHECKPOINTS do not count here.
         return SecurityManager.current().hasPermission(AuditTrailBookingPermissions.CONFIGURE_AUDIT_TRAIL)
            || SecurityManager.current().hasPermission(AuditTrailBookingPermissions.CONFIGURE_AUDIT_TRAIL_STATE_DEACTIVATE)
            || SecurityManager.current().hasPermission(AuditTrailBookingPermissions.CONFIGURE_AUDIT_TRAIL_STATE_ACTIVATE)
            || SecurityManager.current().hasPermission(AuditTrailBookingPermissions.OPEN_AUDIT_TRAIL_PERIOD)
            || SecurityManager.current().hasPermission(AuditTrailBookingPermissions.CLOSE_AUDIT_TRAIL_PERIOD)
            || SecurityManager.current().hasPermission(AuditTrailBookingPermissions.AUDIT_TRAIL_BOOKINGS_CONFIG_AREAS)
            || SecurityManager.current().hasPermission(AuditTrailBookingPermissions.ADD_AUDIT_TRAIL_CHECKPOINTS);
      }

      @Override
      public boolean addDeleteAuditTrailPermitted() {
         return SecurityManager.current().hasPermission(AuditTrailBookingPermissions.ADD_AND_DELETE_AUDIT_TRAIL);
      }

      @Override
      public boolean addCreateAuditTrailActionPermitted() {
         // For bookings this is the same permission as addDeleteAuditTrailPermitted(). Currency
         // conversion also requires SHOW_CURRENCY.
         return SecurityManager.current().hasPermission(AuditTrailBookingPermissions.ADD_AND_DELETE_AUDIT_TRAIL);
      }

      @Override
      public boolean addCheckpointPermitted() {
         return SecurityManager.current().hasPermission(AuditTrailBookingPermissions.ADD_AUDIT_TRAIL_CHECKPOINTS);
      }
   }

   /**
    * Checks against AuditTrailCurrencyConversionPermissions. Used for the CurrencyConversion type.
    */
   private static class CurrencyConversionPermissionChecks implements PermissionChecks
   {
      @Override
      public boolean showCheckPointTab() {
         return SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.SHOW_AUDIT_TRAIL_CHECKPOINTS);
      }

      @Override
      public boolean configureAuditTrail() {
         return SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.CONFIGURE_AUDIT_TRAIL);
      }

      @Override
      public boolean configureAuditTrailState() {
         return SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.CONFIGURE_AUDIT_TRAIL_STATE_ACTIVATE)
            || SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.CONFIGURE_AUDIT_TRAIL_STATE_DEACTIVATE);
      }

      @Override
      public boolean changeStateDenied(boolean activate) {
         return !SecurityManager.current().hasPermission(activate
            ? AuditTrailCurrencyConversionPermissions.CONFIGURE_AUDIT_TRAIL_STATE_ACTIVATE
            : AuditTrailCurrencyConversionPermissions.CONFIGURE_AUDIT_TRAIL_STATE_DEACTIVATE);
      }

      @Override
      public boolean changeConfigAreas() {
         // No permission is consulted: config areas are always changeable for this type.
         // Accordingly, hasWriteAccess() here has no config-areas term.
         return true;
      }

      @Override
      public boolean showLinkInPeriodTable() {
         // The period table link follows the configure permission, not changeConfigAreas(), which
         // is always true here.
         return configureAuditTrail();
      }

      @Override
      public boolean editPeriodTableDenied()
      {
         return !SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.OPEN_AUDIT_TRAIL_PERIOD)
            && !SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.CLOSE_AUDIT_TRAIL_PERIOD);
      }

      @Override
      public boolean periodChangeDenied(boolean open)
      {
         return !SecurityManager.current().hasPermission(open
            ? AuditTrailCurrencyConversionPermissions.OPEN_AUDIT_TRAIL_PERIOD
            : AuditTrailCurrencyConversionPermissions.CLOSE_AUDIT_TRAIL_PERIOD);
      }

      @Override
      public boolean hasReadAccess() {
         return SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.READ_AUDIT_TRAIL_CURRENCY_CONVERSIONS);
      }

      @Override
      public boolean hasWriteAccess() {
         // Six permissions, one fewer than for bookings, because there is no config-areas
         // permission for this type.
         return SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.CONFIGURE_AUDIT_TRAIL)
            || SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.CONFIGURE_AUDIT_TRAIL_STATE_DEACTIVATE)
            || SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.CONFIGURE_AUDIT_TRAIL_STATE_ACTIVATE)
            || SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.OPEN_AUDIT_TRAIL_PERIOD)
            || SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.CLOSE_AUDIT_TRAIL_PERIOD)
            || SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.ADD_AUDIT_TRAIL_CHECKPOINTS);
      }

      @Override
      public boolean addDeleteAuditTrailPermitted() {
         return SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.ADD_AND_DELETE_AUDIT_TRAIL);
      }

      @Override
      public boolean addCreateAuditTrailActionPermitted() {
         // Both are required. Without SHOW_CURRENCY the create action stays disabled even when
         // add/delete is granted.
         return SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.ADD_AND_DELETE_AUDIT_TRAIL)
            && SecurityManager.current().hasPermission(CurrencyPermissions.SHOW_CURRENCY);
      }

      @Override
      public boolean addCheckpointPermitted() {
         return SecurityManager.current().hasPermission(AuditTrailCurrencyConversionPermissions.ADD_AUDIT_TRAIL_CHECKPOINTS);
      }
   }
}
