package com.calnolio.summa.client.sections.journal.formbe.editors;

import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidator;

/**
 * This class is an editor for editing positions via an account selection field, using
 * {@link #VALUE_HOLDER_CELL_TYPE} as its cell type.
 */
public class AccountPositionEditor implements Editor {
    /**
     * One shared cell type for every instance, so the cell type alone cannot tell editors with
     * different config, validator or selection mode apart.
     */
    public static final LNTableCellType VALUE_HOLDER_CELL_TYPE = new LNTableCellType("VALUE_HOLDER");

    private AccountSelectionFieldConfig config;
    private AccountSelectionFieldValidator validator;
    private boolean allowMultipleSelection;

    /**
     * Creates an instance using the given parameters.
     *
     * @param config the config, can be {@code null}
     * @param validator the validator, can be {@code null}
     */
    public AccountPositionEditor(AccountSelectionFieldConfig config, AccountSelectionFieldValidator validator) {
        // This constructor always allows single selection only.
        this(config, validator, false);
    }

    /**
     * Creates an instance using the given parameters.
     *
     * @param config the config, can be {@code null}
     * @param validator the validator, can be {@code null}
     * @param allowMultipleSelection determines multiple selection support
     */
    public AccountPositionEditor(AccountSelectionFieldConfig config, AccountSelectionFieldValidator validator, boolean allowMultipleSelection) {
        this.config = config;
        this.validator = validator;
        this.allowMultipleSelection = allowMultipleSelection;
    }

    /**
     * Returns the config within this instance.
     *
     * @return the config within this instance, possibly {@code null}
     */
    public AccountSelectionFieldConfig getAccountSelectionFieldConfig() {
        return config;
    }

    /**
     * Returns the validator within this instance.
     *
     * @return the validator within this instance, possibly {@code null}
     */
    public AccountSelectionFieldValidator getAccountSelectionFieldValidator() {
        return validator;
    }

    /**
     * Returns the allowMultipleSelection within this instance.
     *
     * @return the allowMultipleSelection within this instance.
     */
    public boolean isAllowMultipleSelection() {
        return allowMultipleSelection;
    }

    /** {@inheritDoc} */
    @Override
    public LNTableCellType getCellType() {
        return VALUE_HOLDER_CELL_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is compared, so an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        AccountPositionEditor that = (AccountPositionEditor) o;

        if (allowMultipleSelection != that.allowMultipleSelection) return false;
        // Null-safe comparison: two editors with null config, or with null validator, count as
        // equal on that field.
        if (config != null ? !config.equals(that.config) : that.config != null) return false;
        if (validator != null ? !validator.equals(that.validator) : that.validator != null) return false;

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, with null counting as 0. For example, null config,
        // null validator and multiple selection give 31 * (31 * 0 + 0) + 1 = 1.
        int result = config != null ? config.hashCode() : 0;
        result = 31 * result + (validator != null ? validator.hashCode() : 0);
        result = 31 * result + (allowMultipleSelection ? 1 : 0);
        return result;
    }
}
