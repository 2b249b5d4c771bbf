/*
 * Persists the settings shared by every block of a profit-center form: a valuation level delta, a
 * base valuation level, a transaction currency, a month kept as an int, and two display flags.
 * Values are read and written through readField and writeField, which go through the current
 * transaction's change manager using indices that match the _ln_ switch statements. The object
 * converts to and from the client container ProfitCenterFormParameter and to and from XML
 * attributes. The owning form data calls registerBookingKeys before bookings are created and
 * addVetoSubject when killing veto subjects are collected.
 */
package com.calnolio.summa.database.model.businessevent.form.profitcenter;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.form.FormBookingHandler;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormParameter;

import java.util.Set;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persistent part of {@link ProfitCenterFormParameter}.
 * 
 */
@Persistent
public class PersistentProfitCenterFormParameter extends DefaultPersistentObject implements DefaultObjectGraphMember {

    // --------------------------------------------------------------------------------------------
    // fields
    // --------------------------------------------------------------------------------------------

    private ValuationLevelDelta valuationLevel;
    private ValuationLevel baseValuationLevel;
    private TransactionCurrency transactionCurrency;
    /**
     * Holds the int produced by Month.toPersistent. getMonth rebuilds a Month from it with
     * MonthFactory.createMonth.
     */
    private int persistentMonth;
    private boolean showAccountParameterAllways;
    private boolean showLegalEntityPartner;

    // --------------------------------------------------------------------------------------------
    // construction
    // --------------------------------------------------------------------------------------------

    /**
     * Constructor.
     * 
     * @param parameter parameter to base on
     */
    public PersistentProfitCenterFormParameter(ProfitCenterFormParameter parameter) {
        super();
        Transaction t = Transaction.current();
        // Each identifiable view from the container is resolved by its object ID through
        // IdentifiableManager. This object therefore stores persistent references, not the views.
        writeField((ValuationLevelDelta) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(parameter.getValuationLevel().getObjectID()), valuationLevelDeltaIndex, t);
        writeField((ValuationLevel) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(parameter.getBaseValuationLevel().getObjectID()), baseValuationLevelIndex, t);
        writeField((TransactionCurrency) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(parameter.getTransactionCurrency().getObjectID()), transactionCurrencyIndex, t);
        writeField(parameter.getMonth().toPersistent(), monthIndex, t);
    	writeField(parameter.isShowAccountParameterAllways(), showAccountParameterAllwaysIndex, t);
      	writeField(parameter.isShowLegalEntityPartner(), showLegalEntityPartnerIndex, t);

    }
    
    /**
     * restoreFromXml writes every field. The journal is used only for the transaction currency
     * fallback when the XML names none.
     */
    public PersistentProfitCenterFormParameter(LNElement e, Journal journal) {
        super();
        restoreFromXml(e, journal);
    }
    
    public ValuationLevelDelta getValuationLevel() {
        Transaction t = Transaction.current(); 
        return (ValuationLevelDelta) readField(valuationLevelDeltaIndex, t);
    }
    
    public ValuationLevel getBaseValuationLevel() {
        Transaction t = Transaction.current(); 
        return (ValuationLevel) readField(baseValuationLevelIndex, t);
    }
    
    public TransactionCurrency getTransactionCurrency() {
        Transaction t = Transaction.current(); 
        return (TransactionCurrency) readField(transactionCurrencyIndex, t);
    }
    
    public Month getMonth() {
        Transaction t = Transaction.current();
        // The stored int is turned back into a Month on every call.
        return MonthFactory.createMonth(((Integer) readField(monthIndex, t)).intValue());
    }
    
