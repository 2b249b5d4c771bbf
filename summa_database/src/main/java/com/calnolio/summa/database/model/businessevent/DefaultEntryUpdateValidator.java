/*
 * Checks a user's edits to a business event's booking entries and throws
 * IllegalUserActionException with a user-facing message when a rule fails. The constructor rejects
 * closed events and records three flags once: whether the model is initialized, whether the event
 * is a synchronization kind, and whether it was just created. These flags steer every later check.
 * doAddEntry and doCancelEntry pass touched entries to the value change validator, and doValidate
 * walks the changed entries it reports, checking each for audit trail, valuation level lock and
 * permissions until the first failure.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.balanceleadover.BalanceLeadOverBE;
import com.calnolio.summa.database.model.businessevent.cancellation.CancellationSyncBE;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.datalevel.ValuationLevelModel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;

public class DefaultEntryUpdateValidator extends EntryUpdateValidator {

  /**
   * Supplies the settings handed to the audit trail check and the switch read by
   * isValidateValuationLevel for the default valuation level lock.
   */
  private final EntryUpdateValidatorProperties  validatorProperties;

  /**
   * <code>true</code> iff the SUMMA Model was already created.
   */
  private final boolean modelInitialized;

  public DefaultEntryUpdateValidator(BusinessEvent businessEvent, EntryUpdateValidatorProperties validatorProperties) {
    // Closed events are refused before any field is set, so no validator ever exists for them.
    if (businessEvent.isClosed()) {
      throw new IllegalUserActionException(UIText.textDE(
          "Die Buchung '%1' ist endgültig abgeschlossen und kann nicht mehr geändert oder gelöscht werden!")
          .param("%1", (Data) Text.safeValueOf(businessEvent.toString())).build());
    }
    // Read once here, so a model that becomes initialized after construction does not change this
    // validator's behaviour.
    this.modelInitialized = ModelRoot.isModelInitialized();
    this.synchronizationEvent = isSynchronizationEvent(businessEvent);
    // Whether the database reports this event as newly created. This decides between the create
    // permission and the modify permission at the end of doValidate.
    this.newlyCreated = DatabaseAccess.current().isNewCreated(businessEvent);
    this.validatorProperties = validatorProperties;
  }

  @Override
  public UpdateReason getUpdateType() {
    // Every edit checked here is reported as a user edit, whatever kind of event it touches.
    return UpdateReason.USER_EDIT;
  }

  /**
   * <code>true</code> iff the Business Event is a planning start value synchronizer, a cancellation sync event or a balance lead over event.
   */
  private final boolean synchronizationEvent;

  /**
   * These three event kinds skip the area, time level, valuation level and create/modify
   * permission checks. They still pass the audit trail and hierarchy checks.
   */
  private static boolean isSynchronizationEvent(BusinessEvent businessEvent) {
    return businessEvent instanceof PlanningStartValueSynchronizer || businessEvent instanceof CancellationSyncBE || businessEvent instanceof BalanceLeadOverBE;
  }

  /**
   * <code>true</code> iff the Business Event was just created.
   */
  private final boolean newlyCreated;

  @Override
  protected void doAddEntry(BookingEntry bookingEntry) {
    // Before the model exists, entries of synchronization events are not handed to the value
    // change validator, so doValidate does not get them from it.
    if (!modelInitialized && synchronizationEvent) {
      return; // model not yet initialized
    }
    getValueChangeValidator().addEntry(bookingEntry);
  }

  @Override
  protected void doCancelEntry(BookingEntry bookingEntry) {
    if (!modelInitialized && synchronizationEvent) {
      return; // model not yet initialized
    }
    getValueChangeValidator().cancelEntry(bookingEntry);
  }

  @Override
  protected void doValidate() {
    final ValuationLevelModel valuationLevelModel = SummaRoot.current().getValuationLevelModel();

    // Entries are checked one by one; the first rule broken throws and ends validation for the
    // remaining entries.
    for (Iterator iterator = getValueChangeValidator().getChangedBookingEntries(); iterator.hasNext();) {
      boolean susaImport;
      BookingEntry bookingEntry = (BookingEntry) iterator.next();
      // The audit trail check runs only once the model is initialized, for every kind of event.
      if (modelInitialized) {
        SummaRoot.current().getAuditTrailManager().validateEntryThrowIllegalUserActionException(bookingEntry, validatorProperties);
      }
      BusinessEvent businessEvent = bookingEntry.getBusinessEvent();
      susaImport = businessEvent instanceof DefaultBusinessEvent
          && ((DefaultBusinessEvent) businessEvent).getDefaultBEType() == DefaultBEType.SUSA_IMPORT;
      // Blocks bookings into the default valuation level while it is locked. Example: the level is
      // locked, validation is switched on, and an ordinary event books into it, so this throws.
      // The same entry from a SUSA_IMPORT event, a synchronization event or a historical rate
      // event passes.
      if (modelInitialized && !synchronizationEvent && (valuationLevelModel.isDefaultLocked() && !susaImport)
          && !SummaRoot.current().getCurrencyFacade().isHistoricalRateBE(bookingEntry.getBusinessEvent())
          && Util.equals(valuationLevelModel.getDefaultValuationLevel(), bookingEntry.getValuationLevel())
          && validatorProperties.isValidateValuationLevel()) {
        UIText text = UIText.textDE("Die Bewertungsebene '%1', in der die Datenimporte gebucht werden, ist für andere Buchungen gesperrt!")
            .param("%1", bookingEntry.getValuationLevel().getNameData()).build();
        throw new IllegalUserActionException(text, "Permission");
      }
      // The account's position model identifies the hierarchy whose booking permission is
      // required. This check applies to synchronization events too.
      FinancialPositionModel model = bookingEntry.getAccount().getParentPosition().getPositionModel();
      final FinancialArea financialArea= businessEvent.getFinancialArea();
      if (!SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionBookingPermission(model.getObjectID()))) {
          throw new IllegalUserActionException(UIText.textDE("Sie besitzen nicht die Berechtigung Buchungen für die Kontenhierarchie '%1' zu erzeugen. Bitte wählen Sie ein Konto einer anderen Kontenhierarchie!")
                  .param("%1", model.getNameData()).build(), "KEY_MissingPermissionForPositionModel", model.getNameData());
      }
    
      if (!synchronizationEvent && financialArea instanceof AccountingArea) {
    	  if (!SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(bookingEntry.getProfitCenter().getObjectID(), true))) {
    	          
    			// True when the entry's profit center is the event's accounting area itself. The
    			// message then names it as that area; otherwise it names it as a cost center.
    			boolean isFinancialArea = Util.equals(bookingEntry.getBusinessEvent().getFinancialArea(), bookingEntry.getProfitCenter());
    	          UIText areaTextDe =   isFinancialArea ? UIText.DE("dem Buchungskreis") : UIText.DE("der Kostenstelle");
    	          
    	          throw new IllegalUserActionException(UIText.textDE("Sie haben keine Berechtigung in %1 '%2' zu buchen!")
    	                  .param("%1", (Data) areaTextDe)
    	                  .param("%2", (Data) bookingEntry.getProfitCenter().getName_2()).build(), "Permission");
    	      }
      }
      // Same check as for accounting areas, but using the consolidation area permission. The
      // message says consolidation area or consolidation unit.
      if (!synchronizationEvent && financialArea instanceof ConsolidationArea) {
    	  if (!SecurityManager.current().hasPermission(SummaPermissions.createConsolidationAreaAccessPermission(bookingEntry.getProfitCenter().getObjectID(), true, false))) {
    	          
    			boolean isFinancialArea = Util.equals(bookingEntry.getBusinessEvent().getFinancialArea(), bookingEntry.getProfitCenter());
    	          UIText areaTextDe =   isFinancialArea ? UIText.DE("dem Konsolidierungskreis") : UIText.DE("der Konsolidierungseinheit");
    	          
    	          throw new IllegalUserActionException(UIText.textDE("Sie haben keine Berechtigung in %1 '%2' zu buchen!")
    	                  .param("%1", (Data) areaTextDe)
    	                  .param("%2", (Data) bookingEntry.getProfitCenter().getName_2()).build(), "Permission");
    	      }
      }
      // Each entry needs posting rights on its time level, except for synchronization events.
      if (!synchronizationEvent && !SecurityManager.current().hasPermission(
          SummaPermissions.createTimeLevelAccessPermission(bookingEntry.getTimeLevel().getObjectID(), true))) {
        throw new IllegalUserActionException(UIText.textDE("Sie haben keine Berechtigung in der Datenebene '%1' zu buchen!")
            .param("%1", (Data) bookingEntry.getTimeLevel().getName_2()).build(), "Permission");
      }
      // The valuation level builds its own permission, which is checked here regardless of the
      // default level lock above.
      if (!synchronizationEvent && !SecurityManager.current().hasPermission(
          bookingEntry.getValuationLevel().createPermission(true))) {
        throw new IllegalUserActionException(UIText.textDE("Sie haben keine Berechtigung in der Bewertungsebene '%1' zu buchen!")
            .param("%1", (Data) bookingEntry.getValuationLevel().getName_2()).build(), "Permission");
      }
      susaImport = bookingEntry.getBusinessEvent() instanceof DefaultBusinessEvent
          && ((DefaultBusinessEvent) bookingEntry.getBusinessEvent()).getDefaultBEType() == DefaultBEType.SUSA_IMPORT;
      // New events need the create-modify-delete permission. For example, a newly created ordinary
      // event without it fails here, while a newly created SUSA_IMPORT event skips this check.
      if (!susaImport && !synchronizationEvent
          && (newlyCreated && !SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES))) {
        throw new IllegalUserActionException((Data) UIText.DE("Sie haben keine Berechtigung Buchungen anzulegen!"), "Permission");
      }
      // Events that already existed need only the modify permission. SUSA imports and
      // synchronization events are exempt from both checks.
      if (!susaImport && !synchronizationEvent
          && (!newlyCreated && !SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.MODIFY_B_ES))) {
        throw new IllegalUserActionException((Data) UIText.DE("Sie haben keine Berechtigung Buchungen zu ändern!"), "Permission");
      }
    }
  }

}
