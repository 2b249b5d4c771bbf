/*
 * Mutable holder for the values that describe one comment cell: the master dimensions
 * (organisation element, value holder, optional reference parent, valuation level, partner,
 * transaction type, time level, the two currencies and the month range), the numeric value, the
 * comment text, and who last changed it and when. Every field is set only through its setter and
 * read through its getter, with no validation, so any field may be null or zero until a caller
 * fills it in. createCopy lets a caller take a snapshot and then change the copy without touching
 * this instance's fields.
 */
package com.calnolio.summa.database.model.financial.comment;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.user.database.model.User;

import ln.base_data.time.point.DateTime;

import org.jetbrains.annotations.Nullable;

public class CommentParameter {
    private OrganisationElement consolidable;
    private ValueHolder valueHolder;
    /**
     * This is the only field annotated as nullable, and getReferenceParent and setReferenceParent
     * carry the same annotation, so callers should expect null here.
     */
    @Nullable
    private ReferencePosition referenceParent;

    private ValuationLevel valuationLevel;
    private LegalEntityPartner legalEntityPartner;
    private TransactionType transactionType;
    private TimeLevel timeLevel;
    private DisplayCurrency displayCurrency;
    private TransactionCurrency transactionCurrency;
    private MonthRange monthRange;

    /**
     * Primitive, so an unset value reads as 0 rather than null.
     */
    private long value;
    private String comment;

    private User lastModifiedUser;
    private DateTime lastModifiedTime;
    /**
     * Exposed only through getGetType and setGetType; as a primitive byte it defaults to 0 when
     * never set.
     */
    private byte type;

    /**
     * Builds a new instance and assigns each field through the setters, so the copy is shallow. It
     * points at the same dimension, user and time objects as this one, and only replacing a field
     * on the copy leaves the original unchanged. A field added to this class must also be added
     * here and in the subclass override, or copies will silently drop it.
     */
    public CommentParameter createCopy() {
        CommentParameter copy = new CommentParameter();

        copy.setConsolidable(consolidable);
        copy.setValueHolder(valueHolder);
        copy.setValuationLevel(valuationLevel);
        copy.setLegalEntityPartner(legalEntityPartner);
        copy.setTransactionType(transactionType);
        copy.setTimeLevel(timeLevel);
        copy.setDisplayCurrency(displayCurrency);
        copy.setTransactionCurrency(transactionCurrency);
        copy.setMonthRange(monthRange);

        copy.setValue(value);
        copy.setComment(comment);
        copy.setLastModifiedUser(lastModifiedUser);
        copy.setLastModifiedTime(lastModifiedTime);
        // The byte field is copied through setGetType, which is its only setter.
        copy.setGetType(type);

        // Copied last and without a check, so a null reference parent stays null on the copy.
        copy.setReferenceParent(referenceParent);
        return copy;
    }

    public User getLastModifiedUser() {
        return lastModifiedUser;
    }

    public void setLastModifiedUser(User lastModifiedUser) {
        this.lastModifiedUser = lastModifiedUser;
    }

    public DateTime getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(DateTime lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public OrganisationElement getConsolidable() {
        return consolidable;
    }

    public void setConsolidable(OrganisationElement consolidable) {
        this.consolidable = consolidable;
    }

    public ValueHolder getValueHolder() {
        return valueHolder;
    }

    public void setValueHolder(ValueHolder valueHolder) {
        this.valueHolder = valueHolder;
    }

    public ValuationLevel getValuationLevel() {
        return valuationLevel;
    }

    public void setValuationLevel(ValuationLevel valuationLevel) {
        this.valuationLevel = valuationLevel;
    }

    public LegalEntityPartner getLegalEntityPartner() {
        return legalEntityPartner;
    }

    public void setLegalEntityPartner(LegalEntityPartner legalEntityPartner) {
        this.legalEntityPartner = legalEntityPartner;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public TimeLevel getTimeLevel() {
        return timeLevel;
    }

    public void setTimeLevel(TimeLevel timeLevel) {
        this.timeLevel = timeLevel;
    }

    public DisplayCurrency getDisplayCurrency() {
        return displayCurrency;
    }

    public void setDisplayCurrency(DisplayCurrency displayCurrency) {
        this.displayCurrency = displayCurrency;
    }

    public TransactionCurrency getTransactionCurrency() {
        return transactionCurrency;
    }

    public void setTransactionCurrency(TransactionCurrency transactionCurrency) {
        this.transactionCurrency = transactionCurrency;
    }

    public MonthRange getMonthRange() {
        return monthRange;
    }

    public void setMonthRange(MonthRange monthRange) {
        this.monthRange = monthRange;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public byte getGetType() {
        return type;
    }

    public void setGetType(byte type) {
        this.type = type;
    }

    @Nullable
    public ReferencePosition getReferenceParent() {
        return referenceParent;
    }

    public void setReferenceParent(@Nullable ReferencePosition referenceParent) {
        this.referenceParent = referenceParent;
    }
}
