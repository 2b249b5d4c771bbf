/*
 * Tree node for a dimension subset. Besides the base node data, it carries a dimension type, a
 * description and an editable flag. FinancialDimensionSubsetContainer.updateBy reads these values
 * back from the node. updateBy copies the three extra fields only when the source is a node of
 * this class. stripToTreeDataNode builds a fresh node with the same values and keeps the
 * change-event protocol flag.
 */
package com.calnolio.summa.shared.biintegration;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class FinancialDimensionSubsetTreeDataNode extends TreeDataNode {

    private DimensionType dimensionType;
    private boolean editable;

    private String description;

    public FinancialDimensionSubsetTreeDataNode(long objectID, @NotNull NameData data, String delegateClass, DimensionType dimensionType, String description, boolean editable, @NotNull Symbol symbol, int rowFormatID) {
        // Subset nodes always get the NIL URI path.
        super(objectID, data, delegateClass, URIPath.NIL);

        this.editable = editable;
        this.description = description;

        setSymbol(symbol);
        setRowFormatID(rowFormatID);
        this.dimensionType = dimensionType;


    }

    public void setType(final DimensionType dimensionType) { this.dimensionType = dimensionType; }

    public DimensionType getType() {
        return dimensionType;
    }


    public boolean isEditable() {
        return editable;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void updateBy(Updatable updatable) {
        super.updateBy(updatable);
        // For any other Updatable only the base fields change, and the type, description and
        // editable flag keep their values.
        if(updatable instanceof FinancialDimensionSubsetTreeDataNode) {
            this.dimensionType = ((FinancialDimensionSubsetTreeDataNode)updatable).dimensionType;
            this.description = ((FinancialDimensionSubsetTreeDataNode)updatable).description;
            this.editable = ((FinancialDimensionSubsetTreeDataNode)updatable).editable;
        }
    }

    @Override
    public TreeDataNode stripToTreeDataNode() {
        FinancialDimensionSubsetTreeDataNode node = new FinancialDimensionSubsetTreeDataNode(getObjectID(), getNameData(), getDelegateClass(), getType(), getDescription(), isEditable(), getSymbol(), getRowFormatID());
        if (isShowChangeEventProtocolEnabled()) {
            node.setShowChangeEventProtocolEnabled();
        }

        return node;
    }

}
