/*
 * Stores one consolidation unit together with a quote and a map of long values keyed by the
 * persistent string form of a period. The unit and the quote are read and written through the
 * current transaction's change manager by slot index, but the value map is used directly as a
 * field. Instances come from a transfer container (zero values dropped), from an XML element, or
 * as a copy of another entry. They are turned back into a container for a chosen list of periods
 * or into XML, and toXml writes only what restoreFromXml needs to rebuild the same state.
 */
package com.calnolio.summa.database.model.legalconsolidation.entry;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.xml.LisaXMLUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationUnitValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialConsolidation_1_0_UnitElementTreeDataNode;

import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Contains one consolidation unit and its multiple values per period
 */
@Persistent
public final class ConsolidationUnitValueEntry extends DefaultPersistentObject implements DefaultObjectGraphMember {
    private FinancialConsolidatable consolidationUnit;
    /**
     * Share of the unit; restore falls back to 1 when no quote attribute exists, and
     * createContainer shows a quote below 1 as a percentage.
     */
    private double quote;
    /**
     * Keys come from Period.makePersistent, so every lookup must convert its Period the same way
     * before reading.
     */
    private PersistentMap<String, Long> valueMap;

    /**
     * Slot indices used with readField and writeField; they match the cases in the generated
     * switches below.
     */
    private static int CONSOLIDATION_UNIT_INDEX = 0;
    private static int QUOTE_INDEX = 1;
    private static int VALUE_MAP_INDEX = 2;
    private static int RESERVED_INDEX = 3;

    /**
     * The map is created before the restore because restoreFromXml clears and then fills it.
     */
    public ConsolidationUnitValueEntry(LNElement element, ConsolidationCircle circle) {
        valueMap = new PersistentHashMap<String, Long>();
        restoreFromXml(element, circle);
    }

    public ConsolidationUnitValueEntry(ConsolidationUnitValueEntryContainer container) {
        super();
        Transaction tx = Transaction.current();

        valueMap = new PersistentHashMap<String, Long>();

        // Resolves the live unit from the object ID carried by the container's unit view.
        this.writeField(
                (FinancialConsolidatable) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                        container.getConsolidationUnit().getObjectID()), CONSOLIDATION_UNIT_INDEX, tx);
        this.writeField(container.getQuote(), QUOTE_INDEX, tx);

