/*
 * Adapts a reserved attribute enum constant to the financial dimension attribute contract while
 * persisting only the constant's name. Each accessor turns the stored name back into the constant
 * with valueOf and asks the constant for its data. A name that matches no constant therefore fails
 * on first use, not at construction. Reserved attributes are not listener subjects, so nothing is
 * registered and shouldRemove is always false. The XML form holds the name and a type tag that
 * separates it from persistentAttributeWrapper elements.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.sarah.shared.datamodel.attribute.ReservedAttribute;
import com.calnolio.summa.shared.biintegration.DimensionAttributeContainer;

import ln.base_data.text.NameData;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * This class wraps a {@link ReservedAttribute}, stored by its name.
 */
@SuppressWarnings({"JpaModelInspection", "unused"})
public class ReservedAttributeWrapper extends DefaultPersistentObject implements FinancialDimensionAttribute, DefaultObjectGraphMember {

    // Enum constant name; equality and hashCode use this string, so two wrappers of the same
    // constant are equal.
    private String reservedAttributeName;

    public ReservedAttributeWrapper(ReservedAttribute reservedAttribute) {
        this.reservedAttributeName = reservedAttribute.name();
    }

    public ReservedAttributeWrapper(LNElement elem) {
        // Read without validation; an unknown name only throws once a getter calls valueOf.
        this.reservedAttributeName = XMLUtil.getString(elem, "reservedAttribute");
    }

    private ReservedAttributeWrapper(ReservedAttributeWrapper other) {
        this.reservedAttributeName = other.reservedAttributeName;
    }

    @Override
    public @NotNull NameData getName() {
        // The cast assumes the constant's name object is a NameData instance; any other type would
        // throw ClassCastException here.
        return (NameData) ReservedAttribute.valueOf(reservedAttributeName).getName();
    }

    @Override
    public String getKey() {
        return ReservedAttribute.valueOf(reservedAttributeName).getKey();
    }

    @Override
    public boolean isAllowedAsElementName() {
        return ReservedAttribute.valueOf(reservedAttributeName).isAllowedAsElementName();
    }

    @Override
    public DimensionAttributeContainer createContainer() {
        return new DimensionAttributeContainer(ReservedAttribute.valueOf(reservedAttributeName));
    }

    @Override
    public void register(ListenerRegistrationHelper helper) {
        // nothing to do here
    }

    @Override
    public boolean shouldRemove(PersistentListenerSubject subject) {
        // No listener is ever registered for a reserved attribute, so no subject can require
        // removal.
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, unlike the persistent attribute wrapper, so subclass instances
        // are never equal to this class.
        if (o == null || getClass() != o.getClass()) return false;

        ReservedAttributeWrapper that = (ReservedAttributeWrapper) o;

        if (!reservedAttributeName.equals(that.reservedAttributeName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return reservedAttributeName.hashCode();
    }

    @Override
    public FinancialDimensionAttribute createCopy() {
        return new ReservedAttributeWrapper(this);
    }

    @Override
    public LNElement getXMLElement(String tag) {
        LNElement elem = new LNElement(tag);
        elem.setAttribute("reservedAttribute", XMLUtil.toString(reservedAttributeName));
        // The type tag marks the name-based form, in contrast to the OID-based
        // persistentAttributeWrapper elements.
        elem.setAttribute("type", XMLUtil.toString("reservedAttributeWrapper"));
        return elem;
    }

}
