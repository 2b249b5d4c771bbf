/*
 * Extends the comment parameters with a second, comparative set of dimensions, a comparative value
 * and a comparison type, so one object carries both sides of a comparison. The inherited fields
 * describe the master side, and the comparative fields mirror them one for one, except that there
 * is no comparative reference parent. Like its base class it is a plain mutable bean with
 * unvalidated setters. Its createCopy override returns this subclass type, so callers need no
 * cast.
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
import com.calnolio.summa.shared.container.comment.ComparisonType;

public class ComparativeCommentParameter extends CommentParameter {

    /**
     * Comparative-side counterparts of the inherited dimensions; each stays null until its setter
     * is called.
     */
    private OrganisationElement comparativeConsolidable;
    private ValueHolder comparativeValueHolder;
    private ValuationLevel comparativeValuationLevel;
    private LegalEntityPartner comparativePartner;
    private TransactionType comparativeTransactionType;
    private TimeLevel comparativeTimeLevel;
    private DisplayCurrency comparativeDisplayCurrency;
    private TransactionCurrency comparativeTransactionCurrency;
    private MonthRange comparativeMonthRange;

    /**
     * Primitive, so it reads as 0 until set, just like the inherited value.
     */
    private long comparativeValue;
    /**
     * Set independently of the dimensions; nothing here checks that it matches them.
     */
    private ComparisonType comparisonType;

    /**
     * Does not call super.createCopy(), because that would return a plain CommentParameter.
     * Instead it starts from a new ComparativeCommentParameter and repeats every base-class field
     * by hand. A field added to the base class therefore has to be copied both there and here.
     */
    @Override
    public ComparativeCommentParameter createCopy() {
        ComparativeCommentParameter copy = new ComparativeCommentParameter();

        // The base fields are private in the superclass, so they are read through the public
        // getters and written through the setters. The copy shares the same referenced objects.
        copy.setConsolidable(getConsolidable());
        copy.setValueHolder(getValueHolder());
        copy.setValuationLevel(getValuationLevel());
        copy.setLegalEntityPartner(getLegalEntityPartner());
        copy.setTransactionType(getTransactionType());
        copy.setTimeLevel(getTimeLevel());
        copy.setDisplayCurrency(getDisplayCurrency());
        copy.setTransactionCurrency(getTransactionCurrency());
        copy.setMonthRange(getMonthRange());

        copy.setValue(getValue());
        copy.setComment(getComment());
        copy.setLastModifiedUser(getLastModifiedUser());
        copy.setLastModifiedTime(getLastModifiedTime());
        copy.setGetType(getGetType());
        // The reference parent is carried over even though the comparative side has no counterpart
        // for it.
        copy.setReferenceParent(getReferenceParent());

        // Comparative dimensions are copied by reference as well, so the copy and the original
        // share these objects until one side replaces a field.
        copy.setComparativeConsolidable(getComparativeConsolidable());
        copy.setComparativeValueHolder(getComparativeValueHolder());
        copy.setComparativeValuationLevel(getComparativeValuationLevel());
        copy.setComparativePartner(getComparativePartner());
        copy.setComparativeTransactionType(getComparativeTransactionType());
        copy.setComparativeTimeLevel(getComparativeTimeLevel());
        copy.setComparativeDisplayCurrency(getComparativeDisplayCurrency());
        copy.setComparativeTransactionCurrency(getComparativeTransactionCurrency());
        copy.setComparativeMonthRange(getComparativeMonthRange());

        // The value and comparison type finish the copy; both are copied as they are.
        copy.setComparativeValue(getComparativeValue());
        copy.setComparisonType(getComparisonType());
        return copy;
    }

    public OrganisationElement getComparativeConsolidable() {
        return comparativeConsolidable;
    }

    public void setComparativeConsolidable(OrganisationElement comparativeConsolidable) {
        this.comparativeConsolidable = comparativeConsolidable;
    }

    public ValueHolder getComparativeValueHolder() {
        return comparativeValueHolder;
    }

    public void setComparativeValueHolder(ValueHolder comparativeValueHolder) {
        this.comparativeValueHolder = comparativeValueHolder;
    }

    public ValuationLevel getComparativeValuationLevel() {
        return comparativeValuationLevel;
    }

    public void setComparativeValuationLevel(ValuationLevel comparativeValuationLevel) {
        this.comparativeValuationLevel = comparativeValuationLevel;
    }

    public LegalEntityPartner getComparativePartner() {
        return comparativePartner;
    }

    public void setComparativePartner(LegalEntityPartner comparativePartner) {
        this.comparativePartner = comparativePartner;
    }

    public TransactionType getComparativeTransactionType() {
        return comparativeTransactionType;
    }

    public void setComparativeTransactionType(TransactionType comparativeTransactionType) {
        this.comparativeTransactionType = comparativeTransactionType;
    }

    public TimeLevel getComparativeTimeLevel() {
        return comparativeTimeLevel;
    }

    public void setComparativeTimeLevel(TimeLevel comparativeTimeLevel) {
        this.comparativeTimeLevel = comparativeTimeLevel;
    }

    public DisplayCurrency getComparativeDisplayCurrency() {
        return comparativeDisplayCurrency;
    }

    public void setComparativeDisplayCurrency(DisplayCurrency comparativeDisplayCurrency) {
        this.comparativeDisplayCurrency = comparativeDisplayCurrency;
    }

    public TransactionCurrency getComparativeTransactionCurrency() {
        return comparativeTransactionCurrency;
    }

    public void setComparativeTransactionCurrency(TransactionCurrency comparativeTransactionCurrency) {
        this.comparativeTransactionCurrency = comparativeTransactionCurrency;
    }

    public MonthRange getComparativeMonthRange() {
        return comparativeMonthRange;
    }

    public void setComparativeMonthRange(MonthRange comparativeMonthRange) {
        this.comparativeMonthRange = comparativeMonthRange;
    }

    public long getComparativeValue() {
        return comparativeValue;
    }

    public void setComparativeValue(long comparativeValue) {
        this.comparativeValue = comparativeValue;
    }

    public ComparisonType getComparisonType() {
        return comparisonType;
    }

    public void setComparisonType(ComparisonType comparisonType) {
        this.comparisonType = comparisonType;
    }
}
