/*
 * Keeps the settings of a period form parameter (currency, valuation level delta, base valuation
 * level, month range, periodicity, profit center mode, optional profit center and a set of string
 * IDs) as eight indexed fields of a persistent object. Every business read and write passes
 * through readField and writeField, which use the change manager of the current Transaction, while
 * the generated _ln_ methods map the same indices onto the Java fields. Instances are built from a
 * PeriodFormParameter or restored from an XML element. They turn back into a PeriodFormParameter
 * with generate and into XML with getXMLElement, whose attribute names restoreFromElement reads.
 * The show set has to be written into its field before anything is added to it, which both
 * building constructors do first.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormParameter;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persistent form of a {@link PeriodFormParameter} that can be stored in the database.
 */
@Persistent
public class PersistentPeriodFormParameter extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Each of these fields is reached only through its INDEX_ constant below, via
     * readField/writeField or the generated _ln_ accessors.
     */
    private ValuationLevelDelta _vald;
    private ValuationLevel _baseVal;
    private TransactionCurrency _tCur;
    private PersistentSet<String> _showAllways;
    /**
     * Month range and periodicity are stored as the strings produced by makePersistent(), and
     * generate parses them back.
     */
    private String _monthRange;
    private String _periodicity;
    private byte _profitCenterMode;
    private ProfitCenter _profitCenter;

    /**
     * Field indices shared by readField, writeField and every generated switch; a new field needs
     * a new index here, a case in each switch and a larger FIELD_COUNT.
     */
    private static final int INDEX_TRANSCURRENCY = 0;
    private static final int INDEX_VALDELTA = 1;
    private static final int INDEX_BASEVAL = 2;
    private static final int INDEX_SHOWSET = 3;
    private static final int INDEX_MONTHRANGE = 4;
    private static final int INDEX_PERIODICITY = 5;
    private static final int INDEX_PROFITCENTER_MODE = 6;
    private static final int INDEX_PROFITCENTER = 7;
    /**
     * With indices 0 to 7 this is 8.
     */
    private static final int FIELD_COUNT = INDEX_PROFITCENTER + 1;

    /**
     * Copies a PeriodFormParameter by resolving each of its identifiable views to the live object
     * by object ID; IdentifiableManager throws a RuntimeException if an ID cannot be resolved.
     */
    public PersistentPeriodFormParameter(PeriodFormParameter param) {
        super();
        Transaction txn = Transaction.current();

        // Must come before the addAll below, which reads this set back from the field.
        writeField(new PersistentHashSet(), INDEX_SHOWSET, txn);
        writeField((TransactionCurrency) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                param.getTransactionCurrency().getObjectID()), INDEX_TRANSCURRENCY, txn);
        writeField((ValuationLevelDelta) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                param.getValuationLevel().getObjectID()), INDEX_VALDELTA, txn);
        writeField((ValuationLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                param.getBaseValuationLevel().getObjectID()), INDEX_BASEVAL, txn);
        writeField(param.getMonthRange().makePersistent(), INDEX_MONTHRANGE, txn);
        writeField(param.getPeriodicity().makePersistent(), INDEX_PERIODICITY, txn);
        writeField(param.getProfitCenterMode(), INDEX_PROFITCENTER_MODE, txn);
        ((PersistentSet<String>) readField(INDEX_SHOWSET, txn)).addAll(param.getShowParamterAllwaysSet());
        // write profit center reference if profit center is set
        if (param.getProfitCenter() != null) {
            // When the parameter has no profit center, this field is not written, and later
            // readers treat it as null.
            writeField((ProfitCenter)IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                    param.getProfitCenter().getObjectID()), INDEX_PROFITCENTER, txn);
        }
    }

    /**
     * Restores the parameter from the given XML element.
     */
    public PersistentPeriodFormParameter(LNElement elem, Journal journal) {
        // Only the show set is created here; restoreFromElement fills every other field from the
        // element.
        super();
        Transaction txn = Transaction.current();

        writeField(new PersistentHashSet(), INDEX_SHOWSET, txn);

        restoreFromElement(elem, journal);
    }

    public ValuationLevelDelta getValuationLevelDelta() {
        Transaction txn = Transaction.current();

        return (ValuationLevelDelta) readField(INDEX_VALDELTA, txn);
    }

    public ValuationLevel getBaseValuationLevel() {
        Transaction txn = Transaction.current();

        return (ValuationLevel) readField(INDEX_BASEVAL, txn);
    }

    public TransactionCurrency getTransactionCurrency() {
        Transaction txn = Transaction.current();

        return (TransactionCurrency) readField(INDEX_TRANSCURRENCY, txn);
    }

    public byte getProfitCenterMode() {
        Transaction txn = Transaction.current();

        // The stored value is a boxed Byte, so this unboxes it; both building constructors always
        // write this field.
        return (Byte) readField(INDEX_PROFITCENTER_MODE, txn);
    }

    public ProfitCenter getProfitCenter() {
        Transaction txn = Transaction.current();
        return (ProfitCenter) readField(INDEX_PROFITCENTER, txn);
    }

    /**
     * Builds a fresh PeriodFormParameter from the stored state, turning each reference back into
     * an identifiable view and leaving the profit center unset when none is stored.
     */
    public PeriodFormParameter generate() {
        Transaction txn = Transaction.current();
        PeriodFormParameter pfp = new PeriodFormParameter();
        try {
            // Rebuilds the period from its stored string; the cast assumes the stored string
            // describes a MonthRange.
            pfp.setMonthRange((MonthRange) PeriodFactory.createPeriod((String) readField(INDEX_MONTHRANGE, txn)));
            // The periodicity string is parsed and then checked by the model root's period model
            // before it is set.
            pfp.setPeriodicity(ModelRoot.current().getPeriodModel().validate(
                    new Periodicity((String) readField(INDEX_PERIODICITY, txn))));

            ValuationLevelDelta vld = (ValuationLevelDelta) readField(INDEX_VALDELTA, txn);
            pfp.setValuationLevel(vld.createIdentifiableView());
            ValuationLevel baseVal = (ValuationLevel) readField(INDEX_BASEVAL, txn);
            pfp.setBaseValuationLevel(baseVal.createIdentifiableView());
            TransactionCurrency tCur = (TransactionCurrency) readField(INDEX_TRANSCURRENCY, txn);
            pfp.setTransactionCurrency(tCur.createIdentifiableView());
            pfp.setProfitCenterMode((Byte) readField(INDEX_PROFITCENTER_MODE, txn));
            ProfitCenter profitCenter = (ProfitCenter) readField(INDEX_PROFITCENTER, txn);
            if(profitCenter != null){
                pfp.setProfitCenter(profitCenter.createIdentifiableView());
            }
        } catch (RuntimeException e) {
            // passThrough returns its argument unchanged, so this rethrows the same exception.
            throw passThrough(e);
        }
        // Each stored ID is added to the result one at a time; the set gives no defined order.
        PersistentSet<String> showSet = (PersistentSet<String>) readField(INDEX_SHOWSET, txn);
        for (Iterator<String> it = showSet.iterator(); it.hasNext();) {
            String repId = it.next();
            pfp.addShowParameterAllways(repId);
        }

        return pfp;
    }

    /**
     * Registers the objects associated with this parameter to the given {@link FormBookingHandler}.
     * 
     * @param handler
     */
    void registerWith(FormBookingHandler handler) {
        // Hands the valuation level delta and the transaction currency to the handler, and the
        // profit center only when one is stored; the base valuation level is not passed here.
        Transaction txn = Transaction.current();
        try {
            handler.registerValuationLevel((ValuationLevelDelta) readField(INDEX_VALDELTA, txn));
            handler.registerTransactionCurrency((TransactionCurrency) readField(INDEX_TRANSCURRENCY, txn));
            if ((ProfitCenter) readField(INDEX_PROFITCENTER, txn) != null) {
                handler.registerProfitCenter((ProfitCenter) readField(INDEX_PROFITCENTER, txn));
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
    }

    /**
     * Adds the base {@link ValuationLevel} of this parameter to the given {@link KillingVetoableSet}.
     * 
     * @param veto objects
     */
    void addBaseValuationLevel(KillingVetoableSet veto) {
        // Reads the base valuation level through its getter in the current transaction.
        veto.add(getBaseValuationLevel());
    }

    /**
     * Replaces the {@link ValuationLevelDelta} of this parameter with the given replacement. The current
     * one must be contained in the given set.
     * 
     * @param vlds
     * @param replacement
     * @return <code>true</code> if the ValuationLevelDelta was replaced.
     */
    public boolean replaceValuationLevelDeltas(Set vlds, ValuationLevelDelta replacement) {
        // Precondition: the current delta must be in vlds, otherwise a RuntimeException naming the
        // current delta is thrown. Example: current A, vlds {A, B}; replacement B writes B and
        // returns true, replacement A writes nothing and returns false; current C throws.
        Transaction txn = Transaction.current();
        try {
            if (!vlds.contains((ValuationLevelDelta) readField(INDEX_VALDELTA, txn))) {
                throw new RuntimeException("VL not found, my is: " + (ValuationLevelDelta) readField(INDEX_VALDELTA, txn));
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
        try {
            // Compared with equals, so an equal replacement leaves the field untouched and gives
            // false.
            if (!((ValuationLevelDelta) readField(INDEX_VALDELTA, txn)).equals(replacement)) {
                writeField(replacement, INDEX_VALDELTA, txn);
                return true;
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
        return false;
    }

    /**
     * Replaces the {@link ProfitCenter} with the given one if it is contained in the given set.
     * @param profitCenters profit centers to be replaced
     * @param defaultProfitCenter the replacement
     * @return <code>true</code> if replaced, or if no profit center is set and the set contains a default
     *         profit center of its financial area
     */
    boolean replaceProfitCenter(Set<ProfitCenter> profitCenters, ProfitCenter defaultProfitCenter) {
        // Three outcomes: a stored profit center in the set is replaced by defaultProfitCenter
        // (true); no stored profit center while the set holds some area's default gives true
        // without writing; any other case, including a stored one outside the set, gives false.
        Transaction txn = Transaction.current();
        try {
            if ((ProfitCenter) readField(INDEX_PROFITCENTER, txn) != null
                    && profitCenters.contains((ProfitCenter) readField(INDEX_PROFITCENTER, txn))) {
                writeField(defaultProfitCenter, INDEX_PROFITCENTER, txn);
                return true;
            } else if((ProfitCenter) readField(INDEX_PROFITCENTER, txn) == null 
                    && hasDefaultProfitCenter(profitCenters)) {
                return true;
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
        return false;
    }

    /**
     * Returns whether the given set contains the default profit center of a profit center's financial area.
     */
    private boolean hasDefaultProfitCenter(Set<ProfitCenter> profitCenters) {
        // Returns at the first profit center that equals its own financial area's default profit
        // center; an empty set gives false.
        for (ProfitCenter pc : profitCenters) {
            try {
                 if(pc.getFinancialArea().getDefaultProfitCenter().equals(pc)){
                     return true;
                 }
            } catch (RuntimeException e) {
                throw passThrough(e);
            }
        }
        return false;
    }

    @Override
    public LNElement getXMLElement(String name) {
        // Writes every reference as its object ID and the strings and mode as attributes;
        // restoreFromElement reads the same attribute names.
        Transaction txn = Transaction.current();
        LNElement result = new LNElement(name);
        try {
            result.setAttribute("transactionCurrencyOID", XMLUtil.toString(((TransactionCurrency) readField(
                    INDEX_TRANSCURRENCY, txn)).getObjectID()));
            result.setAttribute("valuationLevelOID", XMLUtil.toString(((ValuationLevelDelta) readField(
                    INDEX_VALDELTA, txn)).getObjectID()));
            result.setAttribute("baseValuationLevelOID", XMLUtil.toString(((ValuationLevel) readField(INDEX_BASEVAL,
                    txn)).getObjectID()));
            result.setAttribute("monthRange", XMLUtil.toString((String) readField(INDEX_MONTHRANGE, txn)));
            result.setAttribute("periodicity", XMLUtil.toString((String) readField(INDEX_PERIODICITY, txn)));
            result.setAttribute("profitCenterMode",
                    XMLUtil.toString(((Byte) readField(INDEX_PROFITCENTER_MODE, txn)).byteValue()));
            // The attribute is left out when no profit center is stored, so restoring yields no
            // profit center.
            if((ProfitCenter)readField(INDEX_PROFITCENTER, txn) != null){
                result.setAttribute("profitCenterOID", XMLUtil.toString(((ProfitCenter) readField(
                        INDEX_PROFITCENTER, txn)).getObjectID()));
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }

        PersistentSet<String> ps = (PersistentSet<String>) readField(INDEX_SHOWSET, txn);
        // Each ID in the show set becomes its own ShowAllways child with a value attribute.
        for (Iterator<String> it = ps.iterator(); it.hasNext();) {
            String repId = it.next();
            LNElement showAllways = new LNElement("ShowAllways");
            showAllways.setAttribute("value", XMLUtil.toString(repId));
            result.addChild(showAllways);
        }

        return result;
    }

    /**
     * Called once by the XML constructor after the show set exists; XMLRestoreContext turns an OID
     * attribute into the object and throws a RuntimeException when it cannot.
     */
    private void restoreFromElement(LNElement elem, Journal journal) {
        Transaction txn = Transaction.current();
        try {
            if (XMLUtil.containsAttribute(elem, "transactionCurrencyOID")) {
                writeField((TransactionCurrency) XMLRestoreContext.getIdentifiableThrowRuntimeException(elem,
                        "transactionCurrencyOID"), INDEX_TRANSCURRENCY, txn);
            } else {
                // without the attribute, we take the default transaction currency
                // of the financial area
                writeField(journal.getFinancialArea().getCurrencySupport().getDefaultTransactionCurrency(),
                        INDEX_TRANSCURRENCY, txn);
            }
            // Unlike the currency, these two references have no fallback and must be present in
            // the element.
            writeField((ValuationLevelDelta) XMLRestoreContext.getIdentifiableThrowRuntimeException(elem,
                    "valuationLevelOID"), INDEX_VALDELTA, txn);
            writeField((ValuationLevel) XMLRestoreContext.getIdentifiableThrowRuntimeException(elem,
                    "baseValuationLevelOID"), INDEX_BASEVAL, txn);
            writeField(XMLUtil.getString(elem, "monthRange"), INDEX_MONTHRANGE, txn);
            writeField(XMLUtil.getString(elem, "periodicity"), INDEX_PERIODICITY, txn);
            writeField(XMLUtil.getByte(elem, "profitCenterMode"), INDEX_PROFITCENTER_MODE, txn);
            // a financial area restored as profit center is replaced by no profit center
            if( XMLUtil.getLong(elem, "profitCenterOID") > 0){
                writeField((ProfitCenter) XMLRestoreContext.getIdentifiableThrowRuntimeException(elem,
                        "profitCenterOID"), INDEX_PROFITCENTER, txn);
                // The value is read back after the write to test what kind of object the OID
                // resolved to.
                if((ProfitCenter)readField(INDEX_PROFITCENTER, txn) instanceof FinancialArea){
                    writeField(null, INDEX_PROFITCENTER, txn);
                }
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
        List<LNElement> children = (List<LNElement>) (List) elem.getChildren("ShowAllways");
        // Every ShowAllways child adds its value to the set; since it is a set, repeated values
        // are kept once.
        for (Iterator<LNElement> it = children.iterator(); it.hasNext();) {
            LNElement showAllways = it.next();
            PersistentSet<String> ps = (PersistentSet<String>) readField(INDEX_SHOWSET, txn);
            ps.add(XMLUtil.getString(showAllways, "value"));
        }
    }

    // generated methods
    public Object _ln_getFieldValue(int index) {
        // Returns the raw Java field for an index, without going through a transaction; an index
        // outside 0 to 7 throws IllegalStateException.
        try {
            switch (index) {
            case INDEX_TRANSCURRENCY:
                return _tCur;
            case INDEX_VALDELTA:
                return _vald;
            case INDEX_BASEVAL:
                return _baseVal;
            case INDEX_SHOWSET:
                return _showAllways;
            case INDEX_MONTHRANGE:
                return _monthRange;
            case INDEX_PERIODICITY:
                return _periodicity;
            case INDEX_PROFITCENTER_MODE:
                return _profitCenterMode;
            case INDEX_PROFITCENTER:
                return _profitCenter;
            default:
                throw new IllegalStateException("wrong index: " + index);
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
    }

    /**
     * Stores a value into the Java field for an index; the casts throw ClassCastException on a
     * wrong type, and a null mode value throws NullPointerException when it is unboxed into the
     * byte field.
     */
    public void _ln_setFieldValue(int index, Object value) {
        try {
            switch (index) {
            case INDEX_TRANSCURRENCY:
                _tCur = (TransactionCurrency) value;
                return;
            case INDEX_VALDELTA:
                _vald = (ValuationLevelDelta) value;
                return;
            case INDEX_BASEVAL:
                _baseVal = (ValuationLevel) value;
                return;
            case INDEX_SHOWSET:
                _showAllways = (PersistentSet<String>) value;
                return;
            case INDEX_MONTHRANGE:
                _monthRange = (String) value;
                return;
            case INDEX_PERIODICITY:
                _periodicity = (String) value;
                return;
            case INDEX_PROFITCENTER_MODE:
                _profitCenterMode = (Byte) value;
                return;
            case INDEX_PROFITCENTER:
                _profitCenter = (ProfitCenter) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Counts only this class's fields; the swap helpers add the superclass count to get past
        // the inherited ones.
        return FIELD_COUNT;
    }

    /**
     * Gives each index a fixed name; the cases must match the same index set as the value
     * switches.
     */
    public String _ln_getFieldName(int index) {
        try {
            switch (index) {
            case INDEX_TRANSCURRENCY:
                return "transactionCurrency";
            case INDEX_VALDELTA:
                return "valuationLevelDelta";
            case INDEX_BASEVAL:
                return "baseValuationLevel";
            case INDEX_SHOWSET:
                return "showAllwaysSet";
            case INDEX_MONTHRANGE:
                return "persistentMonthRange";
            case INDEX_PERIODICITY:
                return "persistentPeriodicity";
            case INDEX_PROFITCENTER_MODE:
                return "profitCenterMode";
            case INDEX_PROFITCENTER:
                return "profitCenter";
            default:
                throw new IllegalStateException("wrong index: " + index);
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
    }

    /**
     * All eight fields return false, so none of them is handled as swapped.
     */
    public boolean _ln_isSwappedField(int index) {
        try {
            switch (index) {
            case INDEX_TRANSCURRENCY:
                return false;
            case INDEX_VALDELTA:
                return false;
            case INDEX_BASEVAL:
                return false;
            case INDEX_SHOWSET:
                return false;
            case INDEX_MONTHRANGE:
                return false;
            case INDEX_PERIODICITY:
                return false;
            case INDEX_PROFITCENTER_MODE:
                return false;
            case INDEX_PROFITCENTER:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
    }

    /**
     * Hands the element to the superclass and writes no fields itself, unlike the other
     * constructors.
     */
    public PersistentPeriodFormParameter(LogConstructorElement element) {
        super(element);
    }

    /**
     * Like the constructor above, this passes the element straight to the superclass.
     */
    public PersistentPeriodFormParameter(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Reads go through the change manager obtained for the given transaction, passing this object
     * and the field index.
     */
    private Object readField(int index, Transaction txn) {
        return this._ln_getChangeManager(txn).getFieldValue(this, index, txn);
    }

    /**
     * The counterpart of readField: the value goes to the change manager with this object and the
     * index.
     */
    private void writeField(Object value, int index, Transaction txn) {
        this._ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
    }

    /**
     * Swap data is addressed past the superclass fields: with a superclass count of n, index 3
     * becomes n + 3.
     */
    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        // The value is cast to Data, so a value of another type throws ClassCastException.
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Lets each catch block write throw passThrough(e), which throws the caught exception itself.
     */
    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }

}
