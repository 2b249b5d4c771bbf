package com.calnolio.summa.servlet.rest.webclient.container;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * This class represents certain details of a position or account that decide
 * how the line or children of the line is treated.
 * </p>
 */
public class AccountDetails {

    /**
     * Tells if the financial line is category type i.e. analysis_of_fixed_assets.
     */
    public TransactionCategoryType transactionCategory;

    /**
     * Tells if debit and credit are switched for this line.
     */
    public boolean isDebitCreditSwitch;

    /**
     * Tells if this line is booked against a partner; always false for items.
     */
    public boolean isBookedAgainstPartner;

    /**
     * Private so instances come only from forAccount or forItem.
     */
    private AccountDetails(@NotNull TransactionCategoryType transactionCategory, boolean isDebitCreditSwitch, boolean isBookedAgainstPartner) {
        this.transactionCategory = transactionCategory;
        this.isDebitCreditSwitch = isDebitCreditSwitch;
        this.isBookedAgainstPartner = isBookedAgainstPartner;
    }

    /**
     * For accounts, the caller sets the category and whether the line is booked against a partner.
     */
    @NotNull
    public static AccountDetails forAccount(@NotNull TransactionCategoryType transactionCategory, boolean isDebitCreditSwitch, boolean isBookedAgainstPartner) {
        return new AccountDetails(transactionCategory, isDebitCreditSwitch, isBookedAgainstPartner);
    }

    /**
     * Items never carry a transaction category or a partner booking, so these are fixed to none
     * and false.
     */
    @NotNull
    public static AccountDetails forItem(boolean isDebitCreditSwitch) {
        return new AccountDetails(TransactionCategoryType.none, isDebitCreditSwitch, false);
    }
}
