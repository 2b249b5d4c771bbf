/*
 * Keeps a dimension subset for default dimensions: the dimension type as an enum name in a
 * change-managed field, and a persistent map from object IDs to changed element IDs. Both values
 * are read and written through the transaction's change manager or the _ln_ accessors, at absolute
 * field indices 10 and 11 above the superclass fields. The map is rebuilt from the result of
 * DefaultHierarchyCreator.validateElementConfiguration. It is written to XML as
 * OIDToChangedElementID children in getLNXMLElement and read back in loadFromElement.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.summa.shared.biintegration.DimensionType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A dimension subset for default dimensions. Stores the dimension type by name and a map from object IDs to
 * changed element IDs.
 */
public class DefaultDimensionSubset extends IdentifiableDimensionSubset<Identifiable, Long>
        implements DefaultObjectGraphMember {

    /**
     * Holds the DimensionType name, not the enum itself; getType parses it back with valueOf.
     */
    private String dimensionType;

    /**
     * Written to XML and read back from it, and filled wholesale by validateElementConfiguration;
     * getChangedElementID looks IDs up here.
     */
    private PersistentMap<Long, String> objectIDToChangedElementIDMap;

    public DefaultDimensionSubset(Name name, DimensionType dimensionType) {
        super(name);
        objectIDToChangedElementIDMap = new PersistentHashMap<Long, String>();
        // Stored by enum name so that getType can restore the constant with DimensionType.valueOf.
        writeFieldValue(dimensionType.name(), TYPE_FIELD_INDEX, Transaction.current());
    }

    public DefaultDimensionSubset(LNElement lnElement) {
        super(lnElement);
        objectIDToChangedElementIDMap = new PersistentHashMap<Long, String>();
        // The map must exist before loadFromElement, which clears and refills it.
        loadFromElement(lnElement);
    }

    private DefaultDimensionSubset(DefaultDimensionSubset original) {
        super(original);
        Transaction txn = Transaction.current();
        objectIDToChangedElementIDMap = new PersistentHashMap<Long, String>();
        // The type is read through the change manager in the current transaction, so the copy sees
        // the value as of that transaction.
        writeFieldValue(original.readFieldValue(TYPE_FIELD_INDEX, txn), TYPE_FIELD_INDEX, txn);
        // Entries are copied into the new map, so later changes to the copy's map do not touch the
        // original's map.
        for (Map.Entry<Long, String> entry : original.objectIDToChangedElementIDMap.entrySet()) {
            objectIDToChangedElementIDMap.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public DimensionType getType() {
        Transaction txn = Transaction.current();
        // valueOf throws IllegalArgumentException if the stored name matches no constant;
        // loadFromElement maps the XML value CURRENCY to DISPLAYCURRENCY so that it parses.
        return DimensionType.valueOf((String) readFieldValue(TYPE_FIELD_INDEX, txn));
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public DefaultHierarchyCreator getHierarchyCreator() {
        return new DefaultHierarchyCreator(this);
    }

    @Override
    public FinancialDimensionSubset createCopy() {
        return new DefaultDimensionSubset(this);
    }

    /**
     * Stores the element ID map
     */
    @Override
    protected void validateElementConfiguration(List<PersistentElementConfiguration<Identifiable>> oldConfig) {
        // getHierarchyCreator builds a fresh DefaultHierarchyCreator for each call.
        Map<Long, String> resultIDMap = getHierarchyCreator().validateElementConfiguration(oldConfig);
        // replace the contents of the element ID map
        objectIDToChangedElementIDMap.clear();
        objectIDToChangedElementIDMap.putAll(resultIDMap);
    }

    @Override
    String getChangedElementID(Long objectID) {
        // Returns null for an object ID that has no entry in the map.
        return objectIDToChangedElementIDMap.get(objectID);
    }

    void removeMissingElements() {
        // remove deleted elements from the element ID map
        Set<Long> deletedElements = new HashSet<Long>();
        Set<Long> elementIDs = objectIDToChangedElementIDMap.keySet();
        for (Long oid : elementIDs) {
            try {
                // The lookup result is not used; an object ID counts as deleted only when this
                // call throws IdentifiableNotFoundException.
                IdentifiableManager.current().getIdentifiable(oid);
            } catch (IdentifiableNotFoundException e) {
                deletedElements.add(oid);
            }
        }
        for (Long oid : deletedElements) {
            objectIDToChangedElementIDMap.remove(oid);
        }
    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> results) {
        // adds no reasons
    }

    private void loadFromElement(LNElement lnElement) {
        Transaction txn = Transaction.current();
        writeFieldValue(XMLUtil.getString(lnElement, "dimensionType"), TYPE_FIELD_INDEX, txn);
        // the value CURRENCY is read as DISPLAYCURRENCY
        if (Util.equals((String) readFieldValue(TYPE_FIELD_INDEX, txn), "CURRENCY")) {
            writeFieldValue(DimensionType.DISPLAYCURRENCY.name(), TYPE_FIELD_INDEX, txn);
        }

        // fill element ID map
        List<LNElement> elementIDElements = lnElement.getChildren("OIDToChangedElementID");
        // Clearing first makes the map hold only the entries read from this XML element.
        objectIDToChangedElementIDMap.clear();
        for (LNElement el : elementIDElements) {
            // For example, a child with oid="42" and changedElementID="A_1" yields the entry 42 ->
            // "A_1".
            long oid = XMLUtil.getLong(el, "oid");
            String changedElementID = XMLUtil.getString(el, "changedElementID");
            objectIDToChangedElementIDMap.put(oid, changedElementID);
        }
    }

    @Override
    public LNElement getLNXMLElement(String name) {
        // Adds one OIDToChangedElementID child per map entry, the same format that loadFromElement
        // reads back.
        LNElement xmlElement = super.getLNXMLElement(name);
        // store element ID map
        for (Map.Entry<Long, String> entry : objectIDToChangedElementIDMap.entrySet()) {
            LNElement idElement = new LNElement("OIDToChangedElementID");
            idElement.setAttribute("oid", XMLUtil.toString(entry.getKey().longValue()));
            idElement.setAttribute("changedElementID", XMLUtil.toString(entry.getValue()));
            xmlElement.addChild(idElement);
        }
        return xmlElement;
    }

    @Override
    public Object _ln_getFieldValue(int fieldIndex) {
        // Indices below 10 belong to the superclass; 10 is dimensionType and 11 is the map,
        // matching the getter, setter, name and swap methods below.
        if (fieldIndex < 10) {
            return super._ln_getFieldValue(fieldIndex);
        }
        switch (fieldIndex - 10) {
        case 0:
            return dimensionType;

        case 1:
            return objectIDToChangedElementIDMap;

        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public void _ln_setFieldValue(int fieldIndex, Object fieldValue) {
        if (fieldIndex < 10)
            super._ln_setFieldValue(fieldIndex, fieldValue);
        else {
            switch (fieldIndex - 10) {

            case 0:
                dimensionType = (String)fieldValue;
                return;

            case 1:
                objectIDToChangedElementIDMap = (PersistentMap<Long, String>)fieldValue;
                return;

            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
            }
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Indices 10 and 11 are the highest handled here, so the count is 12.
        return 12;
    }

    @Override
    public String _ln_getFieldName(int fieldIndex) {
        if (fieldIndex < 10) {
            return super._ln_getFieldName(fieldIndex);
        }
        switch (fieldIndex - 10) {
        case 0:
            return "dimensionType";

        case 1:
            return "objectIDToChangedElementIDMap";

        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public boolean _ln_isSwappedField(int fieldIndex) {
        if (fieldIndex < 10) {
            return super._ln_isSwappedField(fieldIndex);
        }
        switch (fieldIndex - 10) {
        case 0:
            return false;

        case 1:
            return false;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    /**
     * Relative indices; readFieldValue and writeFieldValue add 10 to reach the absolute index, so
     * 0 maps to dimensionType and 1 to the map.
     */
    private static int TYPE_FIELD_INDEX = 0;

    private static int MAP_FIELD_INDEX = 1;

    private static int SWAP_FIELD_INDEX = 2;

    private Object readFieldValue(int fieldIndex, Transaction txn) {
        // For example, TYPE_FIELD_INDEX 0 becomes field 10, which the change manager resolves to
        // dimensionType.
        return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex + 10, txn);
    }

    private void writeFieldValue(Object value, int fieldIndex, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, fieldIndex + 10, value, txn);
    }

    @SuppressWarnings("unused")
    private Object readSwapField9(int fieldIndex, Transaction txn) {
        // The offset here comes from the superclass field count, not from the fixed 10 used by
        // readFieldValue.
        return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    @SuppressWarnings("unused")
    private void writeSwapField9(Object value, int fieldIndex, Transaction txn) {
        txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data)value);
    }

    public DefaultDimensionSubset(LogConstructorElement logCon) {
        super(logCon);
    }

    public DefaultDimensionSubset(InstanceConstructorElement snapshotCon) {
        super(snapshotCon);
    }

}
