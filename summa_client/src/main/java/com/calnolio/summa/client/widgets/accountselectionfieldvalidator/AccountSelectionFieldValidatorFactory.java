/*
 * Builds preset AccountSelectionFieldValidator instances, each from freshly built
 * AccountConstraintsValidator and/or PositionConstraintsValidator objects, so no state is shared
 * between the returned validators. Methods that build only account constraints use the
 * account-only constructor, which adds a NO_POSITION position validator; methods that build only
 * position constraints get a NO_ACCOUNT account validator instead. Methods ending in NotNull pass
 * nullAllowed false, so an empty selection yields an error response; every other method passes
 * true, so null is answered with OK.
 */
package com.calnolio.summa.client.widgets.accountselectionfieldvalidator;

/**
 * Factory class, which builds various {@link AccountSelectionFieldValidator}.
 */
public class AccountSelectionFieldValidatorFactory {

    /**
     * Prevent instantiation of this class.
     */
    private AccountSelectionFieldValidatorFactory() {
        // Throwing here, not just keeping the constructor private, means even a reflective call
        // fails instead of producing a useless instance.
        throw new AssertionError("snh: This class is not meant to be instantiated!"); //$NON-NLS-1$
    }

    /**
     * Delegates with visual validation off, which matches what the two-argument constructors pass
     * to the superclass.
     */
    public static AccountSelectionFieldValidator createBookableAccountsValidator() {
        return createBookableAccountsValidator(false);
    }


    /**
     * This is the only factory method that forwards a visual-validation flag; all other methods go
     * through constructors that hard-wire it to false. Null is accepted and positions are rejected
     * through the implicit NO_POSITION validator.
     */
    public static AccountSelectionFieldValidator createBookableAccountsValidator(boolean enableVisualValidation) {
        AccountConstraintsValidator accountValidator = new AccountConstraintsValidator.Builder()
                .setSelectableType(AccountConstraintsValidator.SelectableType.BOOKABLE).enableCheckPermissions().build();
        return new AccountSelectionFieldValidator(accountValidator, 
                enableVisualValidation, true);
    }
    
    public static AccountSelectionFieldValidator createCurrencyBookableAccountsValidator() {
        // Adds a CURRENCY unit type to the bookable, permission-checked account constraints of
        // createBookableAccountsValidator.
        AccountConstraintsValidator accountValidator = new AccountConstraintsValidator.Builder()
                .setSelectableType(AccountConstraintsValidator.SelectableType.BOOKABLE).enableCheckPermissions().setUnitType(AbstractValueHolderConstraintsValidator.UnitType.CURRENCY).build();
        return new AccountSelectionFieldValidator(accountValidator, 
                true);
    }
    
    /**
     * Same as createCurrencyBookableAccountsValidator, with the value type additionally narrowed
     * to DELTA.
     */
    public static AccountSelectionFieldValidator createCurrencyBookableAccountsVZValidator() {
        AccountConstraintsValidator accountValidator = new AccountConstraintsValidator.Builder()
        .setSelectableType(AccountConstraintsValidator.SelectableType.BOOKABLE).enableCheckPermissions().setUnitType(AbstractValueHolderConstraintsValidator.UnitType.CURRENCY)
        .setValueType(AbstractValueHolderConstraintsValidator.ValueType.DELTA).build();
        return new AccountSelectionFieldValidator(accountValidator, 
                true);
    }
    
    /**
     * Same currency and bookable account setup, but the value type is SALDO_PERIODIC_UPDATE
     * instead of DELTA.
     */
    public static AccountSelectionFieldValidator createCurrencyBookableAccountsPeriodicUpdateValidator() {
        AccountConstraintsValidator accountValidator = new AccountConstraintsValidator.Builder()
        .setSelectableType(AccountConstraintsValidator.SelectableType.BOOKABLE).enableCheckPermissions().setUnitType(AbstractValueHolderConstraintsValidator.UnitType.CURRENCY)
        .setValueType(AbstractValueHolderConstraintsValidator.ValueType.SALDO_PERIODIC_UPDATE).build();
        return new AccountSelectionFieldValidator(accountValidator, 
                true);
    }

    /**
     * The account builder calls here match those in createBookableAccountsValidator, so any
     * different filtering must come from elsewhere; visual validation stays off.
     */
    public static AccountSelectionFieldValidator createBookableAndSaldoSwitchAccountsValidator() {
        AccountConstraintsValidator accountValidator = new AccountConstraintsValidator.Builder()
                .setSelectableType(AccountConstraintsValidator.SelectableType.BOOKABLE).enableCheckPermissions().build();
        return new AccountSelectionFieldValidator(accountValidator, 
                true);
    }

    /**
     * A builder with no setters applied, so only the builder's defaults restrict the accounts;
     * positions are rejected by the implicit NO_POSITION validator.
     */
    public static AccountSelectionFieldValidator createAccountsValidator() {
        AccountConstraintsValidator accountValidator = new AccountConstraintsValidator.Builder().build();
        return new AccountSelectionFieldValidator(accountValidator, 
                true);
    }

