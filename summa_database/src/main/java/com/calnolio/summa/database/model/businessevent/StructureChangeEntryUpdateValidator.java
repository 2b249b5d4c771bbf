package com.calnolio.summa.database.model.businessevent;

/** The {@link StructureChangeEntryUpdateValidator} is used to validate the {@link BookingEntry}s in a business event,
 *  if the attributes of the business event are not changed, but some attributes of the booking entries might change
 *  depending on the different structure change that was performed (e.g. merge accounts). Therefore, the update validator
 *  is created with the {@link UpdateReason} of the structure change. <br>
 *
 *  To address the different reasons of a structure change, use the getter methods for the different entry update
 *  validator objects.*/
public class StructureChangeEntryUpdateValidator extends EntryUpdateValidator{

    /** @return an entry update validator for the currency difference account change process */
    public static StructureChangeEntryUpdateValidator getCurrencyDifferenceAccountChangeValidatorInstance(){
        // Several factories share UpdateReason.IRRELEVANT, so getUpdateType cannot tell those
        // processes apart.
        return new StructureChangeEntryUpdateValidator(UpdateReason.IRRELEVANT);
    }

    /** @return an entry update validator for the add new time level process */
    public static StructureChangeEntryUpdateValidator getNewPlanningTimeLevelValidatorInstance(){
        // Same reason as the currency difference account change, so the two share one update type.
        return new StructureChangeEntryUpdateValidator(UpdateReason.IRRELEVANT);
    }

    /** @return an entry update validator for the delete time level process */
    public static StructureChangeEntryUpdateValidator getKillPlanningTimeLevelValidatorInstance(){
        // Shares UpdateReason.IRRELEVANT with adding a time level, so deleting and adding report
        // the same update type.
        return new StructureChangeEntryUpdateValidator(UpdateReason.IRRELEVANT);
    }

    /** @return an entry update validator for a change in the assigned months of a time level */
    public static StructureChangeEntryUpdateValidator getTimeLevelMonthRangeChangeValidatorInstance(){
        // Each process with its own reason can be told apart from the others through
        // getUpdateType.
        return new StructureChangeEntryUpdateValidator(UpdateReason.SYSTEM_EDIT_REASON_ADJUST_TIME_LEVEL_MONTH_RANGE);
    }

    /** @return an entry update validator for the account merge process */
    public static StructureChangeEntryUpdateValidator getAccountMergeValidatorInstance(){
        return new StructureChangeEntryUpdateValidator(UpdateReason.SYSTEM_EDIT_REASON_MERGE_ACCOUNT);
    }

    /** @return an entry update validator for the account type change process */
    public static StructureChangeEntryUpdateValidator getAccountTypeChangeValidatorInstance(){
        return new StructureChangeEntryUpdateValidator(UpdateReason.SYSTEM_EDIT_REASON_CHANGE_ACCOUNT_TYPE);
    }

    /** @return an entry update validator for the value inversion process */
    public static StructureChangeEntryUpdateValidator getInvertValuesValidatorInstance(){
        return new StructureChangeEntryUpdateValidator(UpdateReason.SYSTEM_EDIT_REASON_INVERT_VALUES);
    }

    /** @return an entry update validator for the business unit merge process */
    public static StructureChangeEntryUpdateValidator getProfitcenterMergeValidatorInstance(){
        return new StructureChangeEntryUpdateValidator(UpdateReason.SYSTEM_EDIT_REASON_MERGE_BUSINESS_UNIT);
    }

    /** @return an entry update validator for the transaction category change process */
    public static StructureChangeEntryUpdateValidator getTransactionCategoryChangeValidatorInstance(){
        return new StructureChangeEntryUpdateValidator(UpdateReason.SYSTEM_EDIT_REASON_CHANGE_TRANSACTION_CATEGORY);
    }

    /** @return an entry update validator for the valuation level merge process */
    public static StructureChangeEntryUpdateValidator getValuationLevelMergeValidatorInstance(){
        return new StructureChangeEntryUpdateValidator(UpdateReason.SYSTEM_EDIT_REASON_MERGE_VALUATION_LEVEL);
    }

    /** @return an entry update validator for the balance planning transaction type change process */
    public static StructureChangeEntryUpdateValidator getBalancePlanningTransactionTypesChangeValidatorInstance(){
        // Also reports UpdateReason.IRRELEVANT, like the time level and currency difference
        // factories.
        return new StructureChangeEntryUpdateValidator(UpdateReason.IRRELEVANT);
    }


    /**
     * Set once at construction. Because the constructor is private, it only ever holds a value
     * passed by one of the factories above.
     */
    private final UpdateReason updateReason;

    /** private constructor */
    private StructureChangeEntryUpdateValidator(UpdateReason updateReason){
        this.updateReason = updateReason;
    }

    /** @return the update reason, that was given for this update validator */
    @Override
    public UpdateReason getUpdateType(){
        return updateReason;
    }

    /**
     * Added entries are neither recorded nor rejected. A structure change only alters entry
     * attributes, not the business event itself.
     */
    @Override
    protected void doAddEntry(BookingEntry newEntry){}

    /**
     * Cancelling is likewise a no-op, since nothing was recorded on add.
     */
    @Override
    protected void doCancelEntry(BookingEntry entry){}

    /** performs no additional validation */
    @Override
    protected void doValidate(){}

}
