/*
 * Checks booking entries changed by an import before they are committed. Entries whose business
 * event is closed are rejected as soon as they are added or cancelled. Accepted entries are
 * registered with the value-change validator. doValidate then walks that validator's changed
 * entries and runs, for each one, the audit-trail check, the valuation-level lock check and
 * several permission checks, throwing IllegalUserActionException at the first failure. The add and
 * cancel calls must therefore come before doValidate, because doValidate sees only the entries
 * they registered.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.database.model.SummaRoot;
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
import ln.base_util.Util;

/**
 * Validates booking entries that are changed by a SuSa import.
 *
 */
public class SuSaImportValidator  extends EntryUpdateValidator{
  @Override
public UpdateReason getUpdateType() {
    // Import changes are reported under the same update reason as manual user edits.
    return UpdateReason.USER_EDIT;
  }

  /**
   * Rejects the entry at once if its business event is closed, so nothing is tracked for a closed
   * event. Otherwise the entry is registered with the value-change validator, whose changed-entry
   * iterator doValidate later walks.
   */
  @Override
protected void doAddEntry(BookingEntry entry) {
    // step 1: check status of the BE
    if (entry.getBusinessEvent().isClosed())
        throw new IllegalUserActionException(UIText
        .textDE("Die Buchung '%1' ist endg\u00fcltig abgeschlossen und kann nicht mehr ge\u00e4ndert oder gel\u00f6scht werden!")
        .param("%1", (Data) entry.getBusinessEvent().getName()).build());

    // step 2: track BookingEntries for use in validate()
    getValueChangeValidator().addEntry(entry);
  }

  /**
   * Runs the same closed-event check as doAddEntry, but registers the entry as cancelled rather
   * than added.
   */
  @Override
protected void doCancelEntry(BookingEntry entry) {
    // step 1: check status of the BE
    if (entry.getBusinessEvent().isClosed())
      throw new IllegalUserActionException(UIText
        .textDE("Die Buchung '%1' ist endg\u00fcltig abgeschlossen und kann nicht mehr ge\u00e4ndert oder gel\u00f6scht werden!")
        .param("%1", (Data) entry.getBusinessEvent().getName()).build());
    // step 2: track BookingEntries for use in validate()
    getValueChangeValidator().cancelEntry(entry);
  }


