/*
 * Holds, as a persistent object, the settings of a request to update a time level: its OID, a new
 * global name, a flag to overwrite the name on the data level, a media document, a map of
 * attribute values, a month interval, and the archived and closed flags. It is built from a
 * transient UpdateTimeLevelParameter or from an XML element, and turned back into XML, a transient
 * UpdateTimeLevelParameter or a UI parameter list. Every field is accessed through the current
 * transaction's change manager, where local index n becomes global index n + 2. The _ln_ methods
 * translate those global indices to the Java fields. The media document and the attribute map are
 * persistent containers that are stored first and then filled in place.
 */
package com.calnolio.summa.database.model.delayedExecution;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.SimplePersistentObject;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.model.delayedexecution.DefaultParameterConfiguration;
import com.calnolio.sarah.database.modelaccess.PersistenceManager;
import com.calnolio.sarah.shared.delayedExecution.ParameterList;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.sarah.shared.delayedExecution.TaskParameter;
import com.calnolio.summa.shared.delayedexecution.UpdateTimeLevelParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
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

import org.jetbrains.annotations.NotNull;

/**
 * Model class for updating time levels in the delayed execution context.
 */
public class PersistentUpdateTimeLevelParameter extends DefaultParameterConfiguration
        implements DefaultObjectGraphMember {

    /**
     * OID of the time level to be updated.
     * @property
     */
    private long timeLevelOid;

    /**
     * Updated global name of time level.
     * @property
     */
    private Name globalName;

    /**
     * Whether the name shall be overwritten on the data level.
     * @property
     */
    private boolean forceNameChange;

    /**
     * The time level's media document to be updated.
     * @property
     */
    private PersistentMediaDocument mediaDocument;

    /**
     * The updated attribute value map of the time level. Maps attribute names to corresponding values.
     * @property
     */
    private PersistentMap<String, SimplePersistentObject> attributeValueMap;

    /**
     * The updated month interval of the time level.
     * @property
     */
    private MonthInterval monthInterval;

    /**
     * Whether the time level shall be marked as archived.
     * @property
     */
    private boolean archived;

    /**
     * Whether the time level shall be marked as closed.
     * @property
     */
    private boolean closed;

    /**
     * Attribute name for time level OID.
     */
    private static String timeLevelOidAttribute = "timeLevelOID";
    /**
     * Attribute name for global name.
     */
    private static String globalNameAttribute = "name";
    /**
     * Attribute name for month interval.
     */
    private static String monthIntervalAttribute = "monthInterval";
    /**
     * Attribute name for forceNameChange flag.
     */
    private static String forceNameChangeAttribute = "forceNameChange";
    /**
     * Attribute name for archived flag.
     */
    private static String archivedAttribute = "archived";
    /**
     * Attribute name for closed flag.
     */
    private static String closedAttribute = "closed";
    /**
     * Attribute name for media document.
     */
    private static String mediaDocumentAttribute = "mediaDocument";
    /**
     * Attribute name for attribute value map.
     */
    private static String attributeValueMapAttribute = "attributeValueMap";

    /**
     * Index of {@link PersistentUpdateTimeLevelParameter#timeLevelOid}.
     * @property
     */
    private static int timeLevelOid_fieldIndex = 0;

    /**
     * Index of {@link PersistentUpdateTimeLevelParameter#globalName}.
     * @property
     */
    private static int globalName_fieldIndex = 1;

    /**
     * Index of {@link PersistentUpdateTimeLevelParameter#forceNameChange}.
     * @property
     */
    private static int forceNameChange_fieldIndex = 2;

    /**
     * Index of {@link PersistentUpdateTimeLevelParameter#mediaDocument}.
     * @property
     */
    private static int mediaDocument_fieldIndex = 3;

    /**
     * Index of {@link PersistentUpdateTimeLevelParameter#attributeValueMap}.
     * @property
     */
    private static int attributeValueMap_fieldIndex = 4;

    /**
     * Index of {@link PersistentUpdateTimeLevelParameter#monthInterval}.
     * @property
     */
    private static int monthInterval_fieldIndex = 5;

    /**
     * Index of {@link PersistentUpdateTimeLevelParameter#archived}.
     * @property
     */
    private static int archived_fieldIndex = 6;

    /**
     * Index of {@link PersistentUpdateTimeLevelParameter#closed}.
     * @property
     */
    private static int closed_fieldIndex = 7;

    /**
     * Index following the last persisted field.
     */
    private static int reserved_fieldIndex = 8;

    /**
     * Converts a transient update parameter into persistent form inside the current transaction:
     * plain values are written directly, while the media document and the attribute map are first
     * stored as empty persistent containers and then filled from the transient data.
     */
    PersistentUpdateTimeLevelParameter(@NotNull UpdateTimeLevelParameter p) {
        super(p);
        Transaction txn = Transaction.current();

        // These two empty containers must be written before the reads below, because the media
        // document update and the map loop both fetch the container back through readField and
        // change it in place.
        writeField(new PersistentMediaDocument(), mediaDocument_fieldIndex, txn);
        writeField(new PersistentHashMap(), attributeValueMap_fieldIndex, txn);

        writeField(p.getTimeLevelOid(), timeLevelOid_fieldIndex, txn);
        writeField(p.getGlobalName(), globalName_fieldIndex, txn);
        writeField(p.isForceNameChange(), forceNameChange_fieldIndex, txn);
        writeField(p.getMonthInterval(), monthInterval_fieldIndex, txn);
        writeField(p.isArchived(), archived_fieldIndex, txn);
        writeField(p.isClosed(), closed_fieldIndex, txn);

        // The stored document is updated in place from the transient one, so the field keeps
        // pointing at the same persistent object that was written above.
        PersistentMediaDocument mediaDocument = (PersistentMediaDocument) readField(mediaDocument_fieldIndex, txn);
        PersistentMediaDocument.updateBy(mediaDocument, p.getMediaDocument(), -1L);

        // Each attribute value is turned into a persistent object before it goes into the
        // persistent map, and the map is fetched through the change manager on each pass. An empty
        // transient map leaves the stored map empty, and a repeated key keeps only the last value
        // put.
        for (Map.Entry entry : (Set<Map.Entry>) (Set) p.getAttributeValueMap().entrySet()) {
            ((PersistentMap) readField(attributeValueMap_fieldIndex, txn))
                    .put((String) entry.getKey(),
                            PersistenceManager.current().makePersistent(entry.getValue()));
        }
    }

    /**
     * Rebuilds the parameter from XML produced by fillLNElement after the superclass has read its
     * part. Empty containers are stored first, and loadFromElement then writes both container
     * fields again, so the stored media document and map are those decoded from the element.
     */
    PersistentUpdateTimeLevelParameter(LNElement xml) {
        super(xml);
        Transaction txn = Transaction.current();

        writeField(new PersistentMediaDocument(), mediaDocument_fieldIndex, txn);
        writeField(new PersistentHashMap(), attributeValueMap_fieldIndex, txn);

        loadFromElement(xml);
    }

    /**
     * Lists the time level, period, archived flag and closed flag for the UI; the name,
     * name-overwrite flag, media document and attribute map are not shown.
     */
    public Optional<ParameterList> getUIRepresentation() {
        Transaction txn = Transaction.current();
        ParameterList params = new ParameterList();
        IdentifiableManager im = IdentifiableManager.current();
        try {
            params.add(new TaskParameter(UIText.DE("Datenebene"),
                    im.getIdentifiable((long) readField(timeLevelOid_fieldIndex, txn))
                            .createIdentifiableView().strip()));
        } catch (IdentifiableNotFoundException ex) {
            // A time level that cannot be found drops the whole representation, so none of the
            // later entries are added either.
            return Optional.empty();
        }

        // The period and both flags are shown as stored, with no lookup, so they appear only when
        // the time level lookup above has succeeded.
        params.add(new TaskParameter(UIText.DE("Zeitraum"),
                (MonthInterval)readField(monthInterval_fieldIndex, txn)));
        params.add(new TaskParameter(UIText.DE("Archiviert"), (boolean)readField(archived_fieldIndex, txn)));
        params.add(new TaskParameter(UIText.DE("Geschlossen"), (boolean)readField(closed_fieldIndex, txn)));
        return Optional.of(params);
    }

    public SchedulableRequestMethodParameter toTransient() {
        Transaction txn = Transaction.current();
        // The persistent map is copied into a plain HashMap by unwrapping each
        // SimplePersistentObject to its value, so the transient parameter holds no persistent
        // objects from this map.
        HashMap transientAttributeValueMap = new HashMap<>();
        PersistentMap<String, SimplePersistentObject> attrValueMap =
                (PersistentMap<String, SimplePersistentObject>) PersistentUpdateTimeLevelParameter.this.readField(
                        attributeValueMap_fieldIndex, txn);
        attrValueMap.forEach((s, simplePersistentObject) -> transientAttributeValueMap.put(s,
                simplePersistentObject.getValue()));
        // Arguments follow the transient constructor's order, which matches the local index order
        // except that the attribute map comes from the copy above and the media document is
        // converted with createMediaDocument.
        return new UpdateTimeLevelParameter(
                (Long)readField(PersistentUpdateTimeLevelParameter.timeLevelOid_fieldIndex, txn),
                (Name)readField(PersistentUpdateTimeLevelParameter.globalName_fieldIndex, txn),
                (Boolean)PersistentUpdateTimeLevelParameter.this.readField(
                        PersistentUpdateTimeLevelParameter.forceNameChange_fieldIndex, txn),
                ((PersistentMediaDocument)PersistentUpdateTimeLevelParameter.this.readField(
                        PersistentUpdateTimeLevelParameter.mediaDocument_fieldIndex, txn)).createMediaDocument(),
                transientAttributeValueMap,
                (MonthInterval)PersistentUpdateTimeLevelParameter.this.readField(
                        PersistentUpdateTimeLevelParameter.monthInterval_fieldIndex, txn),
                (Boolean)PersistentUpdateTimeLevelParameter.this.readField(
                        PersistentUpdateTimeLevelParameter.archived_fieldIndex, txn),
                (Boolean)PersistentUpdateTimeLevelParameter.this.readField(
                        PersistentUpdateTimeLevelParameter.closed_fieldIndex, txn));
    }

    /**
     * Reads every setting back from the attributes and the child element written by fillLNElement
     * and writes each one through the change manager of the current transaction.
     */
    private void loadFromElement(LNElement xml) {
        Transaction txn = Transaction.current();
        writeField(XMLUtil.getLong(xml, timeLevelOidAttribute), timeLevelOid_fieldIndex, txn);
        // The name and, below, the month interval are stored as encoded strings, so they are
        // decoded with Encodings.decodeFromXML and cast to their types before being written.
        writeField((Name)Encodings.decodeFromXML(XMLUtil.getString(xml, globalNameAttribute)),
                globalName_fieldIndex, txn);
        // Each of the three flags defaults to false when its attribute is absent; the OID, by
        // contrast, is read with no default.
        writeField(XMLUtil.getBoolean(xml, forceNameChangeAttribute, false), forceNameChange_fieldIndex, txn);
        writeField((MonthInterval)Encodings.decodeFromXML(XMLUtil.getString(xml, monthIntervalAttribute)),
                monthInterval_fieldIndex, txn);
        writeField(XMLUtil.getBoolean(xml, archivedAttribute, false), archived_fieldIndex, txn);
        writeField(XMLUtil.getBoolean(xml, closedAttribute, false), closed_fieldIndex, txn);
        // The media document is rebuilt from the element under the mediaDocument attribute name
        // and replaces the empty document stored by the XML constructor.
        writeField(PersistentMediaDocument.fromXMLElement(xml, mediaDocumentAttribute, null, -1L),
                mediaDocument_fieldIndex, txn);

        // The attribute map is read from the child element named attributeValueMap and rebuilt by
        // the persistence manager's XML support, replacing the empty map stored earlier.
        PersistenceManager pm = PersistenceManager.current();
        LNElement attributesMapElem = xml.getChild(attributeValueMapAttribute);
        PersistentMap attributeValueMap =
                (PersistentMap)pm.getXMLSupport().configureByXMLElement(attributesMapElem);
        writeField(attributeValueMap, attributeValueMap_fieldIndex, txn);
    }

    /**
     * Writes each scalar setting as a string attribute under the name loadFromElement reads,
     * encoding the name and month interval with Encodings.encodeToXML. It then writes the media
     * document and adds the attribute map as a child element produced by the persistence manager's
     * XML support.
     */
    public void fillLNElement(LNElement xml) {
        Transaction txn = Transaction.current();
        xml.setAttribute(timeLevelOidAttribute, XMLUtil.toString((long) readField(timeLevelOid_fieldIndex, txn)));
        xml.setAttribute(globalNameAttribute, Encodings.encodeToXML((Name) readField(globalName_fieldIndex, txn)));
        xml.setAttribute(forceNameChangeAttribute, XMLUtil.toString((boolean) readField(forceNameChange_fieldIndex, txn)));
        xml.setAttribute(monthIntervalAttribute, Encodings.encodeToXML((MonthInterval) readField(monthInterval_fieldIndex, txn)));
        xml.setAttribute(archivedAttribute, XMLUtil.toString((boolean) readField(archived_fieldIndex, txn)));
        xml.setAttribute(closedAttribute, XMLUtil.toString((boolean) readField(closed_fieldIndex, txn)));
        PersistentMediaDocument.fillXMLElement(xml,
                (PersistentMediaDocument)readField(mediaDocument_fieldIndex, txn), mediaDocumentAttribute);
        PersistenceManager pm = PersistenceManager.current();
        xml.addChild(pm.getXMLSupport().getXMLElement(
                (PersistentMap)PersistentUpdateTimeLevelParameter.this.readField(
                        attributeValueMap_fieldIndex, txn)));
    }

    /**
     * Indices 0 and 1 belong to the superclass; this class owns 2 to 9. For example, index 6 gives
     * 6 - 2 = 4 and returns attributeValueMap, and any index above 9 throws.
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < 2) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 2) {
            case 0:
                return timeLevelOid;
            case 1:
                return globalName;
            case 2:
                return forceNameChange;
            case 3:
                return mediaDocument;
            case 4:
                return attributeValueMap;
            case 5:
                return monthInterval;
            case 6:
                return archived;
            case 7:
                return closed;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Uses the same index split as _ln_getFieldValue; each cast fails if a value of the wrong type
     * is stored at that index, for example a non-Name at index 3.
     */
    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 2) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 2) {
            case 0:
                timeLevelOid = (Long) value;
                return;
            case 1:
                globalName = (Name) value;
                return;
            case 2:
                forceNameChange = (Boolean) value;
                return;
            case 3:
                mediaDocument = (PersistentMediaDocument) value;
                return;
            case 4:
                attributeValueMap = (PersistentMap) value;
                return;
            case 5:
                monthInterval = (MonthInterval) value;
                return;
            case 6:
                archived = (Boolean) value;
                return;
            case 7:
                closed = (Boolean) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Two superclass fields plus the eight fields of this class, matching the highest index 9
        // handled by the switches.
        return 10;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 2) {
            return super._ln_getFieldName(index);
        }
        switch (index - 2) {
            case 0:
                return "timeLevelOid";
            case 1:
                return "globalName";
            case 2:
                return "forceNameChange";
            case 3:
                return "mediaDocument";
            case 4:
                return "attributeValueMap";
            case 5:
                return "monthInterval";
            case 6:
                return "archived";
            case 7:
                return "closed";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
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
            case 7:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Reads a field of this class through the transaction's change manager.
     */
    private Object readField(int index, Transaction txn) {
        // Adds 2 to the local index, so for example closed_fieldIndex 7 becomes global index 9,
        // the last case in the _ln_ switches.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 2, txn);
    }

    /**
     * Writes a field of this class through the transaction's change manager.
     */
    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 2, value, txn);
    }

    /**
     * Offsets the local index by the superclass's reported field count and reads the value from
     * the transaction's swap data.
     */
    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    /**
     * Stores the value in the transaction's swap data at the same offset used by readSwapField;
     * the cast requires the value to be a Data instance.
     */
    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Passes the log element straight to the superclass; this constructor creates neither the
     * media document nor the map itself.
     */
    public PersistentUpdateTimeLevelParameter(LogConstructorElement element) {
        super(element);
    }

    public PersistentUpdateTimeLevelParameter(InstanceConstructorElement element) {
        super(element);
    }
}
