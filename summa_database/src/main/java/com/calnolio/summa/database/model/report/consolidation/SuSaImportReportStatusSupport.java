/*
 * Stores, per month, how many SuSa imports took place, so the consolidation status report can read
 * them later. The counts live in a single persistent map field keyed by the string that
 * Month.makePersistent produces. Every read and write goes through the current Transaction's
 * change manager rather than the plain Java field. The class can copy counts in from a
 * ConsolidationUnitAdditionalReportDataContainer, build a new container from them, answer a lookup
 * for one month, and write the counts to XML or read them back. The _ln_ methods at the end
 * describe the single field (index 0) to the persistence layer.
 */
package com.calnolio.summa.database.model.report.consolidation;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.shared.container.report.importStatus.ConsolidationUnitAdditionalReportDataContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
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
 * Holds a set of attributes in order to support the data needed for the consolidation status report.
 * The data is persistent in the model.
 *
 * @see ConsolidationUnitAdditionalReportDataContainer
 */
@Persistent
public class SuSaImportReportStatusSupport extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Holds the number of SuSa imports per month, keyed by the persistent form of the month
     *
     */
    private PersistentMap<String, Integer> monthCounts;

    //Constructor
    public SuSaImportReportStatusSupport() {
        super();
        Transaction t = Transaction.current();
        // An empty map is stored in the current transaction at once, so the accessors below can
        // cast the field and use it without a null check.
        setField(new PersistentHashMap(), countFieldIndex, t);
    }


    public void updateByConsolidationUnitAdditionalReportDataContainer(ConsolidationUnitAdditionalReportDataContainer additionalData) {
        Transaction t = Transaction.current();
        ((PersistentMap<String, Integer>) getField(countFieldIndex, t)).clear();
        // Each element of the month set is cast to Month. An element of any other type fails here
        // with a ClassCastException.
        for (Object o : additionalData.getMonthSet()) {
            ((PersistentMap<String, Integer>) getField(countFieldIndex, t)).put(((Month)o).makePersistent(),  additionalData.getImportCount((Month)o));

         }
    }


    /**
     * Builds a new HashMap detached from the persistent map. Each stored key is turned back into a
     * Month through PeriodFactory.createPeriod, and the ID and name are passed through unchanged.
     */
    public ConsolidationUnitAdditionalReportDataContainer createConsolidationUnitAdditionalReportDataContainer(long consolidationUnitID, String consolidationUnitName) {
        Transaction t = Transaction.current();
        Map<Month, Integer> monthCounts = new HashMap<Month, Integer>();
        for (Map.Entry<String, Integer> entry : ((PersistentMap<String, Integer>) getField(countFieldIndex, t)).entrySet()) {
            monthCounts.put((Month)PeriodFactory.createPeriod(entry.getKey()), entry.getValue());
        }

        return new ConsolidationUnitAdditionalReportDataContainer(consolidationUnitID, consolidationUnitName, monthCounts);
    }




    /**
     * Returns 0 for a month with no stored entry, so callers cannot tell a missing month from one
     * explicitly recorded as zero.
     */
    public int getSuSaImportCount(Month month) {
        Transaction t = Transaction.current();
        String key = month.makePersistent();

        if (!((PersistentMap<String, Integer>) getField(countFieldIndex, t)).containsKey(key)) {
            return 0;
        }
        return ((PersistentMap<String, Integer>) getField(countFieldIndex, t)).get(key);
    }

    /**
     * Writes one SuSaImportPerMonthCount child per stored month, with month and count attributes.
     * This is the same element name that initByXMLElement reads when no AdditionalReportData
     * wrapper is present. Child order follows the map's iteration order.
     */
    public void fillXMLElement(LNElement rootElement) {
        Transaction t = Transaction.current();

        for (Map.Entry<String, Integer> entry : ((PersistentMap<String, Integer>) getField(countFieldIndex, t)).entrySet()) {
            String key = entry.getKey();
            LNElement child = new LNElement("SuSaImportPerMonthCount");
            child.setAttribute("month", XMLUtil.toString(key));
            child.setAttribute("count", entry.getValue().toString());
            rootElement.addChild(child);
        }
    }

    public void initByXMLElement(LNElement element) {
        Transaction t = Transaction.current();
        List<LNElement> childList;

        // Two layouts are accepted: MonthCount children inside an AdditionalReportData wrapper, or
        // SuSaImportPerMonthCount children directly under the element. When the wrapper exists,
        // direct children are ignored.
        LNElement wrapperElement = element.getChild("AdditionalReportData");
        if (wrapperElement != null) {
            childList = wrapperElement.getChildren("MonthCount");
        } else {
            childList = element.getChildren("SuSaImportPerMonthCount");
        }

        // Entries are added to whatever the map already holds, and the month string is stored as
        // read. Integer.valueOf throws NumberFormatException if count is not a decimal integer,
        // which leaves the entries read so far in place.
        for (LNElement childElement : childList) {
            ((PersistentMap<String, Integer>) getField(countFieldIndex, t)).put(childElement.getValue("month"), Integer.valueOf(childElement.getValue("count")));
        }
    }



    /**
     * Index 0 is the only field this class declares. It must match case 0 in each _ln_ switch
     * below.
     */
    private static int countFieldIndex = 0;
    private static int swapFieldIndex = 1;

    /**
     * Any index other than 0 throws IllegalStateException. checkedState returns the same
     * exception, so the rethrow does not change it.
     */
    public Object _ln_getFieldValue(int fieldIndex) {
        try {
            switch (fieldIndex) {
                case 0: return this.monthCounts;
                default: throw new IllegalStateException("wrong index: "+fieldIndex);
            }
        } catch (IllegalStateException ex) {
            throw SuSaImportReportStatusSupport.checkedState(ex);
        }
    }

    public void _ln_setFieldValue(int fieldIndex, Object fieldValue) {
        try {
            switch (fieldIndex) {
                case 0: this.monthCounts = (PersistentMap<String, Integer>)fieldValue; break;
                default: throw new IllegalStateException("wrong index: "+fieldIndex);
            }
        } catch (IllegalStateException ex) {
            throw SuSaImportReportStatusSupport.checkedState(ex);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must equal the number of cases handled by the _ln_ switches.
        return 1;
    }

    public String _ln_getFieldName(int fieldIndex) {
        try {
            switch (fieldIndex) {
                case 0: return "susaImportPerMonthCount";
                default: throw new IllegalStateException("wrong index: "+fieldIndex);
            }
        } catch (IllegalStateException ex) {
            throw SuSaImportReportStatusSupport.checkedState(ex);
        }
    }

    public boolean _ln_isSwappedField(int fieldIndex) {
        try {
            switch (fieldIndex) {
                case 0: return false;
                default: throw new IllegalStateException("wrong index: "+fieldIndex);
            }
        } catch (IllegalStateException ex) {
            throw SuSaImportReportStatusSupport.checkedState(ex);
        }
    }

    /**
     * Reads through the change manager of the given transaction, so the value is the one that
     * transaction sees.
     */
    private Object getField(int fieldIndex, Transaction txn) {
        return this._ln_getChangeManager(txn).getFieldValue(this, fieldIndex+0, txn);
    }

    private void setField(Object fieldValue, int fieldIndex, Transaction txn) {
        this._ln_getChangeManager(txn).setFieldValue(this, fieldIndex+0, fieldValue, txn);
    }

    /**
     * Swap slots are addressed after the superclass fields. If the superclass reports 2 fields,
     * swap index 1 maps to slot 3.
     */
    private Object getSwapField(int fieldIndex, Transaction txn) {
        return txn.readSwapData(this, fieldIndex+super._ln_getFieldCount());
    }

    private void setSwapField(Object fieldValue, int fieldIndex, Transaction txn) {
        // The value is cast to Data, so it must be a Data instance.
        txn.writeSwapData(this, fieldIndex+super._ln_getFieldCount(), (Data)fieldValue);
    }



    /**
     * Unlike the no-arg constructor, these constructors create no map; they only hand the element
     * to the superclass.
     */
    public SuSaImportReportStatusSupport(LogConstructorElement logElement) {
        super(logElement);
    }

    public SuSaImportReportStatusSupport(InstanceConstructorElement elm) {
    	super(elm);
    }

    private static IllegalStateException checkedState(IllegalStateException ex) {
        return ex;
    }

}
