/*
 * Persistent wizard configuration holding a month and an optional base valuation level. Every
 * public read and write goes through the change manager of Transaction.current() by field index,
 * so values follow the current transaction. The object is built either from an XML element, which
 * carries only the month, or from a FinalConsolidationWizardContainer, which carries both values.
 * generateDataContainer turns it back into such a container. The _ln_ methods give the object
 * graph direct, index-based access to the two backing fields.
 */
package com.calnolio.summa.database.model.businessevent.wizard;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.shared.container.wizard.BEWizardConfigContainer;
import com.calnolio.summa.shared.container.wizard.FinalConsolidationWizardContainer;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class FinalConsolidationWizardConfig extends DefaultPersistentObject implements BusinessEventWizardConfig, DefaultObjectGraphMember {
    /**
     * Holds the month in the int form produced by Month.toPersistent. Readers turn it back into a
     * Month with MonthFactory.createMonth.
     */
    private int month;
    private ValuationLevel baseValuationLevel;

    /**
     * These indexes key both the change manager calls and the _ln_ switches. Only 0 and 1 are
     * handled there, matching the field count of 2.
     */
    private static final int MONTH_FIELD_INDEX = 0;
    private static final int BASE_VALUATION_LEVEL_FIELD_INDEX = 1;
    private static final int UNUSED_FIELD_INDEX = 2;

    /**
     * Only the month is written, so the base valuation level keeps its initial value.
     */
    public FinalConsolidationWizardConfig(LNElement e) {
        initByXMLElement(e);
    }

    /**
     * Copies both values from the container into the current transaction. The valuation level is
     * resolved from its view's object ID through IdentifiableManager.
     */
    public FinalConsolidationWizardConfig(FinalConsolidationWizardContainer container) throws IdentifiableNotFoundException {
        Transaction transaction = Transaction.current();

        IdentifiableView baseValuationLevel = container.getBaseValuationLevel();
        // A null month in the container fails here with a NullPointerException before anything is
        // written.
        writeField(container.getMonth().toPersistent(), MONTH_FIELD_INDEX, transaction);

        ValuationLevel baseValuationLevelObject = null;
        // A null view stores a null reference, which means there is no base valuation level.
        if (baseValuationLevel != null) {
            baseValuationLevelObject = (ValuationLevel) IdentifiableManager.current().getIdentifiable(baseValuationLevel.getObjectID());
        }
        writeField(baseValuationLevelObject, BASE_VALUATION_LEVEL_FIELD_INDEX, transaction);
    }

    public Month getMonth() {
        Transaction transaction = Transaction.current();
        // The stored Integer is unboxed and rebuilt into a Month on every call, so callers get a
        // fresh Month each time.
        return MonthFactory.createMonth(((Integer) idbgenReadField(MONTH_FIELD_INDEX, transaction)).intValue());
    }

    public ValuationLevel getBaseValuationLevel() {
        Transaction transaction = Transaction.current();
        return (ValuationLevel) idbgenReadField(BASE_VALUATION_LEVEL_FIELD_INDEX, transaction);
    }

    public void setBaseValuationLevel(ValuationLevel baseValuationLevel) {
        Transaction transaction = Transaction.current();
        writeField(baseValuationLevel, BASE_VALUATION_LEVEL_FIELD_INDEX, transaction);
    }

    @Override
    public void initByXMLElement(LNElement e) {
        Transaction transaction = Transaction.current();

        // Reads the integer "month" attribute. The base valuation level is not touched, so
        // re-initialising keeps the current reference.
        writeField(XMLUtil.getInteger(e, "month"), MONTH_FIELD_INDEX, transaction);
    }

    @Override
    public LNElement getXMLElement(String elementName) {
        Transaction transaction = Transaction.current();

        LNElement result = new LNElement(elementName);
        // Only the month is serialised, so an XML round trip carries the month alone.
        result.setAttribute("month", XMLUtil.toString(((Integer)idbgenReadField(MONTH_FIELD_INDEX, transaction)).intValue()));

        return result;
    }

    @Override
    public BEWizardConfigContainer generateDataContainer(BusinessEvent be) {
        Transaction transaction = Transaction.current();

        // The month becomes a Month, and the valuation level becomes an IdentifiableView, or null
        // when none is set. The parameter be is not read.
        return new FinalConsolidationWizardContainer(
            MonthFactory.createMonth(((Integer) idbgenReadField(MONTH_FIELD_INDEX, transaction)).intValue()),
            idbgenReadField(BASE_VALUATION_LEVEL_FIELD_INDEX, transaction) == null ? null : ((ValuationLevel)idbgenReadField (BASE_VALUATION_LEVEL_FIELD_INDEX, transaction)).createIdentifiableView()
        );
    }

    // DefaultObjectGraphMember interface

        public Object _ln_getFieldValue(int _ln_fieldIndex) {
        // Returns the raw backing value without going through the transaction, boxing the month as
        // an Integer.
        switch (_ln_fieldIndex) {
            case MONTH_FIELD_INDEX:
                return Integer.valueOf(this.month);
            case BASE_VALUATION_LEVEL_FIELD_INDEX:
                return this.baseValuationLevel;
            default:
                throw new IllegalStateException("wrong index: " + _ln_fieldIndex);
        }
    }

    public void _ln_setFieldValue(int _ln_fieldIndex, Object _ln_fieldValue) {
        switch (_ln_fieldIndex) {
            case MONTH_FIELD_INDEX:
                // The value must be an Integer for the month index, or the cast throws
                // ClassCastException.
                this.month = ((Integer) _ln_fieldValue).intValue();
                break;
            case BASE_VALUATION_LEVEL_FIELD_INDEX:
                this.baseValuationLevel = (ValuationLevel) _ln_fieldValue;
                break;
            default:
                throw new IllegalStateException("wrong index: " + _ln_fieldIndex);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must stay equal to the number of indexes the _ln_ switches accept.
        return 2;
    }

    public String _ln_getFieldName(int _ln_fieldIndex) {
        switch (_ln_fieldIndex) {
            case MONTH_FIELD_INDEX:
                return "month";
            case BASE_VALUATION_LEVEL_FIELD_INDEX:
                return "baseValuationLevel";
            default:
                throw new IllegalStateException("wrong index: " + _ln_fieldIndex);
        }
    }

    public boolean _ln_isSwappedField(int _ln_fieldIndex) {
        // Neither field is swapped, so both are held in the object and read through the change
        // manager rather than through swap data.
        switch (_ln_fieldIndex) {
            case MONTH_FIELD_INDEX:
                return false;
            case BASE_VALUATION_LEVEL_FIELD_INDEX:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + _ln_fieldIndex);
        }
    }

    private Object idbgenReadField(int fieldIndex, Transaction transaction) {
        // Goes through the transaction's change manager, so a value written earlier in the same
        // transaction is what gets read.
        return _ln_getChangeManager(transaction).getFieldValue(this, fieldIndex, transaction);
    }

    private void writeField(Object value, int fieldIndex, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, fieldIndex, value, transaction);
    }

    private Object readSwapField(int fieldIndex, Transaction transaction) {
        // Swap slots are addressed after the superclass's own fields, so index i maps to i plus
        // super._ln_getFieldCount().
        return transaction.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int fieldIndex, Transaction transaction) {
        transaction.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Persistence framework constructor. It only delegates to the superclass and writes no fields.
     */
    public FinalConsolidationWizardConfig(LogConstructorElement element) {
        super(element);
    }

    public FinalConsolidationWizardConfig(InstanceConstructorElement element) {
        super(element);
    }

}
