/*
 * Stores a reference to an identifiable element together with the name of its hierarchy type, and
 * writes both to XML as the element's object ID and that name. Restoring from XML remaps the
 * stored ID before resolving it. The currency facade's legacy mapping is tried first when it is
 * available, then a single fixed remap is applied, and accounting area elements are rejected. The
 * hierarchy type is kept as a string and turned back into the enum on every read, so an unknown
 * name only fails at getHierarchyType. Copies share the element reference.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyFacade;
import com.calnolio.summa.shared.biintegration.ElementConfigurationContainer;
import com.calnolio.summa.shared.biintegration.ElementHierarchyType;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persisted configuration of an element together with its hierarchy type.
 */
@Persistent
@SuppressWarnings({"JpaModelInspection", "unused", "unchecked"})
public class PersistentElementConfiguration<T extends Identifiable> extends DefaultPersistentObject implements DefaultObjectGraphMember {

    // The XML constructor fills this with an unchecked cast, so the real type is whatever the
    // stored OID resolves to.
    private T element;

    /** Name of the {@link ElementHierarchyType}. */
    private String hierarchyType;

    public PersistentElementConfiguration(T element, ElementHierarchyType hierarchyType) {
        this.element = element;
        this.hierarchyType = hierarchyType.name();
    }

    public PersistentElementConfiguration(LNElement elem) {
        long oid = XMLUtil.getLong(elem, "elementOID");
        CurrencyFacade facade = SummaRoot.current().getCurrencyFacade();
        // The legacy mapping is consulted only when the facade reports it available; otherwise the
        // stored OID is used unchanged.
        if (facade.isLegacyCurrencyOIDMappingAvailable()) {
            long oidReplacement = facade.legacyConvertCurrencyOIDToDisplayOID(oid);
            // A returned zero means no mapping exists for this ID, so the original OID is kept.
            if (oidReplacement != 0) {
                oid = oidReplacement;
            }
        }
        // some more special handling for 1357 to 1320
        if (oid == 1357L) {
            oid = 1320L;
        }

        // Runs after both remaps, so the lookup uses the final OID.
        Identifiable el = IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid);
        if (el instanceof AccountingAreaElement) {
            // Accounting area elements are refused outright rather than restored.
            throw new UnsupportedOperationException("legacy not supported anymore!");
        }

        this.element = (T) el;
        this.hierarchyType = XMLUtil.getString(elem, "hierarchyType");
    }

    private PersistentElementConfiguration(PersistentElementConfiguration<T> other) {
        this.element = other.element;
        this.hierarchyType = other.hierarchyType;
    }

    public T getElement() {
        return element;
    }

    public ElementHierarchyType getHierarchyType() {
        // valueOf throws IllegalArgumentException when the stored string matches no constant, such
        // as a value read from XML that is not an enum name.
        return ElementHierarchyType.valueOf(hierarchyType);
    }

    public ElementConfigurationContainer createContainer() {
        return new ElementConfigurationContainer(element.createIdentifiableView(), getHierarchyType());
    }

    public boolean shouldRemove(PersistentListenerSubject subject) {
        // True when the listener subject is the wrapped element itself, flagging this
        // configuration for removal.
        return subject.equals(element);
    }

    public PersistentElementConfiguration<T> createCopy() {
        return new PersistentElementConfiguration<>(this);
    }

    @Override
    public LNElement getXMLElement(String tag) {
        LNElement elem = new LNElement(tag);
        // Only the OID and the hierarchy name are written, which is exactly what the XML
        // constructor reads back.
        elem.setAttribute("elementOID", XMLUtil.toString(element.getObjectID()));
        elem.setAttribute("hierarchyType", XMLUtil.toString(hierarchyType));
        return elem;
    }
}
