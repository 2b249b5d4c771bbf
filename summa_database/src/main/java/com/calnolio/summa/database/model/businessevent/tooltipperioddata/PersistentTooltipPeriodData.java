/*
 * Stores tooltip texts per time period in a persistent map keyed by each period's persisted string
 * form. Shared-layer containers are merged in by updateByTooltipData and rebuilt by
 * createToolTipData, converting keys with makePersistent and PeriodFactory.createPeriod.
 * getTooltip resolves a month by exact key first, then by any stored period that contains it.
 * getXMLElement and createByXML round-trip the data as Tooltip elements under a TooltipRoot, and
 * the _ln_ methods expose the single map field at index 0 to the persistence layer.
 */
package com.calnolio.summa.database.model.businessevent.tooltipperioddata;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.shared.container.businessevent.tooltipperioddata.TooltipPeriodDataContainer;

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

import org.jetbrains.annotations.Nullable;

/**
 * Tooltips per time period, keyed by the persisted form of the period.
 */
@Persistent
public final class PersistentTooltipPeriodData extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Map: key=makePersistent, value=tooltip.
     */
    private PersistentMap<String, String> periodToTooltipMap;

    /**
     * Starts with an empty map, so isEmpty is true until something is put.
     */
    public PersistentTooltipPeriodData(){
        periodToTooltipMap = new PersistentHashMap<>();
    }

    /**
     * Merges rather than replaces: keys already present are overwritten, keys absent from the
     * container are kept, and a null container changes nothing.
     */
    public void updateByTooltipData(TooltipPeriodDataContainer toolTipData){
        if (toolTipData == null){ return; }
        for (Map.Entry<Period, String> e : toolTipData.getPeriodToTooltipMap().entrySet()) {
            String key = e.getKey().makePersistent();
            String value = e.getValue();
            periodToTooltipMap.put(key, value);
        }
    }

    /**
     * Builds a fresh container by parsing each stored key back into a Period; an empty map yields
     * an empty container.
     */
    public TooltipPeriodDataContainer createToolTipData(){
        TooltipPeriodDataContainer result = new TooltipPeriodDataContainer();
        for (Map.Entry<String, String> e : periodToTooltipMap.entrySet()) {
            result.setTooltip(PeriodFactory.createPeriod(e.getKey()), e.getValue());
        }
        return result;
    }

    public boolean isEmpty(){
        return periodToTooltipMap.isEmpty();
    }

    /**
     * The copy gets its own map from the constructor, so it never shares the map object with this
     * instance.
     */
    public PersistentTooltipPeriodData createCopy(){
        PersistentTooltipPeriodData data = new PersistentTooltipPeriodData();
        data.periodToTooltipMap.putAll(this.periodToTooltipMap);
        return data;
    }

    /**
     * Returns the tooltip of the first stored period containing the month when no key equals the
     * month's persisted form; if several periods contain it, the map's iteration order decides
     * which wins, and null is returned when none does.
     */
    @Nullable
    public String getTooltip(Month month){
        // first, search for EXACT match
        String exactMatch = periodToTooltipMap.get(month.makePersistent());
        if (exactMatch != null) {
            return exactMatch;
        } else {
            // if no exact match was found: search for INCLUDING matches (period.contains(month))
            for (Map.Entry<String, String> e : periodToTooltipMap.entrySet()) {
                Period p = PeriodFactory.createPeriod(e.getKey()); // create Period by Persistent
                if (p.contains(month)) {
                    return e.getValue();
                }
            }
            // exactMatch is null on this path, so this returns null.
            return exactMatch;
        }
    }

    /**
     * Takes the key as already persisted, so createByXML can store it without parsing a Period.
     */
    private void putTooltip(final String persistentPeriod, final String tooltip){
        periodToTooltipMap.put(persistentPeriod, tooltip);
    }

    /**
     * Each entry becomes one Tooltip child with period and tooltip attributes; an empty map gives
     * an empty TooltipRoot.
     */
    public LNElement getXMLElement(){
        LNElement tooltipRoot = new LNElement("TooltipRoot");
        for (Map.Entry<String, String> e : periodToTooltipMap.entrySet()) {
            String persistentPeriod = e.getKey();
            String toolTip = e.getValue();
            LNElement tooltipEl = new LNElement("Tooltip");
            tooltipEl.setAttribute("period", XMLUtil.toString(persistentPeriod));
            tooltipEl.setAttribute("tooltip", XMLUtil.toString(toolTip));
            tooltipRoot.addChild(tooltipEl);
        }
        return tooltipRoot;
    }

    /**
     * Returns null both when there is no TooltipRoot and when it has no Tooltip children, so empty
     * data never becomes an object; an empty period attribute throws IllegalStateException.
     */
    public static PersistentTooltipPeriodData createByXML(final LNElement element){
        LNElement tooltipRoot = element.getChild("TooltipRoot");
        if (tooltipRoot == null){ return null; }
        PersistentTooltipPeriodData data = null;
        for (LNElement tooltipEl : tooltipRoot.getChildren("Tooltip")) {
            String persistentPeriod = XMLUtil.getString(tooltipEl, "period");
            String toolTip = XMLUtil.getString(tooltipEl, "tooltip");
            if (persistentPeriod.isEmpty()){
                throw new IllegalStateException("snh");
            } else {
                if (data == null){
                    data = new PersistentTooltipPeriodData(); // instantiate new object only if XML has PeriodData!
                }
                data.putTooltip(persistentPeriod, toolTip); }
            	}
        return data;
    	}

    /*-------------------- persistence support --------------------*/

    public Object _ln_getFieldValue(int fieldIndex) {
        // Index 0 is the only persistent field; the count below must stay in step with these
        // switches.
        switch (fieldIndex) {
            case 0:
                return this.periodToTooltipMap;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 0:
                this.periodToTooltipMap = (PersistentMap<String, String>) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 1;
    }

    public String _ln_getFieldName(int fieldIndex) {
        switch (fieldIndex) {
            case 0:
                return "periodToTooltipMap";
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    public boolean _ln_isSwappedField(int fieldIndex) {
        switch (fieldIndex) {
            case 0:
                // The map is stored in regular field storage, not as swap data.
                return false;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    /**
     * Field access goes through the transaction's change manager; the offset is 0 because this
     * class's fields start at absolute index 0.
     */
    private Object readField(final int fieldIndex, Transaction transaction) {return _ln_getChangeManager(transaction).getFieldValue(this, fieldIndex + 0, transaction); }

    private void writeField(final Object value, final int fieldIndex, Transaction transaction) {_ln_getChangeManager(transaction).setFieldValue(this, fieldIndex + 0, value, transaction); }

    /**
     * Swap data is indexed after the superclass's fields.
     */
    private Object readSwapField(final int fieldIndex, Transaction transaction) {return transaction.readSwapData(this, fieldIndex + super._ln_getFieldCount());}

    private void writeSwapField(final Object value, final int fieldIndex, Transaction transaction) {transaction.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);}

    /**
     * Used by the persistence layer to rebuild instances from a log or snapshot.
     */
    public PersistentTooltipPeriodData(LogConstructorElement element) {
        super(element);
    }

    public PersistentTooltipPeriodData(InstanceConstructorElement element) {
        super(element);
    }

    private static int unusedFieldIndex		=  0;private static int fieldIndexToolTipMap				=  1;
}
