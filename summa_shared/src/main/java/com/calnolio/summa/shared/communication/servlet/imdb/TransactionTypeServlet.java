/*
 * Declares the servlet contract registered under @Servlet(1085) for reading and editing
 * transaction types, groups and categories. It also defines TransactionContainer, the serializable
 * bean that updateBulkChanges takes. Reads return panel data as a string-keyed map or as a
 * nullable TreeDataNode. The create and update methods take names as NameData or
 * NameAndAttributes, with attributes in string-keyed maps. Every method throws
 * ServerAccessException and has a distinct @MethodKey.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;

import java.io.Serializable;
import java.util.Map;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server Servlet interface.
 */
@Servlet(1085)
public interface TransactionTypeServlet extends PackagedResponseServlet {

    /**
     * Returns the panel data of the transaction type or transaction group.
     *
     * @param transactionTypeOrTransactionGroupOID The OID of the transaction type or transaction group.
     * @return The panel data.
     * @throws ServerAccessException Any not expected exception.
     */
    @Read
    @MethodKey(1087)
    @NotNull Map<String, Object> readPanelData(final long transactionTypeOrTransactionGroupOID)
        throws ServerAccessException;

    /**
     * The nullable counterpart to readPanelData for the same OID: it returns a TreeDataNode or
     * null, so callers must check.
     */
    @MethodKey(5839)
    @Read
    @Nullable TreeDataNode readTreeDataNode(final long transactionTypeOrTransactionGroupOID)
        throws ServerAccessException;

    /**
     * Takes and returns maps keyed by AssignmentTableContainer.Assignment with IdentifiableView
     * values, all under one parentOID.
     */
    @SuppressWarnings("JavaDoc")
    @MethodKey(1553)
    @Create
    Map<AssignmentTableContainer.Assignment, IdentifiableView> createUserDefinedTransactionTypes(
        final long parentOID,
        final Map<AssignmentTableContainer.Assignment, IdentifiableView> target2AssignmentsMap)
        throws ServerAccessException;

    /**
     * clientID is a long here, while SuSaImportPanelServlet takes an int clientID. symbol must be
     * non-null.
     */
    @MethodKey(1676)
    @Update
    void updateTransactionCategory(
        final long templateBlockOID,
        final NameData nameData,
        final Map<String, Object> attributesMap,
        final long mtType,
        final long clientID,
        @NotNull final Symbol symbol)
        throws ServerAccessException;

    @MethodKey(1684)
    @Create
    void createUserDefinedTransactionType(
        final long parentOID,
        final NameAndAttributes nameAndAttributes,
        boolean closed,
        final Map<String, Object> anAttributesMap)
        throws ServerAccessException;

    /**
     * Unlike createUserDefinedTransactionType, this takes no parent OID; instead it takes an int
     * template block type ID and a required Symbol.
     */
    @SuppressWarnings("JavaDoc")
    @MethodKey(1685)
    @Create
    void createTransactionCategory(
        final NameAndAttributes nameAndAttributes,
        boolean closed,
        int metricPanelTemplateBlockTypeID,
        @NotNull Symbol symbol,
        final Map<String, Object> anAttributesMap)
        throws ServerAccessException;

    /**
     * Seven long parameters come in a row, from objectID to mtType, so swapping any two still
     * compiles; keep the argument order exactly as declared.
     */
    @MethodKey(1698)
    @Update
    void updateTransactionGroup(
        final long objectID,
        final long ownerID,
        final long anEffectingOID,
        final long anEventOID,
        final long aPurpose,
        final long aDomainType,
        final long mtType,
        final NameData nameData,
        @NotNull Symbol symbol,
        Map<String, Object> attributeValuesMap)
        throws ServerAccessException;

    @SuppressWarnings("JavaDoc")
    @MethodKey(1702)
    @Update
    void updateDescriptionMediaDocument(final long objectID, @Nullable MediaDocument document)
        throws ServerAccessException;

    /**
     * color is a primitive byte here, the same type as the color field in TransactionContainer.
     */
    @MethodKey(1703)
    @Update
    void updateTransactionTypeProperties(final long mtOID, final byte mtColor, boolean mtAlwaysShown)
        throws ServerAccessException;

    /**
     * Sends several edits in one TransactionContainer instead of separate calls such as
     * updateTransactionTypeProperties and updateDescriptionMediaDocument.
     */
    @MethodKey(2051)
    @Update
    void updateBulkChanges(@NotNull TransactionContainer tranCon) throws ServerAccessException;

    /**
     * Nested in an interface, so it is implicitly public and static. It is a mutable bean whose
     * fields hold 0, false or null until a setter runs. Its getters return the stored references,
     * so changing a returned map also changes the container.
     */
    class TransactionContainer implements Serializable {
        private long objectID;
        private Map<String, Object> attributeValueMap;
        private byte color;
        private boolean showAlways;

        private MediaDocument descriptionMediaDocument;

        private boolean propertiesEditable;

        private NameData nameData;

        private boolean forceNameChange;

        private long nodeOID;

        public long getNodeOID() {
            return nodeOID;
        }

        public void setNodeOID(final long nodeOID) {
            this.nodeOID = nodeOID;
        }

        public NameData getNameData() {
            return nameData;
        }

        public void setNameData(final NameData nameData) {
            this.nameData = nameData;
        }

        public boolean getForceNameChange() {
            return forceNameChange;
        }

        public void setForceNameChange(final boolean forceNameChange) {
            this.forceNameChange = forceNameChange;
        }

        public long getObjectID() {
            return objectID;
        }

        public void setObjectID(final long objectID) {
            this.objectID = objectID;
        }

        // sets the object ID
        @Deprecated
        public void setForceNameChange(final long objectID) {
            // Overload resolution sends any integral argument here. For example,
            // setForceNameChange(5L) sets objectID to 5 and leaves forceNameChange unchanged; only
            // a boolean argument reaches the setter above.
            this.objectID = objectID;
        }

        public MediaDocument getDescriptionMediaDocument() {
            return descriptionMediaDocument;
        }

        public void setDescriptionMediaDocument(final MediaDocument descriptionMediaDocument) {
            this.descriptionMediaDocument = descriptionMediaDocument;
        }

        public boolean getPropertiesEditable() {
            return propertiesEditable;
        }

        public void setPropertiesEditable(final boolean propertiesEditable) {
            this.propertiesEditable = propertiesEditable;
        }

        /**
         * Boxes the primitive field, so it never returns null.
         */
        public Byte getColor() {
            return color;
        }

        /**
         * Unboxes into the byte field, so passing null throws NullPointerException.
         */
        public void setColor(final Byte color) {
            this.color = color;
        }

        public boolean getShowAlways() {
            return showAlways;
        }

        public void setShowAlways(final boolean showAlways) {
            this.showAlways = showAlways;
        }

        public Map<String, Object> getAttributeValueMap() {
            return attributeValueMap;
        }

        public void setAttributeValueMap(final Map<String, Object> attributeValueMap) {
            this.attributeValueMap = attributeValueMap;
        }
    }

}