    public ProfitCenterFormParameter generate() {
        Transaction t = Transaction.current(); 
        // Reverses the container constructor: each persistent reference becomes an identifiable
        // view, and the flags are passed as the stored Boolean values. The argument order here is
        // currency, valuation level delta, base valuation level, month, then the two flags.
        return new ProfitCenterFormParameter(
            ((TransactionCurrency) readField(transactionCurrencyIndex, t)).createIdentifiableView(), 
            ((ValuationLevelDelta) readField(valuationLevelDeltaIndex, t)).createIdentifiableView(), 
            ((ValuationLevel) readField(baseValuationLevelIndex, t)).createIdentifiableView(), 
            getMonth(),
            (Boolean) readField(showAccountParameterAllwaysIndex, t),
            (Boolean) readField(showLegalEntityPartnerIndex, t));
    }

    public boolean replaceValuationLevelDeltas(Set replacee, ValuationLevelDelta delta) {
        Transaction t = Transaction.current(); 
        // Requires the current valuation level to be in replacee, and throws a RuntimeException
        // that names the current level otherwise. Example: with current level A and replacee {A,
        // B}, a delta of C is written and the method returns true, while a delta of A writes
        // nothing and returns false.
        if (!replacee.contains((ValuationLevelDelta) readField(valuationLevelDeltaIndex, t))) {
            throw new RuntimeException("VL not found, my is: " + (ValuationLevelDelta) readField(valuationLevelDeltaIndex, t));
        } else if (!((ValuationLevelDelta) readField(valuationLevelDeltaIndex, t)).equals(delta)) {
        	writeField(delta, valuationLevelDeltaIndex, t);
        	return true;
        }
        return false;
    }
    
    /**
     * Package-private. The form data calls this before its blocks create bookings, so the handler
     * knows the valuation level and currency in advance.
     */
    void registerBookingKeys(FormBookingHandler handler) {
        Transaction t = Transaction.current(); 
        handler.registerValuationLevel((ValuationLevelDelta) readField(valuationLevelDeltaIndex, t));
        handler.registerTransactionCurrency((TransactionCurrency) readField(transactionCurrencyIndex, t));
    }

    void addVetoSubject(KillingVetoableSet vetoableSet) {
        // Only the base valuation level is added; the valuation level delta and the currency are
        // not.
        vetoableSet.add(getBaseValuationLevel());
    }
    
    @Override
    public LNElement getXMLElement(String name) {
        Transaction t = Transaction.current();
        LNElement el = new LNElement(name);
        // Identifiables are written as their object IDs and the month as its stored int. These
        // attribute names must match the ones restoreFromXml reads.
        el.setAttribute("transactionCurrencyOID", XMLUtil.toString(((TransactionCurrency) readField(transactionCurrencyIndex, t)).getObjectID()));
        el.setAttribute("valuationLevelOID", XMLUtil.toString(((ValuationLevelDelta) readField(valuationLevelDeltaIndex, t)).getObjectID()));
        el.setAttribute("baseValuationLevelOID", XMLUtil.toString(((ValuationLevel) readField(baseValuationLevelIndex, t)).getObjectID()));
        el.setAttribute("month", XMLUtil.toString(((Integer) readField(monthIndex, t)).intValue()));
        el.setAttribute("showAccountParameterAllways", XMLUtil.toString(((Boolean) readField(showAccountParameterAllwaysIndex, t)).booleanValue()));
        el.setAttribute("showLegalEntityPartner", XMLUtil.toString(((Boolean) readField(showLegalEntityPartnerIndex, t)).booleanValue()));
        return el;
    }
    
