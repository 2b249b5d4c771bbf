/*
 * Partner-dimension subset that keeps, next to the element configurations held by its superclass,
 * a persistent map from partner object IDs to corrected element IDs. Each call of
 * validateElementConfiguration runs the hierarchy creator's validation and replaces the whole map
 * with its result, and getChangedElementID reads from that map. The map is written to and read
 * from XML as OIDToChangedElementID children, copied by the copy constructor, and exposed to the
 * persistence layer as field index 10, after the superclass's ten fields. Because register
 * subscribes to the partner facade, child additions there reach propertyChange, which schedules a
 * validation after the current database access.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.shared.biintegration.DimensionType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.text.Name;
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
 * Subtyp f&uuml;r die Partnerdim. F&uuml;hrt ein ObjectID -> Elemtent_ID Map mit.
 */
@SuppressWarnings({"PMD.AvoidDuplicateLiterals"})
public class LegalEntityPartnerDimensionSubset extends IdentifiableDimensionSubset<LegalEntityPartnerElement, Long> implements
        PersistentPropertyChangeListener,
        DefaultObjectGraphMember {

    // Prefix of the runner name; propertyChange appends the object ID, so each subset has its own
    // runner, and addPostDatabaseAccessRunner adds one only while none of that name is registered,
    // so several events in one access yield a single check.
    private static String POST_DATABASE_RUNNER_KEY = "LEGAL_ENTITY_PARTNER_DIMENSION_SUBSET_POST_DATABASE_RUNNER_KEY";

    /** Beziehung der ObjectID des jeweiligen PartnerObjects zum korrigierten Namen des Elementes. */
    private PersistentMap<Long, String> objectIDToChangedElementIDMap;

    private static int STATE_NONE = 0;

    private static int STATE_SET = 1;

    /**
     * Konstruktor ohne Parameter.
     */
    @SuppressWarnings({"PMD.ConstructorCallsOverridableMethod"})
    public LegalEntityPartnerDimensionSubset(Name name) {
        super(name);

        objectIDToChangedElementIDMap = new PersistentHashMap<>();
    }

    /**
     * Konstruktor, um aus dem String das Element zu setzen.
     * @param root LNXML Objekt
     */
    @SuppressWarnings({"PMD.ConstructorCallsOverridableMethod"})
    public LegalEntityPartnerDimensionSubset(LNElement root) {
        super(root);

        objectIDToChangedElementIDMap = new PersistentHashMap<>();
        // The superclass constructor has already read the element configurations from the same
        // element; only the ID map is read here, then listeners are notified.
        loadChangedElementIDs(root);
        fireListenerModified();
    }

    /**
     * Konstruktor zum Kopieren.
     * @param other Das zu kopierende Objekt.
     */
    @SuppressWarnings({"PMD.ConstructorCallsOverridableMethod"})
    private LegalEntityPartnerDimensionSubset(LegalEntityPartnerDimensionSubset other) {
        super(other);

        objectIDToChangedElementIDMap = new PersistentHashMap<>();

        // Entries are copied into a fresh map, so the copy and the original never share one
        // persistent map instance.
        for (Map.Entry<Long, String> entry : other.objectIDToChangedElementIDMap.entrySet()) {
            objectIDToChangedElementIDMap.put(entry.getKey(), entry.getValue());
        }

        fireListenerModified();
    }

    @Override
    public DimensionType getType() {
        return DimensionType.LEGALENTITYPARTNER;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public LegalEntityPartnerHierarchyCreator getHierarchyCreator() {
        // A new creator bound to this subset is built on every call.
        return new LegalEntityPartnerHierarchyCreator(this);
    }

    @Override
    public String getChangedElementID(final Long objectID) {
        // Yields null for any object ID without an entry, for example a partner that no validation
        // has mapped yet.
        return objectIDToChangedElementIDMap.get(objectID);
    }

    @Override
    public FinancialDimensionSubset createCopy() {
        return new LegalEntityPartnerDimensionSubset(this);
    }

    @Override
    public void setPanelData(Map<String, Object> data) {
        // The superclass first calls validateElementConfiguration, which replaces the ID map, then
        // replaces the configurations; the notification below follows both.
        super.setPanelData(data);

        fireListenerModified();
    }

    @Override
    public void propertyChange(PersistentNotificationKey persistentNotificationKey, PropertyChangeEvent propertyChangeEvent) {
        // Only additions to the facade's children schedule a check; removals and other properties
        // go straight to the superclass handler.
        if ("LegalEntityPartnerFacade.property_children".equals(propertyChangeEvent.getPropertyName()) && propertyChangeEvent
                .getEventType() == PropertyChangeEvent.EventType.Add) {

            addPostDatabaseAccessRunner(POST_DATABASE_RUNNER_KEY + getObjectID());
        }

        super.propertyChange(persistentNotificationKey, propertyChangeEvent);
    }

    @Override
    public void register(ListenerRegistrationHelper listenerRegistrationHelper) {
        super.register(listenerRegistrationHelper);

        // Without this registration propertyChange would not receive the facade's child events.
        listenerRegistrationHelper.register(SummaRoot.current().getLegalEntityPartnerFacade().getPersistentNotificationKey());
    }

    // Adds nothing, so no kill-rejecting reason comes from this subset.
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectingReasons) {
        // Es werden keine Gründe ergänzt.
    }

    @Override
    protected void validateElementConfiguration(List<PersistentElementConfiguration<LegalEntityPartnerElement>> elementConfigurations) {
        // Validation runs before the superclass replaces the configuration list, so if the creator
        // throws, neither the ID map nor the configurations change. The post-access runner calls
        // the creator too, but discards the returned map.
        Map<Long, String> changedElementIDMap = getHierarchyCreator().validateElementConfiguration(elementConfigurations);

        replaceChangedElementIDMap(changedElementIDMap);
    }

    /**
     * Liefert die Zuordnung der ObjectID zum korrigierten Element.
     * @return Karte der Änderungen
     */
    Map<Long, String> getObjectIDToChangedElementIDMap() {
        // Returns the live persistent map, not a copy; callers in this package can change it
        // directly.
        return objectIDToChangedElementIDMap;
    }

    /**
     * Ersetzt die aktuelle Mapping der zu mappenden Partnerobjekte zu ihren korrigierten ChangedElementIDs.
     * @param newMap Die neue Mapping
     */
    void replaceChangedElementIDMap(Map<Long, String> newMap) {
        // Clearing first drops every key that newMap lacks, so the map ends equal to newMap.
        objectIDToChangedElementIDMap.clear();
        objectIDToChangedElementIDMap.putAll(newMap);
    }

    /**
     * Entfernt in der ObjectID zu ChangedName MAP alle Eintr&auml;ge f&uuml;r die Identifiable nicht gefunden
     * werden kann.
     */
    void removeUnidentifiableEntries() {
        // IDs to drop are collected first and removed in a second loop, so the key set is not
        // changed while it is being iterated.
        Set<Long> toBeRemoved = new HashSet<>();

        for (Long objectID : objectIDToChangedElementIDMap.keySet()) {
            try {
                // Only whether the lookup throws IdentifiableNotFoundException matters; the
                // returned object is ignored.
                IdentifiableManager.current().getIdentifiable(objectID.longValue());
            } catch (IdentifiableNotFoundException e) {
                toBeRemoved.add(objectID);
            }
        }

        for (Long objectID : toBeRemoved) {
            objectIDToChangedElementIDMap.remove(objectID);
        }
    }

    /**
     * L&auml;dt die ObjectID zum korrigierten Element.
     * @param xml LNElement
     */
    private void loadChangedElementIDs(LNElement xml) {
        List<LNElement> kids = xml.getChildren("OIDToChangedElementID");

        // Clearing makes the XML the only source of entries, whatever the map held before.
        objectIDToChangedElementIDMap.clear();

        for (LNElement kid : kids) {
            // For example, a child with oid="42" and changedElementID="P-7" puts the entry 42
            // mapped to "P-7".
            long objectID = XMLUtil.getLong(kid, "oid");
            String changedElementID = XMLUtil.getString(kid, "changedElementID");

            objectIDToChangedElementIDMap.put(objectID, changedElementID);
        }
    }

    /**
     * Erzeugt das XML Element des Objektes.
     * @param tagName String
     * @return LNElement
     */
    @Override
    public LNElement getLNXMLElement(String tagName) {
        LNElement result = super.getLNXMLElement(tagName);

        // One child per entry, written in the map's iteration order; loadChangedElementIDs reads
        // the same tag and attribute names back.
        for (Map.Entry<Long, String> entry : objectIDToChangedElementIDMap.entrySet()) {
            LNElement kid = new LNElement("OIDToChangedElementID");

            kid.setAttribute("oid", XMLUtil.toString(entry.getKey().longValue()));
            kid.setAttribute("changedElementID", XMLUtil.toString(entry.getValue()));

            result.addChild(kid);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object _ln_getFieldValue(final int index) {
		// Indices 0 to 9 belong to the superclasses; index 10 is this class's only field, so index
		// 11 and above throw.
		if (index < 10) {
			return super._ln_getFieldValue(index);
		}

        switch (index - 10) {
			case 0 :
				return this.objectIDToChangedElementIDMap;
        }

        throw new IllegalStateException("wrong index: " + index);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void _ln_setFieldValue(final int index, final Object value) {
		// Same index layout as the getter; the persistence layer sets the map through index 10.
		if (index < 10) {
			super._ln_setFieldValue(index, value);
			return;
		}

        switch (index - 10) {
			case 0 :
				this.objectIDToChangedElementIDMap = (PersistentMap<Long, String>) value;
				return;
        }

        throw new IllegalStateException("wrong index: " + index);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public int _ln_getFieldCount() {
        // Ten inherited fields plus the map; this count must match the offset 10 used by every
        // index method here.
        return 11;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String _ln_getFieldName(final int index) {
		if (index < 10) {
			return super._ln_getFieldName(index);
		}

        switch (index - 10) {
			case 0 :
				return "objectIDToChangedElementIDMap";
        }

        throw new IllegalStateException("wrong index: " + index);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean _ln_isSwappedField(final int index) {
		if (index < 10) {
			return super._ln_isSwappedField(index);
		}

        switch (index - 10) {
			case 0 :
            	return false;
        }

        throw new IllegalStateException("wrong index: " + index);
    }

    // Helpers take an index relative to this class and add 10 to address the map's absolute field
    // number.
    private Object getFieldValueInTransaction(final int index, final Transaction tx) {
        return this._ln_getChangeManager(tx).getFieldValue(this, index + 10, tx);
	}

    private void setFieldValueInTransaction(final Object value, final int index, final Transaction tx) {
        this._ln_getChangeManager(tx).setFieldValue(this, index + 10, value, tx);
    }

    // Swap helpers take their offset from super._ln_getFieldCount(), which here is the same 10.
    private Object readSwapField(final int index, final Transaction tx) {
        return tx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(final Object value, final int index, final Transaction tx) {
        tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
    }

    // These two constructors do not create the map; it is expected to arrive through
    // _ln_setFieldValue with index 10.
    public LegalEntityPartnerDimensionSubset(final LogConstructorElement el) {
        super(el);
    }

    public LegalEntityPartnerDimensionSubset(final InstanceConstructorElement el) {
        super(el);
    }
}