    /**
     * Excluding CALCULATED, REFERENCE and FOLDER leaves the remaining position types selectable,
     * with permission checks; accounts are rejected through the implicit NO_ACCOUNT validator.
     */
    public static AccountSelectionFieldValidator createBookablePositionsValidator() {
        PositionConstraintsValidator positionValidator = new PositionConstraintsValidator.Builder()
                .excludeSelectableTypes(PositionConstraintsValidator.SelectableType.CALCULATED, PositionConstraintsValidator.SelectableType.REFERENCE, PositionConstraintsValidator.SelectableType.FOLDER).enableCheckPermissions().build();
        return new AccountSelectionFieldValidator(positionValidator, 
                true);
    }

    /**
     * Identical position constraints to createBookablePositionsValidator, but a null selection
     * produces an error response carrying the text "null" instead of OK.
     */
    public static AccountSelectionFieldValidator createBookablePositionsValidatorNotNull() {
        PositionConstraintsValidator positionValidator = new PositionConstraintsValidator.Builder()
                .excludeSelectableTypes(PositionConstraintsValidator.SelectableType.CALCULATED, PositionConstraintsValidator.SelectableType.REFERENCE, PositionConstraintsValidator.SelectableType.FOLDER).enableCheckPermissions().build();
        return new AccountSelectionFieldValidator(positionValidator,
                false);
    }

    /**
     * Narrows the bookable-position constraints to the SALDO_PERIODIC_UPDATE value type; the order
     * of builder calls here differs from other methods only in where enableCheckPermissions is
     * placed.
     */
    public static AccountSelectionFieldValidator createBookablePositionsOnlySaldoWithPeriodicUpdateValidator() {
        PositionConstraintsValidator positionValidator = new PositionConstraintsValidator.Builder()
                .excludeSelectableTypes(PositionConstraintsValidator.SelectableType.CALCULATED, PositionConstraintsValidator.SelectableType.REFERENCE, PositionConstraintsValidator.SelectableType.FOLDER)
                .setValueType(AbstractValueHolderConstraintsValidator.ValueType.SALDO_PERIODIC_UPDATE).enableCheckPermissions().build();
        return new AccountSelectionFieldValidator(positionValidator, 
                true);
    }
    /**
     * Counterpart of the previous method with the DELTA value type instead of
     * SALDO_PERIODIC_UPDATE.
     */
    public static AccountSelectionFieldValidator createBookablePositionsOnlyDeltaValidator() {
        PositionConstraintsValidator positionValidator = new PositionConstraintsValidator.Builder()
                .excludeSelectableTypes(PositionConstraintsValidator.SelectableType.CALCULATED, PositionConstraintsValidator.SelectableType.REFERENCE, PositionConstraintsValidator.SelectableType.FOLDER)
                .setValueType(AbstractValueHolderConstraintsValidator.ValueType.DELTA).enableCheckPermissions().build();
        return new AccountSelectionFieldValidator(positionValidator, 
                true);
    }

    /**
     * The account builder sets no selectable type here, only permission checks, so accounts are
     * limited by the builder default plus permissions, while positions get the usual CALCULATED,
     * REFERENCE and FOLDER exclusions.
     */
    public static AccountSelectionFieldValidator createBookableAccountsAndPositionsValidator() {
        AccountConstraintsValidator accountValidator = new AccountConstraintsValidator.Builder()
                .enableCheckPermissions().build();
        PositionConstraintsValidator positionValidator = new PositionConstraintsValidator.Builder()
                .excludeSelectableTypes(PositionConstraintsValidator.SelectableType.CALCULATED, PositionConstraintsValidator.SelectableType.REFERENCE, PositionConstraintsValidator.SelectableType.FOLDER).enableCheckPermissions().build();
        return new AccountSelectionFieldValidator(accountValidator, 
                positionValidator, true);
    }

    /**
     * Neither builder enables permission checks, unlike
     * createBookableAccountsAndPositionsValidator, so the account and position type filters are
     * the only restrictions added.
     */
    public static AccountSelectionFieldValidator createAccountsAndPositionsWithoutSumFormulaRefFolderValidator() {
        AccountConstraintsValidator accountValidator = new AccountConstraintsValidator.Builder().build();
        PositionConstraintsValidator positionValidator = new PositionConstraintsValidator.Builder()
                .excludeSelectableTypes(PositionConstraintsValidator.SelectableType.CALCULATED, PositionConstraintsValidator.SelectableType.REFERENCE, PositionConstraintsValidator.SelectableType.FOLDER).build();
        return new AccountSelectionFieldValidator(accountValidator, 
                positionValidator, true);
    }
    
