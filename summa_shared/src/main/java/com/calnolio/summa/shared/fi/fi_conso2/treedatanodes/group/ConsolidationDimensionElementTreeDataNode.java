/*
 * Tree node for a consolidation dimension element that carries two optional linked nodes, a legal
 * entity partner and a transaction currency, plus a flag telling whether its configuration is
 * complete. The workspace type is passed in through the constructor and kept by the parent.
 * Stripped copies are made by the protected copy constructor, which lets the parent copy its state
 * and then runs updateBy for the three fields of this class. updateBy applies the parent update
 * first and takes the three values only when the source is of this class.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group;

import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.DefaultConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tree node object for a consolidation dimension element
 */
public class ConsolidationDimensionElementTreeDataNode extends DefaultConsolidatableElementTreeDataNode {
    /**
     * May be null, as the constructor parameter is marked nullable; callers of the getter must
     * expect that.
     */
    private LegalEntityPartnerItemTreeDataNode legalEntityPartnerItemTreeDataNode;
    /**
     * May be null as well; updateBy copies the reference, so a copy and its source share the same
     * currency node.
     */
    private TransactionCurrencyTreeDataNode transactionCurrencyTreeDataNode;
    /**
     * Flag telling whether the element's configuration is complete; taken as is from the
     * constructor or from updateBy.
     */
    private boolean configurationComplete;

    /**
     * Constructor for ConsolidationDimensionElementTreeDataNode
     */
    public ConsolidationDimensionElementTreeDataNode(long objectID,
                                                     @NotNull NameData nameData,
                                                     String shortName,
                                                     ConsolidatableWorkspaceType consolidatableWorkspaceType,
                                                     URIPath path,
                                                     @Nullable LegalEntityPartnerItemTreeDataNode legalEntityPartnerItemTreeDataNode,
                                                     @Nullable TransactionCurrencyTreeDataNode transactionCurrencyTreeDataNode,
                                                     boolean configurationComplete) {
        // Unlike the area and unit nodes, the workspace type comes from the caller and is kept by
        // the parent.
        super(objectID, nameData, shortName, consolidatableWorkspaceType, path);
        this.legalEntityPartnerItemTreeDataNode = legalEntityPartnerItemTreeDataNode;
        this.transactionCurrencyTreeDataNode = transactionCurrencyTreeDataNode;
        this.configurationComplete = configurationComplete;
    }

    /**
     * Constructor for stripped items.
     */
    protected ConsolidationDimensionElementTreeDataNode(ConsolidationDimensionElementTreeDataNode dimensionElement) {
        super(dimensionElement);
        // Copies the linked nodes and the flag after the parent copy; the linked nodes are shared
        // by reference, not stripped.
        updateBy(dimensionElement);
    }

    @Override
    public void updateBy(Updatable updated) {
        // The parent update runs first and always, so the base fields change even when the type
        // check below fails.
        super.updateBy(updated);
        if (updated instanceof ConsolidationDimensionElementTreeDataNode) {
            ConsolidationDimensionElementTreeDataNode treeDataNode = (ConsolidationDimensionElementTreeDataNode) updated;
            // References are assigned directly, so null values in the source overwrite non-null
            // values here.
            legalEntityPartnerItemTreeDataNode = treeDataNode.getLegalEntityPartnerItemTreeDataNode();
            transactionCurrencyTreeDataNode = treeDataNode.getTransactionCurrencyTreeDataNode();
            configurationComplete = treeDataNode.isConfigurationComplete();
        } else {
            // For a source of another class, the three fields keep their old values and only the
            // fatal log entry records the mismatch.
            Logger.fatal((Data) Text.safeValueOf("I was updated by an Item of Class: " + updated.getClass().getName()));
        }
    }

    @Override
    public ConsolidationDimensionElementTreeDataNode stripToTreeDataNode() {
        // Goes through the protected copy constructor so subclasses can reuse the same copying
        // path.
        return new ConsolidationDimensionElementTreeDataNode(this);
    }

    public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItemTreeDataNode() {
        return legalEntityPartnerItemTreeDataNode;
    }

    public TransactionCurrencyTreeDataNode getTransactionCurrencyTreeDataNode() {
        return transactionCurrencyTreeDataNode;
    }

    public boolean isConfigurationComplete() {
        return configurationComplete;
    }
}
