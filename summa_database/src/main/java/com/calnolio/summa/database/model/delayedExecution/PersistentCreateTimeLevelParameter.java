/*
 * Stores the parameters of a delayed time-level creation as a persistent object whose fields live
 * in transactional slots. An instance is built from a CreateTimeLevelParameter or from XML, and
 * toTransient turns it back into a transient CreateTimeLevelParameter. fillLNElement writes it to
 * XML, and getUIRepresentation shows it as a labelled parameter list. Every field read and write
 * goes through getField and setField, which use the current Transaction and shift the class's own
 * slot numbers by two, past the superclass's slots. The _ln_ methods map those shifted slots back
 * to the Java fields.
 */
package com.calnolio.summa.database.model.delayedExecution;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.database.model.delayedexecution.DefaultParameterConfiguration;
import com.calnolio.sarah.shared.delayedExecution.ParameterList;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.sarah.shared.delayedExecution.TaskParameter;
import com.calnolio.summa.shared.TimeLevelCopyOption;
import com.calnolio.summa.shared.delayedexecution.CreateTimeLevelParameter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.time.interval.MonthInterval;
import ln.base_encode.Encodings;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Nine slots in all: the superclass owns slots 0 and 1, and the seven fields declared here take
 * slots 2 to 8, in the order of the index constants further down.
 */