    private void restoreFromXml(LNElement el, Journal journal) {
        Transaction t = Transaction.current();
        // When transactionCurrencyOID is missing, the default transaction currency of the
        // journal's financial area is used. The other identifiable attributes have no fallback.
        if(XMLUtil.containsAttribute(el, "transactionCurrencyOID")) {
            this.writeField((TransactionCurrency) XMLRestoreContext.getIdentifiableThrowRuntimeException(el, "transactionCurrencyOID"), transactionCurrencyIndex, t);
        }
        else {
            this.writeField(journal.getFinancialArea().getCurrencySupport().getDefaultTransactionCurrency(), transactionCurrencyIndex, t);
        }
        this.writeField((ValuationLevelDelta) XMLRestoreContext.getIdentifiableThrowRuntimeException(el, "valuationLevelOID"), valuationLevelDeltaIndex, t);
        this.writeField((ValuationLevel) XMLRestoreContext.getIdentifiableThrowRuntimeException(el, "baseValuationLevelOID"), baseValuationLevelIndex, t);
        // The month is read with no default, while both flags default to false when their
        // attributes are absent.
        this.writeField(XMLUtil.getInteger(el, "month"), monthIndex, t);
        this.writeField(XMLUtil.getBoolean(el, "showAccountParameterAllways", false), showAccountParameterAllwaysIndex, t);
        this.writeField(XMLUtil.getBoolean(el, "showLegalEntityPartner", false), showLegalEntityPartnerIndex, t);

    }

    public Object _ln_getFieldValue(int i) {
        // The case numbers are the absolute field indices. Because readField adds an offset of 0,
        // they must equal the static index constants below.
        switch (i) {
            case 0:
                return valuationLevel;
            case 1:
                return baseValuationLevel;
            case 2:
                return transactionCurrency;
            case 3:
                return persistentMonth;
            case 4:
                return showAccountParameterAllways;
            case 5:
                return showLegalEntityPartner;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    public void _ln_setFieldValue(int i, Object value) {
        switch (i) {
            case 0:
                valuationLevel = (ValuationLevelDelta) value;
                return;
            case 1:
                baseValuationLevel = (ValuationLevel) value;
                return;
            case 2:
                transactionCurrency = (TransactionCurrency) value;
                return;
            case 3:
                persistentMonth = (Integer) value;
                return;
            case 4:
                showAccountParameterAllways = (Boolean) value;
                return;
            case 5:
                showLegalEntityPartner = (Boolean) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Six fields, matching cases 0 to 5 in each switch statement.
        return 6;
    }

    public String _ln_getFieldName(int i) {
        switch (i) {
            case 0:
                return "valuationLevel";
            case 1:
                return "baseValuationLevel";
            case 2:
                return "transactionCurrency";
            case 3:
                return "persistentMonth";
            case 4:
                return "showAccountParameterAllways";
            case 5:
                return "showLegalEntityPartner";
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    public boolean _ln_isSwappedField(int i) {
        switch (i) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            case 5:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }
    
    /**
     * These constants are passed to readField and writeField, and each value must equal the case
     * number of its field in the _ln_ methods.
     */
    private static int valuationLevelDeltaIndex = 0;
    private static int baseValuationLevelIndex = 1;
    private static int transactionCurrencyIndex = 2;
    private static int monthIndex = 3;
    private static int showAccountParameterAllwaysIndex = 4;
    private static int showLegalEntityPartnerIndex = 5;
    
    private static int extraIndex = 6;
    
    // field values are read and written through the change manager of the transaction
    private Object readField(int index, Transaction t) {
        // The offset is 0 because this class numbers its fields from 0, whereas the form data adds
        // 2 for its superclass fields.
        return _ln_getChangeManager(t).getFieldValue(this, index + 0, t);
    }
    
    private void writeField(Object value, int index, Transaction t) {
        _ln_getChangeManager(t).setFieldValue(this, index + 0, value, t);
    }
    
    private Object readSwapField(int index, Transaction t) {
        return t.readSwapData(this, index+super._ln_getFieldCount()); 
    }
    
    private void writeSwapField(Object value, int index, Transaction t) {
        t.writeSwapData(this, index+super._ln_getFieldCount(), (Data) value);
    }

    /**
     * The log and snapshot constructors only pass the element to the superclass and write no
     * fields here.
     */
    public PersistentProfitCenterFormParameter(LogConstructorElement element) {
        super(element);
    }

    public PersistentProfitCenterFormParameter(InstanceConstructorElement element) {
        super(element);
    }
}