        // Only non-zero values are stored, e.g. {Jan=0, Feb=7} keeps only Feb; a later
        // getValue(Jan) still returns 0, so reads are unchanged.
        for (Map.Entry<Period, Long> entry : container.getValueMap().entrySet()) {
            if (useValue(entry.getValue())) {
                valueMap.put(entry.getKey().makePersistent(), entry.getValue());
            }
        }
    }

    public ConsolidationUnitValueEntry(ConsolidationUnitValueEntry base) {
        super();
        Transaction tx = Transaction.current();

        valueMap = new PersistentHashMap<String, Long>();

        // Reads the base entry's slots in the same transaction as the writes, so the copy sees the
        // base's values as that transaction sees them.
        this.writeField((FinancialConsolidatable) base.readField(CONSOLIDATION_UNIT_INDEX, tx),
                CONSOLIDATION_UNIT_INDEX, tx);
        this.writeField((Double) base.readField(QUOTE_INDEX, tx), QUOTE_INDEX, tx);

        // The copy gets its own new map, so later puts on either entry do not affect the other.
        valueMap.putAll(base.valueMap);
    }

    public FinancialConsolidatable getFinancialConsolidatable() {
        Transaction tx = Transaction.current();
        return (FinancialConsolidatable) this.readField(CONSOLIDATION_UNIT_INDEX, tx);
    }

    public double getQuote() {
        Transaction tx = Transaction.current();
        return (Double) this.readField(QUOTE_INDEX, tx);
    }

    /**
     * Periods that were never stored, or were dropped as zero on import, read as 0.
     */
    public long getValue(Period period) {
        if (valueMap.containsKey(period.makePersistent())) {
            return valueMap.get(period.makePersistent());
        }
        return 0;
    }

    /**
     * Builds the container for exactly the given periods, filling each one from the value map.
     */
    public ConsolidationUnitValueEntryContainer createContainer(ProfitCenterHolderEntryContainer parent, Period[] periods) {
        Transaction tx = Transaction.current();
        IdentifiableView unitTN = ((FinancialConsolidatable) this.readField(CONSOLIDATION_UNIT_INDEX, tx))
                .createIdentifiableView();
        // For a quote such as 0.4 the value 40 goes to FormattedNumber, and the name becomes the
        // unit's original name followed by that number and " %" in brackets; quotes of 1 or more
        // keep the plain name.
        if ((Double) this.readField(QUOTE_INDEX, tx) < 1) {
            unitTN.setNameData((NameData) UIName.nameGlobal(
                    "%1 (" + new FormattedNumber((Double) this.readField(QUOTE_INDEX, tx) * 100, 5, false).toString() + " %)").param(
                    "%1", unitTN.getNameData()).build());
        }

        // The cast requires the view created by the unit to be of the tree data node type the
        // container takes.
        ConsolidationUnitValueEntryContainer retContainer = new ConsolidationUnitValueEntryContainer(parent,
                (FinancialConsolidation_1_0_UnitElementTreeDataNode) unitTN, (Double) this.readField(QUOTE_INDEX, tx));

        // Every requested period gets an entry, with 0 for periods that are absent; stored periods
        // that were not requested are left out.
        for (Period period : periods) {
            Long valueLong = valueMap.get(period.makePersistent());
            if (valueLong == null) {
                valueLong = Long.valueOf(0);
            }

            retContainer.setValue(period, valueLong);
        }

        return retContainer;
    }

    public PersistentMap<String, Long> getLegacyValueMap() {
        return valueMap;
    }

    public ConsolidationUnitValueEntry createCopy() {
        return new ConsolidationUnitValueEntry(this);
    }

    private void restoreFromXml(LNElement element, ConsolidationCircle circle) {
        Transaction tx = Transaction.current();
        // restore consolidation unit
        if (XMLUtil.containsAttribute(element, "consolidationUnitOID") // normal case
                && XMLUtil.getLong(element, "consolidationUnitOID") > 0L) {
            // Reached only when the OID attribute is present and positive; otherwise the unit slot
            // is not written here.
            Identifiable consolidationUnit = XMLRestoreContext.getIdentifiableThrowRuntimeException(element,
                    "consolidationUnitOID");
            // Units of this type stop the whole restore with an UnsupportedOperationException
            // instead of being stored.
            if (consolidationUnit instanceof QuoteDependentReferenceTarget) {
                throw new UnsupportedOperationException("legacy not supported anymore!");
            } else {
                this.writeField((FinancialConsolidatable) consolidationUnit, CONSOLIDATION_UNIT_INDEX, tx);
            }
        }
        // The older attribute is checked second, so when both attributes are present this one
        // overwrites the unit written above.
        if (XMLUtil.containsAttribute(element, "companyBenOID") // legacy case (company beneficiaries)
                && XMLUtil.getLong(element, "companyBenOID") > 0L) {
            Identifiable consolidationUnit = XMLRestoreContext.getIdentifiableThrowRuntimeException(element,
                    "companyBenOID");
            if (consolidationUnit instanceof QuoteDependentReferenceTarget) {
                throw new UnsupportedOperationException("legacy not supported anymore!");
            } else {
                this.writeField((FinancialConsolidatable) consolidationUnit, CONSOLIDATION_UNIT_INDEX, tx);
            }
        }

        // restore quote
        if (XMLUtil.containsAttribute(element, "quote")) {
            // A missing attribute means 1, which matches toXml leaving the quote out when it
            // equals 1.
            this.writeField(XMLUtil.getDouble(element, "quote"), QUOTE_INDEX, tx);
        } else {
            this.writeField((double) 1, QUOTE_INDEX, tx);
        }

        // restore value map
        valueMap.clear();
        // Without a MapEntries child the map stays empty, the same state toXml writes no
        // MapEntries for.
        if (element.getChild("MapEntries") != null) {
            List<LNElement> entries = element.getChild("MapEntries").getChildren("MapEntry");

            for (LNElement entryElement : entries) {
                // Entries written with a "period" attribute are read first; older entries with
                // only a "key" attribute are read as a month.
                Period period = LisaXMLUtil.getPeriod(entryElement, "period");

                // legacy support
                if (period == null && XMLUtil.containsAttribute(entryElement, "key")) {
                    // restore Month period
                    period = LisaXMLUtil.getMonth(entryElement, "key");
                }

                // The value is parsed for every entry, but it is stored only if a period could be
                // restored; entries whose period cannot be restored are skipped without error.
                long value = XMLUtil.getLong(entryElement, "value");

                // if the key has been restored, then add the entry to the value map
                if (period != null) {
                    valueMap.put(period.makePersistent(), value);
                }
            }
        }
    }

    /**
     * Counterpart of restoreFromXml; the element name is chosen by the caller.
     */
    LNElement toXml(String name) {
        Transaction tx = Transaction.current();
        LNElement retElement = new LNElement(name);

        // A null unit writes no OID attribute, so a restore of this element leaves the unit slot
        // unset.
        if (this.readField(CONSOLIDATION_UNIT_INDEX, tx) != null) {
            retElement.setAttribute("consolidationUnitOID",
                    XMLUtil.toString(((FinancialConsolidatable) this.readField(CONSOLIDATION_UNIT_INDEX, tx))
                            .getObjectID()));
        }

        // Exact comparison: a quote of 0.9999 is written, and only a quote of exactly 1 is left
        // out.
        if (Double.compare((Double) this.readField(QUOTE_INDEX, tx), 1) != 0) {
            retElement.setAttribute("quote", XMLUtil.toString(((Double) this.readField(QUOTE_INDEX, tx)).doubleValue()));
        }

        if (!valueMap.isEmpty()) {
            LNElement mapEntriesElement = new LNElement("MapEntries");
            retElement.addChild(mapEntriesElement);

            for (Map.Entry<String, Long> entry : valueMap.entrySet()) {
                LNElement mapEntryElement = new LNElement("MapEntry");
                mapEntriesElement.addChild(mapEntryElement);

                // The key is already the persistent period string, so it is written unchanged as
                // the period attribute.
                mapEntryElement.setAttribute("period", XMLUtil.toString(entry.getKey()));
                mapEntryElement.setAttribute("value", XMLUtil.toString(entry.getValue().longValue()));
            }
        }

        return retElement;
    }

    /////// GENERATED METHODS - BEGIN

    ////////////////////////////////////////
    // Generated methods
    ////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    public Object _ln_getFieldValue(int _ELWI_index) {
        // Direct field access by slot: 0 is the unit, 1 the quote, 2 the value map; any other
        // index throws.
        switch (_ELWI_index) {
            case 0 :
                return consolidationUnit;
            case 1 :
                return quote;
            case 2 :
                return valueMap;
            default :
                throw new IllegalStateException("wrong index: " + _ELWI_index);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void _ln_setFieldValue(int _ELWI_index, Object fieldValue) {
        switch (_ELWI_index) {
            case 0 :
                consolidationUnit = (FinancialConsolidatable) fieldValue;
                break;
            case 1 :
                // The quote arrives boxed and is unboxed here, so a null value would fail.
                quote = (Double) fieldValue;
                break;
            case 2 :
                valueMap = (PersistentMap<String, Long>) fieldValue;
                break;
            default :
                throw new IllegalStateException("wrong index: " + _ELWI_index);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int _ln_getFieldCount() {
        // Three slots, indices 0 to 2, matching the switches in these generated methods.
        return 3;
    }

    /**
     * {@inheritDoc}
     */
    public String _ln_getFieldName(int _ELWI_index) {
        switch (_ELWI_index) {
            case 0 :
                // The name reported for slot 0 is "financialConsolidatable", which matches the
                // getter rather than the field name.
                return "financialConsolidatable";
            case 1 :
                return "quote";
            case 2 :
                return "valueMap";
            default :
                throw new IllegalStateException("wrong index: " + _ELWI_index);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean _ln_isSwappedField(int _ELWI_index) {
        // No slot is swapped, so all three fields go through readField and writeField rather than
        // the swap helpers.
        switch (_ELWI_index) {
            case 0 :
                return false;
            case 1 :
                return false;
            case 2 :
                return false;
            default :
                throw new IllegalStateException("wrong index: " + _ELWI_index);
        }
    }

    //////////////////////////////////////
    // Normal Field Handling
    //////////////////////////////////////

    @SuppressWarnings("unchecked")
    private Object readField(int _ELWI_index, Transaction _tx) {
        // The value is taken from the transaction's change manager, so what is returned depends on
        // the transaction passed in.
        return _ln_getChangeManager(_tx).getFieldValue(this, _ELWI_index + 0, _tx);
    }

    @SuppressWarnings("unchecked")
    private void writeField(Object _ELWI_value, int _ELWI_index, Transaction _tx) {
        _ln_getChangeManager(_tx).setFieldValue(this, _ELWI_index + 0, _ELWI_value, _tx);
    }

    //////////////////////////////////////
    // Swapped Field Handling
    //////////////////////////////////////

    @SuppressWarnings("unchecked")
    private Object readSwapField(int _ELWI_index, Transaction _tx) {
        // Swap data is addressed after the superclass's fields by adding its field count to the
        // index.
        return _tx.readSwapData(this, _ELWI_index + super._ln_getFieldCount());
    }

    @SuppressWarnings("unchecked")
    private void writeSwapField(Object _ELWI_value, int _ELWI_index, Transaction _tx) {
        _tx.writeSwapData(this, _ELWI_index + super._ln_getFieldCount(), (Data) _ELWI_value);
    }

    //////////////////////////
    // Constructors for restore
    //////////////////////////

    /**
     * Constructor to be used with the restore
     * 
     * @param constructorElement the log constructor element
     */
    public ConsolidationUnitValueEntry(LogConstructorElement constructorElement) {
        // Leaves all field setup to the superclass constructor when restoring from a log element.
        super(constructorElement);
    }

    /**
     * Constructor to be used to recreate the object graph
     * 
     * @param constructorElement the instance constructor element
     */
    public ConsolidationUnitValueEntry(InstanceConstructorElement constructorElement) {
        // Leaves all field setup to the superclass constructor when the object graph is rebuilt.
        super(constructorElement);
    }

    /////// GENERATED METHODS - END

    /**
     * 
     * Method to decide if a value should be used to import into the database. Currently only rule: value must not be
     * zero!
     */
    private static boolean useValue(Long valueLong) {
        // The Long is unboxed for the comparison; only exact zero is rejected, and negative values
        // are kept.
        return valueLong != 0;
    }

}
