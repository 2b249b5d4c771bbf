/*
 * Collects transaction container values through chained package-private setters, and build copies
 * them into a new TransactionTypeServlet.TransactionContainer. Fields that were never set keep
 * Java defaults: 0 for the IDs and color, false for the flags and null for the references.
 */
package com.calnolio.summa.client.sections.transactiontype.dpsections.models;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;

import java.util.Map;

import ln.base_data.text.NameData;

class TransactionContainerBuilder {

    private long nodeOID;
    private NameData nameData;
    private boolean forceNameChange;
    /**
     * Passed on through the container's setObjectID, not a parent-specific setter.
     */
    private long parentOID;
    private MediaDocument descriptionMediaDocument;
    private boolean propertiesEditable;
    private byte color;
    private boolean showAlways;
    private Map<String, Object> attributeValueMap;

    TransactionContainerBuilder() {
    }

    TransactionContainerBuilder setNodeOID(long nodeOID) {
        this.nodeOID = nodeOID;
        return this;
    }

    TransactionContainerBuilder setNameData(NameData nameData) {
        this.nameData = nameData;
        return this;
    }

    /**
     * Each call makes a new container from the current field values, so build can be called again
     * after further setter calls.
     */
    public TransactionTypeServlet.TransactionContainer build() {
        final TransactionTypeServlet.TransactionContainer container = new TransactionTypeServlet.TransactionContainer();
        container.setNodeOID(nodeOID);
        container.setNameData(nameData);
        container.setForceNameChange(forceNameChange);
        container.setObjectID(parentOID);
        container.setDescriptionMediaDocument(descriptionMediaDocument);
        container.setPropertiesEditable(propertiesEditable);
        container.setColor(color);
        container.setShowAlways(showAlways);
        container.setAttributeValueMap(attributeValueMap);

        return container;
    }


    TransactionContainerBuilder setForceNameChange(boolean forceNameChange) {
        this.forceNameChange = forceNameChange;
        return this;
    }

    TransactionContainerBuilder setParentOID(long parentOID) {
        this.parentOID = parentOID;
        return this;
    }

    TransactionContainerBuilder setDescriptionMediaDocument(MediaDocument descriptionMediaDocument) {
        this.descriptionMediaDocument = descriptionMediaDocument;
        return this;
    }

    TransactionContainerBuilder setPropertiesEditable(boolean propertiesEditable) {
        this.propertiesEditable = propertiesEditable;
        return this;
    }

    /**
     * Takes a boxed Byte and unboxes it into the primitive field, so passing null throws
     * NullPointerException.
     */
    TransactionContainerBuilder setColor(Byte color) {
        this.color = color;
        return this;
    }

    TransactionContainerBuilder setShowAlways(boolean showAlways) {
        this.showAlways = showAlways;
        return this;
    }

    /**
     * Returns void rather than the builder, so it cannot sit inside a setter chain; the unchecked
     * cast accepts any object, and a non-map value only fails later, where the map is used as one.
     */
    @SuppressWarnings("unchecked")
    void setAttributeValueMap(Object attributeValueMap) {
        this.attributeValueMap = (Map<String, Object>) attributeValueMap;
    }
}
