/*
 * Tree node for a consolidation unit that adds a target dimension element OID and a flag choosing
 * whose name is shown. getNameData is the core: with the flag set it returns the node's own name,
 * otherwise it asks the model locale manager to translate the stored name for the target OID.
 * toString and toData both go through getNameData, so display text and data follow the same
 * choice. updateBy copies the two extra fields only from another node of this class.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group;

import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialUnitTreeDataNode;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link FinancialUnitTreeDataNode} for consolidation units.
 */
@SuppressWarnings("unused")
public class ConsolidationUnitTreeDataNode extends FinancialUnitTreeDataNode {
    /**
     * OID of the dimension element this unit points to; used as the translation key when
     * individual properties are off.
     */
    private long consolidationDimensionElementTargetOID;
    /**
     * When true the unit shows its own name; when false the name is resolved through the target
     * OID.
     */
    private boolean useIndividualProperties;

    /**
     * Constructor for ConsolidationUnitTreeDataNode
     */
    public ConsolidationUnitTreeDataNode(long objectID, @NotNull NameData nameData, String shortName,
                                         long financialCatalogOID, long financialYearOID, long businessSegmentOID,
                                         long consolidationDimensionElementTargetOID, boolean useIndividualProperties,
                                         URIPath path) {
        super(objectID, nameData, shortName, financialCatalogOID, financialYearOID, businessSegmentOID, path);
        this.consolidationDimensionElementTargetOID = consolidationDimensionElementTargetOID;
        this.useIndividualProperties = useIndividualProperties;
    }

    public ConsolidationUnitTreeDataNode(FinancialUnitTreeDataNode item) {
        super(item);
        // super(item) copies the parent state, then updateBy copies the target OID and the flag
        // from the item.
        updateBy(item);
    }

    @Override
    public ConsolidationUnitTreeDataNode stripToTreeDataNode() {
        return new ConsolidationUnitTreeDataNode(this);
    }

    public long getConsolidationAreaOID() {
        return getFinancialAreaOID();
    }

    @Override
    @NotNull
    public ConsolidatableWorkspaceType getConsolidatableWorkspaceType() {
        return ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE;
    }

    @Override
    public void updateBy(Updatable updated) {
        // The parent update runs first for any source; the two fields below are read directly from
        // the other node's private fields.
        super.updateBy(updated);
        if (updated instanceof ConsolidationUnitTreeDataNode) {
            ConsolidationUnitTreeDataNode treeDataNode = (ConsolidationUnitTreeDataNode) updated;
            consolidationDimensionElementTargetOID = treeDataNode.consolidationDimensionElementTargetOID;
            useIndividualProperties = treeDataNode.useIndividualProperties;
        } else
            Logger.fatal((Data) Text.safeValueOf("I was updated by an Item of Class: " + updated.getClass().getName()));
    }

    public long getConsolidationDimensionElementTargetOID() {
        return consolidationDimensionElementTargetOID;
    }

    public boolean isUseIndividualProperties() {
        return useIndividualProperties;
    }

    @Override
    public String toString() {
        // Uses getNameData, so the display text follows the individual-properties choice rather
        // than the raw stored name.
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    @NotNull
    public Data toData() {
        // Returns the same name data as getNameData, so the data value matches the text shown by
        // toString.
        return getNameData();
    }

    @Override
    @NotNull
    public NameData getNameData() {
        // With individual properties on, the stored name is used unchanged and no translation is
        // looked up.
        if (isUseIndividualProperties()) {
            return super.getNameData();
        }

        // Otherwise the stored name is passed along with the target OID and the UI translation
        // service; the result of the locale manager is returned as is.
        return ModelLocaleManager.getInstance().translate(getConsolidationDimensionElementTargetOID(), super.getNameData(), UILocaleManager.getTranslationService());
    }
}
