/*
 * Abstract time-dependent part data that keeps one SalesTax reference as a persistent field in a
 * transaction-managed object. The field is never touched directly. Reads and writes go through the
 * current Transaction's change manager, with a local index shifted by baseIndex into the object's
 * global field numbering. The _ln_ accessors expose that numbering, sending lower indexes to the
 * superclass. Constructors fill the tax from a container's object ID or from an XML element's
 * "salesTaxOID" attribute resolved within a financial area, and fillXMLElement writes that
 * attribute back. equals and hashCode add the tax to the superclass's comparison.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.shared.container.automaticbooking.AbstractSalesTaxHolderCounterBookingRulesDataContainer;

import ln.base_data.Data;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Base class for part data which holds a sales tax relation.
 */
public abstract class SalesTaxHolderPartData extends AbstractTimeDependentPartData implements DefaultObjectGraphMember
{
    private SalesTax salesTax;

    // @formatter:off
    private static int           salesTaxIndex = 0;
    /**
     * Local index 0 maps to global index 0 + 1 = 1; _ln_getFieldValue(1) computes 1 − 1 = 0 and
     * returns the salesTax field.
     */
    private static int            baseIndex = salesTaxIndex + 1;
    // @formatter:on

    protected SalesTaxHolderPartData(AbstractSalesTaxHolderCounterBookingRulesDataContainer.SalesTaxHolderTimeDependentPartContainer container)
    {
        super(container);
        Transaction transaction = Transaction.current();
        // The container holds an object ID; it is resolved to an identifiable, cast, and stored at
        // local index 0 through the current transaction.
        writeFieldValue((SalesTax) SarahServerUtil.getIdentifiableOrNull(container.getSalesTax()), salesTaxIndex, transaction);
    }

    protected SalesTaxHolderPartData(LNElement element, FinancialArea financialArea)
    {
        super(element);
        // The XML constructor gets the tax from the attribute that fillXMLElement writes, looked
        // up by the sales tax facade within the given financial area.
        loadSalesTax(element, financialArea);
    }

    @Override
    public boolean equals(Object o)
    {
        Transaction transaction = Transaction.current();
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        if (!super.equals(o))
        {
            return false;
        }

        SalesTaxHolderPartData that = (SalesTaxHolderPartData) o;

        // When this object has a tax, the two are unequal if its equals rejects the other's tax.
        // When it has none, they are unequal if the other has one, so two objects without a tax
        // still match.
        if (readFieldValue(salesTaxIndex, transaction) != null
                ? !((SalesTax) readFieldValue(salesTaxIndex, transaction)).equals((SalesTax) that
                .readFieldValue(salesTaxIndex, transaction))
                : ((SalesTax) that.readFieldValue(salesTaxIndex, transaction)) != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        Transaction transaction = Transaction.current();
        int result = super.hashCode();
        // Adds 31 × the superclass hash to the tax's hash, or 0 when no tax is set, matching the
        // null handling in equals.
        result = 31 * result + ((readFieldValue(salesTaxIndex, transaction) != null) ? ((SalesTax) readFieldValue(
                salesTaxIndex, transaction)).hashCode() : 0);
        return result;
    }

    protected void setSalesTax(SalesTax salesTax)
    {
        Transaction transaction = Transaction.current();
        writeFieldValue(salesTax, salesTaxIndex, transaction);
    }

    void collectSalesTax(KillingVetoableSet set)
    {
        // Adds this object's current tax, read through the transaction, to the given veto set.
        set.add(getSalesTax());
    }

    boolean matchesSalesTax(KillingVetoable killingVetoable)
    {
        // True when the stored tax equals the given vetoable, as judged by Util.equals.
        return Util.equals(getSalesTax(), killingVetoable);
    }

    protected SalesTax getSalesTax()
    {
        Transaction transaction = Transaction.current();
        return (SalesTax) readFieldValue(salesTaxIndex, transaction);
    }

    private void loadSalesTax(LNElement element, FinancialArea financialArea)
    {
        Transaction transaction = Transaction.current();
        SalesTax salesTax = SummaRoot.current().getSalesTaxFacade().getSalesTax(element, "salesTaxOID", financialArea);
        writeFieldValue(salesTax, salesTaxIndex, transaction);
    }

    @Override
    protected void fillXMLElement(LNElement element)
    {
        Transaction transaction = Transaction.current();
        // The attribute is written only when a tax is set, so an element without it stands for
        // part data with no tax.
        if ((SalesTax) readFieldValue(salesTaxIndex, transaction) != null)
        {
            element.setAttribute("salesTaxOID", XMLUtil.toString(((SalesTax) readFieldValue(salesTaxIndex, transaction))
                    .getObjectID()));
        }
    }

    // @formatter:off
    @Override
    public Object _ln_getFieldValue(int index)
    {
        // Global indexes below 1 belong to the superclass; only index 1 is handled here.
        if (index < baseIndex)
        {
            return super._ln_getFieldValue(index);
        }
        switch (index - baseIndex)
        {
            case     0: return salesTax;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }
    @Override
    public void _ln_setFieldValue(int index, Object value)
    {
        if (index < baseIndex)
        {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - baseIndex)
        {
            case     0: salesTax = (SalesTax)    value; return;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }
    @Override
    public int _ln_getFieldCount()
    {
        // One own field on top of baseIndex, giving a count of 2.
        return baseIndex + 1;
    }
    @Override
    public String _ln_getFieldName(int index)
    {
        if (index < baseIndex)
        {
            return super._ln_getFieldName(index);
        }
        switch (index - baseIndex)
        {
            case     0: return "salesTax";
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }
    @Override
    public boolean _ln_isSwappedField(int index)
    {
        if (index < baseIndex)
        {
            return super._ln_isSwappedField(index);
        }
        switch (index - baseIndex)
        {
            case     0: return false;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }
    // @formatter:on
    private Object readFieldValue(int index, Transaction transaction)
    {
        // Converts a local index to a global one before asking the change manager, so callers
        // always pass salesTaxIndex.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + baseIndex, transaction);
    }

    private void writeFieldValue(Object value, int index, Transaction transaction)
    {
        _ln_getChangeManager(transaction).setFieldValue(this, index + baseIndex, value, transaction);
    }

    private Object readSwapValue(int index, Transaction transaction)
    {
        // Swap data is addressed with an offset of the superclass's field count rather than
        // baseIndex.
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapValue(Object value, int index, Transaction transaction)
    {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    public SalesTaxHolderPartData(LogConstructorElement element)
    {
        // Only the superclass is built from the element; this constructor writes no sales tax.
        super(element);
    }

    public SalesTaxHolderPartData(InstanceConstructorElement element)
    {
        super(element);
    }
}