  @Override
protected void doValidate() {
	
	// Fetched once before the loop; the lock flag and the default valuation level are read from it
	// for each entry.
	ValuationLevelModel valuationLevelModel = SummaRoot.current()
    	.getValuationLevelModel();
    // Each changed entry goes through every check in turn, and the first failing check throws, so
    // no later entries are validated.
    for (Iterator<BookingEntry> entryIt = getValueChangeValidator().getChangedBookingEntries(); entryIt.hasNext();) {
      BookingEntry entry = entryIt.next();
      // The audit-trail manager checks the entry first, using the full validator property set, and
      // throws on its own failure.
      SummaRoot.current().getAuditTrailManager().validateEntryThrowIllegalUserActionException(entry, EntryUpdateValidatorProperties.getAllValidator());
      boolean suSaImport = false;
      BusinessEvent businessEvent = entry.getBusinessEvent();
      // An entry counts as imported only when its business event is a DefaultBusinessEvent of type
      // SUSA_IMPORT; any other event, including other default types, leaves the flag false.
      if(businessEvent instanceof DefaultBusinessEvent){
          DefaultBusinessEvent defaultBusinessEvent = (DefaultBusinessEvent) businessEvent;
          if(defaultBusinessEvent.getDefaultBEType() == DefaultBEType.SUSA_IMPORT){
              suSaImport = true;
          }
      }
      //1. Check: ensure, that the booking is allowed by the settings of the valuationLevelModel
      if ((valuationLevelModel.isDefaultLocked()) && !suSaImport){
    	    // historical adjustment bookings are exempt from the lock
    	    if (SummaRoot.current().getCurrencyFacade().isHistoricalRateBE(entry.getBusinessEvent())){
		  // do nothing -> pass the check.
    	    } else if (Util.equals(valuationLevelModel.getDefaultValuationLevel(), entry.getValuationLevel())
    	        && EntryUpdateValidatorProperties.getAllValidator().isValidateValuationLevel()){
    	      // Reached only when the default level is locked, the event is neither an import nor
    	      // a historical-rate event, the entry sits on the default valuation level, and
    	      // valuation-level validation is enabled. Example: a manual booking on the locked
    	      // default level fails here, while the same booking from a SUSA_IMPORT event passes.
    	      throw new IllegalUserActionException(UIText
    	        .textDE("Die Bewertungsebene '%1', in der die Datenimporte gebucht werden, ist f\u00fcr andere Buchungen gesperrt!")
    	        .param("%1", (Data) entry.getValuationLevel().getName()).build());
    	    		
    	    }
      }
      
      
      // step 2: check SA permissions for position model
      FinancialPositionModel fpm = entry.getAccount().getParentPosition().getPositionModel();
      // Taken from the business event rather than the entry; its type decides which of the two
      // area permission checks below applies.
      FinancialArea financialArea = businessEvent.getFinancialArea();
      // The hierarchy permission is keyed by the object ID of the position model that owns the
      // entry's account.
      if (!SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionBookingPermission(fpm.getObjectID())))
    	  throw new IllegalUserActionException(UIText
    			  .textDE("Sie besitzen nicht die Berechtigung Buchungen f\u00fcr die Kontenhierarchie '%1' zu erzeugen. Bitte w\u00e4hlen Sie ein Konto einer anderen Kontenhierarchie!")
                  .param("%1", fpm.getNameData()).build(), "KEY_MissingPermissionForPositionModel", new Object[] { fpm.getNameData() });

      if (financialArea instanceof AccountingArea
          && !SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(entry.getProfitCenter().getObjectID(), true))){
        // The message names the accounting area when the profit center equals the event's
        // financial area, and a cost center otherwise.
        UIText relation = Util
  	  .equals(entry.getBusinessEvent().getFinancialArea(), entry
  		  .getProfitCenter()) ? UIText
  	    .DE("dem Buchungskreis") : UIText.DE("der Kostenstelle");
  	throw new IllegalUserActionException(UIText
  	    .textDE("Sie haben keine Berechtigung in %1 '%2' zu buchen!")
  	    .param("%1", (Data) relation).param("%2",
  					(Data) entry.getProfitCenter().getName()).build());
      }
      if (financialArea instanceof ConsolidationArea
          && !SecurityManager.current()
            .hasPermission(SummaPermissions
              .createConsolidationAreaAccessPermission(entry.getProfitCenter().getObjectID(), true, false))){
        // Same choice of wording as the accounting-area case, applied to a consolidation area and
        // its consolidation unit.
        UIText relation = Util
  	  .equals(entry.getBusinessEvent()
  		  .getFinancialArea(), entry.getProfitCenter())
  	    ? UIText.DE("dem Konsolidierungskreis")
  	    : UIText.DE("der Konsolidierungseinheit");
  	throw new IllegalUserActionException(UIText
  	    .textDE("Sie haben keine Berechtigung in %1 '%2' zu buchen!")
  	    .param("%1", (Data) relation).param("%2",
  					(Data) entry.getProfitCenter().getName()).build());
      }
      
      // Time-level and valuation-level permissions are checked for every entry, whatever type its
      // financial area has.
      if (!SecurityManager.current().hasPermission(
  	SummaPermissions.createTimeLevelAccessPermission(entry
  		.getTimeLevel().getObjectID(), true)))
        throw new IllegalUserActionException(UIText
  	.textDE("Sie haben keine Berechtigung in der Datenebene '%1' zu buchen!")
  	.param("%1", (Data) entry.getTimeLevel().getName()).build());
      if (!SecurityManager.current().hasPermission(
  	entry.getValuationLevel().createPermission(true)))
        throw new IllegalUserActionException(UIText
  	.textDE("Sie haben keine Berechtigung in der Bewertungsebene '%1' zu buchen!")
  	.param("%1", (Data) entry.getValuationLevel().getName()).build());

      
    }
  }
}