    /**
     * Same constraints as the previous method; passing false makes an empty field invalid.
     */
    public static AccountSelectionFieldValidator createAccountsAndPositionsWithoutSumFormulaRefFolderValidatorNotNull() {
        AccountConstraintsValidator accountValidator = new AccountConstraintsValidator.Builder().build();
        PositionConstraintsValidator positionValidator = new PositionConstraintsValidator.Builder()
                .excludeSelectableTypes(PositionConstraintsValidator.SelectableType.CALCULATED, PositionConstraintsValidator.SelectableType.REFERENCE, PositionConstraintsValidator.SelectableType.FOLDER).build();
        return new AccountSelectionFieldValidator(accountValidator, 
                positionValidator,false);
    }
    
    /**
     * Restricts accounts to the CURRENCY unit type, while positions keep the same three excluded
     * types without any unit restriction.
     */
    public static AccountSelectionFieldValidator createCurrencyAccountsAndPositionsWithoutSumFormulaRefFolderValidator() {
        AccountConstraintsValidator accountValidator = new AccountConstraintsValidator.Builder()
        .setUnitType(AbstractValueHolderConstraintsValidator.UnitType.CURRENCY).build();
        PositionConstraintsValidator positionValidator = new PositionConstraintsValidator.Builder()
                .excludeSelectableTypes(PositionConstraintsValidator.SelectableType.CALCULATED, PositionConstraintsValidator.SelectableType.REFERENCE, PositionConstraintsValidator.SelectableType.FOLDER).build();
        return new AccountSelectionFieldValidator(accountValidator, 
                positionValidator, true);
    }

    /**
     * Only REFERENCE and FOLDER are excluded, so calculated positions stay selectable alongside
     * accounts limited only by builder defaults.
     */
    public static AccountSelectionFieldValidator createAccountsAndCalculatedPositionsValidator() {
        AccountConstraintsValidator accountValidator = new AccountConstraintsValidator.Builder().build();
        PositionConstraintsValidator positionValidator = new PositionConstraintsValidator.Builder()
                .excludeSelectableTypes(PositionConstraintsValidator.SelectableType.REFERENCE, PositionConstraintsValidator.SelectableType.FOLDER).build();
        return new AccountSelectionFieldValidator(accountValidator, 
                positionValidator, true);
    }

    /**
     * Excludes just REFERENCE, so folders and calculated positions are accepted too; this is the
     * least restrictive combined preset shown.
     */
    public static AccountSelectionFieldValidator createAllAccountsAndPositionsWithoutReferencesValidator() {
        AccountConstraintsValidator accountValidator = new AccountConstraintsValidator.Builder().build();
        PositionConstraintsValidator positionValidator = new PositionConstraintsValidator.Builder()
                .excludeSelectableTypes(PositionConstraintsValidator.SelectableType.REFERENCE).build();
        return new AccountSelectionFieldValidator(accountValidator, 
                positionValidator, true);
    }
    /**
     * Differs from createAccountsAndPositionsWithoutSumFormulaRefFolderValidator only in enabling
     * permission checks on the position side; accounts are not permission-checked.
     */
    public static AccountSelectionFieldValidator createAccountsAndBookablePositionsValidator() {
        AccountConstraintsValidator accountValidator = new AccountConstraintsValidator.Builder().build();
        PositionConstraintsValidator positionValidator = new PositionConstraintsValidator.Builder()
                .excludeSelectableTypes(PositionConstraintsValidator.SelectableType.CALCULATED, PositionConstraintsValidator.SelectableType.REFERENCE, PositionConstraintsValidator.SelectableType.FOLDER).enableCheckPermissions().build();
        return new AccountSelectionFieldValidator(accountValidator,
                positionValidator, true);
    }

    /**
     * The non-nullable variant of createAccountsAndBookablePositionsValidator.
     */
    public static AccountSelectionFieldValidator createAccountsAndBookablePositionsValidatorNotNull(){
        AccountConstraintsValidator accountValidator = new AccountConstraintsValidator.Builder().build();
        PositionConstraintsValidator positionValidator = new PositionConstraintsValidator.Builder()
                .excludeSelectableTypes(PositionConstraintsValidator.SelectableType.CALCULATED, PositionConstraintsValidator.SelectableType.REFERENCE, PositionConstraintsValidator.SelectableType.FOLDER).enableCheckPermissions().build();
        return new AccountSelectionFieldValidator(accountValidator,
                positionValidator, false);
    }
    /**
     * Uses the same position exclusions as createBookablePositionsValidator but without permission
     * checks; accounts are rejected via the implicit NO_ACCOUNT validator and null is allowed.
     */
    public static AccountSelectionFieldValidator createPositionsValidator() {
        PositionConstraintsValidator positionValidator = new PositionConstraintsValidator.Builder()
                .excludeSelectableTypes(PositionConstraintsValidator.SelectableType.CALCULATED, PositionConstraintsValidator.SelectableType.REFERENCE, PositionConstraintsValidator.SelectableType.FOLDER).build();
        return new AccountSelectionFieldValidator(positionValidator, 
                true);
    }

}
