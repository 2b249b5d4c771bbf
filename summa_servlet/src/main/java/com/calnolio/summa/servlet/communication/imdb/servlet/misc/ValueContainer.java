/*
 * Holds one calculated value together with the account, valuation level, time level, organisation
 * element, partner, transaction type and display currency it belongs to. Every field is set once
 * in the constructor and afterwards only read through getters, since the class has no setters.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

/**
 * The little container class for calculated values.
 */
public class ValueContainer {

    /**
     * Typed as Attributable rather than as an account type, so any attributable object can be
     * stored here.
     */
    private Attributable account;

    private ValuationLevel valuationLevel;

    private TimeLevel timeLevel;

    private OrganisationElementReference organisationElementReference;

    private LegalEntityPartner legalEntityPartner;

    private TransactionType transactionType;

    private DisplayCurrency displayCurrency;

    /**
     * Kept as a long next to decimalDigits; the class itself applies no scaling with
     * decimalDigits.
     */
    private long viewValue;

    private int decimalDigits;

    /**
     * Parameter order differs from field order: displayCurrency is passed fifth, before
     * legalEntityPartner and transactionType; no argument is checked for null.
     */
    public ValueContainer(Attributable account, ValuationLevel valuationLevel, TimeLevel timeLevel,
                          OrganisationElementReference organisationElementReference, DisplayCurrency displayCurrency,
                          LegalEntityPartner legalEntityPartner, TransactionType transactionType, long viewValue,
                          int decimalDigits) {
        this.account = account;
        this.valuationLevel = valuationLevel;
        this.timeLevel = timeLevel;
        this.organisationElementReference = organisationElementReference;
        this.legalEntityPartner = legalEntityPartner;
        this.transactionType = transactionType;
        this.displayCurrency = displayCurrency;
        this.viewValue = viewValue;
        this.decimalDigits = decimalDigits;
    }

    public Attributable getAccount() {
        return account;
    }

    public ValuationLevel getValuationLevel() {
        return valuationLevel;
    }

    public TimeLevel getTimeLevel() {
        return timeLevel;
    }

    public OrganisationElementReference getOrganisationElementReference() {
        return organisationElementReference;
    }

    public LegalEntityPartner getLegalEntityPartner() {
        return legalEntityPartner;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public DisplayCurrency getDisplayCurrency() {
        return displayCurrency;
    }

    /**
     * Returns the value exactly as passed to the constructor, with no rounding or scaling.
     */
    public long getViewValue() {
        return viewValue;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }
}
