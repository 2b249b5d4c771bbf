/*
 * Adapts a persistent attribute to the financial dimension attribute contract by passing name,
 * key, locale flag and container fields through to the wrapped attribute. In XML it is stored as
 * the attribute's object ID plus a type tag. It is rebuilt from that ID through the restore
 * context, so the attribute must already be resolvable when the element is read back. Listener
 * registration targets the wrapped attribute, and shouldRemove reports when that same attribute is
 * the notified subject. Equality, hashing and copies all go through the wrapped attribute, so two
 * wrappers around one attribute are interchangeable.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.shared.biintegration.DimensionAttributeContainer;

import ln.base_data.text.NameData;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * This class is a wrapper for a {@link PersistentAttribute}.
 */
public class PersistentAttributeWrapper extends DefaultPersistentObject implements FinancialDimensionAttribute, DefaultObjectGraphMember {

    private PersistentAttribute attribute;

    public PersistentAttributeWrapper(PersistentAttribute attribute) {
        this.attribute = attribute;
    }

    public PersistentAttributeWrapper(LNElement elem) {
        // Resolves the attribute through the restore context, using the OID that getXMLElement
        // wrote under persistentAttributeOID.
        this.attribute = (PersistentAttribute) XMLRestoreContext
                .getIdentifiableThrowRuntimeException(XMLUtil.getLong(elem, "persistentAttributeOID"));
    }

    private PersistentAttributeWrapper(PersistentAttributeWrapper other) {
        // Shares the same attribute reference instead of duplicating it, which is what createCopy
        // relies on.
        this.attribute = other.attribute;
    }

    @Override
    public @NotNull NameData getName() {
        return attribute.getNameData();
    }

    @Override
    public String getKey() {
        return attribute.getKey();
    }

    @Override
    public DimensionAttributeContainer createContainer() {
        return new DimensionAttributeContainer(attribute.getNameData(), attribute.getSymbol(), attribute.getKey(), attribute.getType(), attribute.isModelLocale());
    }

    @Override
    public void register(ListenerRegistrationHelper helper) {
        helper.register(attribute);
    }

    @Override
    public boolean shouldRemove(PersistentListenerSubject subject) {
        // Matches the notified subject against the one object that register hands to the helper.
        return subject.equals(attribute);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance wrapping the same attribute also compares equal.
        if (!(o instanceof PersistentAttributeWrapper)) return false;

        PersistentAttributeWrapper that = (PersistentAttributeWrapper) o;

        if (attribute != null ? !attribute.equals(that.attribute) : that.attribute != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return attribute != null ? attribute.hashCode() : 0;
    }

    @Override
    public FinancialDimensionAttribute createCopy() {
        return new PersistentAttributeWrapper(this);
    }

    @Override
    public boolean isAllowedAsElementName() {
        return attribute.isModelLocale();
    }

    @Override
    public LNElement getXMLElement(String tag) {
        LNElement elem = new LNElement(tag);
        elem.setAttribute("persistentAttributeOID", XMLUtil.toString(attribute.getObjectID()));
        // The type tag separates these elements from the reservedAttributeWrapper form, which
        // stores a name instead of an OID.
        elem.setAttribute("type", XMLUtil.toString("persistentAttributeWrapper"));
        return elem;
    }
}
