/*
 * Stores one member of a consolidation circle as a persistent object: the consolidation unit, its
 * quote and whether it is the parent unit. Each of the three values lives in a slot addressed by
 * index and is read or written through the change manager of Transaction.current(), which every
 * getter and every non-persistence constructor fetches first. Instances come from a shared
 * container, from a consolidatable and a quote, or from XML via fromLNElement, and can be turned
 * back into a container or an XML element. getLNXMLElement writes the attribute names that
 * initByXMLElement checks second, so re-importing its own output takes the else branches.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationCircleMemberContainer;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class ConsolidationCircleMember extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Slot 0, assigned only by _ln_setFieldValue; the getters do not read this field but go
     * through readField and the change manager.
     */
    private FinancialConsolidatable financialConsolidatable;
    private double quote;
    private boolean parentUnit;
    // indices of the persistent fields
    private static int financialConsolidatableIndex = 0;
    private static int quoteIndex = 1;
    private static int parentUnitIndex = 2;
    /**
     * Matches the literal 3 returned by _ln_getFieldCount and the three switch cases below; a new
     * slot needs all of them updated together.
     */
    private static int fieldCount = 3;

    /**
     * Callers get null instead of an instance when no unit was stored, and must skip it rather
     * than add it to the circle.
     */
    static ConsolidationCircleMember fromLNElement(LNElement xmlElement, ConsolidationCircle circle) {
        ConsolidationCircleMember newInstance = new ConsolidationCircleMember(xmlElement, circle);
        // members without a consolidation unit are dropped
        if (newInstance.getFinancialConsolidatable() != null) {
            return newInstance;
        } else {
            return null;
        }
    }

    /**
     * Writes slots 0 and 1 only; the parent flag slot is not written by this constructor.
     */
    ConsolidationCircleMember(FinancialConsolidatable consolidatable,
                                  double quote) {
        Transaction transaction = Transaction.current();
        writeField(consolidatable, financialConsolidatableIndex, transaction);
        writeField(Double.valueOf(quote), quoteIndex, transaction);
    }

    public ConsolidationCircleMember(ConsolidationCircleMemberContainer circleMemberContainer) {
        Transaction transaction = Transaction.current();
        // Resolves the unit from the container's object ID through the current
        // IdentifiableManager; a resolved object that is not a FinancialConsolidatable makes this
        // cast throw ClassCastException.
        FinancialConsolidatable consolidationUnit = (FinancialConsolidatable) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(circleMemberContainer.getConsolidationUnit().getObjectID());
        writeField(consolidationUnit, financialConsolidatableIndex, transaction);
        writeField(Double.valueOf(circleMemberContainer.getQuote()), quoteIndex, transaction);
        writeField(Boolean.valueOf(circleMemberContainer.isParentUnit()), parentUnitIndex, transaction);
    }

    /**
     * Alternatively use {@link #fromLNElement(ln.xml.LNElement, ConsolidationCircle)}
     */
    private ConsolidationCircleMember(LNElement lnElement, ConsolidationCircle circle) {
        initByXMLElement(lnElement, circle);
    }

    public FinancialConsolidatable getFinancialConsolidatable() {
        Transaction transaction = Transaction.current();
        return (FinancialConsolidatable) readField(financialConsolidatableIndex, transaction);
    }

    public double getQuote() {
        Transaction transaction = Transaction.current();
        // Unboxes the stored Double, so a null in slot 1 would make this throw
        // NullPointerException; isParentUnit behaves the same for slot 2.
        return (Double) readField(quoteIndex, transaction);
    }

    boolean isParentUnit() {
        Transaction transaction = Transaction.current();
        return (Boolean) readField(parentUnitIndex, transaction);
    }

    /**
     * Counterpart of the container constructor: the unit goes out as its identifiable view, and
     * the constructor later resolves that view's object ID back to the persistent object.
     */
    ConsolidationCircleMemberContainer createContainer() {
        Transaction transaction = Transaction.current();
        return new ConsolidationCircleMemberContainer(
                ((FinancialConsolidatable) readField(financialConsolidatableIndex, transaction)).createIdentifiableView(),
                (Double) readField(quoteIndex, transaction), (Boolean) readField(parentUnitIndex, transaction));
    }

    LNElement getLNXMLElement(String elementName) {
        Transaction transaction = Transaction.current();
        LNElement circleMemberLNE = new LNElement(elementName);
        // Only the unit's object ID is written, under the name consolidationUnitOID, never
        // companyBenOID; initByXMLElement resolves it again through XMLRestoreContext.
        circleMemberLNE.setAttribute("consolidationUnitOID",
                XMLUtil.toString(((FinancialConsolidatable) readField(financialConsolidatableIndex, transaction)).getObjectID()));
        circleMemberLNE.setAttribute("quote", XMLUtil.toString(((Double) readField(quoteIndex, transaction)).doubleValue()));
        circleMemberLNE.setAttribute("parentUnit",
                XMLUtil.toString(((Boolean) readField(parentUnitIndex, transaction)).booleanValue()));
        return circleMemberLNE;
    }

    private void initByXMLElement(LNElement circleMemberLNE, ConsolidationCircle legalConsolidationCircle) {
        Transaction transaction = Transaction.current();
        // the OID of the consolidation unit is stored under one of two attribute names
        Identifiable consolidationUnit = null;
        // companyBenOID wins when both attributes are present; consolidationUnitOID is read only
        // when companyBenOID is absent.
        if (XMLUtil.containsAttribute(circleMemberLNE, "companyBenOID")) {
            consolidationUnit = XMLRestoreContext.getIdentifiableThrowRuntimeException(circleMemberLNE, "companyBenOID");
        } else {
            consolidationUnit = XMLRestoreContext.getIdentifiableThrowRuntimeException(circleMemberLNE, "consolidationUnitOID");
        }


        // This check runs before any slot is written, so a rejected element stores nothing and the
        // UnsupportedOperationException reaches the caller.
        if (consolidationUnit instanceof QuoteDependentReferenceTarget) {
            throw new UnsupportedOperationException("legacy not supported anymore.");
        }

        // A null unit passes the cast and is stored as null, which is exactly the case
        // fromLNElement turns into a null result.
        FinancialConsolidatable companyBen = (FinancialConsolidatable) consolidationUnit;

        writeField(companyBen, financialConsolidatableIndex, transaction);
        writeField(Double.valueOf(XMLUtil.getDouble(circleMemberLNE, "quote")), quoteIndex, transaction);

        String parentElementName = "parentUnit";
        // The parent flag also has two attribute names: isParentCompany if present, else
        // parentUnit, each read with false as the default. Both branches write slot 2 and differ
        // only in the name.
        if (XMLUtil.containsAttribute(circleMemberLNE, "isParentCompany")) {
            parentElementName = "isParentCompany";
            writeField(Boolean.valueOf(XMLUtil.getBoolean(circleMemberLNE, parentElementName, false)), parentUnitIndex,
                    transaction);
        }
        else {
            writeField(Boolean.valueOf(XMLUtil.getBoolean(circleMemberLNE, parentElementName, false)), parentUnitIndex,
                    transaction);
        }

    }

    /**
     * Hands the raw backing fields to the persistence layer by index; 0, 1 and 2 must match the
     * static index constants, any other index throws IllegalStateException, and quote and flag are
     * returned boxed.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return this.financialConsolidatable;
            case 1:
                return quote;
            case 2:
                return parentUnit;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Casts each value to its field type; a null for index 1 or 2 throws NullPointerException on
     * unboxing, and a value of the wrong type throws ClassCastException.
     */
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                this.financialConsolidatable = (FinancialConsolidatable) value;
                return;
            case 1:
                quote = (Double) value;
                return;
            case 2:
                parentUnit = (Boolean) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 3;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "financialConsolidatable";
            case 1:
                return "quote";
            case 2:
                return "parentUnit";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * All three slots are reported as not swapped, so their values go through readField and
     * writeField rather than the swap data methods.
     */
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    // field access goes through the change manager of the transaction
    private Object readField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
    }

    /**
     * Swap data is addressed after the superclass's fields, by adding super._ln_getFieldCount(),
     * whereas readField and writeField use the plain index.
     */
    private Object readSwappedField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Passes the log element straight to the superclass; no slot is written here, and the
     * transaction is not consulted.
     */
    public ConsolidationCircleMember(LogConstructorElement element) {
        super(element);
    }

    /**
     * Same as the log constructor but for a snapshot instance element.
     */
    public ConsolidationCircleMember(InstanceConstructorElement element) {
        super(element);
    }

}
