package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.datalevel.ValuationLevelModel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/** revalidates the entries collected by the value change validator and additionally checks, if the entries are valid due to changed settings
 * (e.g. permission checks)
 * <p>
 * An entry that does not belong to a SUSA_IMPORT business event is rejected if:
 * <ul>
 *    <li> the default valuation level of the valuation level model is locked
 *  and</li>
 *    <li> the valuation level that was used for the booking entry is the default valuation level of the valuation
 *         level model
 * </ul>*/
public class RevalidationEntryUpdateValidator extends EntryUpdateValidator{

    /**
     * Returns a new validator on every call, so no state is shared between revalidation runs.
     */
    public static RevalidationEntryUpdateValidator getInstance(){
        return new RevalidationEntryUpdateValidator();
    }

    private RevalidationEntryUpdateValidator(){}


    @Override
    public UpdateReason getUpdateType(){
        // The reason is fixed; every entry handled by this validator is reported as a revalidation
        // edit.
        return UpdateReason.SYSTEM_EDIT_REASON_REVALIDATION;
    }

    /** rejects entries of closed business events and passes the entry on to the value change validator */
    @Override
    protected void doAddEntry(BookingEntry newEntry){
        try{
            // The closed check runs before the entry is handed on, so an entry of a closed
            // business event is never added to the value change validator.
            if(newEntry.getBusinessEvent().isClosed()) throw new IllegalUserActionException(UIText.textDE("Die Buchung '%1' ist endgültig abgeschlossen und kann nicht mehr geändert oder gelöscht werden!").param("%1",newEntry.getBusinessEvent().getName()).build());
        }catch(IllegalUserActionException e){throw unwrapException(e);}
        getValueChangeValidator().addEntry(newEntry);
    }

    /** passes the entry on to the value change validator */
    @Override
    protected void  doCancelEntry(BookingEntry entry) {
        // Cancelling is passed on without the closed check that adding applies.
        getValueChangeValidator().cancelEntry(entry);
    }

