/*
 * Mutable value object that pairs a display currency, a transaction type and a legal entity
 * partner, with equals and hashCode over all three fields.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

import org.jetbrains.annotations.Nullable;

/**
 * Key of an account value update: display currency, transaction type and legal entity partner.
 */
final class ValueUpdateKey {

    /**
     * Only the display currency is marked nullable, yet equals and hashCode accept null in any
     * field and treat two nulls as equal.
     */
    private DisplayCurrency displayCurrency;
    private TransactionType transactionType;
    private LegalEntityPartner legalEntityPartner;

    ValueUpdateKey(@Nullable DisplayCurrency displayCurrency, TransactionType transactionType,
                   LegalEntityPartner legalEntityPartner) {
        this.displayCurrency = displayCurrency;
        this.transactionType = transactionType;
        this.legalEntityPartner = legalEntityPartner;
    }

    /**
     * The setters change fields that equals and hashCode read, so a key must not be changed while
     * it sits in a hash-based map or set.
     */
    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public void setLegalEntityPartner(LegalEntityPartner legalEntityPartner) {
        this.legalEntityPartner = legalEntityPartner;
    }

    public void setDisplayCurrency(DisplayCurrency displayCurrency) {
        this.displayCurrency = displayCurrency;
    }

    @Nullable
    public DisplayCurrency getDisplayCurrency() {
        return displayCurrency;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public LegalEntityPartner getLegalEntityPartner() {
        return legalEntityPartner;
    }

    /**
     * Each field is compared with its own equals; the getClass check means only exact
     * ValueUpdateKey instances can be equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        ValueUpdateKey that = (ValueUpdateKey) o;

        if (displayCurrency != null ? !displayCurrency.equals(that.displayCurrency) : that.displayCurrency != null)
            return false;

        if (legalEntityPartner != null ? !legalEntityPartner.equals(that.legalEntityPartner) : that.legalEntityPartner != null)
            return false;

        if (transactionType != null ? !transactionType.equals(that.transactionType) : that.transactionType != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual multiplier of 31 with 0 for null fields; for example field hashes 1 and 2
        // with a null partner give (1*31+2)*31+0 = 1023.
        int result = displayCurrency != null ? displayCurrency.hashCode() : 0;
        result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
        result = 31 * result + (legalEntityPartner != null ? legalEntityPartner.hashCode() : 0);
        return result;
    }

}