public class PersistentCreateTimeLevelParameter extends DefaultParameterConfiguration
        implements DefaultObjectGraphMember {
    /**
     * XML attribute and child-element names shared by loadFromElement and fillLNElement; renaming
     * one stops XML written under the old name from loading correctly.
     */
    private static String nameKey = "name";
    private static String monthIntervalKey = "monthInterval";
    private static String templateOptionKey = "templateOption";
    private static String sourceOidKey = "sourceOID";
    private static String forceKey = "force";
    private static String parentOidKey = "parentOID";
    private static String attributeValueMapKey = "attributeValueMap";
    private static String mapEntryKey = "MapEntry";
    private static String entryKeyKey = "key";
    private static String entryValueKey = "value";

    /**
     * Backing fields touched only by the _ln_ methods below; all other code reads and writes them
     * through getField and setField under a transaction.
     */
    private NameAndAttributes name;
    private PersistentMap<String, Data> attributeValueMap;
    private MonthInterval monthInterval;
    private TimeLevelCopyOption timeLevelCopyOption;
    private long sourceTimeLevelOID;
    private boolean force;
    private long parentOID;

    /**
     * Copies a transient parameter into the persistent slots inside the current transaction. Every
     * value in the source attribute map must be a Data, or the cast in the loop fails.
     */
    PersistentCreateTimeLevelParameter(CreateTimeLevelParameter createTimeLevelParameter) {
        super(createTimeLevelParameter);
        Transaction tx = Transaction.current();
        setField(createTimeLevelParameter.getName(), nameIndex, tx);
        
        // The map slot has to be filled before the loop, because each put fetches the map back
        // from that slot.
        setField(new PersistentHashMap(), attributeValueMapIndex, tx);
        for (Map.Entry<String, Object> entry : createTimeLevelParameter.getAttributeValueMap().entrySet()) {
            ((PersistentMap<String, Data>) getField(attributeValueMapIndex, tx)).put(entry.getKey(), (Data) entry.getValue());
        }

        setField(createTimeLevelParameter.getMonthInterval(), monthIntervalIndex, tx);
        setField(createTimeLevelParameter.getTimeLevelCopyOption(), timeLevelCopyOptionIndex, tx);
        setField(createTimeLevelParameter.getSourceTimeLevelOID(), sourceTimeLevelOidIndex, tx);
        setField(createTimeLevelParameter.isForce(), forceIndex, tx);
        setField(createTimeLevelParameter.getParentOID(), parentOidIndex, tx);
    }
    
    /**
     * Restores the parameter from XML in the layout fillLNElement writes; the superclass
     * constructor reads its own part of the element first.
     */
    PersistentCreateTimeLevelParameter(LNElement element) {
        super(element);
        loadFromElement(element);
    }

    /**
     * Sets none of the fields declared here itself.
     */
    public PersistentCreateTimeLevelParameter(LogConstructorElement element) {
        super(element);
    }

    public PersistentCreateTimeLevelParameter(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Builds the list shown for the task: the name, then one row per attribute value, the month
     * interval, the parent element, and the template with its copy option. If the parent or the
     * template cannot be found, the whole list is dropped and an empty Optional is returned
     * instead of a partial one.
     */
    @Override
    public Optional<ParameterList> getUIRepresentation() {
        Transaction tx = Transaction.current();
        ParameterList paramsList = new ParameterList();
        paramsList.add(new TaskParameter(UIText.DE("Name"), (NameAndAttributes) getField(nameIndex, tx)));
        if (!((PersistentMap<String, Data>) getField(attributeValueMapIndex, tx)).isEmpty()) {
            // The attribute model is queried only when there are attribute values; any key it does
            // not know gets no row.
            Map<String, PersistentAttribute> attributeMapOid = ModelRoot.current().getAttributeModel().buildAttributeMap();

            for (Map.Entry<String, Data> entry : ((PersistentMap<String, Data>) getField(attributeValueMapIndex, tx)).entrySet()) {
                if (attributeMapOid.containsKey(entry.getKey())) {
                    NameData nameData = attributeMapOid.get(entry.getKey()).getNameData();
                    paramsList.add(new TaskParameter(UIText.textDE("Name (%1)").param("%1", nameData).build(), (Serializable) entry.getValue()));
                }
            }
        }
        paramsList.add(new TaskParameter(UIText.DE("Zeitraum"), (MonthInterval) getField(monthIntervalIndex, tx)));
        IdentifiableManager identifiableManager = IdentifiableManager.current();
        try {
            paramsList.add(new TaskParameter(UIText.DE("Einfügen unterhalb von"),
                identifiableManager.getIdentifiable((long) getField(parentOidIndex, tx)).createIdentifiableView().strip()));
            // -1 marks that no template was chosen, and only then are the template and copy-option
            // rows left out.
            if ((long) getField(sourceTimeLevelOidIndex, tx) != -1) {
                paramsList.add(new TaskParameter(UIText.DE("Vorlage"),
                    identifiableManager.getIdentifiable((long) getField(sourceTimeLevelOidIndex, tx)).createIdentifiableView().strip()));
                paramsList.add(new TaskParameter(UIText.DE("Vorlageoption"), (TimeLevelCopyOption) getField(timeLevelCopyOptionIndex, tx)));
            }
        } catch (IdentifiableNotFoundException e) {
            return Optional.empty();
        }
        return Optional.of(paramsList);
    }

    /**
     * The attribute map is copied into a new HashMap, so the transient parameter does not hold the
     * persistent map itself.
     */
    @Override
    public SchedulableRequestMethodParameter toTransient() {
        Transaction tx = Transaction.current();
        return new CreateTimeLevelParameter((NameAndAttributes) getField(nameIndex, tx),
            new HashMap<>((PersistentMap<String, Data>) getField(attributeValueMapIndex, tx)),
            (MonthInterval) getField(monthIntervalIndex, tx), (TimeLevelCopyOption) getField(timeLevelCopyOptionIndex, tx),
            (long) getField(sourceTimeLevelOidIndex, tx), (boolean) getField(forceIndex, tx), (long) getField(parentOidIndex, tx));
    }

    /**
     * A missing force attribute reads as false. The attributeValueMap child element must be
     * present for the map to load.
     */
    private void loadFromElement(LNElement element) {
        Transaction tx = Transaction.current();
        setField((NameAndAttributes) Encodings.decodeFromXML(XMLUtil.getString(element, nameKey)), nameIndex, tx);
        setField((MonthInterval) Encodings.decodeFromXML(XMLUtil.getString(element, monthIntervalKey)), monthIntervalIndex, tx);
        setField(XMLUtil.getLong(element, sourceOidKey), sourceTimeLevelOidIndex, tx);
        setField(XMLUtil.getBoolean(element, forceKey, false), forceIndex, tx);
        setField(XMLUtil.getLong(element, parentOidKey), parentOidIndex, tx);

        setField(new PersistentHashMap(), attributeValueMapIndex, tx);
        LNElement attributeMapElement = element.getChild(attributeValueMapKey);
        assert attributeMapElement != null : "attributeValueMap may not be null";
        // Each MapEntry child carries its key as plain text and its value as XML-encoded Data.
        for (LNElement entryElement : (List<LNElement>) attributeMapElement.getChildren(mapEntryKey)) {
            String key = entryElement.getAttribute(entryKeyKey);
            Data value = Encodings.decodeFromXML(entryElement.getAttribute(entryValueKey));
            ((PersistentMap<String, Data>) getField(attributeValueMapIndex, tx)).put(key, value);
        }

        // Older XML without templateOption falls back on the source OID: 42 gives ALL, while 0 or
        // -1 gives NONE. fillLNElement always writes the option, so this branch only serves XML
        // that lacks it.
        if (!XMLUtil.containsAttribute(element, templateOptionKey)) {
            setField(((long) getField(sourceTimeLevelOidIndex, tx) > 0 ? TimeLevelCopyOption.ALL : TimeLevelCopyOption.NONE),
                timeLevelCopyOptionIndex, tx);
        } else {
            // The stored integer is the option's persistent key, as fillLNElement writes it.
            setField(TimeLevelCopyOption.of(XMLUtil.getInteger(element, templateOptionKey)), timeLevelCopyOptionIndex, tx);
        }
    }

    /**
     * Writes the scalar fields as attributes, the attribute map as one attributeValueMap child
     * holding a MapEntry per entry, and the copy option as its persistent key.
     */
    @Override
    public void fillLNElement(LNElement element) {
        Transaction tx = Transaction.current();
        element.setAttribute(nameKey, Encodings.encodeToXML((NameAndAttributes) getField(nameIndex, tx)));
        element.setAttribute(monthIntervalKey, Encodings.encodeToXML((MonthInterval) getField(monthIntervalIndex, tx)));
        element.setAttribute(sourceOidKey, XMLUtil.toString((long) getField(sourceTimeLevelOidIndex, tx)));
        element.setAttribute(forceKey, XMLUtil.toString((boolean) getField(forceIndex, tx)));
        element.setAttribute(parentOidKey, XMLUtil.toString((long) getField(parentOidIndex, tx)));

        LNElement mapElement = new LNElement(attributeValueMapKey);
        for (Map.Entry<String, Data> entry : ((PersistentMap<String, Data>) getField(attributeValueMapIndex, tx)).entrySet()) {
            LNElement entryElement = new LNElement(mapEntryKey);
            entryElement.setAttribute(entryKeyKey, entry.getKey());
            entryElement.setAttribute(entryValueKey, Encodings.encodeToXML(entry.getValue()));
            mapElement.addChild(entryElement);
        }
        element.addChild(mapElement);

        element.setAttribute(templateOptionKey, XMLUtil.toString(((TimeLevelCopyOption) getField(timeLevelCopyOptionIndex, tx)).getPersistentKey()));
    }

    // <imdb>
    private static int nameIndex = 0;
    /**
     * Own slot numbers 0 to 6 follow the order of the switch cases below; getField and setField
     * add 2 to each.
     */
    private static int attributeValueMapIndex = nameIndex + 1;
    private static int monthIntervalIndex = attributeValueMapIndex + 1;
    private static int timeLevelCopyOptionIndex = monthIntervalIndex + 1;
    private static int sourceTimeLevelOidIndex = timeLevelCopyOptionIndex + 1;
    private static int forceIndex = sourceTimeLevelOidIndex + 1;
    private static int parentOidIndex = forceIndex + 1;
    private static int spareIndex = parentOidIndex + 1;

    // indices 0 and 1 belong to the superclass
    @Override
    public Object _ln_getFieldValue(int index) {
        // Slots below 2 belong to the superclass; the rest are shifted down by 2, so slot 2 is
        // name and slot 8 is parentOID.
        if (index < 2) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 2) {
            case 0:
                return name;
            case 1:
                return attributeValueMap;
            case 2:
                return monthInterval;
            case 3:
                return timeLevelCopyOption;
            case 4:
                return sourceTimeLevelOID;
            case 5:
                return force;
            case 6:
                return parentOID;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 2) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 2) {
            case 0:
                name = (NameAndAttributes) value;
                return;
            case 1:
                attributeValueMap = (PersistentMap<String, Data>) value;
                return;
            case 2:
                monthInterval = (MonthInterval) value;
                return;
            case 3:
                timeLevelCopyOption = (TimeLevelCopyOption) value;
                return;
            case 4:
                // The long and boolean fields take boxed Long and Boolean values.
                sourceTimeLevelOID = (Long) value;
                return;
            case 5:
                force = (Boolean) value;
                return;
            case 6:
                parentOID = (Long) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // 2 superclass slots plus the 7 declared here.
        return 9;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 2) {
            return super._ln_getFieldName(index);
        }
        switch (index - 2) {
            case 0:
                return "name";
            case 1:
                return "attributeValueMap";
            case 2:
                return "monthInterval";
            case 3:
                return "timeLevelCopyOption";
            case 4:
                return "sourceTimeLevelOID";
            case 5:
                return "force";
            case 6:
                return "parentOID";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // None of the fields declared here is swapped; slots below 2 defer to the superclass.
        if (index < 2) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 2) {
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
            case 6:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Reads a slot through the transaction's change manager rather than from the field; the +2
     * skips the superclass slots, so own index 6 reads slot 8.
     */
    private Object getField(int index, Transaction tx) {
        return _ln_getChangeManager(tx).getFieldValue(this, index + 2, tx);
    }

    /**
     * Writes through the same change manager and offset instead of assigning the field directly.
     */
    private void setField(Object value, int index, Transaction tx) {
        _ln_getChangeManager(tx).setFieldValue(this, index + 2, value, tx);
    }

    /**
     * Swap-data slots are offset by the superclass's field count.
     */
    private Object readSwapField(int index, Transaction tx) {
        return tx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction tx) {
        tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }
}