    /** validates all changed booking entries of the value change validator
     *  @see EntryUpdateValidatorProperties#getAllValidator() */
    @Override
    protected void doValidate(){

        // The model is read once, so every entry in this run is checked against the same locked
        // flag and default valuation level.
        ValuationLevelModel vlModel = SummaRoot.current().getValuationLevelModel();

        // Validation stops at the first rejected entry, and the entries after it are not checked.
        // The audit trail check runs first, so its rejection takes precedence over the checks
        // below.
        for(Iterator<BookingEntry> i = getValueChangeValidator().getChangedBookingEntries(); i.hasNext();){
            final BookingEntry next = i.next();
            try{ SummaRoot.current().getAuditTrailManager().validateEntryThrowIllegalUserActionException(next, EntryUpdateValidatorProperties.getAllValidator()); }catch(IllegalUserActionException e){throw unwrapException(e);}

            //entries of SUSA_IMPORT business events are exempt from the locked default valuation level
            final boolean susaImport;
            // The instanceof guard makes every business event that is not a DefaultBusinessEvent
            // count as not a SUSA import.
            try{ susaImport = next.getBusinessEvent() instanceof DefaultBusinessEvent && ((DefaultBusinessEvent)next.getBusinessEvent()).getDefaultBEType()== DefaultBEType.SUSA_IMPORT; }
            catch(IllegalUserActionException e){throw unwrapException(e);}

            try{
                // A SUSA import may still book on a locked default valuation level. An unlocked
                // model skips the comparison below.
                if(vlModel.isDefaultLocked()&&!susaImport){   //if the default valuation level is locked and the business event was not a SUSA import
                    // Only the entry's own valuation level is compared, so entries on any other
                    // level pass even when the default is locked.
                    if(Util.equals(vlModel.getDefaultValuationLevel(), next.getValuationLevel())){  //if additionally, the original valuation level was the default one
                        //an IllegalUserActionException is thrown. Changed entries with other valuation levels run through the code below without interruption
                        throw new IllegalUserActionException(UIText.textDE("Die Bewertungsebene '%1', in der die Datenimporte gebucht werden, ist für andere Buchungen gesperrt!").param("%1",next.getValuationLevel().getName()).build());
                    }
                }
            }catch(IllegalUserActionException e){throw unwrapException(e);}


            /**
             *
             * Permission validation
             *
             */
            final ProfitCenter profitCenter = next.getProfitCenter();
            // Rejection depends only on the permission built with true. The permission built with
            // false is only queried once that is missing, and it only selects the message.
            if(profitCenter.getFinancialArea() instanceof AccountingArea &&
                    !com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(profitCenter.getObjectID(), true))){
                //exception is thrown, if a profit center below an accounting area shall be booked, but read/write permission is missing
                final boolean accountingAreaReadPermission;
                try{
                    // Without read permission the message leaves out the name, so an object the
                    // user cannot see is not named to them.
                    accountingAreaReadPermission = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(profitCenter.getObjectID(), false));
                    // The first matching type decides the message. A profit center of none of
                    // these types is not rejected here.
                    if(profitCenter instanceof BusinessUnit) {
                        if(!accountingAreaReadPermission) throw new IllegalUserActionException(UIText.DE("Sie haben keine Berechtigung auf einer Kostenstelle zu buchen für die Sie keine Lese- und Schreibrechte besitzen!"));
                        else throw new IllegalUserActionException(UIText.textDE("Sie haben keine Berechtigung auf der Kostenstelle '%1' zu buchen!").param("%1",profitCenter.getName()).build());
                    }else if(profitCenter instanceof ConsolidationAccountingArea) {
                        if(!accountingAreaReadPermission) throw new IllegalUserActionException(UIText.DE("Sie haben keine Berechtigung auf einem Buchungskreis für Konsolidierungsbuchungen zu buchen für den Sie keine Lese- und Schreibrechte besitzen!"));
                        else throw new IllegalUserActionException(UIText.textDE("Sie haben keine Berechtigung auf dem Buchungskreis für Konsolidierungsbuchungen '%1' zu buchen!").param("%1",profitCenter.getName()).build());
                    }else if(profitCenter instanceof AccountingArea) {
                        if(!accountingAreaReadPermission) throw new IllegalUserActionException(UIText.DE("Sie haben keine Berechtigung auf einem Buchungskreis zu buchen für den Sie keine Lese- und Schreibrechte besitzen!"));
                        else throw new IllegalUserActionException(UIText.textDE("Sie haben keine Berechtigung auf dem Buchungskreis '%1' zu buchen!").param("%1",profitCenter.getName()).build());
                    }
                }catch(IllegalUserActionException ex){throw unwrapException(ex);}
            }else if(profitCenter.getFinancialArea() instanceof ConsolidationArea &&
                    !com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createConsolidationAreaAccessPermission(profitCenter.getObjectID(), true, false))) {
                //exception is thrown, if a profit center below a consolidation area shall be booked, but read/write permission is missing
                final boolean consolidationAreaReadPermission;
                try{
                    // Only selects the message, as above. The name appears only when read
                    // permission exists.
                    consolidationAreaReadPermission = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createConsolidationAreaAccessPermission(profitCenter.getObjectID(), false, false));
                    // The first matching type decides the message. Other profit center types are
                    // not rejected here.
                    if(profitCenter instanceof ConsolidationUnit) {
                        if(!consolidationAreaReadPermission) throw new IllegalUserActionException(UIText.DE("Sie haben keine Berechtigung auf einer Konsolidierungseinheit zu buchen für die Sie keine Lese- und Schreibrechte besitzen!"));
                        else throw new IllegalUserActionException(UIText.textDE("Sie haben keine Berechtigung auf der Konsolidierungseinheit '%1' zu buchen.").param("%1",profitCenter.getName()).build());
                    }else if(profitCenter instanceof ConsolidationArea) {
                        if(!consolidationAreaReadPermission) throw new IllegalUserActionException(UIText.DE("Sie haben keine Berechtigung auf einem Konsolidierungskreis zu buchen für den Sie keine Lese- und Schreibrechte besitzen!"));
                        else throw new IllegalUserActionException(UIText.textDE("Sie haben keine Berechtigung auf dem Konsolidierungskreis '%1' zu buchen.").param("%1",profitCenter.getName()).build());
                    }
                }catch(IllegalUserActionException ex){throw unwrapException(ex);}
            }

            //exception is thrown, if the time level shall be booked, but read/write permission is missing
            if(!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(next.getTimeLevel().getObjectID(), true))){
                // Read permission only decides whether the time level's name may appear in the
                // message.
                final boolean timeLevelReadPermission = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(next.getTimeLevel().getObjectID(), false));
                try{
                    if(timeLevelReadPermission) throw new IllegalUserActionException(UIText.textDE("Sie haben keine Berechtigung in der Datenebene '%1' zu buchen!").param("%1",next.getTimeLevel().getName()).build());
                    else throw new IllegalUserActionException(UIText.DE("Sie haben keine Berechtigung auf einer Datenebene zu buchen für die Sie keine Lese- und Schreibrechte besitzen!"));
                }catch (IllegalUserActionException e){throw unwrapException(e);}
            }

            //exception is thrown, if the valuation level shall be booked, but read/write permission is missing
            if(!com.calnolio.permission.SecurityManager.current().hasPermission(next.getValuationLevel().createPermission(true))){
                // Read permission only decides whether the valuation level's name may appear in
                // the message.
                final boolean valuationLevelReadPermission = com.calnolio.permission.SecurityManager.current().hasPermission(next.getValuationLevel().createPermission(false));
                try{
                    if(valuationLevelReadPermission) throw new IllegalUserActionException(UIText.textDE("Sie haben keine Berechtigung in der Bewertungsebene '%1' zu buchen!").param("%1",next.getValuationLevel().getName()).build());
                    else throw new IllegalUserActionException(UIText.DE("Sie haben keine Berechtigung auf einer Bewertungsebene zu buchen für die Sie keine Lese- und Schreibrechte besitzen!"));
                }catch(IllegalUserActionException e){throw unwrapException(e);}
            }

        }
    }

    private static IllegalUserActionException unwrapException(IllegalUserActionException ex){
        return ex;
    }
}
