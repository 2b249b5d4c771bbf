/*
 * Base class for tree nodes that stand for another element, identified by a settable target OID.
 * The display name comes from translating the stored NameData under one of two IDs: the node's own
 * object ID when individual attributes are used, otherwise the target OID. Subclasses must report
 * their financial area through getFinancialAreaOID. updateBy extends the parent chain by copying
 * the target OID and the individual-attributes flag.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public abstract class OrganisationElementReferenceTreeDataNode extends OrganisationElementTreeDataNode {

    private boolean useIndividualAttributes;
    private long targetOID;

    public OrganisationElementReferenceTreeDataNode(long objectID,
                                                    @NotNull NameData nameData,
                                                    String tooltip,
                                                    long targetOID,
                                                    long defaultTransactionCurrencyOID,
                                                    boolean useIndividualAttributes,
                                                    URIPath path) {
        super(objectID, nameData, tooltip, defaultTransactionCurrencyOID, path);
        this.targetOID = targetOID;
        this.useIndividualAttributes = useIndividualAttributes;
    }

    protected OrganisationElementReferenceTreeDataNode(OrganisationElementReferenceTreeDataNode original) {
        super(original);
        this.targetOID = original.targetOID;
        this.useIndividualAttributes = original.useIndividualAttributes;
    }

    @Override
    public boolean hasReference() {
        // This is the default for reference nodes. Subclasses narrow it, for example to a positive
        // target OID or to one sub-total state.
        return true;
    }

    public final long getTargetOID() {
        return targetOID;
    }


    /**
     * When individual attributes are off, getNameData translates under this OID, so the displayed
     * name follows the new target.
     */
    public final void setTargetOID(long targetOID) {
        this.targetOID = targetOID;
    }

    public final boolean isUseIndividualAttributes() {
        return useIndividualAttributes;
    }

    public abstract long getFinancialAreaOID();

    @Override
    public void updateBy(Updatable updatable) {
        super.updateBy(updatable);

        if (updatable instanceof OrganisationElementReferenceTreeDataNode) {
            OrganisationElementReferenceTreeDataNode organisationElementReferenceTreeDataNode = (OrganisationElementReferenceTreeDataNode) updatable;
            this.targetOID = organisationElementReferenceTreeDataNode.targetOID;
            this.useIndividualAttributes = organisationElementReferenceTreeDataNode.useIndividualAttributes;
        } else {
            Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + updatable.getClass().getName()));
        }
    }

    @Override
    public String toString() {
        // The text comes through toData and the overridden getNameData, so it is the translated
        // name rather than the raw stored one.
        return DisplayDataFormatContextManager.toDisplayString(toData());
    }

    @NotNull
    public Data toData() {
        return getNameData();
    }

    @NotNull
    @Override
    public NameData getNameData() {
        // Example: object ID 7, target 42 and flag false give the translation looked up for 42.
        // With the flag true, it is looked up for 7.
        if (useIndividualAttributes) {
            return ModelLocaleManager.getInstance().translate(getObjectID(), super.getNameData(), UILocaleManager.getTranslationService());
        } else {
            return ModelLocaleManager.getInstance().translate(getTargetOID(), super.getNameData(), UILocaleManager.getTranslationService());
        }
    }
}
